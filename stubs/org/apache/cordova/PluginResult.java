/*
 * Stand-in for Apache Cordova 3's org.apache.cordova.PluginResult: a status and its message,
 * encoded as JSON for the page.
 */
package org.apache.cordova;

import org.json.JSONArray;
import org.json.JSONObject;

public class PluginResult {

    public enum Status { NO_RESULT, OK, CLASS_NOT_FOUND_EXCEPTION, INVALID_ACTION, JSON_EXCEPTION, ERROR }

    private final Status status;
    private final String encodedMessage;
    private boolean keepCallback = false;

    public PluginResult(Status status) {
        // Without a message, this stub encodes the enum name, such as "INVALID_ACTION", where
        // Cordova uses readable status text such as "Invalid action".
        this(status, status.name());
    }

    public PluginResult(Status status, String message) {
        this.status = status;
        this.encodedMessage = JSONObject.quote(message);
    }

    public PluginResult(Status status, JSONObject message) {
        this.status = status;
        this.encodedMessage = message.toString();
    }

    public PluginResult(Status status, JSONArray message) {
        this.status = status;
        this.encodedMessage = message.toString();
    }

    public void setKeepCallback(boolean keepCallback) {
        this.keepCallback = keepCallback;
    }

    public boolean getKeepCallback() {
        return keepCallback;
    }

    public Status getStatus() {
        return status;
    }

    public String getMessage() {
        return encodedMessage;
    }
}
