/*
 * Stand-in for Apache Cordova 3's org.apache.cordova.Config: reads res/xml/config.xml, its start
 * page (<content src>) and its plugins (<feature name> with the android-package <param>).
 */
package org.apache.cordova;

import android.app.Activity;
import android.content.res.XmlResourceParser;

import java.util.LinkedHashMap;
import java.util.Map;

import org.xmlpull.v1.XmlPullParser;

public class Config {

    private static String startUrl;
    private static final Map<String, String> plugins = new LinkedHashMap<String, String>();

    public static void init(Activity action) {
        // When config.xml is missing, the identifier is 0 and getXml throws here, while Cordova 3
        // logs the missing file and returns.
        int id = action.getResources().getIdentifier("config", "xml", action.getPackageName());
        XmlResourceParser xml = action.getResources().getXml(id);
        plugins.clear();
        try {
            String service = null;
            for (int event = xml.getEventType(); event != XmlPullParser.END_DOCUMENT; event = xml.next()) {
                if (event != XmlPullParser.START_TAG) {
                    continue;
                }
                if (xml.getName().equals("content")) {
                    String src = xml.getAttributeValue(null, "src");
                    startUrl = src.contains(":") ? src : "file:///android_asset/www/" + src;
                } else if (xml.getName().equals("feature")) {
                    service = xml.getAttributeValue(null, "name");
                } else if (xml.getName().equals("param") && "android-package".equals(xml.getAttributeValue(null, "name"))) {
                    plugins.put(service, xml.getAttributeValue(null, "value"));
                }
            }
        } catch (Exception e) {
            throw new IllegalStateException("res/xml/config.xml cannot be read", e);
        } finally {
            xml.close();
        }
    }

    public static String getStartUrl() {
        return startUrl;
    }

    /** Service name to plugin class, in the order of config.xml. */
    public static Map<String, String> getPluginEntries() {
        return plugins;
    }
}
