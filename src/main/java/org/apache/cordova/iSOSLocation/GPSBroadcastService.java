/*
 * Obtains one location fix, hands it to GPSTracker.LocationChanged, and reschedules the location
 * alarm when no fix can be had. Both entry paths lead to getLocation: onStartCommand runs it when
 * the alarm starts the service, and AirplaneModeReceiver calls it on an instance it creates.
 * getLocation requests updates from the best enabled provider with this object as listener and
 * posts a 90-second timeout. The first fix removes updates and stops the service. The timeout
 * removes updates and sets a 12-hour alarm in airplane mode, or a 5-minute one if no fix came. The
 * static location and mContext fields carry state between these paths.
 */
package org.apache.cordova.iSOSLocation;

import android.app.IntentService;
import android.content.Context;
import android.content.Intent;
import android.location.Criteria;
import android.location.Location;
import android.location.LocationListener;
import android.location.LocationManager;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;

import com.ixvovia.iSOSAndroid.Assistance;

import org.apache.cordova.iSOSUtils.CommonUtilities;
import org.apache.cordova.iSOSUtils.Utility;

public class GPSBroadcastService extends IntentService implements LocationListener
{
	public String TAG = GPSBroadcastService.class.toString();
	
	// flag for GPS status
	private boolean isGPSEnabled;
	
	// flag for network status
	private boolean isNetworkEnabled;
	
	private Criteria criteria;
	/**
	 * Reset to null by each getLocation call, so the timeout treats a null value as "no fix during
	 * this attempt".
	 */
	public static Location location; // location
	public static boolean isFromBroadcast = false;
	
	// Declaring a Location Manager
	protected LocationManager locationManager;
	/**
	 * Shared with AirplaneModeReceiver and overwritten by each getLocation call; this is the
	 * context passed on to GPSTracker.
	 */
	public static Context mContext;
	/**
	 * Stays 0 unless onStartCommand ran. At 0 the stop paths call stopSelf(); otherwise
	 * stopSelf(mStartId) ends only if no newer start request has arrived.
	 */
	private int mStartId;

	public GPSBroadcastService()
	{
		super("GPSBroadcastService");
		Utility.appendLog("GPSBroadcastService in empty constructor");
	}

	public GPSBroadcastService(String name)
	{
		super(name);
		Utility.appendLog("GPSBroadcastService in constructor");
	}

	/**
	 * The lookup runs here on the main thread. Because super.onStartCommand is not called, this
	 * path never reaches onHandleIntent. START_REDELIVER_INTENT asks the system to restart the
	 * service with the same intent if the process is killed.
	 */
	@Override
	public int onStartCommand(Intent intent, int flags, int startId)
	{
		Utility.appendLog("GPSBroadcastService in onStartCommand");
		mStartId = startId;
		mContext = this;
        
		Utility.appendLog("Your Location alarm invoked for getting latest location.");
		getLocation(mContext);
		return START_REDELIVER_INTENT;
	}
	
	@Override
	protected void onHandleIntent(Intent intent)
	{
		Utility.appendLog("GPSBroadcastService in onHandleIntent");
	}

	@Override
	public void onDestroy()
	{
		super.onDestroy();
		Utility.appendLog("GPSBroadcastService destroyed");
		if(locationManager != null) {
		locationManager.removeUpdates(GPSBroadcastService.this);
		}
	}

	/**
	 * The fix is stored before the service stops, so a timeout that still fires sees a non-null
	 * location and sets no failure alarm.
	 */
	public void onLocationChanged(Location location)
	{
		GPSBroadcastService.location = location;

		if(locationManager != null) {
		locationManager.removeUpdates(GPSBroadcastService.this);
		}
		Utility.appendLog("Sending location object which is received");
		GPSTracker.LocationChanged(location, mContext);
		Utility.appendLog("Start Id in onLocationChanged: " + mStartId);

        if(mStartId==0){
            Utility.appendLog("Destroy when start id is 0");
            stopSelf();
		}
		else{
            stopSelf(mStartId);

		}

		
	}

