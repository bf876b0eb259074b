/*
 * Starts the Cordova web UI and keeps native state in public static fields that the rest of the
 * app shares. onCreate records notification extras, updates the stored app version, takes a first
 * location fix and registers for GCM push before loading the start page. onPause stops GPS and
 * arms one-shot location and MCC alarms, and onResume cancels them and restarts updates. onStop
 * and onDestroy set and clear the application's topActivity marker, which onCreate checks.
 */
package com.ixvovia.iSOSAndroid;

import android.app.ActivityManager;
import android.app.AlarmManager;
import android.app.AlertDialog;
import android.app.PendingIntent;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.content.pm.PackageInfo;
import android.os.Bundle;
import android.text.TextUtils;
import android.util.Log;

import com.google.analytics.tracking.android.EasyTracker;
import com.google.android.gcm.GCMRegistrar;

import java.util.Arrays;
import java.util.List;
import java.util.TimeZone;

import org.apache.cordova.Config;
import org.apache.cordova.CordovaActivity;
import org.apache.cordova.DatabaseInterface.DBAdapter;
import org.apache.cordova.DatabaseInterface.DatabaseInterface;
import org.apache.cordova.iSOSLocation.GPSBroadcastService;
import org.apache.cordova.iSOSLocation.GPSTracker;
import org.apache.cordova.iSOSLocation.MCCBroadCastReceiver;
import org.apache.cordova.iSOSLocation.iSOSAndoridApplication;
import org.apache.cordova.iSOSUtils.CommonUtilities;
import org.apache.cordova.iSOSUtils.Utility;
import org.json.JSONArray;

public class Assistance extends CordovaActivity {

    /**
     * GCMRegistrar gives an empty string when no id is stored; GCMIntentService.onRegistered
     * overwrites it and sendPushNotificationToken reads it.
     */
    public static  String regId; 
    /**
     * Filled from the "message" and "query" extras that GCMIntentService.generateNotification puts
     * on the launch intent; the values persist until another such launch.
     */
    public static String notificationMsg;
    public static String notificationQuery;
    /**
     * Set in onCreate before getCurrentLocation, because that static method builds its GPSTracker
     * from this context; GCMIntentService reads _iSOSAndroid for screen size.
     */
    public static Context mContext;
    public static Assistance _iSOSAndroid;
	public static GPSTracker gpsTracker;
	/**
	 * Kept static so onResume can cancel the alarms that the setAlarm methods armed; null until
	 * the first onPause.
	 */
	public static AlarmManager locationAlarmManager;
	public static PendingIntent locationPendingIntent;
	public static String errString;
	public static AlarmManager mccAlarmManager;
	public static PendingIntent mccPendingIntent;
    public static double[] gps;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        Intent intent = getIntent();
        if(intent.hasExtra("message")){

            notificationMsg = intent.getExtras().getString("message");
            notificationQuery = intent.getExtras().getString("query");
        }
        else{
            // A launch without a message extra while topActivity is set clears the marker and
            // finishes this instance; finish() does not return, so the setup below still runs.
            if(iSOSAndoridApplication.topActivity!=null){        	
	        	iSOSAndoridApplication.topActivity = null;
            	finish();
	        }
        }
        super.onCreate(savedInstanceState);
        super.init();

