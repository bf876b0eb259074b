/*
 * Starts a location lookup when airplane mode is switched off. It first cancels the pending
 * location alarm and stores the receiving context in GPSBroadcastService's static mContext. It
 * then calls getLocation on a GPSBroadcastService instance created with new. GPSBroadcastService's
 * timeout also uses isAirplaneModeOn, and a lookup that ends while the mode is on gets the 12-hour
 * alarm.
 */
package org.apache.cordova.iSOSLocation;

import android.annotation.SuppressLint;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.os.Build;
import android.provider.Settings;
import android.util.Log;

import com.ixvovia.iSOSAndroid.Assistance;

import org.apache.cordova.iSOSUtils.Utility;

public class AirplaneModeReceiver extends BroadcastReceiver
{
	public static String TAG = AirplaneModeReceiver.class.toString();
	private boolean isAirPlaneModeOn;
	
	@Override
	public void onReceive(Context context, Intent intent)
	{
		Log.d(TAG, "This is reciever for airplane mode.");
		GPSBroadcastService.mContext = context;
		isAirPlaneModeOn = isAirplaneModeOn(context);
		if(isAirPlaneModeOn)
		{
			Utility.appendLog("Your Airlane mode On");
		}
		else
		{
			Utility.appendLog("Your Airlane mode Off" +", getting latest location for country change.");
			onConnectionOccurs(context);
		}
	
	}

	/**
	 * Before JELLY_BEAN_MR1 (API 17) the setting lived in Settings.System; from then on it lives
	 * in Settings.Global. A missing value defaults to 0, which counts as off.
	 */
	@SuppressLint("NewApi")
	public static boolean isAirplaneModeOn(Context context)
	{
		boolean isAirPlaneModeOn = false;
		if(android.os.Build.VERSION.SDK_INT < Build.VERSION_CODES.JELLY_BEAN_MR1)
		{
			isAirPlaneModeOn = Settings.System.getInt(context.getContentResolver(), Settings.System.AIRPLANE_MODE_ON, 0) != 0;
		}
		else
		{
			isAirPlaneModeOn = Settings.Global.getInt(context.getContentResolver(), Settings.Global.AIRPLANE_MODE_ON, 0) != 0;
		}
		
		return isAirPlaneModeOn;
	}

	private void onConnectionOccurs(final Context context)
	{
		//Cancel the previous alarms. Now location service will intiate.
		if (Assistance.locationAlarmManager != null)
			Assistance.locationAlarmManager.cancel(Assistance.locationPendingIntent);
		
		// This instance never goes through onStartCommand, so its mStartId stays 0 and every stop
		// path takes the plain stopSelf() branch.
		GPSBroadcastService getLoc = new GPSBroadcastService("GPSBroadcastService");
		getLoc.getLocation(context);
	}
	
	
}
