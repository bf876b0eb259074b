/*
 * Checks the activity's pause and resume. With a fix, pausing schedules the MCC receiver in an
 * hour and the GPS service in twelve hours, and it saves the coordinates. Resuming leaves no
 * alarm. With every provider off, location requests after a pause and resume answer with errors.
 */
package com.ixvovia.iSOSAndroid;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlarmManager;
import android.content.Context;
import android.preference.PreferenceManager;

import java.util.Arrays;
import java.util.Collections;

import org.junit.Test;

public class LifecycleTest extends AppHost {

    @Test
    public void pauseSetsBothAlarmsAndStoresTheLocationAndResumeCancelsThem() {
        device.fix(28.61, 77.2, 216);
        // 3600 s is one hour and 43200 s is twelve hours; the MCC alarm is expected first.
        assertEquals(Arrays.asList("alarm: in 3600 s, MCCBroadCastReceiver", "alarm: in 43200 s, GPSBroadcastService"), device.pause());
        // Only latitude and longitude are stored, comma-joined, so the fix's altitude of 216 is
        // dropped.
        assertEquals("28.61,77.2", PreferenceManager.getDefaultSharedPreferences(device.app).getString("oldLocation", null));
        device.resume();
        assertEquals(Collections.emptyList(), shadowOf((AlarmManager) device.app.getSystemService(Context.ALARM_SERVICE)).getScheduledAlarms());
    }

    @Test
    public void pauseMakesTheNextRequestWithoutFixAnErrorAndSkipsOneDialogWhenNoProviderIsAllowed() {
        device.providers(false, false);
        device.pause();
        device.resume();
        String request = "getCurrentLocation";
        assertEquals(Arrays.asList("ERROR done \"\""), payloads(device.call("iSOSLocation", request, "[]")));
        // Compared without payloads, so this answer is expected to reach the page on callback
        // iSOSLocation2 with no settings dialog before it.
        assertEquals(Arrays.asList("page: iSOSLocation2 ERROR done \"\""), device.call("iSOSLocation", request, "[]"));
        assertEquals(Arrays.asList("ERROR done \"\""), payloads(device.call("iSOSLocation", request, "[]")));
    }
}
