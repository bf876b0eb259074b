/*
 * Each public step changes one piece of Android state through Robolectric shadows and then calls
 * settle. settle runs started services, queued AsyncTasks and main-looper work until no started
 * service is left, and returns the lines report gathered since the previous step. report tracks
 * what it has already seen by object identity, so each notification, dialog, alarm and finishing
 * activity yields only one line. Page lines are drained from the Cordova bridge's message queue on
 * each report.
 */
package com.ixvovia.iSOSAndroid;

import static org.robolectric.Shadows.shadowOf;

import android.app.ActivityManager;
import android.app.AlarmManager;
import android.app.AlertDialog;
import android.app.Application;
import android.app.IntentService;
import android.app.Notification;
import android.app.NotificationManager;
import android.app.Service;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.location.Location;
import android.location.LocationManager;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.AsyncTask;
import android.os.Looper;
import android.provider.Settings;
import android.telephony.TelephonyManager;

import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.time.Duration;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.IdentityHashMap;
import java.util.List;
import java.util.Set;
import java.util.TimeZone;
import java.util.concurrent.FutureTask;

import org.apache.cordova.CordovaWebView;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadows.ShadowAlarmManager;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowNetworkInfo;
import org.robolectric.util.ReflectionHelpers;

/**
 * The app's host under Robolectric: plays Android (location, operator, network, broadcasts, alarms,
 * services, the top task, the push service, dialog taps) and the page (plugin calls through the
 * Cordova bridge), and reports what reaches the page and the user, one line each.
 */
public class Device {

    /**
     * A symbolic link from this device-style path to the sandbox's data folder, so absolute paths
     * written as on a device lead to the app's files.
     */
    static final Path DATA_LINK = Paths.get("/data/data/com.ixvovia.iSOSAndroid");

    final Application app = RuntimeEnvironment.getApplication();
    ActivityController<Assistance> controller;
    private final List<String> events = new ArrayList<String>();
    /**
     * Keyed by identity rather than equals, so an object reported once is never reported again,
     * while distinct but equal objects are each reported.
     */
    private final Set<Object> seen = Collections.newSetFromMap(new IdentityHashMap<Object, Boolean>());
    /**
     * A connected Wi-Fi network; online(true) sets it as active again and online(false) replaces
     * it with null.
     */
    private final NetworkInfo network = ShadowNetworkInfo.newInstance(NetworkInfo.DetailedState.CONNECTED,
            ConnectivityManager.TYPE_WIFI, 0, true, NetworkInfo.State.CONNECTED);
    /**
     * callbackIds numbers the page callbacks; startIds supplies the increasing startId given to
     * each service start.
     */
    private int callbackIds, startIds;
    /**
     * Whether Assistance is the top task; launch reads it to decide if the running instance still
     * has to be paused and stopped.
     */
    private boolean foreground;

    /** Links the device's data folder to the app's, and sets what a device has by default. */
    public Device() throws Exception {
        Files.createDirectories(DATA_LINK.getParent());
        // Deleting first keeps a link left by an earlier run from making createSymbolicLink throw
        // FileAlreadyExistsException.
        Files.deleteIfExists(DATA_LINK);
        Files.createSymbolicLink(DATA_LINK, Paths.get(app.getApplicationInfo().dataDir));
        shadowOf(app).grantPermissions("android.permission.ACCESS_FINE_LOCATION", "android.permission.ACCESS_COARSE_LOCATION");
        // Defaults: operator 40410, both location providers on, online, and the launcher on top
        // until launch puts Assistance there.
        operator("40410");
        providers(true, true);
        online(true);
        top(false);
    }

    /** Removes the link, and closes the database handle that outlives the app's process here. */
    public void close() throws Exception {
        android.database.sqlite.SQLiteDatabase db = ReflectionHelpers.getStaticField(
                org.apache.cordova.DatabaseInterface.DBAdapter.class, "myDB");
        // The handle is null when nothing opened the database.
        if (db != null) {
            db.close();
        }
        Files.deleteIfExists(DATA_LINK);
    }

