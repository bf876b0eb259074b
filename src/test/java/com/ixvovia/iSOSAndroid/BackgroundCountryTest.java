/*
 * Exercises the background country lookup. Each test starts from a fix at 28.61, 77.2 taken while
 * the app is in front, then pauses the app; a test fires the GPSBroadcastService alarm, feeds a
 * fix, and compares the lines that reach the page and the user with what is expected, including
 * the next alarm. A CountryInfoServer on port 443 answers the lookups and is stopped after each
 * test.
 */
package com.ixvovia.iSOSAndroid;

import static org.junit.Assert.assertEquals;

import java.util.Arrays;
import java.util.List;

import backend.CountryInfoServer;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;

public class BackgroundCountryTest extends AppHost {

    /**
     * Both strings match the "alarm: in N s, Target" lines from Device.report. NEXT is the 12 h
     * alarm (43200 s), and RETRY is the 5 min alarm (300 s).
     */
    private static final String NEXT = "alarm: in 43200 s, GPSBroadcastService", RETRY = "alarm: in 300 s, GPSBroadcastService";

    private CountryInfoServer backend;

    @Before
    public void inBackground() throws Exception {
        // Created before the first fix so that a lookup made during setup can already reach it.
        backend = new CountryInfoServer(443);
        // Taken before pause, so this is the location held when the app goes to the background,
        // which GPSTracker.LocationChanged later measures new fixes against.
        device.fix(28.61, 77.2, 216);
        device.pause();
    }

    @After
    public void stopBackend() {
        backend.stop();
    }

    private List<String> alarmThenFix(double latitude, double longitude) {
        // Whatever the alarm itself produces is dropped, because settle clears its events; only
        // the lines that follow the fix are returned.
        device.alarm("GPSBroadcastService");
        return device.fix(latitude, longitude, 0);
    }

    @Test
    public void newCountryIsNotifiedAndSentToThePage() {
        // Gives the page a kept callback, so the country result arrives as the first line, marked
        // keep; the last test makes no such call and expects no page line.
        device.call("iSOSLocation", "setLocationUpdateCommand", "[]");
        assertEquals(Arrays.asList("page: iSOSLocation1 OK keep {\"appActive\":\"false\",\"result\":[{\"MCC\":\"208\",\"ISOSCountryID\":\"75\",\"CountryName\":\"France\"}]}",
                "notification: Assistance | We have detected you are now in France, open the application for more details", NEXT), alarmThenFix(48.85, 2.35));
        assertEquals("OK done [{\"property\":\"lastKnownCountryID\",\"value\":\"75\"}]", select("Settings", "property = 'lastKnownCountryID'"));
        // Adds a BACKGROUND_COUNTRY_CHANGE message whose %@ is expected to be replaced by the
        // country name; index 1 skips the page line.
        device.call("DatabaseInterface", "insert", "[\"AppMessage\",[\"MessageID\",\"MessageName\",\"MessageContent\"],[[1,\"BACKGROUND_COUNTRY_CHANGE\",\"Welcome to %@.\"]]]");
        assertEquals("notification: Assistance | Welcome to Japan.", alarmThenFix(35.68, 139.69).get(1));
    }

    @Test
    public void storedCountryOrNearbyFixWaitsTwelveHours() {
        // The first fix is far from the start but is expected to bring only NEXT. The second is
        // about 6.6 km away (0.04° of latitude, 0.05° of longitude) and is expected to fall under
        // the distance threshold.
        assertEquals(Arrays.asList(NEXT), alarmThenFix(19.07, 72.88));
        assertEquals(Arrays.asList(NEXT), alarmThenFix(28.65, 77.25));
    }

    @Test
    public void failedLookupTriesAgainInFiveMinutes() {
        // A lookup at 0, 0 and a lookup made while offline are both expected to fail and end in
        // RETRY rather than NEXT.
        assertEquals(Arrays.asList(RETRY), alarmThenFix(0, 0));
        device.online(false);
        assertEquals(Arrays.asList(RETRY), alarmThenFix(48.85, 2.35));
    }

    @Test
    public void noFixWithin90Seconds() {
        device.alarm("GPSBroadcastService");
        // With no fix within 90 s of the alarm the result is RETRY, but in airplane mode it is
        // NEXT.
        assertEquals(Arrays.asList(RETRY), device.advance(90));
        device.airplane(true);
        device.alarm("GPSBroadcastService");
        assertEquals(Arrays.asList(NEXT), device.advance(90));
    }

    @Test
    public void leavingAirplaneModeLooksUpAtOnceAndStoresTheCountryWithoutThePage() {
        device.airplane(true);
        device.airplane(false);
        // Leaving airplane mode is expected to trigger a lookup on the next fix; the two lines
        // come without a page line, yet the country is still written to Settings.
        assertEquals(2, device.fix(48.85, 2.35, 0).size());
        assertEquals("OK done [{\"property\":\"lastKnownCountryID\",\"value\":\"75\"}]", select("Settings", "property = 'lastKnownCountryID'"));
    }
}
