/*
 * Checks what a launch leaves behind. AppHost.setUp performs the first launch, after which the
 * tests look at the loaded start page, the stored app version and the reset ContentType rows. The
 * other tests check that a second launch rewrites nothing, that a launch beside a stopped instance
 * finishes the duplicate, and that orientation follows the screen size.
 */
package com.ixvovia.iSOSAndroid;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.content.pm.ActivityInfo;

import java.util.List;

import org.junit.Test;
import org.robolectric.RuntimeEnvironment;

public class LaunchTest extends AppHost {

    /**
     * The three ContentType rows expected after the first launch.
     */
    private static final String RESET = "[{\"ContentType\":\"MCCLookUp\",\"UpdateDate\":\"2014-06-01 00:00:00.000\"},"
            + "{\"ContentType\":\"AppMessage\",\"UpdateDate\":\"2014-11-10 12:34:56.793\"},"
            + "{\"ContentType\":\"Template\",\"UpdateDate\":\"2014-11-10 12:34:56.793\"}]";

    @Test
    public void firstLaunchUpdatesTheCopiedDatabaseAndLoadsTheStartPage() {
        assertEquals("file:///android_asset/www/index.html", shadowOf(device.webView()).getLastLoadedUrl());
        assertEquals("OK done [{\"property\":\"currentAppVersion\",\"value\":\"4.0\"}]", select("Settings", "property = 'currentAppVersion'"));
        assertEquals("OK done " + RESET, select("ContentType", ""));
        assertEquals("OK done []", select("AppMessage", ""));
        assertEquals("OK done []", select("Template", ""));
        assertEquals("OK done []", select("HamBurgerMenu", ""));
    }

    @Test
    public void secondLaunchChangesNothing() {
        // With the Template row deleted, a second launch is expected to leave it missing and the
        // version unchanged.
        device.call("DatabaseInterface", "delete", "[\"ContentType\",\"ContentType = 'Template'\"]");
        device.launch(new Intent(Intent.ACTION_MAIN));
        assertEquals("OK done [{\"property\":\"currentAppVersion\",\"value\":\"4.0\"}]", select("Settings", "property = 'currentAppVersion'"));
        assertEquals("OK done " + RESET.replace(",{\"ContentType\":\"Template\",\"UpdateDate\":\"2014-11-10 12:34:56.793\"}", ""), select("ContentType", ""));
    }

    @Test
    public void launchWithoutMessageWhileAStoppedInstanceIsRecordedFinishesTheDuplicate() {
        device.pause();
        // After pause, a plain launch builds a second instance (see Device.launch), and this one
        // is expected to finish itself; the following launch is not.
        List<String> out = device.launch(new Intent(Intent.ACTION_MAIN));
        assertTrue(out.toString(), out.contains("activity finished"));
        out = device.launch(new Intent(Intent.ACTION_MAIN));
        assertTrue(out.toString(), !out.contains("activity finished"));
    }

    @Test
    public void orientationFollowsTheDeviceType() {
        // Default qualifiers give landscape; with the xlarge qualifier, whose size is above
        // SCREENLAYOUT_SIZE_LARGE, a new launch gives portrait.
        assertEquals(ActivityInfo.SCREEN_ORIENTATION_LANDSCAPE, device.controller.get().getRequestedOrientation());
        RuntimeEnvironment.setQualifiers("xlarge");
        device.launch(new Intent(Intent.ACTION_MAIN));
        assertEquals(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT, device.controller.get().getRequestedOrientation());
    }
}
