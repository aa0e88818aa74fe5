/*
 * Tests the live screen's update controller against a local HttpServer on 127.0.0.1. The server
 * answers /update.json with the current manifest text and /app-2.apk with fixed bytes, gives 404
 * to any other path, and records every path it is asked for. One test offers version 2, waits for
 * the dialog, presses its positive button and checks that the started install intent reads back
 * exactly the served bytes. The other starts one controller with an empty update URL and one with
 * a version-1 manifest, then checks that only the manifest was fetched and no dialog appeared.
 */
package com.zenlavik.fnmulticam.fragment.live;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Dialog;
import android.content.Intent;
import android.widget.TextView;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import com.zenlavik.fnmulticam.MainActivity;
import com.zenlavik.fnmulticam.setting.Preferences;

import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowLooper;

/**
 * The app update: a stand-in update server on 127.0.0.1 (an HttpServer in this test) serves the
 * manifest and the APK. The app's own versionCode is 1.
 */
@RunWith(RobolectricTestRunner.class)
public class OtaUpdateControllerTest {

    /**
     * Any bytes will do: the test only compares what the installer's content URI serves back with
     * what the server sent.
     */
    private final byte[] apk = "not really an apk".getBytes(StandardCharsets.UTF_8);
    /**
     * Synchronized because the server's handler thread appends paths while the test thread polls
     * and compares the list.
     */
    private final List<String> asked = Collections.synchronizedList(new ArrayList<String>());
    private HttpServer server;
    /**
     * Each test sets this before start(); the handler reads it on every request, so the controller
     * always sees the current text.
     */
    private String manifest;
    private MainActivity activity;

    @Before
    public void setUp() throws Exception {
        // Port 0 lets the system pick a free port, which start() reads back through getAddress()
        // to build the update URL.
        server = HttpServer.create(new InetSocketAddress(InetAddress.getByName("127.0.0.1"), 0), 0);
        server.createContext("/", (HttpExchange ex) -> {
            String path = ex.getRequestURI().getPath();
            asked.add(path);
            // Only two paths have a body; for any other, body stays null and the exchange becomes
            // a 404.
            byte[] body = path.equals("/update.json") ? manifest.getBytes(StandardCharsets.UTF_8) : path.equals("/app-2.apk") ? apk : null;
            // A length of -1 sends headers with no body, which suits the 404 case; a 200 declares
            // the exact byte count written next.
            ex.sendResponseHeaders(body == null ? 404 : 200, body == null ? -1 : body.length);
            if (body != null) {
                ex.getResponseBody().write(body);
            }
            ex.close();
        });
        server.start();
        // The activity is built after the server is running, and start() later finds its live
        // screen through LiveFragment.find().
        activity = Robolectric.buildActivity(MainActivity.class).setup().get();
    }

    @After
    public void tearDown() {
        // A delay of 0 stops the server at once, without waiting for open exchanges.
        server.stop(0);
    }

    @Test
    public void newerBuildIsDownloadedAndOkInstallsIt() throws Exception {
        manifest = "{\"version\": 2, \"apk\": \"app-2.apk\", \"message\": \"Version 2 is ready\"}";
        start(true);
        // Work the controller posts to the main looper runs only when the looper is idled here, so
        // the loop idles it every 20 ms until a dialog appears or 10 s pass.
        long end = System.currentTimeMillis() + 10000;
        while (ShadowDialog.getLatestDialog() == null) {
            assertTrue("no dialog", System.currentTimeMillis() < end);
            ShadowLooper.idleMainLooper();
            Thread.sleep(20);
        }
        Dialog dialog = ShadowDialog.getLatestDialog();
        assertTrue(dialog.isShowing());
        // button1 is the dialog's positive button, which must carry a label.
        assertTrue(((TextView) dialog.findViewById(android.R.id.button1)).getText().length() > 0);
        dialog.findViewById(android.R.id.button1).performClick();
        // Pops the intent that the click on the positive button started.
        Intent intent = shadowOf(activity.getApplication()).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, intent.getAction());
        assertEquals("application/vnd.android.package-archive", intent.getType());
        // The installer reads the downloaded file through the app's provider.
        assertArrayEquals(apk, activity.getContentResolver().openInputStream(intent.getData()).readAllBytes());
    }

    @Test
    public void noSettingOrOlderBuildShowsNothing() throws Exception {
        // Version 1 matches the app's own versionCode, so the build is not newer and nothing is
        // offered.
        manifest = "{\"version\": 1, \"apk\": \"app-2.apk\", \"message\": \"Version 1\"}";
        // The first controller gets an empty URL; the final check that only one request arrived
        // shows that it fetched nothing.
        start(false);
        start(true);
        long end = System.currentTimeMillis() + 10000;
        // Waits until the second controller's manifest request reaches the server.
        while (asked.isEmpty()) {
            assertTrue("not asked", System.currentTimeMillis() < end);
            Thread.sleep(20);
        }
        // The extra 300 ms and the idle give a wrongly started APK download or dialog time to show
        // before the checks.
        Thread.sleep(300);
        ShadowLooper.idleMainLooper();
        assertEquals(List.of("/update.json"), asked);
        assertNull(ShadowDialog.getLatestDialog());
    }

    // Starts a controller of the live screen, with or without the update URL set
    private void start(boolean withUrl) {
        // An empty string is the unset update URL; otherwise the URL points at this test's server
        // port.
        Preferences.putString("ota_url", withUrl ? "http://127.0.0.1:" + server.getAddress().getPort() + "/update.json" : "");
        new OtaUpdateController(LiveFragment.find()).start();
    }
}