    /**
     * Starts Assistance as the launcher does, or with the intent that a notification carries, whose
     * FLAG_ACTIVITY_CLEAR_TOP first finishes the running instance.
     */
    public List<String> launch(Intent intent) {
        // Only an intent carrying CLEAR_TOP tears down the current instance; a plain ACTION_MAIN
        // builds a second instance next to it, which LaunchTest uses to see a duplicate finish.
        if (controller != null && (intent.getFlags() & Intent.FLAG_ACTIVITY_CLEAR_TOP) != 0) {
            // An instance already paused by pause() is stopped already, so pausing it again is
            // skipped and it is only destroyed.
            if (foreground) {
                controller.pause().stop();
            }
            controller.destroy();
        }
        controller = Robolectric.buildActivity(Assistance.class, intent).setup();
        top(true);
        // The first line of every launch is the URL the web view loaded.
        events.add("start page: " + shadowOf(webView()).getLastLoadedUrl());
        return settle();
    }

    /** The page's cordova.exec(success, error, service, action, args). */
    public List<String> call(String service, String action, String arguments) {
        // The callback id is the service name plus a running count, such as DatabaseInterface1 for
        // the first call, and it is the first word of that call's page lines.
        jsApi().exec(service, action, service + ++callbackIds, arguments);
        return settle();
    }

    public List<String> fix(double latitude, double longitude, double altitude) {
        LocationManager manager = (LocationManager) app.getSystemService(Context.LOCATION_SERVICE);
        // One fix per enabled provider, each with the same coordinates and the current time; when
        // no provider is enabled, no fix is sent.
        for (String provider : manager.getProviders(true)) {
            Location location = new Location(provider);
            location.setLatitude(latitude);
            location.setLongitude(longitude);
            location.setAltitude(altitude);
            location.setTime(System.currentTimeMillis());
            shadowOf(manager).simulateLocation(location);
        }
        return settle();
    }

    public List<String> providers(boolean gps, boolean network) {
        LocationManager manager = (LocationManager) app.getSystemService(Context.LOCATION_SERVICE);
        shadowOf(manager).setProviderEnabled(LocationManager.GPS_PROVIDER, gps);
        shadowOf(manager).setProviderEnabled(LocationManager.NETWORK_PROVIDER, network);
        // The setting mirrors the shadow's state, giving "gps,network", "gps," "network" or an
        // empty string.
        Settings.Secure.putString(app.getContentResolver(), Settings.Secure.LOCATION_PROVIDERS_ALLOWED,
                (gps ? "gps," : "") + (network ? "network" : ""));
        return settle();
    }

    /** MCC and MNC, or "" for no operator. */
    public List<String> operator(String mccMnc) {
        shadowOf((TelephonyManager) app.getSystemService(Context.TELEPHONY_SERVICE)).setNetworkOperator(mccMnc);
        return settle();
    }

    public List<String> online(boolean online) {
        shadowOf((ConnectivityManager) app.getSystemService(Context.CONNECTIVITY_SERVICE)).setActiveNetworkInfo(online ? network : null);
        return settle();
    }

    /** The setting and its broadcast; the network follows it. */
    public List<String> airplane(boolean on) {
        // The setting and the network change before the broadcast, so receivers that read them
        // while handling it see the new state.
        Settings.Global.putInt(app.getContentResolver(), Settings.Global.AIRPLANE_MODE_ON, on ? 1 : 0);
        online(!on);
        app.sendBroadcast(new Intent(Intent.ACTION_AIRPLANE_MODE_CHANGED).putExtra("state", on));
        return settle();
    }

    public List<String> timezone(String zone) {
        // This changes the default zone for the whole JVM sandbox, not only for the app.
        TimeZone.setDefault(TimeZone.getTimeZone(zone));
        app.sendBroadcast(new Intent(Intent.ACTION_TIMEZONE_CHANGED).putExtra("time-zone", zone));
        return settle();
    }