        mContext = this;
        _iSOSAndroid = this;
        checkVersion(mContext);
        getCurrentLocation();
        initPushNotification();
        /*Set orientation of activity according to the device type*/
        if(Utility.isTabletDevice(this).equalsIgnoreCase("0")){
        	setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_LANDSCAPE);
        }
        else{
        	setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);
        }
        
        /*Disable the transition animation*/
        
       overridePendingTransition(0, 0);
       super.loadUrl(Config.getStartUrl(), 2000);        
    }
    
    /**
 * This method checks the version of application that is deployed. If it
 * differs from the version stored in the Settings table, the stored version
 * is updated. Internationalization tables are created for stored versions below 4.0.
 * @param mContext 
 */
	private void checkVersion(Context mContext) {
    	DBAdapter dbAdapterObj = new DBAdapter(mContext);
    	try {
    		  // Positional arguments for selectFromDB: table name, an empty array, the where
    		  // clause and five empty strings.
    		  JSONArray optionsDDLTable = new JSONArray();
              optionsDDLTable.put("Settings");
              optionsDDLTable.put(new JSONArray());
              optionsDDLTable.put("property = 'currentAppVersion'");
              optionsDDLTable.put(new JSONArray());
              optionsDDLTable.put("");
              optionsDDLTable.put("");
              optionsDDLTable.put("");
              optionsDDLTable.put("");
             
              JSONArray selectRes = dbAdapterObj.selectFromDB(optionsDDLTable,DatabaseInterface.databaseClientKey);
              // An empty result makes getJSONObject(0) throw into the catch, skipping both the
              // update and the table creation; finally still closes the adapter.
              String currentAppVersion = selectRes.getJSONObject(0).getString("value");
            
    		
    		PackageInfo pInfo = getPackageManager().getPackageInfo(getPackageName(), 0);
    		String manifestAppVersion = pInfo.versionName; 
    		
    		// Requires both versions non-empty and different ignoring case; e.g. stored "3.9" with
    		// manifest "4.1" rewrites the row to "4.1".
    		if((!TextUtils.isEmpty(manifestAppVersion)) && (!TextUtils.isEmpty(currentAppVersion)) && (!(manifestAppVersion.equalsIgnoreCase(currentAppVersion)))){
	    		String[] data = {"value"};
	            JSONArray json = new JSONArray(Arrays.asList(data));
	            
	            String[] countrydata = {manifestAppVersion};
	            JSONArray settingsJSON = new JSONArray(Arrays.asList(countrydata));
	            
	            JSONArray SettingsArguments = new JSONArray();
	            SettingsArguments.put("Settings");
	            SettingsArguments.put(json);
	            SettingsArguments.put(settingsJSON);
	            SettingsArguments.put("property = 'currentAppVersion'");
	            SettingsArguments.put("");
	            
	            /*Store the new application version in the Settings table*/
	            dbAdapterObj.updateIntoDB(SettingsArguments,DatabaseInterface.databaseClientKey);
    		}
    		
    		/*If the stored application version is below 4.0,
	    	 * create the tables required for internationalization*/
	    	if(Float.parseFloat((currentAppVersion).substring(0,3)) < CommonUtilities.INTERNATIONALIZATION_APP_VERSION){
	    		// currentAppVersion is the value read before the update, so the old stored version
	    		// decides; its first three characters are parsed, e.g. "3.9.2" gives 3.9.
	    		dbAdapterObj.createInternationalizationTables();
	    	}    		
            
    	} catch (Exception e) {
    		e.getStackTrace();
		}
    	finally{
    		 dbAdapterObj.close();
    	}
    	
	
	}

	private void turnGPSOn()
    {
        // Back cannot dismiss this dialog; its one button opens the system location settings.
        AlertDialog.Builder alertDialog = new AlertDialog.Builder(this);
       
        // Setting Dialog Title
        alertDialog.setTitle(R.string.gps_title);
 
        // Setting Dialog Message
        alertDialog.setMessage(R.string.gps_message);
 
        alertDialog.setCancelable(false);
        // On pressing Settings button
        alertDialog.setPositiveButton(R.string.gps_ok, new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog,int which) {
                Intent intent = new Intent(android.provider.Settings.ACTION_LOCATION_SOURCE_SETTINGS);
                startActivity(intent);
            }
        });
 
        // Showing Alert Message
        alertDialog.show();
    }
    
	/**
	 * Replaces gpsTracker and gps on each call. Slots 3 and 4 add the default zone's raw offset
	 * and DST savings to millisecond times, then divide by 1000; e.g. 1,000,000 ms plus a
	 * 3,600,000 ms offset with no DST gives 4600. Without a location, errString is returned and
	 * gps stays zeros.
	 */
	public static String getCurrentLocation() {
		String currentLocation;
		gpsTracker = new GPSTracker(mContext);
		gps = new double[5];
		// check if GPS enabled
		if (gpsTracker.canGetLocation()) {

			gps[0] = gpsTracker.getLatitude();
			gps[1] = gpsTracker.getLongitude();
			gps[2] = gpsTracker.getAltitude();

			int timeZoneOffset = TimeZone.getDefault().getRawOffset();
			int daylightSavingOffset = TimeZone.getDefault().getDSTSavings();

			gps[3] = (gpsTracker.getTimeStamp()+timeZoneOffset + daylightSavingOffset)/1000;
			gps[4] = (System.currentTimeMillis()+timeZoneOffset + daylightSavingOffset)/1000;
			
			currentLocation = gps.toString();
		} else {
			// can't get location
			// GPS or Network is not enabled
			errString = "Unable to retrieve location";
			currentLocation = errString;
		}
		return currentLocation;
	}
	
    @Override
    public void onBackPressed() {
        super.onBackPressed();
    }

    private void initPushNotification() {

        // A null SENDER_ID throws with the error_config message; GCMRegistrar's checks then throw
        // if device or manifest cannot support GCM.
        checkNotNull(CommonUtilities.SENDER_ID, "SENDER_ID");
        GCMRegistrar.checkDevice(this);
        GCMRegistrar.checkManifest(this);

        // register completes asynchronously, so regId stays empty until
        // GCMIntentService.onRegistered sets it.
        regId = GCMRegistrar.getRegistrationId(this);

        if (regId.equals("")) {

            GCMRegistrar.register(this, CommonUtilities.SENDER_ID);
        } else {
            Log.v(TAG, "Already registered");

        }
    }
    
    private void checkNotNull(Object reference, String name) {
        if (reference == null) {
            throw new NullPointerException(
                getString(R.string.error_config,
                    name));
        }
    }

	@Override
	protected void onPause() {
		super.onPause();
        // Alarms are armed only once a tracker exists; the last GPSTracker.location is saved
        // separately under "oldLocation".
        if(gpsTracker!=null){
        	gpsTracker.stopUsingGPS();
        	Utility.appendLog("Application goes to Background.");
			// location update after 12 hours, MCC update after 1 hour
			setAlarmForLocation(CommonUtilities.BACKGROUND_LOCATION_TRACKING_DELAY,mContext);			
			setAlarmForMCC(CommonUtilities.MCC_DETAIL_CHANGE_DELAY,mContext);
			Utility.appendLog("Set alarm for Location and MCC.");
        }
        
        if(GPSTracker.location != null){
			Utility.setPreferences(mContext,"oldLocation",GPSTracker.location);
        }
	}
	
	@Override   
    public void onDestroy() { 
		iSOSAndoridApplication.topActivity = null;
        super.onDestroy();
    }
	
	@Override
	protected void onResume() {
		super.onResume();
		// Cancels using the PendingIntent objects the setAlarm methods stored.
		if(locationAlarmManager!=null){
			locationAlarmManager.cancel(locationPendingIntent);
		}
		if(mccAlarmManager!=null){
			mccAlarmManager.cancel(mccPendingIntent);
		}
		if(gpsTracker!=null){
    		gpsTracker.startLocationUpdate();
		}
		Utility.appendLog("Your app comes to foreground so, your prevous set alarms are cancelled.");
	}
	
	/*Starts analytics tracking for this activity*/
	@Override
	protected void onStart() {
		super.onStart();
		EasyTracker.getInstance().activityStart(this);		
	}
	
	/*When user goes to some other activity this updates topActivity in application class*/
	@Override
	protected void onStop() {
		super.onStop();
		EasyTracker.getInstance().activityStop(this);
		// A later onCreate without a message extra finishes itself when it finds this set.
		iSOSAndoridApplication.topActivity = this;
	}
	
	/**
	 *  Set alarm for upating location services
	 * @param alarmDelay delay in milliseconds
	 * @param context
	 */
	public static void setAlarmForLocation(int alarmDelay, Context context){
		Intent locationBroadCastIntent = new Intent(context, GPSBroadcastService.class);
        // A fixed request code yields a matching PendingIntent on each call, so cancel removes any
        // earlier alarm before the new one is set.
        locationPendingIntent = PendingIntent.getService(context, 234324243, locationBroadCastIntent, 0);
        locationAlarmManager = (AlarmManager)context.getSystemService(Context.ALARM_SERVICE);
        locationAlarmManager.cancel(locationPendingIntent);
        // RTC_WAKEUP fires at wall-clock now plus alarmDelay even while the device sleeps; a
        // 3,600,000 delay fires one hour later.
        locationAlarmManager.set(AlarmManager.RTC_WAKEUP, System.currentTimeMillis() + alarmDelay, locationPendingIntent);
        
	}
	/**
	 *  Set alarm for upating MCC services
	 * @param alarmDelay delay in milliseconds
	 * @param context
	 */
	public static void setAlarmForMCC(int alarmDelay, Context context){
		Intent mccBroadCastIntent = new Intent(context, MCCBroadCastReceiver.class);
        // Broadcast counterpart of the location alarm, with its own request code.
        mccPendingIntent = PendingIntent.getBroadcast(context, 234324143, mccBroadCastIntent, 0);
        mccAlarmManager = (AlarmManager)context.getSystemService(Context.ALARM_SERVICE);
        mccAlarmManager.cancel(mccPendingIntent);
        mccAlarmManager.set(AlarmManager.RTC_WAKEUP, System.currentTimeMillis() + alarmDelay, mccPendingIntent);
        
	}

	private String getCurrentTopActivity() {
		
		ActivityManager mngr = (ActivityManager)getSystemService(Context.ACTIVITY_SERVICE);
		List<ActivityManager.RunningTaskInfo> taskList = mngr.getRunningTasks(1);
		ActivityManager.RunningTaskInfo ar = taskList.get(0);
		
		return ar.topActivity.getClassName();
	}
	
}
