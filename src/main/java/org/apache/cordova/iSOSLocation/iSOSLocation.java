/*
 * Cordova plugin that answers JavaScript calls for the current location, the network's mobile
 * country code (MCC), keyboard hiding and a dialog that cannot be dismissed, and that pushes later
 * country changes back to JavaScript. execute routes each action string to one private handler.
 * Location requests read Assistance.gpsTracker and wrap the fix in JSON. MCC work takes the first
 * three characters of the network operator and queries the MCCLookUp table through DBAdapter.
 * Static fields such as mcc_current, adapterObj and the registered callback contexts are shared by
 * the plugin instance, the alarm-driven mccDetailsChanged, the timezone receiver and the
 * background reverse-geocode task. That is why setMCCUpdateCommand and setLocationUpdateCommand
 * must run first for pushed results to reach the page.
 */
package org.apache.cordova.iSOSLocation;

import android.app.Activity;
import android.app.ActivityManager;
import android.app.AlertDialog;
import android.app.Notification;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.BroadcastReceiver;
import android.content.ComponentName;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.location.LocationManager;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Build;
import android.provider.Settings;
import android.support.v4.app.NotificationCompat;
import android.telephony.TelephonyManager;
import android.util.Log;
import android.view.inputmethod.InputMethodManager;

import com.ixvovia.iSOSAndroid.Assistance;
import com.ixvovia.iSOSAndroid.R;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.Reader;
import java.io.StringWriter;
import java.io.Writer;
import java.util.Arrays;
import java.util.List;
import java.util.TimeZone;
import java.util.TimerTask;

import org.apache.cordova.CallbackContext;
import org.apache.cordova.CordovaPlugin;
import org.apache.cordova.DatabaseInterface.DBAdapter;
import org.apache.cordova.DatabaseInterface.DatabaseInterface;
import org.apache.cordova.PluginResult;
import org.apache.cordova.iSOSUtils.CommonUtilities;
import org.apache.cordova.iSOSUtils.Utility;
import org.apache.http.HttpResponse;
import org.apache.http.client.methods.HttpPost;
import org.apache.http.entity.StringEntity;
import org.apache.http.impl.client.DefaultHttpClient;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Cordova plugin class for iSOS specific methods for fetching current location, MCC etc.
 */
public class iSOSLocation extends CordovaPlugin {
	
	/**
	 * Set on every pause. The next request that finds no location answers with an error at once,
	 * without a dialog, and then clears the flag.
	 */
	private static boolean locFlag = false;
	/**
	 * Shared by the static and instance paths. Each query path assigns a fresh DBAdapter here and
	 * closes it when done.
	 */
	private static DBAdapter adapterObj;

	/**
	 * Baseline MCC, the first three characters of the operator string. getMCC and the timezone
	 * receiver set it, and mccDetailsChanged compares against it and replaces it. It is null when
	 * no operator is present.
	 */
	private static String mcc_current;
	/**
	 * Most recent MCC read by mccDetailsChanged. It is set to null when the operator string is
	 * empty.
	 */
	private static String mcc_changed;
	protected LocationManager locationManager;
	/**
	 * Device-local time in whole seconds, computed only when a location is available. Later calls
	 * reuse the stored value. It is 0 before any such call.
	 */
	public static double timestamp;
	/**
	 * Registered by setMCCUpdateCommand. mccDetailsChanged and the timezone receiver push results
	 * here, and nothing is pushed while it is null.
	 */
	public static CallbackContext mccCallbackContext;
	/**
	 * Registered by setLocationUpdateCommand. The reverse-geocode task pushes country-change
	 * results here when it is not null.
	 */
	public static CallbackContext locationCallbackContext;
	private static TelephonyManager telephonyManager;
	private static Context mContext;
	private AlertDialog.Builder alertDialog;
	/**
	 * Set by onPause when neither gps nor network is in the allowed list. The next
	 * showSettingsAlert call consumes it instead of showing the dialog.
	 */
	private static boolean dialogFlag = false;

	/**
	 * Last string argument passed to getCurrentLocation. It keeps its value across calls, so a
	 * call with no arguments still sees the previous one.
	 */
	private String checkin;
	private JSONObject locJsonObject;
	private static CallbackContext alertCallbackContext;
	private String mccMessage;
	private String locationMessage;
	/**
	 * True while a no-location request waits for the settings dialog to send its error result.
	 * Each button, or the skipped-dialog branch, clears it after sending.
	 */
	private boolean isFromLocationNullDialog  = false;
	/**
	 * Set by every showSettingsAlert call and never cleared. After the first call, requests that
	 * are not check-ins get a plain error instead of another dialog.
	 */
	private boolean isDialogDisplayed = false;
	
	/**
	 * Written by the background task and read and cleared in onPostExecute to choose the next
	 * alarm delay.
	 */
	private static boolean isReverseGeoCodeSuccessful = false;
	/**
	 * CountryID from the last successful server response. It is compared with the stored
	 * last-known and preferred country IDs.
	 */
	private static int currentCountryId;

	/**
	 * Records the state on pause so that a later location request does not immediately reopen the
	 * settings dialog.
	 */
	@Override
	public void onPause(boolean multitasking) {
		super.onPause(multitasking);
		locFlag = true;

		// The secure setting is a comma-separated list of the allowed providers, for example
		// "gps,network". The checks below match substrings of it.
		String provider = Settings.Secure.getString(cordova.getActivity()
				.getContentResolver(), Settings.Secure.LOCATION_PROVIDERS_ALLOWED);

		if (!provider.contains("gps") && !provider.contains("network")) {
			dialogFlag = true;
		}
	}

