/*
 * Drives the iSOSLocation plugin through the page's calls. A fix is answered with coordinates and
 * a local-time device timestamp, and GPS without a fix with empty fields. With no provider, a
 * settings dialog appears whose buttons answer errors. getMCC answers the operator's country row,
 * and noncancelbleAlert answers each button on a kept callback.
 */
package com.ixvovia.iSOSAndroid;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.provider.Settings;

import java.util.Arrays;
import java.util.Calendar;
import java.util.Collections;
import java.util.List;
import java.util.SimpleTimeZone;
import java.util.TimeZone;

import org.json.JSONObject;
import org.junit.Test;

public class LocationPluginTest extends AppHost {

    private List<String> call(String action, String arguments) {
        return device.call("iSOSLocation", action, arguments);
    }

    @Test
    public void currentLocationAnswersTheFix() throws Exception {
        // UTC+1 with daylight saving half a year away, so standard time now
        int away = (Calendar.getInstance().get(Calendar.MONTH) + 6) % 12;
        // The raw offset of 3600000 ms is one hour. The one-day daylight window lies in the month
        // six away (from March, month 2, that is (2+6)%12 = 8, September), so today the zone is
        // plain UTC+1.
        TimeZone.setDefault(new SimpleTimeZone(3600000, "Standard now", away, 1, 0, 0, away, 2, 0, 0));
        device.fix(28.61, 77.2, 216);
        String plain = payloads(call("getCurrentLocation", "[]")).get(0);
        // The prefix "OK done " is eight characters, which is why the JSON is cut out with
        // substring(8) below.
        assertTrue(plain, plain.startsWith("OK done {\"latitude\":28.61,\"longitude\":77.2,\"altitude\":216,\"locationTimeStamp\":"));
        // deviceTimeStamp is expected in local seconds, UTC seconds plus the zone's 3600, within 5
        // seconds of drift; for example, 1000 UTC gives 4600.
        assertEquals(System.currentTimeMillis() / 1000 + 3600, new JSONObject(plain.substring(8)).getLong("deviceTimeStamp"), 5);
        String checkIn = payloads(call("getCurrentLocation", "[\"checkIn\"]")).get(0);
        assertTrue(checkIn, checkIn.startsWith("OK done {\"latitude\":28.61,\"longitude\":77.2,"));
        assertEquals(Arrays.asList("OK done \"OK\""), payloads(call("stopUpdatingCurrentLocation", "[]")));
        // hideKeyboard is expected to send the page no result at all.
        assertEquals(Collections.emptyList(), call("hideKeyboard", "[]"));
    }

    @Test
    public void gpsWithoutFixAnswersEmptyFields() {
        device.providers(true, false);
        // GPS is on but has no fix yet, so every location field is an empty string while
        // deviceTimeStamp is 0.
        assertEquals(Arrays.asList("OK done {\"latitude\":\"\",\"longitude\":\"\",\"altitude\":\"\",\"locationTimeStamp\":\"\",\"deviceTimeStamp\":0}"),
                payloads(call("getCurrentLocation", "[]")));
    }

    @Test
    public void noProviderOffersTheSettingsWhoseButtonsAnswerError() {
        device.providers(false, false);
        assertEquals(Arrays.asList("dialog: Location settings | Location services are off. Do you want to turn them on in the settings? | Settings / Cancel"),
                call("getCurrentLocation", "[]"));
        // Cancel ends the pending request with an ERROR whose message is empty.
        assertEquals(Arrays.asList("ERROR done \"\""), payloads(device.tap(false)));
        // Once cancelled, a further request is expected to fail at once instead of showing the
        // dialog again.
        assertEquals(Arrays.asList("ERROR done \"\""), payloads(call("getCurrentLocation", "[]")));
        // A checkIn request still yields exactly one entry.
        assertEquals(1, call("getCurrentLocation", "[\"checkIn\"]").size());
        // The Settings button answers with this error and, as checked next, opens the system's
        // location source settings.
        assertEquals(Arrays.asList("ERROR done \"Unable to retrieve location\""), payloads(device.tap(true)));
        assertEquals(Settings.ACTION_LOCATION_SOURCE_SETTINGS, shadowOf(device.controller.get()).getNextStartedActivity().getAction());
    }

    @Test
    public void mccAnswersTheOperatorsCountryOrError() {
        assertEquals(Arrays.asList("OK done [{\"MCC\":\"404\",\"ISOSCountryID\":\"101\",\"CountryName\":\"India\"}]"), payloads(call("getMCC", "[]")));
        // With an empty operator code there is no country, and the error message is the string
        // ERROR.
        device.operator("");
        assertEquals(Arrays.asList("ERROR done \"ERROR\""), payloads(call("getMCC", "[]")));
    }

    @Test
    public void alertAnswersItsTwoButtons() {
        assertEquals(Arrays.asList("dialog: Leave? | Your data stays. | Yes / No"), call("noncancelbleAlert", "[\"Leave?\",\"Your data stays.\",\"Yes\",\"No\"]"));
        // Both buttons answer with keepCallback set, so the alert's callback stays open: Yes gives
        // OK with status ok, and No gives ERROR with status error.
        assertEquals(Arrays.asList("OK keep {\"status\":\"ok\"}"), payloads(device.tap(true)));
        call("noncancelbleAlert", "[\"Leave?\",\"Your data stays.\",\"Yes\",\"No\"]");
        assertEquals(Arrays.asList("ERROR keep {\"status\":\"error\"}"), payloads(device.tap(false)));
    }
}
