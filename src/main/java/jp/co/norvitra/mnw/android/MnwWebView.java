/*
 * A WebView that loads an ad page by URL. Each loadAd call first turns off the scroll bars,
 * scroll-container behaviour and built-in zoom controls and turns on JavaScript, then starts
 * loading.
 */
package jp.co.norvitra.mnw.android;

import android.content.Context;
import android.webkit.WebSettings;
import android.webkit.WebView;

public final class MnwWebView extends WebView
{
	// MnwViewで広告読み込みに使用するWebView
	
    public MnwWebView(Context context)
    {
        super(context);
    }

    public void loadAd(String adUrl)
    {
    	// 広告のHTMLを読み込む
    	
        // 構成
        this.setHorizontalScrollBarEnabled(false);
        this.setVerticalScrollBarEnabled(false);
        this.setScrollContainer(false);
        
        
        WebSettings settings = this.getSettings();
        
        settings.setBuiltInZoomControls(false);
        settings.setJavaScriptEnabled(true);
        
        
        this.loadUrl(adUrl);
    }
}
