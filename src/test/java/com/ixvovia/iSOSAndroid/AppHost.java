package com.ixvovia.iSOSAndroid;

import android.content.Intent;

import java.util.ArrayList;
import java.util.List;

import org.junit.After;
import org.junit.Before;
import org.junit.runner.RunWith;

/** Each test gets a fresh device with the app launched as the launcher does. */
@RunWith(HostRunner.class)
public abstract class AppHost {

    protected Device device;

    @Before
    public void setUp() throws Exception {
        device = new Device();
        device.launch(new Intent(Intent.ACTION_MAIN));
    }

    @After
    public void tearDown() throws Exception {
        device.close();
    }

    /** The page's select: every row of the table, or those the where clause picks. */
    protected String select(String table, String where) {
        // The where clause goes into the JSON unescaped, so it must not contain double quotes or
        // backslashes. Only the first result is returned.
        return payloads(device.call("DatabaseInterface", "select", "[\"" + table + "\",[],\"" + where + "\",[],\"\",\"\",\"\",\"\"]")).get(0);
    }

    /** What reached the page, "STATUS keep|done message" for each result. */
    protected static List<String> payloads(List<String> out) {
        List<String> results = new ArrayList<String>();
        for (String line : out) {
            if (line.startsWith("page: ")) {
                // Each line is "page: <callbackId> <result>", so searching for a space from index
                // 6 skips the id. For example, "page: iSOSLocation1 OK keep {...}" gives "OK keep
                // {...}".
                results.add(line.substring(line.indexOf(' ', 6) + 1));
            }
        }
        return results;
    }
}