    /** The user leaves the app: another task comes on top. */
    public List<String> pause() {
        controller.pause().stop();
        top(false);
        return settle();
    }

    public List<String> resume() {
        controller.restart().resume();
        top(true);
        return settle();
    }

    /** Fires the next alarm that targets the named class ("" for any), moving the clock to it. */
    public List<String> alarm(String target) {
        ShadowAlarmManager alarms = shadowOf((AlarmManager) app.getSystemService(Context.ALARM_SERVICE));
        // The first alarm in scheduled order whose short target name ends with the given text
        // wins; an empty target matches any alarm, since every string ends with "".
        for (ShadowAlarmManager.ScheduledAlarm next : alarms.getScheduledAlarms()) {
            if (target(next).endsWith(target)) {
                // Whole seconds only: 43200.7 s left moves the clock 43200 s, and an alarm already
                // due moves it 0 s.
                advance(Math.max(0, next.getTriggerAtMs() - System.currentTimeMillis()) / 1000);
                alarms.fireAlarm(next);
                return settle();
            }
        }
        events.add("no alarm is set");
        return settle();
    }

    public List<String> advance(long seconds) {
        // idleFor moves the main-looper clock forward and runs every task that comes due within
        // that span.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(seconds));
        return settle();
    }

    /** A message from the push service, as its client library delivers it. */
    public List<String> push(String message, String query) {
        // setPackage limits delivery to this app's receivers.
        app.sendBroadcast(new Intent("com.google.android.c2dm.intent.RECEIVE").setPackage(app.getPackageName())
                .putExtra("message", message).putExtra("query", query).putExtra("from", "YOUR_GCM_SENDER_ID"));
        return settle();
    }

    /** Opens the notification whose text holds the given words: Android starts the activity it names. */
    public List<String> openNotification(String text) {
        for (Notification posted : shadowOf((NotificationManager) app.getSystemService(Context.NOTIFICATION_SERVICE)).getAllNotifications()) {
            // The match is a substring of the notification's text; its saved intent goes through
            // launch, so a CLEAR_TOP flag on it replaces the running instance.
            if (posted.extras.getCharSequence(Notification.EXTRA_TEXT).toString().contains(text)) {
                return launch(shadowOf(posted.contentIntent).getSavedIntent());
            }
        }
        throw new IllegalArgumentException("no such notification");
    }

    public List<String> tap(boolean positive) {
        // This always acts on the most recently created dialog.
        ShadowAlertDialog.getLatestAlertDialog().getButton(positive ? AlertDialog.BUTTON_POSITIVE : AlertDialog.BUTTON_NEGATIVE).performClick();
        return settle();
    }

    CordovaWebView webView() {
        return ReflectionHelpers.getField(controller.get(), "appView");
    }

    private CordovaWebView.ExposedJsApi jsApi() {
        // The object the page's bridge calls under the name _cordovaNative; report also drains its
        // queued messages.
        return (CordovaWebView.ExposedJsApi) shadowOf(webView()).getJavascriptInterface("_cordovaNative");
    }

    /**
     * The parameter app hides the field, so the Application is reached as this.app; the shadow is
     * given a single running task, Assistance or the launcher.
     */
    private void top(boolean app) {
        foreground = app;
        ActivityManager.RunningTaskInfo task = new ActivityManager.RunningTaskInfo();
        task.topActivity = app ? new ComponentName(this.app, Assistance.class) : new ComponentName("com.android.launcher", "Launcher");
        shadowOf((ActivityManager) this.app.getSystemService(Context.ACTIVITY_SERVICE)).setTasks(Arrays.asList(task));
    }

