package com.zenlavik.fnmulticam;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import android.app.DialogFragment;
import android.view.View;
import android.widget.EditText;

import com.zenlavik.fnmulticam.camera.CameraDevice;
import com.zenlavik.fnmulticam.fragment.connection.ConnectionFragment;
import com.zenlavik.fnmulticam.fragment.live.LiveFragment;

import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.Callable;

import org.junit.After;
import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.shadows.util.DataSource;

import stubs.StandInCamera;

/**
 * The start of the app: the live screen, the connection screen, and a camera (the stand-in on
 * 127.0.0.1) on the live screen.
 */
@RunWith(RobolectricTestRunner.class)
public class LiveScreenTest {
    @Rule
    public TemporaryFolder tmp = new TemporaryFolder();

    // The URLs the live views gave their players
    private final List<DataSource> played = new ArrayList<>();
    /**
     * Both are set in setUp before each test runs.
     */
    private MainActivity activity;
    private LiveFragment live;

    @Before
    public void setUp() {
        // Robolectric asks this provider whenever a shadow player is given a source, so each URL a
        // live view plays lands in played; the returned media lasts 60000 ms and prepares with no
        // delay.
        ShadowMediaPlayer.setMediaInfoProvider(new ShadowMediaPlayer.MediaInfoProvider() {
            @Override
            public ShadowMediaPlayer.MediaInfo get(DataSource source) {
                played.add(source);
                return new ShadowMediaPlayer.MediaInfo(60000, 0);
            }
        });
        activity = Robolectric.buildActivity(MainActivity.class).setup().get();
        live = LiveFragment.find();
        // Precondition: the tests count cameras from zero, so the screen must start empty.
        assertTrue(live.cameras.isEmpty());
    }

    @Test
    public void connectedCameraShowsLiveWithItsStream() throws Exception {
        // The address is built from camera.port rather than from the 0 passed in here.
        StandInCamera camera = new StandInCamera(0, tmp.newFolder("card"));
        try {
            connect("127.0.0.1:" + camera.port);
            // Both conditions must hold, because the camera can be listed before its view has
            // opened the stream.
            waitFor(new Callable<Boolean>() {
                @Override
                public Boolean call() {
                    return live.cameras.size() == 1 && !played.isEmpty();
                }
            });
            CameraDevice device = live.cameras.get(0);
            assertEquals(CameraDevice.CameraType.CAMERA_REMOTE, device.type);
            assertNotNull(device.config.settings.get("video_resolution").value);
            // The camera's view is wrapped in one container that sits directly in the live
            // screen's group layout.
            assertSame(live.groupLayout, device.getView().getParent().getParent());
            assertEquals(DataSource.toDataSource("rtsp://127.0.0.1:" + (camera.port - 1) + "/live1.sdp"), played.get(0));
            assertEquals(View.GONE, activity.findViewById(ViewIds.ll_reconnect).getVisibility());
        } finally {
            camera.close();
        }
    }

    @Test
    public void silentAddressAddsNoCamera() throws Exception {
        // Takes the connection and never answers
        ServerSocket silent = new ServerSocket(0, 5, InetAddress.getByName("127.0.0.1"));
        // Accepted sockets are kept only so that the finally block can close them.
        final List<Socket> taken = new ArrayList<>();
        // Accepting runs on its own thread so that the test thread stays free to pump the main
        // looper; the loop ends when closing silent makes accept throw.
        new Thread(new Runnable() {
            @Override
            public void run() {
                try {
                    while (true) {
                        taken.add(silent.accept());
                    }
                } catch (Exception e) {
                    // closed
                }
            }
        }).start();
        try {
            // The button stays disabled while the attempt runs, so its being enabled again marks
            // the end of the attempt.
            final View button = connect("127.0.0.1:" + silent.getLocalPort());
            waitFor(new Callable<Boolean>() {
                @Override
                public Boolean call() {
                    return button.isEnabled();
                }
            });
            // A failed attempt adds no camera, shows a toast and brings up the reconnect bar.
            assertTrue(live.cameras.isEmpty());
            assertNotNull(ShadowToast.getTextOfLatestToast());
            assertEquals(View.VISIBLE, activity.findViewById(ViewIds.ll_reconnect).getVisibility());
        } finally {
            // The server is closed first so that the accept thread stops adding sockets before
            // they are closed.
            silent.close();
            for (Socket socket : taken) {
                socket.close();
            }
        }
    }

    @Test
    public void portlessAddressIsRefused() throws Exception {
        // The port after the colon is empty, so the address is refused with a toast rather than
        // tried.
        final View button = connect("127.0.0.1:");
        waitFor(new Callable<Boolean>() {
            @Override
            public Boolean call() {
                return button.isEnabled();
            }
        });
        assertEquals("The camera refused this value", ShadowToast.getTextOfLatestToast());
        assertTrue(live.cameras.isEmpty());
    }

    // Opens the connection screen from the live screen, types the address and presses Connect
    private View connect(String address) {
        // The idle lets the fragment transaction for the dialog run, so the lookup by tag finds
        // it.
        activity.findViewById(ViewIds.img_add).performClick();
        ShadowLooper.idleMainLooper();
        DialogFragment screen = (DialogFragment) activity.getFragmentManager().findFragmentByTag(ConnectionFragment.TAG);
        ((EditText) screen.getDialog().findViewById(ViewIds.et_address)).setText(address);
        View button = screen.getDialog().findViewById(ViewIds.btn_connect);
        button.performClick();
        // Callers rely on this: a disabled button right after the click means an attempt has
        // started, and its return to enabled means the attempt has ended.
        assertFalse(button.isEnabled());
        return button;
    }

    // Runs the main looper until the condition holds, for at most 20 s (MediaTest waits with it too)
    public static void waitFor(Callable<Boolean> condition) throws Exception {
        // The condition is checked before the deadline, so a condition that already holds returns
        // at once; otherwise the assertion fails on the first round after 20000 ms, and the 20 ms
        // sleep gives background threads time to post their results.
        long end = System.currentTimeMillis() + 20000;
        while (!condition.call()) {
            assertTrue("timed out", System.currentTimeMillis() < end);
            ShadowLooper.idleMainLooper();
            Thread.sleep(20);
        }
    }
}
