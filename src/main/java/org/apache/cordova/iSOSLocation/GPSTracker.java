package org.apache.cordova.iSOSLocation;

import android.content.Context;
import android.location.Location;
import android.location.LocationListener;
import android.location.LocationManager;
import android.os.Bundle;

import org.apache.cordova.iSOSUtils.CommonUtilities;
import org.apache.cordova.iSOSUtils.Utility;

import com.ixvovia.iSOSAndroid.Assistance;

/**
 * Keeps the latest location fix for the page, and passes a background fix from
 * GPSBroadcastService on to the country lookup.
 */
public class GPSTracker implements LocationListener {

	// The latest fix of any tracker
	public static Location location;

	private final LocationManager locationManager;
	private boolean canGetLocation;
	private boolean highAccuracy = false;

	/**
	 * Starts updates at once and takes the last known fix, so the coordinates can be read right
	 * after construction.
	 */
	public GPSTracker(Context context) {
		locationManager = (LocationManager) context.getSystemService(Context.LOCATION_SERVICE);
		// When both providers are off, canGetLocation is false, no updates are requested and any
		// earlier static fix is kept.
		startLocationUpdate();
	}

	/**
	 * High accuracy asks GPS first for a fix every second, normal accuracy asks the network first
	 * at most every 60 s or 10 m. Either falls back to the other provider when its own is off.
	 */
	public void startLocationUpdate() {
		boolean isGPSEnabled = locationManager.isProviderEnabled(LocationManager.GPS_PROVIDER);
		boolean isNetworkEnabled = locationManager.isProviderEnabled(LocationManager.NETWORK_PROVIDER);
		canGetLocation = isGPSEnabled || isNetworkEnabled;
		if (!canGetLocation) {
			return;
		}
		// GPS is used when high accuracy is asked and GPS is on, or when the network provider is
		// off. Otherwise the network provider is used. One of them is on, because of the early
		// return.
		String provider = (highAccuracy && isGPSEnabled) || !isNetworkEnabled ? LocationManager.GPS_PROVIDER : LocationManager.NETWORK_PROVIDER;
		locationManager.requestLocationUpdates(provider, highAccuracy ? 1000L : 60000L, highAccuracy ? 0F : 10.0F, this);
		// Of the two last known fixes, the newer is taken. It replaces the held fix only if it is
		// strictly newer, so a later live fix is never overwritten by an older cached one.
		for (String lastProvider : new String[] { LocationManager.GPS_PROVIDER, LocationManager.NETWORK_PROVIDER }) {
			Location lastKnown = locationManager.getLastKnownLocation(lastProvider);
			if (lastKnown != null && (location == null || lastKnown.getTime() > location.getTime())) {
				location = lastKnown;
			}
		}
	}

	public void stopUsingGPS() {
		locationManager.removeUpdates(this);
	}

	public void setLocationForHighAccuracy() {
		highAccuracy = true;
		// Removing first means the previous mode's provider stops sending updates after a switch.
		stopUsingGPS();
		startLocationUpdate();
	}

	public void setLocationForNormalAccuracy() {
		highAccuracy = false;
		stopUsingGPS();
		startLocationUpdate();
	}

	public boolean canGetLocation() {
		return canGetLocation;
	}

	// The current fix, or null before the first one
	public Location getLocation() {
		return location;
	}

	public void setLatestLocation(Location latestLocation) {
		location = latestLocation;
	}

	public double getLatitude() {
		// Returns 0 while no fix is held. Only getLocation returning null tells that apart from a
		// real 0.
		return location != null ? location.getLatitude() : 0;
	}

	public double getLongitude() {
		return location != null ? location.getLongitude() : 0;
	}

	public double getAltitude() {
		return location != null ? location.getAltitude() : 0;
	}

	// The fix time in UTC milliseconds
	public long getTimeStamp() {
		return location != null ? location.getTime() : 0;
	}

	@Override
	public void onLocationChanged(Location newLocation) {
		location = newLocation;
	}

	public void onStatusChanged(String provider, int status, Bundle extras) {
	}

	public void onProviderEnabled(String provider) {
	}

	public void onProviderDisabled(String provider) {
	}

	/**
	 * A background fix is looked up only when it lies BACKGROUND_LOCATION_DISTANCE_TRAVELLED or more
	 * from the location stored when the app went to the background; a nearer one waits for the next
	 * 12 h alarm. The lookup sets the next alarm itself.
	 */
	public static void LocationChanged(Location newLocation, Context context) {
		Location oldLocation = Utility.getPreferences(context, "oldLocation");
		// distanceTo is in metres. With no stored old location, every background fix goes on to
		// the lookup.
		if (oldLocation != null && newLocation.distanceTo(oldLocation) < CommonUtilities.BACKGROUND_LOCATION_DISTANCE_TRAVELLED) {
			Utility.appendLog("Your location is near the old location. So, alarm set after 720 minutes.");
			Assistance.setAlarmForLocation(CommonUtilities.BACKGROUND_LOCATION_TRACKING_DELAY, context);
			return;
		}
		// Set before sendParamValues, so the flag is already in place while the lookup runs.
		GPSBroadcastService.isFromBroadcast = true;
		iSOSLocation.sendParamValues(new String[] { String.valueOf(newLocation.getLatitude()), String.valueOf(newLocation.getLongitude()) }, context);
	}
}
