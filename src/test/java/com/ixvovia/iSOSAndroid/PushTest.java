/*
 * Checks the PushNotification plugin. getDeviceToken answers device details with the registration
 * id, or an error kept open until a registration broadcast brings the token to the same callback.
 * A message arriving while paused becomes a notification whose opening is handed to the page once.
 * A message arriving in the foreground goes straight to the page.
 */
package com.ixvovia.iSOSAndroid;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.content.Intent;

import java.util.Arrays;
import java.util.Collections;
import java.util.List;

import org.junit.Test;

public class PushTest extends AppHost {

    /**
     * Left without its closing brace, so each expectation appends either the token field or "}".
     */
    private static final String DEVICE = "{\"model\":\"robolectric\",\"osVersion\":\"15\",\"platform\":\"Android\",\"screenHeight\":470,\"screenWidth\":320";

    @Test
    public void deviceTokenAfterLaunch() {
        List<String> out = payloads(device.call("PushNotification", "getDeviceToken", "[]"));
        assertTrue(out.toString(), out.get(0).startsWith("OK keep " + DEVICE + ",\"token\":\"" + Assistance.regId + "\"}"));
        // Registration during launch has already set a token.
        assertTrue(Assistance.regId.length() > 0);
    }

    @Test
    public void tokenArrivingLaterGoesToTheSameCallback() {
        Assistance.regId = null; // as before the push service has answered
        // With no token yet, the answer is an ERROR with keepCallback that holds only the device
        // details, on callback PushNotification1.
        assertEquals(Arrays.asList("page: PushNotification1 ERROR keep " + DEVICE + "}"), device.call("PushNotification", "getDeviceToken", "[]"));
        device.app.sendBroadcast(new Intent(GCMIntentService.INTENT_FROM_GCM_REGISTRATION_CALLBACK).setPackage(device.app.getPackageName())
                .putExtra(GCMIntentService.EXTRA_REGISTRATION_ID, "token-2"));
        // The registration broadcast reaches the callback kept open above, now as OK with the
        // intent's token.
        assertEquals(Arrays.asList("page: PushNotification1 OK keep " + DEVICE + ",\"token\":\"token-2\"}"), device.settle());
    }

    @Test
    public void messageInBackgroundIsNotifiedAndItsTapHandsItToThePageOnce() {
        device.pause();
        assertEquals(Arrays.asList("notification: Assistance | Flight delayed"), device.push("Flight delayed", "flight=1"));
        device.openNotification("Flight delayed");
        // appActive "launch" marks a message that was opened from its notification.
        assertEquals(Arrays.asList("OK keep {\"appActive\":\"launch\",\"title\":\"Flight delayed\",\"queryText\":\"flight=1\"}"),
                payloads(device.call("PushNotification", "setNotificationUpdateCommand", "[]")));
        // The opened message is handed over only once, so a second registration receives nothing.
        assertEquals(Collections.emptyList(), device.call("PushNotification", "setNotificationUpdateCommand", "[]"));
    }

    @Test
    public void messageOnTopGoesStraightToThePage() {
        device.call("PushNotification", "setNotificationUpdateCommand", "[]");
        // In the foreground, appActive is "true" and no notification is shown.
        assertEquals(Arrays.asList("page: PushNotification1 OK keep {\"appActive\":\"true\",\"title\":\"Gate changed\",\"queryText\":\"gate=2\"}"),
                device.push("Gate changed", "gate=2"));
    }
}