	/**
	 * Returns false for an unknown action, which Cordova reports to JavaScript as an invalid
	 * action. setMCCUpdateCommand, setLocationUpdateCommand and hideKeyboard send no result, so
	 * their JavaScript callbacks stay pending.
	 */
	public boolean execute(String action, JSONArray args, CallbackContext callbackContext) throws JSONException {
		boolean ret = true;
		// Refreshed on every call to the current activity.
		mContext = cordova.getActivity();
		if ("getCurrentLocation".equals(action)) {
			getCurrentLocation(action, callbackContext, args);
		}
		else if ("getMCC".equals(action)) {
			getMCC(action, callbackContext);
		}
		else if ("setMCCUpdateCommand".equals(action)) {
			setMCCUpdateCommand(action, callbackContext);
		}
		else if ("setLocationUpdateCommand".equals(action)) {
			setLocationUpdateCommand(action, callbackContext);
		}
		else if ("stopUpdatingCurrentLocation".equals(action)) {
			stopUpdatingCurrentLocation(action, callbackContext);
		}
		else if ("hideKeyboard".equals(action)) {
			hideKeyboard();
		} 
		else if ("noncancelbleAlert".equals(action)) {
			// Stored before the dialog is built, because the button listeners read this static
			// field when they are pressed.
			alertCallbackContext = callbackContext;
			noncancelbleAlert(args);
		} else {
			ret = false;
		}
		return ret;
	}

	/**
	 * Only stores the callback so that later MCC changes can be pushed to it through kept results.
	 * Nothing is sent now.
	 */
	private void setMCCUpdateCommand(String action, CallbackContext callbackContext) {
		mccMessage = action;
		mccCallbackContext = callbackContext;
	}
	
	/**
	 * Stores the callback that the reverse-geocode task uses for country-change results. No result
	 * is sent now.
	 */
	private void setLocationUpdateCommand(String action, CallbackContext callbackContext) {
		locationMessage = action;
		locationCallbackContext = callbackContext;
	}

	/**
	 * Fetch the current MCC details.
	 * 
	 * @param action
	 *            the action from JS calling it
	 * @param callbackContext
	 *            the JSContext to send the result back
	 */
	private void getMCC(String action, CallbackContext callbackContext) {

		// The operator string holds MCC followed by MNC digits. For example "310260" yields the
		// MCC "310".
		telephonyManager = (TelephonyManager) cordova.getActivity().getSystemService(Context.TELEPHONY_SERVICE);
		String networkOperator = telephonyManager.getNetworkOperator();

		if (networkOperator != null && !networkOperator.equalsIgnoreCase("")) {
			mcc_current = networkOperator.substring(0, 3);
		}

		else {
			mcc_current = null;
		}

		if(mcc_current != null) {
			adapterObj = new DBAdapter(cordova.getActivity()
					.getApplicationContext());
			
			// Query arguments for selectFromDB in the seven-element layout that the MCC lookups
			// here share: table name, an empty array, the where clause, an empty array and three
			// empty strings. The geocode task's Settings queries pass eight.
			JSONArray jArray = new JSONArray();
			jArray.put("MCCLookUp");
			jArray.put(new JSONArray());
			jArray.put("MCC= '" + mcc_current + "'");
			jArray.put(new JSONArray());

			jArray.put("");
			jArray.put("");
			jArray.put("");

			JSONArray mccArray = adapterObj.selectFromDB(jArray, DatabaseInterface.databaseClientKey);

			adapterObj.close();

			// OK with whatever rows matched. An unknown MCC gives an empty or null array, not an
			// error.
			callbackContext.sendPluginResult(new PluginResult(
					PluginResult.Status.OK, mccArray));
		}
		else{
			// With no operator, for example with no SIM or no service, the reply is ERROR with no
			// message.
			callbackContext
			.sendPluginResult(new PluginResult(
					PluginResult.Status.ERROR));
		}
	}

