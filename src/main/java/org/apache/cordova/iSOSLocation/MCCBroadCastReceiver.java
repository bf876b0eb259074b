/*
 * Passes each broadcast it receives, with its context, on to iSOSLocation.mccDetailsChanged.
 */
package org.apache.cordova.iSOSLocation;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

public class MCCBroadCastReceiver extends BroadcastReceiver {

	@Override
	public void onReceive(Context context, Intent intent) {
		iSOSLocation.mccDetailsChanged(context);
	}

}
