/*
 * Stand-in for Apache Cordova 3's org.apache.cordova.CordovaInterface (Maven Central serves only
 * Cordova 10 and later): what a plugin reaches of the activity that hosts it.
 */
package org.apache.cordova;

import android.app.Activity;

public interface CordovaInterface {

    /**
     * Only the activity; Cordova 3 also offers a thread pool and activity results.
     */
    Activity getActivity();
}