    /**
     * Runs what the app left for Android to run (started services, AsyncTasks, main-looper work)
     * until nothing is left, then returns what reached the page and the user since the last step.
     */
    List<String> settle() {
        boolean busy = true;
        // The loop stops after a pass that finds no started service; each pass still waits on the
        // executor and idles the looper once more before it ends.
        while (busy) {
            shadowOf(Looper.getMainLooper()).idle();
            Intent intent = shadowOf(app).getNextStartedService();
            busy = intent != null;
            if (busy) {
                runService(intent);
            }
            // The serial executor runs tasks in order, so once this no-op barrier completes, every
            // AsyncTask queued before it has finished.
            FutureTask<Void> barrier = new FutureTask<Void>(() -> null);
            AsyncTask.SERIAL_EXECUTOR.execute(barrier);
            try {
                barrier.get();
            } catch (Exception e) {
                throw new IllegalStateException(e);
            }
            // A second idle delivers what the finished background tasks posted back, such as
            // onPostExecute.
            shadowOf(Looper.getMainLooper()).idle();
        }
        report();
        // The lines are copied and the buffer cleared, so each step returns only what it caused.
        List<String> step = new ArrayList<String>(events);
        events.clear();
        return step;
    }

    @SuppressWarnings("unchecked")
    private void runService(Intent intent) {
        try {
            Class<? extends Service> type = (Class<? extends Service>) Class.forName(intent.getComponent().getClassName());
            // The service class named in the intent is created, given one start command, and
            // numbered with the next startId.
            ServiceController<? extends Service> service = Robolectric.buildService(type, intent).create().startCommand(0, ++startIds);
            if (service.get() instanceof IntentService) {
                // An IntentService handles its work on its own looper; idling that looper runs
                // onHandleIntent before this method returns.
                Looper looper = ReflectionHelpers.getField(service.get(), "mServiceLooper");
                shadowOf(looper).idle();
            }
            // The service is destroyed only if it stopped itself; otherwise it stays created.
            if (shadowOf(service.get()).isStoppedBySelf()) {
                service.destroy();
            }
        } catch (ClassNotFoundException e) {
            throw new IllegalStateException(e);
        }
    }

    private static String target(ShadowAlarmManager.ScheduledAlarm alarm) {
        // The short class name of the alarm's PendingIntent target, such as GPSBroadcastService,
        // which both matching and reporting use.
        String name = shadowOf(alarm.operation).getSavedIntent().getComponent().getClassName();
        return name.substring(name.lastIndexOf('.') + 1);
    }

    private void report() {
        if (controller != null) {
            // Each non-empty message drained from the bridge queue becomes one "page: " line.
            for (String line : jsApi().retrieveJsMessages().split("\n")) {
                if (!line.isEmpty()) {
                    events.add("page: " + line);
                }
            }
            // "activity finished" is reported once for each activity controller.
            if (controller.get().isFinishing() && seen.add(controller)) {
                events.add("activity finished");
            }
        }
        for (Notification notification : shadowOf((NotificationManager) app.getSystemService(Context.NOTIFICATION_SERVICE)).getAllNotifications()) {
            if (seen.add(notification)) {
                events.add("notification: " + notification.extras.getCharSequence(Notification.EXTRA_TITLE)
                        + " | " + notification.extras.getCharSequence(Notification.EXTRA_TEXT));
            }
        }
        AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
        // Only the latest dialog is checked, and only while it is showing; its line gives the
        // title, the message and both button labels.
        if (dialog != null && dialog.isShowing() && seen.add(dialog)) {
            events.add("dialog: " + shadowOf(dialog).getTitle() + " | " + shadowOf(dialog).getMessage()
                    + " | " + dialog.getButton(AlertDialog.BUTTON_POSITIVE).getText() + " / " + dialog.getButton(AlertDialog.BUTTON_NEGATIVE).getText());
        }
        for (ShadowAlarmManager.ScheduledAlarm alarm : shadowOf((AlarmManager) app.getSystemService(Context.ALARM_SERVICE)).getScheduledAlarms()) {
            if (seen.add(alarm)) {
                // Adding 500 ms before dividing rounds to the nearest second: 43199600 ms left
                // gives (43199600 + 500) / 1000 = 43200.
                events.add("alarm: in " + (alarm.getTriggerAtMs() - System.currentTimeMillis() + 500) / 1000 + " s, " + target(alarm));
            }
        }
    }
}
