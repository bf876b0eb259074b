/*
 * Holds a static topActivity slot of type Object; onCreate adds nothing to default startup.
 */
package org.apache.cordova.iSOSLocation;

import android.app.Application;

public class iSOSAndoridApplication extends Application {

	public static Object topActivity;

	@Override
	public void onCreate() {

		super.onCreate();
	}

}