	/**
	 * Fetch the current latitude and longitude
	 * 
	 * @param action
	 *            the action from JS calling it
	 * @param callbackContext
	 *            the JSContext to send the result back
	 * @param args
	 *            the arguments from JS; "checkIn" requests high accuracy
	 */
	private String getCurrentLocation(String action, CallbackContext callbackContext, JSONArray args) {
		// getProviders(true) lists only enabled providers. That list decides which branch replies
		// below.
		locationManager = (LocationManager) cordova.getActivity().getSystemService(Context.LOCATION_SERVICE);
		List<String> providers = locationManager.getProviders(true);

		// Only the last argument survives the loop. For ["x","checkIn"], checkin ends as
		// "checkIn". A failing getString only logs, and checkin keeps its earlier value.
		for (int i = 0; i < args.length(); i++) {
			try {
				checkin = args.getString(i);
			} catch (JSONException e) {
				e.printStackTrace();
			}
		}

		// Location branch: every reply built here carries latitude, longitude, altitude, the fix
		// time converted the same way as timestamp, and the device timestamp.
		if (Assistance.gpsTracker.getLocation() != null) {

			// Both offsets are added to UTC milliseconds to get device-local wall time, and
			// dividing by 1000 gives seconds. For example, with UTC+5:30 and no DST, 19,800,000 ms
			// is added, which is 19,800 s. The DST offset is the daylight saving in effect now, 0
			// in standard time. The division is done on a long, so fractions are dropped before
			// the value is stored as a double.
			int gmtOffset = TimeZone.getDefault().getRawOffset();
			int dstOffset = TimeZone.getDefault().getOffset(System.currentTimeMillis()) - gmtOffset;
			timestamp =  (System.currentTimeMillis() + gmtOffset + dstOffset) / 1000;

			if (args.length() != 0) {
				if (checkin.equals("checkIn")) {

					// High accuracy is switched on on the UI thread. The reply below still uses
					// the fix already held and does not wait for a new one.
					cordova.getActivity().runOnUiThread(new Runnable() {
						@Override
						public void run() {
							Assistance.gpsTracker.setLocationForHighAccuracy();
						}
					});

					// The gps and network branches build the same JSON. The provider check only
					// decides whether a check-in gets a result or the settings dialog plus an
					// error.
					if (providers.contains("gps")) {
						locJsonObject = new JSONObject();
						try {
							locJsonObject
							.put("latitude", Assistance.gpsTracker.getLatitude());
							locJsonObject.put("longitude",
									Assistance.gpsTracker.getLongitude());
							locJsonObject.put("altitude",
									Assistance.gpsTracker.getAltitude());
							locJsonObject
							.put("locationTimeStamp",
									(Assistance.gpsTracker.getTimeStamp() + gmtOffset + dstOffset) / 1000);
							locJsonObject.put("deviceTimeStamp", timestamp);

						} catch (JSONException e) {
							e.printStackTrace();
						}
						callbackContext.sendPluginResult(new PluginResult(
								PluginResult.Status.OK, locJsonObject));
						// execute ignores this return value. Only the plugin result reaches
						// JavaScript.
						return Assistance.gps.toString();

					} else if (providers.contains("network")) {
						locJsonObject = new JSONObject();
						try {
							locJsonObject
							.put("latitude", Assistance.gpsTracker.getLatitude());
							locJsonObject.put("longitude",
									Assistance.gpsTracker.getLongitude());
							locJsonObject.put("altitude",
									Assistance.gpsTracker.getAltitude());
							locJsonObject
							.put("locationTimeStamp",
									(Assistance.gpsTracker.getTimeStamp() + gmtOffset + dstOffset) / 1000);
							locJsonObject.put("deviceTimeStamp", timestamp);

						} catch (JSONException e) {
							e.printStackTrace();
						}
						callbackContext.sendPluginResult(new PluginResult(
								PluginResult.Status.OK, locJsonObject));
						return Assistance.gps.toString();
					} else {
						// This path does not set isFromLocationNullDialog, so the buttons send
						// nothing more. The error is sent here right away.
						showSettingsAlert(callbackContext);
						callbackContext.sendPluginResult(new PluginResult(
								PluginResult.Status.ERROR, Assistance.errString));
						return Assistance.errString;
					}

				} else {

					// An argument other than "checkIn" returns the held fix without changing the
					// accuracy mode.
					locJsonObject = new JSONObject();
					try {
						locJsonObject
						.put("latitude", Assistance.gpsTracker.getLatitude());
						locJsonObject.put("longitude",
								Assistance.gpsTracker.getLongitude());
						locJsonObject.put("altitude",
								Assistance.gpsTracker.getAltitude());
						locJsonObject
						.put("locationTimeStamp",
								(Assistance.gpsTracker.getTimeStamp() + gmtOffset + dstOffset) / 1000);
						locJsonObject.put("deviceTimeStamp", timestamp);

					} catch (JSONException e) {
						e.printStackTrace();
					}
					callbackContext.sendPluginResult(new PluginResult(
							PluginResult.Status.OK, locJsonObject));
					return Assistance.gps.toString();

				}
			} else {

				// Same reply as above when no arguments are given.
				locJsonObject = new JSONObject();
				try {
					locJsonObject
					.put("latitude", Assistance.gpsTracker.getLatitude());
					locJsonObject.put("longitude",
							Assistance.gpsTracker.getLongitude());
					locJsonObject.put("altitude",
							Assistance.gpsTracker.getAltitude());
					locJsonObject
					.put("locationTimeStamp",
							(Assistance.gpsTracker.getTimeStamp() + gmtOffset + dstOffset) / 1000);
					locJsonObject.put("deviceTimeStamp", timestamp);

				} catch (JSONException e) {
					e.printStackTrace();
				}
				callbackContext.sendPluginResult(new PluginResult(
						PluginResult.Status.OK, locJsonObject));
				return Assistance.gps.toString();

			}
		} else {
			// The first no-location request after a pause answers with an error and clears the
			// flag, so the dialog can show on the next request.
			if (locFlag) {
				callbackContext.sendPluginResult(new PluginResult(
						PluginResult.Status.ERROR, Assistance.errString));
				locFlag = false;
				return Assistance.errString;
			} else {

				// When no provider is enabled, showing the dialog sets isFromLocationNullDialog.
				// The dialog's buttons, or showSettingsAlert when it skips the dialog, then send
				// the error, so no result is sent here on that path.
				if (!providers.contains("network")
						&& !providers.contains("gps")) {
					isFromLocationNullDialog = true;
					
					// A check-in always shows the dialog. Other requests show it only the first
					// time and answer with a plain error after that, because isDialogDisplayed is
					// never reset.
					if(checkin != null && checkin.equalsIgnoreCase("checkIn")) {
						showSettingsAlert(callbackContext);
					}
					else {
						if(isDialogDisplayed) {
							callbackContext.sendPluginResult(new PluginResult(PluginResult.Status.ERROR, Assistance.errString));
						}
						else {
							showSettingsAlert(callbackContext);
						}
					}
				} else if (providers.contains("gps")) {
					// gps is enabled but there is no fix yet. Empty strings stand in for the
					// coordinates, a fresh fix is requested, and the reply is still OK.
					// deviceTimeStamp is the value stored by the last successful read.
					locJsonObject = new JSONObject();
					try {
						locJsonObject.put("latitude", "");
						locJsonObject.put("longitude", "");
						locJsonObject.put("altitude", "");
						locJsonObject.put("locationTimeStamp", "");
						locJsonObject.put("deviceTimeStamp", timestamp);
					} catch (JSONException e) {
						e.printStackTrace();
					}
					Assistance.getCurrentLocation();
					callbackContext.sendPluginResult(new PluginResult(
							PluginResult.Status.OK, locJsonObject));
				}

				else {
					// Only network is enabled and there is no fix. A fresh fix is requested and
					// the reply is an error, so the caller must ask again later.
					Assistance.getCurrentLocation();
					callbackContext.sendPluginResult(new PluginResult(
							PluginResult.Status.ERROR, Assistance.errString));

				}
			}
		}
		return Assistance.errString;
	}

