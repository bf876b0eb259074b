/*
 * Stand-in for Apache Cordova 3's org.apache.cordova.CordovaPlugin: the base of every plugin that
 * res/xml/config.xml names. CordovaWebView creates each one and hands it the activity and itself.
 */
package org.apache.cordova;

import org.json.JSONArray;
import org.json.JSONException;

public class CordovaPlugin {

    public CordovaInterface cordova;
    public CordovaWebView webView;

    public void initialize(CordovaInterface cordova, CordovaWebView webView) {
        this.cordova = cordova;
        this.webView = webView;
    }

    /** Returns false for an action the plugin does not know, which the page gets as INVALID_ACTION. */
    public boolean execute(String action, JSONArray args, CallbackContext callbackContext) throws JSONException {
        return false;
    }

    public void onPause(boolean multitasking) {
    }
}
