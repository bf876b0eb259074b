/*
 * Launches the app, then runs the steps file named by -Dsteps, turning each step into one Device
 * call through step. For each step it prints "> step" followed by the step's lines, indented. A
 * step that throws prints a single "exception: " line, and the run goes on to the next step. The
 * backend and the device are closed in the finally block even when reading the file fails.
 */
package com.ixvovia.iSOSAndroid;

import android.content.Intent;

import java.nio.file.Files;
import java.nio.file.Paths;
import java.util.Collections;
import java.util.List;

import backend.CountryInfoServer;

import org.junit.Test;
import org.junit.runner.RunWith;

/**
 * The start: launches the app as Android does, then runs the steps file named by -Dsteps, one step
 * a line, printing what each step brings to the page and the user (README: "The start").
 */
@RunWith(HostRunner.class)
public class Launch {

    @Test
    public void run() throws Exception {
        Device device = new Device();
        CountryInfoServer backend = new CountryInfoServer(443);
        try {
            print("launch", device.launch(new Intent(Intent.ACTION_MAIN)));
            // Blank lines and lines starting with # are skipped.
            for (String line : Files.readAllLines(Paths.get(System.getProperty("steps")))) {
                line = line.trim();
                if (!line.isEmpty() && !line.startsWith("#")) {
                    List<String> out;
                    try {
                        out = step(device, line);
                    } catch (Exception e) {
                        out = Collections.singletonList("exception: " + e);
                    }
                    print(line, out);
                }
            }
        } finally {
            backend.stop();
            device.close();
        }
    }

    private static void print(String step, List<String> out) {
        System.out.println("> " + step);
        for (String line : out) {
            System.out.println("  " + line);
        }
    }

    static List<String> step(Device device, String line) {
        // The verb is split from the rest once; args then splits the rest on whitespace for the
        // numeric steps.
        String[] words = line.split("\\s+", 2);
        String rest = words.length > 1 ? words[1] : "";
        String[] args = rest.split("\\s+");
        switch (words[0]) {
            case "launch": return device.launch(new Intent(Intent.ACTION_MAIN));
            case "open-notification": return device.openNotification(rest);
            case "call": {
                // The third part keeps its spaces, so JSON arguments pass through whole; with no
                // arguments, "[]" is used.
                String[] call = rest.split("\\s+", 3);
                return device.call(call[0], call[1], call.length > 2 ? call[2] : "[]");
            }
            // Altitude is optional and defaults to 0, so "fix 48.85 2.35" means altitude 0.
            case "fix": return device.fix(Double.parseDouble(args[0]), Double.parseDouble(args[1]), args.length > 2 ? Double.parseDouble(args[2]) : 0);
            // Substring checks: "providers gps" turns on GPS only, and any text that names neither
            // provider turns both off.
            case "providers": return device.providers(rest.contains("gps"), rest.contains("network"));
            // The word "none" stands for no operator, which is passed as an empty string.
            case "operator": return device.operator(rest.equals("none") ? "" : rest);
            // Only the exact word "on" turns it on; any other word turns it off.
            case "online": return device.online(rest.equals("on"));
            case "airplane": return device.airplane(rest.equals("on"));
            case "timezone": return device.timezone(rest);
            case "pause": return device.pause();
            case "resume": return device.resume();
            // A bare "alarm" passes an empty target, which fires the first scheduled alarm.
            case "alarm": return device.alarm(rest);
            case "wait": return device.advance(Long.parseLong(rest));
            case "push": {
                // "message | query" splits at the first pipe and trims the spaces around it; the
                // query is empty when there is no pipe.
                String[] push = rest.split("\\s*\\|\\s*", 2);
                return device.push(push[0], push.length > 1 ? push[1] : "");
            }
            case "tap": return device.tap(rest.equals("positive"));
            // An unknown verb throws here, and run prints it as an exception line.
            default: throw new IllegalArgumentException("unknown step");
        }
    }
}
