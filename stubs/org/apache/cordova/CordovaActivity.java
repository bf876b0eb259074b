/*
 * Stand-in for Apache Cordova 3's org.apache.cordova.CordovaActivity: the activity that hosts the
 * page in a CordovaWebView and passes its pause on to the plugins.
 */
package org.apache.cordova;

import android.app.Activity;

public class CordovaActivity extends Activity implements CordovaInterface {

    public static String TAG = "CordovaActivity";

    protected CordovaWebView appView;

    public void init() {
        Config.init(this);
        appView = new CordovaWebView(this);
        setContentView(appView);
    }

    public void loadUrl(String url) {
        if (appView == null) {
            init();
        }
        appView.loadUrl(url);
    }

    /** In Cordova 3 the time is how long the splash screen shows; this stand-in has none. */
    public void loadUrl(String url, int time) {
        loadUrl(url);
    }

    @Override
    public Activity getActivity() {
        return this;
    }

    @Override
    protected void onPause() {
        super.onPause();
        if (appView != null) {
            // Always true here; Cordova 3 passes its KeepRunning preference, true by default.
            appView.handlePause(true);
        }
    }
}
