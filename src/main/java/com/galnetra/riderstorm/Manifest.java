/*
 * Declares the app's custom C2D_MESSAGE permission name as a constant for code lookups.
 */
package com.galnetra.riderstorm;

public final class Manifest
{
    public static final class permission
    {
        public static final java.lang.String C2D_MESSAGE="com.galnetra.riderstorm.permission.C2D_MESSAGE";
    }
}