	/**
	 * Shows a dialog that cannot be cancelled and offers the location settings screen. It consumes
	 * a pending dialogFlag instead of showing, and in that case a request from the no-location
	 * path gets the error at once.
	 */
	public void showSettingsAlert(final CallbackContext callbackContext) {

		// Set before the branch, so a skipped dialog also counts as displayed for later requests
		// that are not check-ins.
		isDialogDisplayed = true;
		
		// A pending dialogFlag from onPause is used up here once. Only a no-location request gets
		// its error sent on this path.
		if (dialogFlag) {
			dialogFlag = false;
			if(isFromLocationNullDialog == true){
				isFromLocationNullDialog = false;
				callbackContext.sendPluginResult(new PluginResult(PluginResult.Status.ERROR, Assistance.errString));
			}
		}

		else {
			final Activity activity = cordova.getActivity();
			alertDialog = new AlertDialog.Builder(activity);

			// Setting Dialog Title
			alertDialog.setTitle(R.string.gps_title);

			// Setting Dialog Message
			alertDialog.setMessage(R.string.gps_message);

			// The dialog cannot be cancelled, so it only closes through one of the two buttons
			// below. Each button sends the pending error when one is owed.
			alertDialog.setCancelable(false);

			// On pressing Settings button
			alertDialog.setPositiveButton(R.string.gps_ok,
					new DialogInterface.OnClickListener() {
						public void onClick(DialogInterface dialog, int which) {
							// Opens the system location settings screen. The request still ends
							// with an error, so JavaScript has to ask again after the user enables
							// a provider.
							Intent intent = new Intent(
									Settings.ACTION_LOCATION_SOURCE_SETTINGS);
							activity.startActivity(intent);
							dialog.dismiss();
							if(isFromLocationNullDialog == true){
								// A new fix is requested before replying, so a later request may
								// find a location.
								Assistance.getCurrentLocation();
								isFromLocationNullDialog = false;
								callbackContext.sendPluginResult(new PluginResult(PluginResult.Status.ERROR, Assistance.errString));
							}
						}
					});

			// on pressing cancel button
			alertDialog.setNegativeButton(R.string.gps_cancel,
					new DialogInterface.OnClickListener() {
						public void onClick(DialogInterface dialog, int which) {
							// Cancel sends the same error as Settings but does not open the
							// settings screen or request a fix.
							dialog.cancel();
							if(isFromLocationNullDialog == true){
								isFromLocationNullDialog = false;
								callbackContext.sendPluginResult(new PluginResult(PluginResult.Status.ERROR, Assistance.errString));
							}
						}
					});

			// Showing Alert Message
			alertDialog.show();
		}
	}
	
	/**
	 * AsyncTask that posts coordinates to a country lookup endpoint on a worker thread, then
	 * compares the returned CountryID with the stored last-known and preferred IDs. When both
	 * differ it notifies and pushes a result, then stores the new ID as last known. onPostExecute
	 * then schedules the next alarm based on the result. The class is static, so it keeps only a
	 * Context and no plugin instance.
	 */
	private static class ReverseGeoCodeTask extends AsyncTask<String, Void, Void> {

        /**
         * Used for database access, the foreground check, the notification and alarm scheduling.
         */
        private Context context;

		public ReverseGeoCodeTask(Context parentContext) {
            context = parentContext;
        }

        protected void onPreExecute() {
        }

