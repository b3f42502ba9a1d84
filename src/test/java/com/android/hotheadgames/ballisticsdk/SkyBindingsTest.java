/*
 * Checks that SkyBindings.GetTimeZoneName reports the ID of the JVM's default time zone.
 */
package com.android.hotheadgames.ballisticsdk;

import static org.junit.Assert.assertEquals;

import java.util.TimeZone;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class SkyBindingsTest {
    @Test
    public void tellsTheEngineTheDefaultTimeZone() {
        TimeZone before = TimeZone.getDefault();
        // The chosen zone always differs from the current default, so a match cannot come from the
        // default left unchanged.
        String zone = before.getID().equals("Asia/Kathmandu") ? "America/St_Johns" : "Asia/Kathmandu";
        try {
            TimeZone.setDefault(TimeZone.getTimeZone(zone));
            assertEquals(zone, SkyBindings.GetTimeZoneName());
        } finally {
            // Restoring the zone keeps later tests on the original default.
            TimeZone.setDefault(before);
        }
    }
}
