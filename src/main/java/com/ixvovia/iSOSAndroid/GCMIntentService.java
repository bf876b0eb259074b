/*
 * Handles GCM intents on an IntentService worker thread. A registration result carrying an id
 * stores it in Assistance.regId and, when the PushNotification plugin holds a callback, sends back
 * a device-info JSON with that token. A received message becomes either a status-bar notification
 * or a PushNotification.viewNotification call, depending on isApplicationSentToBackground. Screen
 * size comes from Assistance._iSOSAndroid, so an Assistance instance must already exist.
 */
package com.ixvovia.iSOSAndroid;

import android.app.IntentService;
import android.app.Notification;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.os.Build;
import android.support.v4.app.NotificationCompat;
import android.util.DisplayMetrics;
import android.util.Log;

import java.util.Calendar;

import org.apache.cordova.PluginResult;
import org.apache.cordova.PushNotification.PushNotification;
import org.apache.cordova.iSOSUtils.CommonUtilities;
import org.json.JSONException;
import org.json.JSONObject;

public class GCMIntentService extends IntentService {
    private static final String TAG = "GCMIntentService";

    public static final String INTENT_FROM_GCM_REGISTRATION_CALLBACK = "com.google.android.c2dm.intent.REGISTRATION";
    public static final String INTENT_FROM_GCM_MESSAGE = "com.google.android.c2dm.intent.RECEIVE";
    public static final String EXTRA_UNREGISTERED = "unregistered";
    public static final String EXTRA_REGISTRATION_ID = "registration_id";

    /**
     * IntentService uses this name for its worker thread.
     */
    public GCMIntentService() {
        super(CommonUtilities.SENDER_ID);


    }

    public GCMIntentService(String name) {
        super(CommonUtilities.SENDER_ID);

    }
    @Override
    protected void onHandleIntent(Intent intent) {

        String action = intent.getAction();


        // The registration-id test comes first, so an intent carrying both extras is handled as a
        // registration.
        if ((INTENT_FROM_GCM_REGISTRATION_CALLBACK.equals(action)) && (intent.getExtras().getString(EXTRA_REGISTRATION_ID) != null)) {
            String registrationId = intent.getExtras().getString(EXTRA_REGISTRATION_ID);
            this.onRegistered(this, registrationId);
        } else if ((INTENT_FROM_GCM_REGISTRATION_CALLBACK.equals(action)) && (intent.getExtras().getString(EXTRA_UNREGISTERED) != null)) {
            String unregistered = intent.getExtras().getString(EXTRA_UNREGISTERED);

            this.onUnregistered(this, unregistered);
        } else if (INTENT_FROM_GCM_MESSAGE.equals(action)) {
            String message = intent.getExtras().getString("message");
            String collapse_key = intent.getExtras().getString("collapse_key");
            String from = intent.getExtras().getString("from");
            String query = intent.getExtras().getString("query");
            
            Log.i(TAG,"new message= "+message + " and "+collapse_key+ " and "+from+" and "+query);
            // The current time serves both as the notification's display time and, cast to int, as
            // its id.
            generateNotification(getBaseContext(), message,Calendar.getInstance().getTimeInMillis(),query);
        }
    }


    protected void onRegistered(Context context, String registrationId) {
        Log.i(TAG, "Device registered: regId = " + registrationId);
        Assistance.regId=registrationId;

        // The token is pushed only when the web layer has registered a callback.
        if (PushNotification.sendPushTokenCallbackContext != null) {
            sendPushNotificationToken();
        }
    }

    protected void onUnregistered(Context context, String unregisteredId) {
        Log.i(TAG, "unregistered = " + unregisteredId);
    }