        @Override 
        protected Void doInBackground(String... params) {

            DefaultHttpClient httpclient = new DefaultHttpClient();

            HttpPost httpPost = new HttpPost("https://mobile.assistance.example/mobile/assistance/getCountryInfoFromLocationData");

			JSONObject jsonLocation = new JSONObject();

			try {

				// Settings lookup for the stored deviceID, in the eight-element argument layout
				// that each Settings and AppMessage query in this task uses.
				JSONArray argumentsForDeviceID = new JSONArray();
				argumentsForDeviceID.put("Settings");
				argumentsForDeviceID.put(new JSONArray());
				argumentsForDeviceID.put("property = 'deviceID'");
				argumentsForDeviceID.put(new JSONArray());
				argumentsForDeviceID.put("");
				argumentsForDeviceID.put("");
				argumentsForDeviceID.put("");
				argumentsForDeviceID.put("");
				
				adapterObj = new DBAdapter(context);
				JSONArray deviceIDResult = adapterObj.selectFromDB(argumentsForDeviceID, DatabaseInterface.databaseClientKey);

				// params[0] is latitude and params[1] is longitude, both sent as strings. With
				// fewer than two params the outer catch ends the task with the success flag still
				// false.
				jsonLocation.put("latitude",
						params[0]
								);
				jsonLocation.put("longitude",
						params[1]
								);
				
					// deviceId is added only when a row exists. A value that is not an integer
					// throws, and the outer catch abandons the whole request.
					if (deviceIDResult != null && deviceIDResult.length() > 0) {
                        JSONObject deviceIDObject = deviceIDResult.getJSONObject(0);                                    
                        Log.d("deviceIDObject", "deviceIDObject: " + deviceIDObject.getInt("value"));
                        int deviceId = deviceIDObject.getInt("value");
                        jsonLocation.put("deviceId", deviceId);                                
                    }
            
            Log.d("PayLoad","Payload for reverse geo-code.. " + jsonLocation.toString());

                httpPost.setHeader("Content-Type", "application/json");

                StringEntity entity = new StringEntity(jsonLocation.toString());
                httpPost.setEntity(entity);

                HttpResponse httpResponse = httpclient.execute(httpPost);
				// The body is read completely before the status is checked. A null entity content
				// gives an empty string.
				String statusResponse = convertStreamToString(httpResponse.getEntity().getContent());

                // A 200 response with an empty body, or one without a CountryID, counts as a
                // failure. The flag stays false, which leads onPostExecute to retry in 5 minutes.
                if (httpResponse.getStatusLine().getStatusCode() == 200 && statusResponse.length() > 0) {

					// A body that is not a JSON object throws here before the flag is set, so the
					// attempt counts as failed.
					JSONObject jObject = new JSONObject(statusResponse);
					
					currentCountryId = jObject.getInt("CountryID");

					isReverseGeoCodeSuccessful = true;

               	 	Utility.appendLog("Your reverse geo-code successfull \n Response currentCountryId from server is :: "+ iSOSLocation.currentCountryId);
                    Log.d("currentCountryId ",  "Response currentCountryId is :: " +iSOSLocation.currentCountryId);
                    
						JSONArray argumentsForLastCountry = new JSONArray();
						argumentsForLastCountry.put("Settings");
						argumentsForLastCountry.put(new JSONArray());
						argumentsForLastCountry.put("property = 'lastKnownCountryID'");
						argumentsForLastCountry.put(new JSONArray());
						argumentsForLastCountry.put("");
						argumentsForLastCountry.put("");
						argumentsForLastCountry.put("");
						argumentsForLastCountry.put("");
                        
                        // Reading row 0 throws when the setting is missing. The success flag is
                        // already true by then, so onPostExecute still treats the run as
                        // successful, and the stored country is not updated.
                        JSONArray lastKnownCountryResult = adapterObj.selectFromDB(argumentsForLastCountry, DatabaseInterface.databaseClientKey);
                        JSONObject lastKnownCountryObject = lastKnownCountryResult.getJSONObject(0);                                   
                        Log.d("lastKnownCountryId", "lastKnownCountryId: " + lastKnownCountryObject.getInt("value"));
                        int lastKnownCountryId = lastKnownCountryObject.getInt("value");
						
						JSONArray argumentsForPrefferedCountry = new JSONArray();
						argumentsForPrefferedCountry.put("Settings");
						argumentsForPrefferedCountry.put(new JSONArray());
						argumentsForPrefferedCountry.put("property = 'prefferedCountryID'");
						argumentsForPrefferedCountry.put(new JSONArray());
						argumentsForPrefferedCountry.put("");
						argumentsForPrefferedCountry.put("");
						argumentsForPrefferedCountry.put("");
						argumentsForPrefferedCountry.put("");
                        
                        JSONArray prefferedCountryResult = adapterObj.selectFromDB(argumentsForPrefferedCountry, DatabaseInterface.databaseClientKey);
                        JSONObject prefferedCountryObject = prefferedCountryResult.getJSONObject(0);                                   
                        Log.d("prefferedCountryId", "prefferedCountryId: " + prefferedCountryObject.getInt("value"));
                        int prefferedCountryId = prefferedCountryObject.getInt("value");                        
                        
                        Utility.appendLog("Prefferd country ID : "+prefferedCountryId + "\n Last known CountryID : "+ lastKnownCountryId);

					// Example: current 7, last known 5, preferred 3 leads on to the zero check.
					// Current 5 with last known 5 skips the notification and callback, and only
					// the store below runs.
					if ((iSOSLocation.currentCountryId != lastKnownCountryId) && (iSOSLocation.currentCountryId != prefferedCountryId)) {
						
						// A zero in either stored ID skips the notification and the callback. The
						// new ID is still saved as last known below, so a first run only records
						// the country.
						if(lastKnownCountryId != 0 && prefferedCountryId != 0) {

						 	Utility.appendLog("Your country is differ from lastKnowCountry and prefferd Country and it is not Zero.");

							JSONArray argumentsForMCCLookup = new JSONArray();
						argumentsForMCCLookup.put("MCCLookUp");
						argumentsForMCCLookup.put(new JSONArray());
						argumentsForMCCLookup.put("ISOSCountryId= '" + iSOSLocation.currentCountryId + "'");
						argumentsForMCCLookup.put(new JSONArray());
						argumentsForMCCLookup.put("");
						argumentsForMCCLookup.put("");
						argumentsForMCCLookup.put("");
						argumentsForMCCLookup.put("");
                            
                            JSONArray responseArray = adapterObj.selectFromDB(argumentsForMCCLookup, DatabaseInterface.databaseClientKey);
                            Log.i("Response Array is ::", responseArray.toString());
                                
                            // Takes CountryName from the first MCCLookUp row whose ISOSCountryId
                            // matches. Throws when no row matches.
                            String cName = responseArray.getJSONObject(0).getString("CountryName");
                                
                            String appFlag = isApplicationSentToBackground(context);

							// "false" means the top running task belongs to another package. Only
							// then is a notification posted.
							if (appFlag.equalsIgnoreCase("false")) {

								Log.i("Background", "App in Background");

								JSONArray argumentsForAppMessage = new JSONArray();
								argumentsForAppMessage.put("AppMessage");
								argumentsForAppMessage.put(new JSONArray());
								argumentsForAppMessage.put("MessageName= 'BACKGROUND_COUNTRY_CHANGE'");
								argumentsForAppMessage.put(new JSONArray());
								argumentsForAppMessage.put("");
								argumentsForAppMessage.put("");
								argumentsForAppMessage.put("");
								argumentsForAppMessage.put("");
        
       							 JSONArray responseMessageArray = adapterObj.selectFromDB(argumentsForAppMessage, DatabaseInterface.databaseClientKey);
        
                                 Log.i("Response Array For Message is ::",responseMessageArray.toString());

	                            // fallback text when no message is stored in the database
	                            String countryChangeMessage = "We have detected you are now in %@, open the application for more details";
                            	if(responseMessageArray.length() > 0){
	                               countryChangeMessage = responseMessageArray.getJSONObject(0).getString("MessageContent");
                            	}

							// Every %@ in the stored or fallback message becomes the country name.
							countryChangeMessage = countryChangeMessage.replace("%@",cName);
							generateNotification(context, countryChangeMessage);
						Utility.appendLog("You are in background so local notification generate....");

						} else {
							Log.i("Background", "App not in Background");
						Utility.appendLog("Your app is in foreground so local notification will not generate..");
					}

                			// The payload pushed to JavaScript: whether the app was on top, and
                			// the MCCLookUp rows for the new country.
                			JSONObject backgroundObject = new JSONObject();
                            try {
                                backgroundObject.put("appActive", appFlag);
                                backgroundObject.put("result", responseArray);
                            } catch (JSONException e) {
                                e.printStackTrace();
                            }
                                
                            PluginResult result = new PluginResult(PluginResult.Status.OK,backgroundObject);
                            // The callback is kept open so that later country changes can use the
                            // same JS callback. A process that the alarm started has no page to
                            // send it to.
                            result.setKeepCallback(true);
					
					if (locationCallbackContext != null)
						locationCallbackContext.sendPluginResult(result);

					}
					}
						
						// Stores the resolved country as the last known country ID
						String[] data = { "value" };
						JSONArray json = new JSONArray(Arrays.asList(data));
						
					String[] countrydata = { iSOSLocation.currentCountryId + "" };

						JSONArray countryjson = new JSONArray(
								Arrays.asList(countrydata));

						// Update arguments in a different layout from selects: table name, column
						// names, new values, the where clause and an empty string.
						JSONArray argumentsForUpdateCurrentCountry = new JSONArray();
						argumentsForUpdateCurrentCountry.put("Settings");
						argumentsForUpdateCurrentCountry.put(json);
						argumentsForUpdateCurrentCountry.put(countryjson);
						argumentsForUpdateCurrentCountry.put("property = 'lastKnownCountryID'");
						argumentsForUpdateCurrentCountry.put("");
                        
                        // Runs after each response that yields a CountryID and passes the two
                        // Settings reads, whether or not a notification was shown.
                        adapterObj.updateIntoDB(
								argumentsForUpdateCurrentCountry,
								DatabaseInterface.databaseClientKey);
						
                    } else {
                    		// Reached on a non-200 status or an empty body. The flag stays false
                    		// and only a log line is written.
                    		Utility.appendLog("Reverse geo-code fail and error code : "+ httpResponse.getStatusLine().getStatusCode());
                    }
                    // Reached only when no exception occurred earlier in the try block.
                    adapterObj.close();

            } catch (Exception e) {
				// Every failure inside the task ends here without a rethrow. The outcome is then
				// decided only by the success flag.
				e.getStackTrace();
            }
            
            return null;
        }

