package org.apache.cordova.iSOSUtils;

import android.content.Context;
import android.content.SharedPreferences;
import android.content.res.Configuration;
import android.location.Location;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.preference.PreferenceManager;
import android.util.Log;

public class Utility {

	/**
	 * Returns "1" for a tablet, a screen of the large size class or above, and "0" otherwise.
	 */
	public static String isTabletDevice(Context context) {
		// The mask keeps only the size class bits. The classes are ordered, so xlarge also
		// compares at or above SCREENLAYOUT_SIZE_LARGE.
		int screenSize = context.getResources().getConfiguration().screenLayout & Configuration.SCREENLAYOUT_SIZE_MASK;
		return screenSize >= Configuration.SCREENLAYOUT_SIZE_LARGE ? "1" : "0";
	}

	// Writes the line to the log only while CommonUtilities.isLogEnable is set
	public static void appendLog(String text) {
		if (CommonUtilities.isLogEnable) {
			Log.d("iSOS", text);
		}
	}

	/**
	 * Stores the location under the given name as "latitude,longitude"; getPreferences reads it
	 * back.
	 */
	public static void setPreferences(Context context, String name, Location location) {
		SharedPreferences.Editor prefsEditor = PreferenceManager.getDefaultSharedPreferences(context).edit();
		// Double concatenation always uses '.', whatever the locale, so the comma separates
		// cleanly. For example, 28.61 and 77.2 become "28.61,77.2".
		prefsEditor.putString(name, location.getLatitude() + "," + location.getLongitude());
		// commit writes synchronously, so the value is stored when this returns.
		prefsEditor.commit();
	}

	// Returns null when nothing is stored under the name
	public static Location getPreferences(Context context, String name) {
		String value = PreferenceManager.getDefaultSharedPreferences(context).getString(name, null);
		if (value == null) {
			return null;
		}
		String[] latLng = value.split(",");
		// The provider name of the rebuilt Location is the preference name, and its time is 0.
		Location location = new Location(name);
		location.setLatitude(Double.parseDouble(latLng[0]));
		location.setLongitude(Double.parseDouble(latLng[1]));
		return location;
	}

	public static boolean isNetworkOnline(Context context) {
		ConnectivityManager connectivityManager = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
		NetworkInfo networkInfo = connectivityManager.getActiveNetworkInfo();
		// There is no active network while offline, for example in airplane mode.
		return networkInfo != null && networkInfo.isConnected();
	}
}
