/*
 * Checks downloadResources on hamburger-menu rows. Each icon that can be fetched by URL is stored
 * as PNG under files/, named by its menu title. That row's MenuIcon is rewritten to the local path
 * with LocalImage 1, other rows get LocalImage 0, and each call answers the page once. Icons come
 * from a local HTTP server started before and stopped after each test, serving generated 8×8
 * images.
 */
package com.ixvovia.iSOSAndroid;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;

import com.sun.net.httpserver.HttpServer;

import java.awt.image.BufferedImage;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.net.InetSocketAddress;
import java.nio.file.Files;
import java.util.Arrays;

import javax.imageio.ImageIO;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;

public class ResourceProviderTest extends AppHost {

    private HttpServer icons;
    private String base;

    @Before
    public void serveIcons() throws Exception {
        // Port 0 lets the system choose a free port, which is read back into base below.
        icons = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        for (String format : new String[] { "png", "jpg" }) {
            ByteArrayOutputStream image = new ByteArrayOutputStream();
            // A blank 8×8 RGB image is encoded in each format, so the two icons differ only in
            // encoding.
            ImageIO.write(new BufferedImage(8, 8, BufferedImage.TYPE_INT_RGB), format, image);
            // Each handler captures its own format's bytes; any other path, such as gone.png, gets
            // the server's 404.
            icons.createContext("/icon." + format, exchange -> {
                exchange.sendResponseHeaders(200, image.size());
                exchange.getResponseBody().write(image.toByteArray());
                exchange.close();
            });
        }
        icons.start();
        base = "http://127.0.0.1:" + icons.getAddress().getPort() + "/";
    }

    @After
    public void stopIcons() {
        icons.stop(0);
    }

    /** Inserts the rows through the page, then asks for their icons. */
    private String download(String rows) {
        // The rows are first put into the HamBurgerMenu table, under these four column names.
        device.call("DatabaseInterface", "insert", "[\"HamBurgerMenu\",[\"MenuID\",\"MenuTitle\",\"ModuleName\",\"MenuIcon\"]," + rows + "]");
        // Undoes JSON's escaping of slashes, so URLs and paths compare as written.
        return payloads(device.call("ResourceProvider", "downloadResources", "[" + rows + "]")).toString().replace("\\/", "/");
    }

    private File stored(String name) {
        return new File(device.app.getFilesDir(), name);
    }

    @Test
    public void iconsAreStoredAsPngAndTheTableReachesThePageOnceEachTime() throws Exception {
        // The app's files directory as it appears under Robolectric.
        String files = "/data/data/com.ixvovia.iSOSAndroid/files/";
        String menu = "[[1,\"Home\",\"home\",\"" + base + "icon.png\"],[2,\"Map\",\"map\",\"" + base + "icon.jpg\"],[3,\"Help\",\"help\",\"help-text\"]]";
        // Each URL icon is stored under its title plus the URL's extension, as Home.png and
        // Map.jpg. Help's non-URL icon stays as it was, with LocalImage 0.
        assertEquals("[OK done [{\"MenuID\":\"1\",\"MenuTitle\":\"Home\",\"ModuleName\":\"home\",\"MenuIcon\":\"" + files + "Home.png\",\"LocalImage\":\"1\"},"
                + "{\"MenuID\":\"2\",\"MenuTitle\":\"Map\",\"ModuleName\":\"map\",\"MenuIcon\":\"" + files + "Map.jpg\",\"LocalImage\":\"1\"},"
                + "{\"MenuID\":\"3\",\"MenuTitle\":\"Help\",\"ModuleName\":\"help\",\"MenuIcon\":\"help-text\",\"LocalImage\":\"0\"}]]", download(menu));
        for (String name : new String[] { "Home.png", "Map.jpg" }) {
            // Both files start with the PNG signature, so the JPEG is re-encoded as PNG while
            // keeping its .jpg name.
            assertArrayEquals(new byte[] { (byte) 0x89, 'P', 'N', 'G' }, Arrays.copyOf(Files.readAllBytes(stored(name).toPath()), 4));
        }
        // A second call with one row still answers once.
        assertEquals(1, payloads(device.call("ResourceProvider", "downloadResources", "[[[1,\"Home\",\"home\",\"" + base + "icon.png\"]]]")).size());
    }

    @Test
    public void missingIconOrEscapingTitleStoresNothingButStillCounts() {
        // Row 4's URL has no handler, and row 5's title would lead out of the files directory.
        String rows = "[[4,\"Gone\",\"gone\",\"" + base + "gone.png\"],[5,\"../x\",\"x\",\"" + base + "icon.png\"]]";
        // Both rows keep their URL and get LocalImage 0.
        assertEquals("[OK done [{\"MenuID\":\"4\",\"MenuTitle\":\"Gone\",\"ModuleName\":\"gone\",\"MenuIcon\":\"" + base + "gone.png\",\"LocalImage\":\"0\"},"
                + "{\"MenuID\":\"5\",\"MenuTitle\":\"../x\",\"ModuleName\":\"x\",\"MenuIcon\":\"" + base + "icon.png\",\"LocalImage\":\"0\"}]]", download(rows));
        assertFalse(stored("Gone.png").exists());
        // No x.png lies beside the files directory, so the ../ title wrote nothing there.
        assertFalse(new File(device.app.getFilesDir().getParentFile(), "x.png").exists());
        // A call whose only icon is not a URL still gets exactly one answer.
        assertEquals(1, payloads(device.call("ResourceProvider", "downloadResources", "[[[6,\"Text\",\"text\",\"help-text\"]]]")).size());
    }
}