        /**
         * Runs on the UI thread after doInBackground. Only runs started from GPSBroadcastService
         * reschedule the location alarm, with a shorter failure delay than the success delay. The
         * constants set the actual intervals, not the log text.
         */
        protected void onPostExecute(Void result) {            
             Log.d("OnPostExcecute..", "Background task complete..."+ isReverseGeoCodeSuccessful);
              if (GPSBroadcastService.isFromBroadcast) {
                                    
                  // Cleared first, so a later run that does not come from a broadcast takes the
                  // else branch.
                  GPSBroadcastService.isFromBroadcast = false;
                  
                  if (isReverseGeoCodeSuccessful) {
                      
                	  isReverseGeoCodeSuccessful = false;
                            
                      if (Assistance.gpsTracker != null) {
                          // On success the broadcast's location becomes the tracker's latest
                          // location before the longer alarm is set.
                          Assistance.gpsTracker.setLatestLocation(GPSBroadcastService.location);
                      }
                      
                      Assistance.setAlarmForLocation(CommonUtilities.BACKGROUND_LOCATION_TRACKING_DELAY, context);
                      Utility.appendLog("your background task is complete and alarm set set after 720 minutes.");
                  } else {
                      Assistance.setAlarmForLocation(CommonUtilities.BACKGROUND_LOCATION_TRACKING_FAILURE_DELAY, context);
                      Utility.appendLog("your background task is complete but reverse geo code fail and alarm set after 5 minutes.");
                  }
              } else {
                  
                  if (isReverseGeoCodeSuccessful) {
                	  isReverseGeoCodeSuccessful = false;
                       
                      if (Assistance.gpsTracker != null) {
                          // Runs not started by a broadcast clear the tracker's latest location on
                          // success and schedule no alarm.
                          Assistance.gpsTracker.setLatestLocation(null);
                      }
                  }
              }
        }

    }

	/**
	 * Entry point for a reverse-geocode run with {latitude, longitude}. When offline the task is
	 * not started, and the failure-delay alarm is set so that it retries.
	 */
	public static void sendParamValues(String[] params, Context parentContext) {

    	if(Utility.isNetworkOnline(parentContext)) {
    		(new ReverseGeoCodeTask(parentContext)).execute(params);

	    } else {
			Assistance.setAlarmForLocation(CommonUtilities.BACKGROUND_LOCATION_TRACKING_FAILURE_DELAY, parentContext);
			Utility.appendLog("your background task is complete but reverse geo code fail and alarm set after 5 minutes.");
		}     
    }
	
	/**
	 * Timer hook that runs the MCC check with the activity context held by Assistance.
	 */
	class MccTimerTask extends TimerTask {
		
		public void run() {
			mccDetailsChanged(Assistance.mContext);
		}
	}
	
	/**
	 * Reads the stream as UTF-8 in 1024-character chunks. For example, 2500 characters take reads
	 * of 1024, 1024 and 452 before read returns -1. A null stream gives "". The stream is closed
	 * even when a read throws.
	 */
	private static String convertStreamToString(InputStream is) throws IOException {
	    if (is != null) {
	        Writer writer = new StringWriter();

	        char[] buffer = new char[1024];
	        try {
	            Reader reader = new BufferedReader(
	                    new InputStreamReader(is, "UTF-8"));
	            int n;
	            while ((n = reader.read(buffer)) != -1) {
	                writer.write(buffer, 0, n);
	            }
	        } finally {
	            is.close();
	        }
	        return writer.toString();
	    } else {        
	        return "";
	    }
	}

	/**
	 * Puts the tracker back to normal accuracy. On releases starting with "2.3" it leaves GPS as
	 * it is, and in every case it replies OK with no payload.
	 */
	private void stopUpdatingCurrentLocation(String action,
			CallbackContext callbackContext) {
		Assistance.gpsTracker.setLocationForNormalAccuracy();
		if (Build.VERSION.RELEASE.startsWith("2.3")) {

		} else {
			turnGPSOff();
		}
		callbackContext.sendPluginResult(new PluginResult(PluginResult.Status.OK));
	}

