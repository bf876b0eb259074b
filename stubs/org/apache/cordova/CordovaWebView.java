/*
 * Stand-in for Apache Cordova 3's org.apache.cordova.CordovaWebView with its plugin manager and
 * bridge: the WebView that shows the page, the plugins that config.xml names, and the entry that
 * the page's cordova.exec reaches. Results wait in a queue until the page takes them, as in
 * Cordova's polling bridge.
 */
package org.apache.cordova;

import android.webkit.JavascriptInterface;
import android.webkit.WebView;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONException;

public class CordovaWebView extends WebView {

    private final Map<String, CordovaPlugin> plugins = new LinkedHashMap<String, CordovaPlugin>();
    private final List<String> jsMessages = new ArrayList<String>();

    public CordovaWebView(CordovaActivity cordova) {
        super(cordova);
        getSettings().setJavaScriptEnabled(true);
        for (Map.Entry<String, String> entry : Config.getPluginEntries().entrySet()) {
            try {
                // Creates every plugin now; Cordova 3 waits for a plugin's first call unless
                // onload is set.
                CordovaPlugin plugin = (CordovaPlugin) Class.forName(entry.getValue()).newInstance();
                plugin.initialize(cordova, this);
                plugins.put(entry.getKey(), plugin);
            } catch (Exception e) {
                throw new IllegalStateException("Plugin " + entry.getKey() + " cannot be created", e);
            }
        }
        addJavascriptInterface(new ExposedJsApi(), "_cordovaNative");
    }

    /** Queues a result for the page as "callbackId STATUS keep|done message". */
    public void sendPluginResult(PluginResult result, String callbackId) {
        synchronized (jsMessages) {
            jsMessages.add(callbackId + " " + result.getStatus() + " "
                    + (result.getKeepCallback() ? "keep " : "done ") + result.getMessage());
        }
    }

    public void handlePause(boolean keepRunning) {
        for (CordovaPlugin plugin : plugins.values()) {
            plugin.onPause(keepRunning);
        }
    }

    /** The object that the page reaches as window._cordovaNative. */
    public class ExposedJsApi {

        /**
         * Returns nothing, unlike Cordova 3, whose exec also hands back queued results.
         */
        @JavascriptInterface
        public void exec(String service, String action, String callbackId, String arguments) {
            CallbackContext callbackContext = new CallbackContext(callbackId, CordovaWebView.this);
            CordovaPlugin plugin = plugins.get(service);
            if (plugin == null) {
                callbackContext.sendPluginResult(new PluginResult(PluginResult.Status.CLASS_NOT_FOUND_EXCEPTION));
                return;
            }
            try {
                if (!plugin.execute(action, new JSONArray(arguments), callbackContext)) {
                    callbackContext.sendPluginResult(new PluginResult(PluginResult.Status.INVALID_ACTION));
                }
            } catch (JSONException e) {
                callbackContext.sendPluginResult(new PluginResult(PluginResult.Status.JSON_EXCEPTION, e.getMessage()));
            }
        }

        /** Hands the page every result queued since its last call, one a line. */
        @JavascriptInterface
        public String retrieveJsMessages() {
            synchronized (jsMessages) {
                String messages = String.join("\n", jsMessages);
                jsMessages.clear();
                return messages;
            }
        }
    }
}
