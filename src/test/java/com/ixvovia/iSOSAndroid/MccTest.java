/*
 * Checks the hourly MCC alarm. Once the page has registered with setMCCUpdateCommand and the app
 * is paused, a changed operator country goes to the page as appActive false, is notified to the
 * user and is stored as lastKnownCountryID; it is not reported again. A missing operator retries
 * in five minutes. A timezone change answers the page and takes the current country as the new
 * baseline.
 */
package com.ixvovia.iSOSAndroid;

import static org.junit.Assert.assertEquals;

import java.util.Arrays;

import org.junit.Test;

public class MccTest extends AppHost {

    /**
     * The lookup row expected for operator codes that start with MCC 208.
     */
    private static final String FRANCE = "[{\"MCC\":\"208\",\"ISOSCountryID\":\"75\",\"CountryName\":\"France\"}]";

    @Test
    public void newMccReachesThePageAndTheUserWhileInBackground() {
        device.call("iSOSLocation", "getMCC", "[]");
        device.call("iSOSLocation", "setMCCUpdateCommand", "[]");
        device.pause();
        // 20801 is MCC 208 followed by network code 01, which gives the France row above.
        device.operator("20801");
        assertEquals(Arrays.asList("page: iSOSLocation2 OK keep {\"appActive\":\"false\",\"result\":" + FRANCE + "}",
                "notification: Assistance | You changed the country to France.Get latest details about it",
                "alarm: in 3600 s, MCCBroadCastReceiver"), device.alarm("MCCBroadCastReceiver"));
        // The reported country's ISOSCountryID, 75, is kept in the Settings table.
        assertEquals("OK done [{\"property\":\"lastKnownCountryID\",\"value\":\"75\"}]", select("Settings", "property = 'lastKnownCountryID'"));
        // The same operator again gives only the next hourly alarm, with no page result or
        // notification.
        assertEquals(Arrays.asList("alarm: in 3600 s, MCCBroadCastReceiver"), device.alarm("MCCBroadCastReceiver"));
        device.operator("99901");
        // MCC 999 has no row, so the page gets an empty result list and the user gets no
        // notification.
        assertEquals(Arrays.asList("page: iSOSLocation2 OK keep {\"appActive\":\"false\",\"result\":[]}",
                "alarm: in 3600 s, MCCBroadCastReceiver"), device.alarm("MCCBroadCastReceiver"));
    }

    @Test
    public void withoutThePageAChangeIsStillNotified() {
        // Without setMCCUpdateCommand, a timezone change answers nothing.
        assertEquals(Arrays.asList(), device.timezone("Asia/Kolkata"));
        device.pause();
        device.operator("20801");
        assertEquals(Arrays.asList("notification: Assistance | You changed the country to France.Get latest details about it",
                "alarm: in 3600 s, MCCBroadCastReceiver"), device.alarm("MCCBroadCastReceiver"));
    }

    @Test
    public void noOperatorTriesAgainInFiveMinutes() {
        device.pause();
        device.operator("");
        // 300 s is the five-minute retry, instead of the usual 3600.
        assertEquals(Arrays.asList("alarm: in 300 s, MCCBroadCastReceiver"), device.alarm("MCCBroadCastReceiver"));
    }

    @Test
    public void timezoneChangeTakesANewBaseline() {
        device.call("iSOSLocation", "setMCCUpdateCommand", "[]");
        device.operator("20801");
        // The timezone change answers setMCCUpdateCommand's callback iSOSLocation1 with France and
        // ends it.
        assertEquals(Arrays.asList("page: iSOSLocation1 OK done " + FRANCE), device.timezone("Europe/Paris"));
        device.pause();
        // France is now the baseline, so the alarm only reschedules itself.
        assertEquals(Arrays.asList("alarm: in 3600 s, MCCBroadCastReceiver"), device.alarm("MCCBroadCastReceiver"));
    }
}
