/*
 * Stand-in for the app's backend, which cannot be had here. It answers the app's reverse-geocode
 * POST (/mobile/assistance/getCountryInfoFromLocationData, {latitude, longitude, deviceId}) over
 * HTTPS with {"CountryID": n}, the country whose bounding box holds the coordinates; coordinates
 * in no country get 404. The ids are the database asset's MCCLookUp ISOSCountryID. Its key store
 * is named by the system property backend.keystore (password "changeit").
 */
package backend;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpsConfigurator;
import com.sun.net.httpserver.HttpsServer;

import java.io.FileInputStream;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.security.KeyStore;

import javax.net.ssl.KeyManagerFactory;
import javax.net.ssl.SSLContext;

import org.json.JSONObject;

public class CountryInfoServer {

    // ISOSCountryID, south, north, west, east
    private static final double[][] COUNTRIES = {
        { 101, 6.5, 35.7, 68.1, 97.4 },     // India
        { 226, 24.5, 49.4, -125.0, -66.9 }, // United States
        { 77, 49.9, 58.7, -8.2, 1.8 },      // United Kingdom
        { 75, 41.3, 51.1, -5.2, 9.6 },      // France
        { 109, 24.0, 45.6, 122.9, 146.0 },  // Japan
    };

    private final HttpsServer server;

    public CountryInfoServer(int port) throws Exception {
        char[] password = "changeit".toCharArray();
        KeyStore keyStore = KeyStore.getInstance("PKCS12");
        try (InputStream in = new FileInputStream(System.getProperty("backend.keystore"))) {
            keyStore.load(in, password);
        }
        KeyManagerFactory keys = KeyManagerFactory.getInstance("SunX509");
        keys.init(keyStore, password);
        SSLContext ssl = SSLContext.getInstance("TLS");
        ssl.init(keys.getKeyManagers(), null, null);
        server = HttpsServer.create(new InetSocketAddress("127.0.0.1", port), 0);
        server.setHttpsConfigurator(new HttpsConfigurator(ssl));
        server.createContext("/mobile/assistance/getCountryInfoFromLocationData", this::countryInfo);
        server.start();
    }

    public void stop() {
        server.stop(0);
    }

    /** The id of the country whose box holds the point, or 0. */
    static int countryAt(double latitude, double longitude) {
        for (double[] country : COUNTRIES) {
            if (latitude >= country[1] && latitude <= country[2] && longitude >= country[3] && longitude <= country[4]) {
                return (int) country[0];
            }
        }
        return 0;
    }

    private void countryInfo(HttpExchange exchange) throws java.io.IOException {
        int status = 405;
        String answer = "";
        try {
            if (exchange.getRequestMethod().equals("POST")) {
                JSONObject request = new JSONObject(new String(exchange.getRequestBody().readAllBytes(), StandardCharsets.UTF_8));
                int countryId = countryAt(request.getDouble("latitude"), request.getDouble("longitude"));
                status = countryId == 0 ? 404 : 200;
                answer = countryId == 0 ? "" : new JSONObject().put("CountryID", countryId).toString();
            }
        } catch (Exception e) {
            status = 400;
        }
        byte[] body = answer.getBytes(StandardCharsets.UTF_8);
        exchange.getResponseHeaders().set("Content-Type", "application/json");
        exchange.sendResponseHeaders(status, body.length == 0 ? -1 : body.length);
        try (OutputStream out = exchange.getResponseBody()) {
            out.write(body);
        }
    }
}
