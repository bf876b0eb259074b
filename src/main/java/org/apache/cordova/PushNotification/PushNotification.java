/*
 * Bridges push-notification data from native Android code to JavaScript through two long-lived
 * Cordova callbacks. The getDeviceToken action replies with device details plus the registration
 * id held in Assistance.regId. The setNotificationUpdateCommand action registers the callback that
 * later notifications travel through. Both callback contexts are static so that the static
 * viewNotification, which takes a Context rather than a plugin instance, can reach JavaScript. A
 * notification already stored in Assistance when that registration happens is delivered during it,
 * marked as a launch.
 */
package org.apache.cordova.PushNotification;

import android.app.ActivityManager;
import android.content.ComponentName;
import android.content.Context;
import android.os.Build;
import android.util.DisplayMetrics;

import com.ixvovia.iSOSAndroid.Assistance;

import java.util.List;

import org.apache.cordova.CallbackContext;
import org.apache.cordova.CordovaPlugin;
import org.apache.cordova.PluginResult;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class PushNotification extends CordovaPlugin {

    /**
     * Rebuilt on every getDeviceToken call; holds the device-details payload sent to JavaScript.
     */
    private JSONObject pushNotificationJsonObject;
    private static Context mContext;
    private String notificationMessage;
    /**
     * Static so results can be sent from code outside the instance; each getDeviceToken call
     * replaces it with the newest callback.
     */
    public static CallbackContext sendPushTokenCallbackContext;
    /**
     * Set by setNotificationUpdateCommand and read by viewNotification; null until JavaScript has
     * registered.
     */
    public static CallbackContext notificationUpdateCallbackContext;

    @Override
    public boolean execute(String action, JSONArray data, CallbackContext callbackContext) throws JSONException{
        // Stays true only for the two handled actions; returning false lets Cordova report any
        // other action as invalid.
        boolean isCommandValid = true;
        
        if("getDeviceToken".equals(action)){
            // Stored before the call because getDeviceToken sends through this static field, not
            // through its parameter.
            sendPushTokenCallbackContext = callbackContext;
            getDeviceToken(action , callbackContext);
            
        }else if("setNotificationUpdateCommand".equals(action)){
            
            setNotificationUpdateCommand(action,callbackContext);
        }else{
            isCommandValid = false;
        }
        return isCommandValid;
    }
    
    
    /**
     * Device details are always sent. The token key is added, and the status is OK, only when
     * Assistance.regId is non-null and non-empty; otherwise the same details go out with ERROR
     * status.
     */
    private void getDeviceToken(String action,CallbackContext callbackContext){
        int screenWidth = getDeviceWidth();
        int screenHeight = getDeviceHeight();
        String androidOS = android.os.Build.VERSION.RELEASE; 
            String devicemodel = android.os.Build.MODEL;
        String pushTokenID =Assistance.regId;
        pushNotificationJsonObject = new JSONObject();
            try {
              pushNotificationJsonObject.put("model", devicemodel);
              pushNotificationJsonObject.put("osVersion", androidOS);
              pushNotificationJsonObject.put("platform", "Android");
              pushNotificationJsonObject.put("screenHeight", screenHeight);
              pushNotificationJsonObject.put("screenWidth", screenWidth);
           }catch(JSONException e){
                  e.printStackTrace();        
           }
            if(pushTokenID != null && !pushTokenID.equalsIgnoreCase(""))
            {
                try{
                    pushNotificationJsonObject.put("token", pushTokenID);
                }catch(JSONException e){
                      e.printStackTrace();
                }
                PluginResult pushPluginResult = new PluginResult(PluginResult.Status.OK, pushNotificationJsonObject);
                // Keep-callback leaves the JavaScript callback open after this reply.
                pushPluginResult.setKeepCallback(true);
                sendPushTokenCallbackContext.sendPluginResult(pushPluginResult);
                
            }else{
                PluginResult pusherrorPluginResult = new PluginResult(PluginResult.Status.ERROR,pushNotificationJsonObject);
                pusherrorPluginResult.setKeepCallback(true);
                sendPushTokenCallbackContext.sendPluginResult(pusherrorPluginResult);
            }
    }
    /**
     * Width in pixels of the default display as currently reported, so it follows the current
     * orientation.
     */
    public int getDeviceWidth() {
        DisplayMetrics metrics = new DisplayMetrics();
        cordova.getActivity().getWindowManager().getDefaultDisplay().getMetrics(metrics);
        return metrics.widthPixels;
    }
    public int getDeviceHeight() {
        DisplayMetrics metrics = new DisplayMetrics();
        cordova.getActivity().getWindowManager().getDefaultDisplay().getMetrics(metrics);
        return metrics.heightPixels;
    }
    
    // Returns "true" when this application's activity is on top of the task stack
    public static String isApplicationSentToBackground(final Context context) {
        String stringReturnValue = "false" ;
        final ActivityManager activityManager = (ActivityManager) context.getSystemService(Context.ACTIVITY_SERVICE);
        // Only the topmost task is requested; an empty list leaves the result "false".
        List<ActivityManager.RunningTaskInfo> tasks = activityManager.getRunningTasks(1);
        if (!tasks.isEmpty()) {
            ComponentName topActivity = tasks.get(0).topActivity;
            if (topActivity.getPackageName().equals(context.getPackageName())) {
                stringReturnValue = "true";
            }else{
                stringReturnValue = "false";
            }
            
        }
        return stringReturnValue;
    }
    
    
    
    
    
    /**
     * Registers the notification callback, then sends at most one pending notification from
     * Assistance with appActive "launch". It is sent only when both fields are non-null.
     */
    private void setNotificationUpdateCommand(String action,CallbackContext callbackContext){
            notificationMessage = action;
            notificationUpdateCallbackContext = callbackContext;
            if (Assistance.notificationMsg != null  &&  Assistance.notificationQuery != null) {
                viewNotification(mContext,Assistance.notificationMsg,Assistance.notificationQuery, "launch");
                // Cleared after sending so the same pending notification is not delivered again on
                // a later registration.
                Assistance.notificationMsg = null;
                Assistance.notificationQuery = null;
            }
    
    
    }
    
    
    
     /**
      * A null appStatus means the status is computed from the task stack; the launch path passes
      * "launch" instead. notificationUpdateCallbackContext must already be set by
      * setNotificationUpdateCommand.
      */
     public static void  viewNotification(Context context,String message, String query,String appStatus) {
         if(appStatus == null)
         appStatus = isApplicationSentToBackground(context);
         // Payload keys are appActive (the status string), title (the message) and queryText (the
         // query).
         JSONObject alertJsonObject = new JSONObject();
         try {
             
             alertJsonObject.put("appActive", appStatus);
             alertJsonObject.put("title", message);
             alertJsonObject.put("queryText", query);
             PluginResult pushPluginResult = new PluginResult(PluginResult.Status.OK, alertJsonObject);
             // Kept open so each later notification reaches the same JavaScript callback; a
             // JSONException prints the trace and sends nothing.
             pushPluginResult.setKeepCallback(true);
             notificationUpdateCallbackContext.sendPluginResult(pushPluginResult);
         } catch (JSONException e) {
             e.printStackTrace();
         }
     }
    
}
