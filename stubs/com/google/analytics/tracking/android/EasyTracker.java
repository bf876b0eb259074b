/*
 * Plain stand-in for the analytics library's EasyTracker, which no registry serves: it takes the
 * activity's start and stop and reports them nowhere.
 */
package com.google.analytics.tracking.android;

import android.app.Activity;

public class EasyTracker {

    private static final EasyTracker INSTANCE = new EasyTracker();

    public static EasyTracker getInstance() {
        return INSTANCE;
    }

    public void activityStart(Activity activity) {
    }

    public void activityStop(Activity activity) {
    }
}