    private static void generateNotification(Context context, String message,long when, String query) {

        int icon = R.drawable.icon;
        String appname = context.getResources().getString(R.string.app_name);
        NotificationManager notificationManager = (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);
        int currentapiVersion = android.os.Build.VERSION.SDK_INT;
        Intent notificationIntent = new Intent(context, Assistance.class);
        // NEW_TASK is needed to start an activity from a service context; the extras are read back
        // in Assistance.onCreate.
        notificationIntent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TOP);
        notificationIntent.putExtra("message", message);
        notificationIntent.putExtra("query", query);
        // A per-notification request code keeps each PendingIntent distinct, so its extras are not
        // those of an earlier notification.
        int requestID = (int) System.currentTimeMillis();
        PendingIntent contentIntent = PendingIntent.getActivity(context, requestID, notificationIntent, 0 );
        // Posts a system notification only when the call returns "false" ignoring case; otherwise
        // the message goes straight to viewNotification.
        if(PushNotification.isApplicationSentToBackground(context).equalsIgnoreCase("false")){
	        // Below API 11 the legacy Notification constructor is used; both paths auto-cancel
	        // when tapped.
	        if (currentapiVersion < 11)
	        {           
	            Notification notification = new Notification(icon, message, when);       
	            notification.setLatestEventInfo(context, appname, message, contentIntent);
	            notification.flags = Notification.FLAG_AUTO_CANCEL;
	            notificationManager.notify((int) when, notification);           
	        }
	        else
	        {
	            Notification notification;            
	            NotificationCompat.Builder builder = new NotificationCompat.Builder(context);        
	            notification = builder.setContentIntent(contentIntent).setSmallIcon(icon).setTicker(appname).setWhen(when).setAutoCancel(true).setContentTitle(appname).setContentText(message).build();        
	            notificationManager.notify((int) when, notification);            
	        }
        }
       else{
        	PushNotification.viewNotification(context,message,query,null);
       }
        	
    }
    
    private void sendPushNotificationToken() {
		int screenWidth = getDeviceWidth();
		int screenHeight = getDeviceHeight();
		String platformOSVersion = Build.VERSION.RELEASE;
		String platformModel = Build.MODEL;
		
		// A null or empty token sends an ERROR result instead of the JSON.
		if(!(Assistance.regId==null || Assistance.regId.equalsIgnoreCase(""))){
			
			JSONObject pushNotificationJsonObject = new JSONObject();
			try {
				pushNotificationJsonObject.put("model", platformModel);
				pushNotificationJsonObject.put("osVersion", platformOSVersion);
				pushNotificationJsonObject.put("platform", "Android");
				pushNotificationJsonObject.put("screenHeight", screenHeight);
				pushNotificationJsonObject.put("screenWidth", screenWidth);
				pushNotificationJsonObject.put("token", Assistance.regId);

			} catch (JSONException e) {
				e.printStackTrace();
			}
			PluginResult pr = new PluginResult(PluginResult.Status.OK, pushNotificationJsonObject);
			// keepCallback leaves the JavaScript callback open for later results.
			pr.setKeepCallback(true);
			PushNotification.sendPushTokenCallbackContext.sendPluginResult(pr);
			
		}else{
			PluginResult pr = new PluginResult(PluginResult.Status.ERROR, "Unable to retrieve device token");
			pr.setKeepCallback(true);
			PushNotification.sendPushTokenCallbackContext.sendPluginResult(pr);
		}
	}
	
	private int getDeviceWidth() {
		DisplayMetrics displayMetrics = new DisplayMetrics();
		
		// Pixel size of the default display, read through the running Assistance activity's window
		// manager.
		Assistance._iSOSAndroid.getActivity().getWindowManager().getDefaultDisplay().getMetrics(displayMetrics);
		return displayMetrics.widthPixels;
		
	}
	
	private int getDeviceHeight() {
		DisplayMetrics displayMetrics = new DisplayMetrics();
		
		Assistance._iSOSAndroid.getActivity().getWindowManager().getDefaultDisplay().getMetrics(displayMetrics);
		return displayMetrics.heightPixels;
	}
}