	public void onStatusChanged(String provider, int status, Bundle extras)
	{
		Utility.appendLog("Providers' status changed in GPSBroadcastService");
	}

	public void onProviderEnabled(String provider)
	{
		Utility.appendLog("Providers enabled in GPSBroadcastService");
	}

	public void onProviderDisabled(String provider)
	{
		Utility.appendLog("Providers disabled in GPSBroadcastService");
	}
	
	public void getLocation(final Context context)
	{	
		Utility.appendLog("GetLocation called in GPSBroadcastService");
		mContext = context;
		location = null;
		try{
			locationManager = (LocationManager) context.getSystemService(LOCATION_SERVICE);
	
	        // getting GPS status
	        isGPSEnabled = locationManager.isProviderEnabled(LocationManager.GPS_PROVIDER);
	 
	        // getting network status
	        isNetworkEnabled = locationManager.isProviderEnabled(LocationManager.NETWORK_PROVIDER);

	        // Find the best provider 
			criteria=new Criteria();
			// API 10 and above asks for fine accuracy; older levels ask for coarse.
			if(Build.VERSION.SDK_INT > 9)
			{
				criteria.setAccuracy(Criteria.ACCURACY_FINE);
			}
			else
			{
				criteria.setAccuracy(Criteria.ACCURACY_COARSE);	
			}
			
			criteria.setPowerRequirement(Criteria.POWER_LOW);
			
			// With enabledOnly true, the result is null when no provider is enabled; that case is
			// caught by the check below.
			final String provider = locationManager.getBestProvider(criteria, true);
	
	        // Not able to find location due to provider not available, continue for next 5 minutes
	        if (!isGPSEnabled && !isNetworkEnabled)
	        {
	        	Utility.appendLog("Your network and GPS both are not available. So, enable to find location. Will set failer alarm for that.");
				Assistance.setAlarmForLocation(CommonUtilities.BACKGROUND_LOCATION_TRACKING_FAILURE_DELAY, context);
				if(mStartId==0){
					stopSelf();
				}
				else{
					stopSelf(mStartId);
				}


	        }
	        else
	        {
				// Updates come at most every 60000 ms (1 minute) or every 10 m. The first fix goes
				// to onLocationChanged, which removes them.
				locationManager.requestLocationUpdates(provider, 60000L, 10.0F, this);

				//if not found, lets stop our service after location determine time
				new Handler().postDelayed(new Runnable()
				{
					public void run()
					{
						if(locationManager != null) {
							locationManager.removeUpdates(GPSBroadcastService.this);
						}
						
						// Airplane mode is checked before the fix, so the 12-hour alarm is set
						// even when a location did arrive.
						if (AirplaneModeReceiver.isAirplaneModeOn(context))
						{
							Utility.appendLog("Your location null due to airplane mode. So, alarm set after 720 minutes.");
							Assistance.setAlarmForLocation(CommonUtilities.BACKGROUND_LOCATION_TRACKING_DELAY, context);
						}
						else
						{
							// When a fix arrived outside airplane mode, no alarm is set here.
							if(location == null)
							{
								Utility.appendLog("Your location is null. So, alarm set after 5 minutes.");
								Assistance.setAlarmForLocation(CommonUtilities.BACKGROUND_LOCATION_TRACKING_FAILURE_DELAY, context);
							}
						}
                        if(mStartId==0){
                            stopSelf();
                        }
                        else{
                            stopSelf(mStartId);
                        }

                    }
				}, 90000L);
			}
	        }
			catch (Exception e)
			{
			    e.printStackTrace();
				Utility.appendLog("Exception in GPSBroadcastService: " + e.getMessage());
				// No fix can come, so the lookup is tried again as after any failure.
				Assistance.setAlarmForLocation(CommonUtilities.BACKGROUND_LOCATION_TRACKING_FAILURE_DELAY, context);
				if(mStartId==0){
					stopSelf();
				}
				else{
					stopSelf(mStartId);
				}
			}
	}

}
