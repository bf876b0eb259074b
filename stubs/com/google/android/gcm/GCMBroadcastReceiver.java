/*
 * Stand-in for the push service's client library (com.google.android.gcm.GCMBroadcastReceiver):
 * the push receiver that hands the service's intents to the app's GCMIntentService.
 */
package com.google.android.gcm;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

public class GCMBroadcastReceiver extends BroadcastReceiver {

    @Override
    public final void onReceive(Context context, Intent intent) {
        // No wake lock is taken here, unlike the library's receiver, which holds one while the
        // service starts.
        intent.setClassName(context, context.getPackageName() + ".GCMIntentService");
        context.startService(intent);
    }
}
