package com.galnetra.riderstorm;

public final class R
{
    public static final class attr
    {
        public static final int adSize=0x7f010000;
        public static final int adSizes=0x7f010001;
        public static final int adUnitId=0x7f010002;
    }
    public static final class drawable
    {
        public static final int app_icon=0x7f020000;
        public static final int bstatus_icon=0x7f020001;
    }
    public static final class integer
    {
        public static final int google_play_services_version=0x7f040000;
    }
    public static final class string
    {
        public static final int accept=0x7f030003;
        public static final int app_name=0x7f030007;
        public static final int create_calendar_message=0x7f030006;
        public static final int create_calendar_title=0x7f030005;
        public static final int decline=0x7f030004;
        public static final int gcm_sender_id=0x7f030000;
        public static final int store_picture_message=0x7f030002;
        public static final int store_picture_title=0x7f030001;
    }
    public static final class style
    {
        public static final int Theme_IAPTheme=0x7f050000;
        public static final int UnityThemeSelector=0x7f050001;
    }
    public static final class styleable
    {
        public static final int[] AdsAttrs=new int[] { 0x7f010000, 0x7f010001, 0x7f010002 };
        public static final int AdsAttrs_adSize=0x00000000;
        public static final int AdsAttrs_adSizes=0x00000001;
        public static final int AdsAttrs_adUnitId=0x00000002;
    }
}
