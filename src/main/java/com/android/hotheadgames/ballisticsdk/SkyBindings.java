/*
 * Gives native code the ID of the default time zone, or an empty string if there is none.
 */
package com.android.hotheadgames.ballisticsdk;

import java.util.TimeZone;

public class SkyBindings {
    synchronized public static String GetTimeZoneName() {
        TimeZone tz = TimeZone.getDefault();
        if( tz != null ) {
            return tz.getID();
        }
        return "";
    }
}
