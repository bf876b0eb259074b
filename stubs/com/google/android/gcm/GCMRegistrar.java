/*
 * Stand-in for the push service's client library (com.google.android.gcm.GCMRegistrar), which no
 * registry serves. register() plays the push service too: it issues a registration id, keeps it,
 * and answers with the registration intent that the service sends, through the app's push receiver.
 */
package com.google.android.gcm;

import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;

import java.util.UUID;

public final class GCMRegistrar {

    private static final String PROPERTY_REG_ID = "regId";

    private GCMRegistrar() {
    }

    /** Every device this stand-in runs on has the push service. */
    public static void checkDevice(Context context) {
    }

    /** The app must declare the permission its push messages are sent under. */
    public static void checkManifest(Context context) {
        String permission = context.getPackageName() + ".permission.C2D_MESSAGE";
        try {
            context.getPackageManager().getPermissionInfo(permission, 0);
        } catch (PackageManager.NameNotFoundException e) {
            throw new IllegalStateException("Application does not define permission " + permission);
        }
    }

    public static String getRegistrationId(Context context) {
        // Gives the stored id even after an app update, unlike the library, which then answers no
        // id.
        return preferences(context).getString(PROPERTY_REG_ID, "");
    }

    public static void register(Context context, String... senderIds) {
        String registrationId = UUID.randomUUID().toString();
        preferences(context).edit().putString(PROPERTY_REG_ID, registrationId).commit();
        Intent intent = new Intent("com.google.android.c2dm.intent.REGISTRATION");
        intent.setPackage(context.getPackageName());
        intent.addCategory(context.getPackageName());
        intent.putExtra("registration_id", registrationId);
        context.sendBroadcast(intent);
    }

    private static SharedPreferences preferences(Context context) {
        return context.getSharedPreferences("com.google.android.gcm", Context.MODE_PRIVATE);
    }
}