	//----------To check whether the application is in the foreground or background------
	public static String isApplicationSentToBackground(final Context context) {
	        ActivityManager am = (ActivityManager) context.getSystemService(Context.ACTIVITY_SERVICE);
	        List<ActivityManager.RunningTaskInfo> tasks = am.getRunningTasks(1);
	        if (!tasks.isEmpty()) {
	            ComponentName topActivity = tasks.get(0).topActivity;
	            if (topActivity.getPackageName().equals(context.getPackageName())) {
	                return "true";
	            }
	        }
	        return "false";
    	}


// -----------Creates a notification showing the given message----
	private static void generateNotification(Context context, String message) {
		
			int icon = R.drawable.icon;
			String appname = context.getResources().getString(R.string.app_name);
			NotificationManager notificationManager = (NotificationManager)context.getSystemService(Context.NOTIFICATION_SERVICE);  
		
			int currentapiVersion = android.os.Build.VERSION.SDK_INT; 
			
			Intent notificationIntent = new Intent(context, Assistance.class);
			// NEW_TASK is needed because the context may be a service or receiver and not an
			// activity. CLEAR_TOP brings an existing Assistance instance to the front.
			notificationIntent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TOP);
			// The current millis, cast to int, give each PendingIntent a different request code.
			// The truncation does not matter because the code only has to differ between calls.
			int requestID = (int) System.currentTimeMillis();
			PendingIntent pIntent = PendingIntent.getActivity(context, requestID, notificationIntent, 0);
			
			// Below API level 11 the older Notification constructor is used. Otherwise
			// NotificationCompat builds an auto-cancelling notification with the app name as title
			// and ticker.
			if (currentapiVersion < 11){
				Notification notification = new Notification(icon,message, 0);
				
				notification.setLatestEventInfo(context, appname, message,pIntent);
		
				notification.flags = Notification.FLAG_AUTO_CANCEL;
		
				notificationManager.notify(0,notification);
		
			}
			else{
				NotificationCompat.Builder builder = new NotificationCompat.Builder(context);
					Notification notification  = builder.setContentIntent(pIntent)
				.setSmallIcon(icon).setTicker(appname).setWhen(0)
				.setAutoCancel(true).setContentTitle(appname)
				.setContentText(message).build();
					notificationManager.notify(0,notification);
			}
		}	

	/**
	 * Acts only when "gps" appears in the allowed providers. It sends a broadcast to the settings
	 * widget provider with the data shown, and does nothing otherwise.
	 */
	public void turnGPSOff() {
		String provider = Settings.Secure.getString(cordova.getActivity()
				.getContentResolver(),
				Settings.Secure.LOCATION_PROVIDERS_ALLOWED);
		if (provider.contains("gps")) { // if gps is enabled
			final Intent poke = new Intent();
			poke.setClassName("com.android.settings",
					"com.android.settings.widget.SettingsAppWidgetProvider");
			poke.addCategory(Intent.CATEGORY_ALTERNATIVE);
			poke.setData(Uri.parse("3"));
			cordova.getActivity().sendBroadcast(poke);
		}
	}
		
	/**
	 * Runs from the timer or an alarm. It compares the current MCC against mcc_current, reports
	 * a change and takes the new MCC as the baseline. It reschedules itself every hour while an
	 * operator is present, and every 5 minutes (300,000 ms) when there is none.
	 */
	public static void mccDetailsChanged(Context context) {
		
		telephonyManager = (TelephonyManager) context.getSystemService(Context.TELEPHONY_SERVICE);
		String networkOperator = telephonyManager.getNetworkOperator();
		
		// Stays 0 when the lookup finds no row, which also skips storing the country below.
		int currentISOSCountryID=0;
		
		if (networkOperator != null && !networkOperator.equalsIgnoreCase("")) {
			mcc_changed = networkOperator.substring(0, 3);
			// With no baseline, nothing is compared or reported and only the next check is
			// scheduled. getMCC or the timezone receiver must set mcc_current first.
			if((mcc_current != null) && (mcc_changed != null)) {
				
				if(!mcc_changed.equalsIgnoreCase(mcc_current)) {
					
					// The baseline is updated before the lookup, so the same change is reported
					// only once even if later steps fail.
					mcc_current = mcc_changed;
					adapterObj = new DBAdapter(context);
					
					JSONArray jArray = new JSONArray();
					jArray.put("MCCLookUp");
					jArray.put(new JSONArray());
					jArray.put("MCC= '" + mcc_changed + "'");
					jArray.put(new JSONArray());

					jArray.put("");
					jArray.put("");
					jArray.put("");

					JSONArray mccArray = adapterObj.selectFromDB(jArray,
							DatabaseInterface.databaseClientKey);
					Log.d("getMCC", "mccArray: " + mccArray);
					
					// When no row matches, jsonObject stays empty and the country id stays 0. The
					// country name then stays null, and no notification names it.
					JSONObject jsonObject = new JSONObject();
					try {
						jsonObject = mccArray.getJSONObject(0);
						currentISOSCountryID = Integer.parseInt(jsonObject.getString("ISOSCountryID"));
					} catch (JSONException e) {
						e.printStackTrace();
					}
					
					//Get the name of country
					String cName = null;
					try {
						cName = jsonObject.getString("CountryName");
					} catch (JSONException e) {
						e.printStackTrace();
					} 

					// The foreground state travels to JavaScript as "true" or "false" in
					// appActive.
					String appFlag = isApplicationSentToBackground(context);
					if(appFlag == "false") {
						Log.i("Background", "App in Background");

						//Generate Message
						if(cName != null)
							generateNotification(context, "You changed the country to " + cName + ".Get latest details about it");
					} else {
						Log.i("Background", "App not in Background");
					}
					JSONObject backgroundObject = new JSONObject();
					try {
						backgroundObject.put("appActive", appFlag);
						backgroundObject.put("result", mccArray);
					} catch (JSONException e) {
						e.printStackTrace();
					}
					// Kept open so that each later MCC change can reuse the same JavaScript
					// callback.
					PluginResult result = new PluginResult(PluginResult.Status.OK, backgroundObject);
					result.setKeepCallback(true);
					//Here its returning result to Javascript implicitly for the app input message.
					if (mccCallbackContext != null)
						mccCallbackContext.sendPluginResult(result);
					
					// The last-known country is stored only when the lookup gave a non-zero id.
					if(currentISOSCountryID != 0) {
						
						String[] data = { "value" };
						JSONArray json = new JSONArray(Arrays.asList(data));
						
						String[] countrydata = { currentISOSCountryID + "" };

						JSONArray countryjson = new JSONArray(Arrays.asList(countrydata));
						
						JSONArray argumentsForUpdateCurrentCountry = new JSONArray();
						argumentsForUpdateCurrentCountry.put("Settings");
						argumentsForUpdateCurrentCountry.put(json);
						argumentsForUpdateCurrentCountry.put(countryjson);
						argumentsForUpdateCurrentCountry.put("property = 'lastKnownCountryID'");
						argumentsForUpdateCurrentCountry.put("");
						
                        try {
                            adapterObj.updateIntoDB(
							    argumentsForUpdateCurrentCountry,
									DatabaseInterface.databaseClientKey);
                        } catch (Exception e) {
                            e.printStackTrace();
                        }
						adapterObj.close();
					}
				}
			}
			// An operator is present, so the regular delay applies whether or not the MCC changed.
			Assistance.setAlarmForMCC(CommonUtilities.MCC_DETAIL_CHANGE_DELAY, context);
		}
		
		else {
			// The baseline is left unchanged, and the failure delay schedules the next check.
			mcc_changed = null;
			Assistance.setAlarmForMCC(CommonUtilities.MCC_DETAIL_CHANGE_FAILURE_DELAY, context);
		}
		
	}

	// to hide keyboard
	public void hideKeyboard() {
		InputMethodManager mgr = (InputMethodManager) cordova.getActivity()
				.getSystemService(Context.INPUT_METHOD_SERVICE);
		mgr.hideSoftInputFromWindow(webView.getWindowToken(), 0);
	}

	/**
	 * Arguments are title, message and two button labels. Reading stops at the first missing
	 * index, so the values read before it are kept. For ["Hi","Body"] the defaults give empty
	 * labels. The labels start as empty strings, so both buttons are always added.
	 */
	private void noncancelbleAlert(JSONArray parameters) {

		String title = "Confirm";
		String message = "Message";
		String button1 = new String();
		String button2 = new String();
		try {
			if (parameters.getString(0) != null)
				title = parameters.getString(0);

			if (parameters.getString(1) != null)
				message = parameters.getString(1);

			if (parameters.getString(2) != null)
				button1 = parameters.getString(2);

			if (parameters.getString(3) != null)
				button2 = parameters.getString(3);
		} catch (Exception e) {

		}

		AlertDialog.Builder alertDialog = new AlertDialog.Builder(
				cordova.getActivity());

		// Setting Dialog Title
		alertDialog.setTitle(title);

		// Setting Dialog Message
		alertDialog.setMessage(message);

		alertDialog.setCancelable(false);

		// On pressing the positive button
		if (button1 != null) {
			alertDialog.setPositiveButton(button1,
					new DialogInterface.OnClickListener() {
						public void onClick(DialogInterface dialog, int which) {

							// The first button replies OK with {"status":"ok"}. The second replies
							// ERROR with {"status":"error"}.
							JSONObject successResult = new JSONObject();
							try {
								successResult.put("status", "ok");
							} catch (JSONException e) {
								e.printStackTrace();
							}
							if (alertCallbackContext != null) {
								PluginResult result = new PluginResult(
										PluginResult.Status.OK, successResult);
								// The callback is kept open because the same alertCallbackContext
								// may receive later results. It is replaced on each new
								// noncancelbleAlert call.
								result.setKeepCallback(true);
								alertCallbackContext.sendPluginResult(result);
							}
						}
					});
		}

		// on pressing cancel button
		if (button2 != null) {
			alertDialog.setNegativeButton(button2,
					new DialogInterface.OnClickListener() {
						public void onClick(DialogInterface dialog, int which) {

							JSONObject errorResult = new JSONObject();
							try {
								errorResult.put("status", "error");
							} catch (JSONException e) {
								e.printStackTrace();
							}
							if (alertCallbackContext != null) {
								PluginResult result = new PluginResult(
										PluginResult.Status.ERROR, errorResult);
								// Kept open like the OK result, so the same JavaScript callback
								// can receive more button presses.
								result.setKeepCallback(true);
								alertCallbackContext.sendPluginResult(result);
							}
						}
					});
		}
		// Showing Alert Message
		alertDialog.show();
	}

	/**
	 * On a timezone change, the baseline MCC is refreshed from the network operator and the
	 * matching rows are pushed through mccCallbackContext. Before setMCCUpdateCommand, only the
	 * baseline is taken.
	 */
	public static class serviceStateReceiver extends BroadcastReceiver {

		@Override
		public void onReceive(Context context, Intent intent) {

			// Only timezone-change broadcasts are handled. Any other action is ignored.
			if (intent.getAction().equals(Intent.ACTION_TIMEZONE_CHANGED)) {

				Log.d("BroadCastReceiver", "BroadcastReceiver Called");
				telephonyManager = (TelephonyManager) context.getSystemService(Context.TELEPHONY_SERVICE);

				String networkOperator = telephonyManager.getNetworkOperator();

				if (networkOperator != null && !networkOperator.equalsIgnoreCase("")) {
					// The baseline is replaced even when the MCC did not change, so
					// mccDetailsChanged compares against this new value.
					mcc_current = networkOperator.substring(0, 3);

					adapterObj = new DBAdapter(context);
					JSONArray jArray = new JSONArray();
					jArray.put("MCCLookUp");
					jArray.put(new JSONArray());
					jArray.put("MCC= '" + mcc_current + "'");
					jArray.put(new JSONArray());

					jArray.put("");
					jArray.put("");
					jArray.put("");

					JSONArray mccArray = adapterObj.selectFromDB(jArray,
							DatabaseInterface.databaseClientKey);

					adapterObj.close();

					Log.d("getMCC", "mccArray: " + mccArray);
					
					if (mccCallbackContext != null)
						mccCallbackContext.sendPluginResult(new PluginResult(
								PluginResult.Status.OK, mccArray));
				}

				else {
					// With no operator the baseline is cleared, and mccDetailsChanged then skips
					// comparing until a baseline is set again.
					mcc_current = null;
				}
			}
		}
	}
}
