package app.camera.settings;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import android.content.Context;

import app.camera.callback.CameraListener;
import app.camera.callback.DownloadState;

import java.io.DataInputStream;
import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.TimeUnit;

import org.junit.After;
import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowLooper;

import stubs.StandInCamera;

/**
 * The jobs of the camera layer through CameraFactory's CameraConfig, against the stand-in camera
 * on 127.0.0.1.
 */
@RunWith(RobolectricTestRunner.class)
public class CameraConfigTest {
    @Rule
    public TemporaryFolder tmp = new TemporaryFolder();

    /**
     * Each listener callback lands here as one string; await takes entries out, so an entry read
     * once is gone.
     */
    private final LinkedBlockingQueue<String> heard = new LinkedBlockingQueue<>();
    private final byte[] clip = new byte[2048];
    private File card;
    private StandInCamera camera;
    private ControlConfig config;
    private CameraBaseClient client;

    /** Writes down what the camera layer tells the app; events 34 and 59 are finished at once. */
    private final CameraListener listener = new CameraListener() {
        @Override
        public void send(int what, HashMap<String, Object> bundle) {
            // Event payloads carry either "count" or "param"; a value that is not a String is
            // logged as empty, so the entry reads as just the number and "=".
            Object value = bundle.containsKey("count") ? bundle.get("count") : bundle.get("param");
            heard.add(what + "=" + (value instanceof String ? value : ""));
            if (what == 34 || what == 59) {
                client.acknowledgeEvent(what);
            }
        }

        @Override
        public void onDisconnected() {
            heard.add("disconnected");
        }

        @Override
        public void onFileProgress(Object tag, File file, String path, long current, long total, Object extra, DownloadState state) {
            heard.add("file " + state + " " + current + "/" + total);
        }

        @Override
        public void onThumbnailProgress(Object tag, File file, String path, long current, long total, Object extra, Object thumbnail, DownloadState state) {
            heard.add("thumbnail " + state);
        }

        @Override
        public void notifyComplete() {
            heard.add("complete");
        }

        @Override
        public void notifyFailed() {
            heard.add("failed");
        }
    };

    @Before
    public void setUp() throws IOException {
        card = tmp.newFolder("card");
        // Fills the clip with i cast to byte, so values run 0 to 127, then from -128 upward,
        // repeating; assertArrayEquals later compares the download with these bytes.
        for (int i = 0; i < clip.length; i++) {
            clip[i] = (byte) i;
        }
        new File(card, "vrecord").mkdir();
        // The space in the name is what the listing test checks: it is listed as is and encoded as
        // %20 by getFileUrl.
        Files.write(new File(card, "vrecord/clip 1.mp4").toPath(), clip);
        camera = new StandInCamera(0, card);
        Context context = RuntimeEnvironment.getApplication();
        SdkState.init(context);
        config = new ControlConfig();
        client = CameraFactory.create(context, config);
        client.setListener(listener);
    }

    @After
    public void tearDown() throws IOException {
        client.close();
        camera.close();
    }

    private HashMap<String, Object> connect(int port) {
        HashMap<String, Object> result = client.connect("127.0.0.1:" + port, null, false);
        // Fails the test at once unless the connection reports errorCode 0; the returned map also
        // holds the device info that the first test reads.
        assertEquals(0, result.get("errorCode"));
        return result;
    }

    /** Waits for the first entry that starts with prefix, running the main looper meanwhile. */
    private String await(String prefix) throws InterruptedException {
        // Gives up after 8 seconds; each pass idles the main looper so callbacks the client posted
        // there run, then polls for at most 20 ms.
        long end = System.currentTimeMillis() + 8000;
        while (System.currentTimeMillis() < end) {
            ShadowLooper.idleMainLooper();
            String entry = heard.poll(20, TimeUnit.MILLISECONDS);
            // Entries that do not match are dropped, so an await for a later event skips over
            // earlier ones.
            if (entry != null && entry.startsWith(prefix)) {
                return entry;
            }
        }
        throw new AssertionError("not heard: " + prefix);
    }

    private static Object param(HashMap<String, Object> result) {
        // The whole result map is the assertion message, so a failure shows the error code and
        // anything else returned.
        assertEquals(result.toString(), 0, result.get("errorCode"));
        return result.get("param");
    }

    private static void delete(File file) {
        // listFiles is null for a plain file, which ends the recursion; children go first because
        // a folder is only deleted once empty.
        File[] children = file.listFiles();
        if (children != null) {
            for (File child : children) {
                delete(child);
            }
        }
        file.delete();
    }

    @Test
    public void connectReadsDeviceInfoAndRefusesBadCameras() throws IOException {
        assertEquals(-2, client.connect(null, null, false).get("errorCode"));
        // A camera that takes the link but never sends its session frame: -4 after the retries.
        try (ServerSocket silent = new ServerSocket(0, 5, InetAddress.getByName("127.0.0.1"))) {
            assertEquals(-4, client.connect("127.0.0.1:" + silent.getLocalPort(), null, false).get("errorCode"));
        }

        HashMap<String, Object> info = connect(camera.port);
        // The link is the one that the control was given.
        assertEquals(camera.port, config.connectionManager.getPort());
        assertEquals("CAM0", info.get("systemID"));
        assertEquals("StandIn-360", info.get("fw_ver"));
        HashMap<?, ?> resolution = null;
        // settinginfos is a list of maps, one per setting; the loop keeps the one whose type is
        // video_resolution.
        for (Object setting : (ArrayList<?>) info.get("settinginfos")) {
            if (((HashMap<?, ?>) setting).get("type").equals("video_resolution")) {
                resolution = (HashMap<?, ?>) setting;
            }
        }
        assertNotNull(resolution);
        assertEquals("1920x1080", resolution.get("param"));
        // Options come as one string, each value followed by a semicolon.
        assertEquals("1920x1080;1280x720;", resolution.get("options"));
        assertEquals("settable", resolution.get("permission"));

        client.close();
        // After close, a request is answered with -26.
        assertEquals(-26, client.getParameter("video_resolution").get("errorCode"));
    }

    @Test
    public void readsOneSettingAllSettingsAndOptions() {
        connect(camera.port);
        assertEquals("1920x1080", param(client.getParameter("video_resolution")));
        HashMap<String, Object> all = client.getSettings();
        assertEquals(0, all.get("errorCode"));
        assertEquals("12M", all.get("photo_resolution"));
        assertEquals("StandInCam|12345678", all.get("wifi"));
        assertEquals("1 min", all.get("video_loop_record_duration"));
        assertEquals("off;3;5;10;", param(client.getSettingInfo("photo_burst")));
    }

    @Test
    public void changedSettingsStayAndWifiModeDropsTheLink() throws InterruptedException {
        connect(camera.port);
        param(client.setParameter("video_resolution", "1280x720"));
        // Wi-Fi values take the form name|password; one without the bar, as in the next line, is
        // refused with -5.
        assertEquals("reset_after_camera_wifi_restart", param(client.setParameter("wifi", "net|secret99")));
        assertEquals(-5, client.setParameter("wifi", "nobar").get("errorCode"));
        param(client.setParameter("wifi_station", "home|pw123456"));
        assertEquals("home|pw123456", param(client.getParameter("wifi_station")));

        client.close();
        connect(camera.port);
        HashMap<String, Object> all = client.getSettings();
        assertEquals("1280x720", all.get("video_resolution"));
        assertEquals("net|secret99", all.get("wifi"));

        // Switching wifi_mode answers reset_immediate and the link then drops, which the listener
        // reports as disconnected.
        assertEquals("reset_immediate", param(client.setParameter("wifi_mode", "station")));
        await("disconnected");
        // The heartbeat finds the camera again, with the session and the settings it knows.
        client.setListener(listener);
        // reconnect reports complete through the listener once the link is back.
        client.reconnect();
        await("complete");
        assertEquals("1920x1080;1280x720;", param(client.getSettingInfo("video_resolution")));
    }

    @Test
    public void cameraEventsReachTheListener() throws InterruptedException {
        connect(camera.port);
        assertEquals(0, client.startRecording().get("errorCode"));
        // Starting a recording is heard as event 19 with "0" in its payload; stopping is heard as
        // event 20.
        assertEquals("19=0", await("19="));
        assertEquals(0, client.stopRecording().get("errorCode"));
        await("20=");
        // A mode change sends event 34 and goes on only after the app reports it finished.
        param(client.setParameter("mode", "photo"));
        await("34=");
        // Removing the card folder under the running camera makes it send event 9.
        delete(card);
        await("9=");
    }

    @Test
    public void listsAndDownloadsCameraFiles() throws Exception {
        connect(camera.port);
        // Each listed file is a map of name, path, size as a decimal string, and a date of the
        // form yyyy-MM-dd HH:mm:ss.
        ArrayList<?> files = (ArrayList<?>) param(client.fetchFiles("/vrecord/"));
        assertEquals(1, files.size());
        HashMap<?, ?> file = (HashMap<?, ?>) files.get(0);
        assertEquals("clip 1.mp4", file.get("name"));
        assertEquals("/vrecord/clip 1.mp4", file.get("path"));
        assertEquals("2048", file.get("size"));
        assertTrue(file.get("date").toString().matches("\\d{4}-\\d\\d-\\d\\d \\d\\d:\\d\\d:\\d\\d"));
        // File URLs go over HTTP on the camera's port minus 2, with the space in the path encoded
        // as %20.
        assertEquals("http://127.0.0.1:" + (camera.port - 2) + "/vrecord/clip%201.mp4",
                param(client.getFileUrl("/vrecord/clip 1.mp4", null)));

        File copy = new File(tmp.getRoot(), "copy.mp4");
        client.downloadFile("tag", copy, "/vrecord/clip 1.mp4", false, 1024, false);
        // The completion entry carries 2048/2048, and the copy must match the clip byte for byte.
        assertEquals("file DOWNLOAD_COMPLETE 2048/2048", await("file DOWNLOAD_COMPLETE"));
        assertArrayEquals(clip, Files.readAllBytes(copy.toPath()));
        client.downloadThumbnail("tag", new File(tmp.getRoot(), "thumb.jpg"), "/vrecord/clip 1.mp4", false, 1024);
        await("thumbnail DOWNLOAD_NOT_SUPPORT");
    }

    @Test
    public void liveStreamUsesPortMinusOneOverTcp() {
        connect(camera.port);
        HashMap<?, ?> stream = (HashMap<?, ?>) ((ArrayList<?>) param(client.getRtspStream())).get(0);
        // The live stream is RTSP on the camera's port minus 1, and both the stream entry and the
        // rtsp_transport setting say tcp.
        assertEquals("rtsp://127.0.0.1:" + (camera.port - 1) + "/live1.sdp", stream.get("param"));
        assertEquals("tcp", stream.get("rtsp_transport"));
        assertEquals("tcp", param(client.getParameter("rtsp_transport")));
    }

    @Test
    public void capturesPhotosAndRecordings() throws Exception {
        // A camera that does not answer the self-timer read (get command 56): that capture fails,
        // and the next one is tried, not refused as still running.
        ServerSocket relay = relayDropping(56);
        try {
            connect(relay.getLocalPort());
            param(client.setParameter("photo_burst", "3"));
            assertEquals(-3, client.takePhoto(500).get("errorCode"));
            assertEquals(-3, client.takePhoto(500).get("errorCode"));
        } finally {
            client.close();
            relay.close();
        }
        connect(camera.port);
        param(client.setParameter("photo_burst", "3"));
        param(client.setParameter("photo_selftimer", "3 sec"));
        long start = System.currentTimeMillis();
        assertEquals(0, client.takePhoto().get("errorCode"));
        // Returns once the last of the three shots is reported, after the self-timer.
        assertTrue(System.currentTimeMillis() - start >= 3000);
        // After the capture the listener has heard event 21 with "1" as its payload.
        assertEquals("21=1", await("21=1"));

        assertEquals(0, client.startRecording().get("errorCode"));
        // While recording, the recording time is a string of digits and the status setting reads
        // record.
        assertTrue(param(client.getRecordingTime()).toString().matches("\\d+"));
        assertEquals("record", param(client.getParameter("status")));
        assertEquals(0, client.stopRecording().get("errorCode"));
        assertEquals(0, client.sendFilePath("/sd/vrecord/clip 1.mp4").get("errorCode"));
        assertEquals(0, client.fetchStatus().get("errorCode"));

        delete(card);
        // With the card folder gone, starting a recording gives -15.
        assertEquals(-15, client.startRecording().get("errorCode"));
    }

    @Test
    public void heartbeatReconnectsAndReportsALostCamera() throws Exception {
        connect(camera.port);
        // reconnect on a live link also ends in complete, and settings still read afterwards.
        client.reconnect();
        await("complete");
        assertEquals("1920x1080", param(client.getParameter("video_resolution")));
        // A raw command: reply category 1, reply 46, request 0/78 (system info).
        byte[] reply = (byte[]) param(client.sendRawCommand(new byte[]{1, 46, 0, 78}));
        assertEquals(41, reply.length);

        camera.close();
        await("disconnected");
        client.reconnect();
        await("failed");
    }

    @Test
    public void settingValuesEncodeAndDecode() {
        connect(camera.port);
        String[][] values = {{"video_ev", "+0.7"}, {"photo_ev", "-1.0"}, {"video_cyclic", "3 min"},
                {"video_timelapse", "10 sec"}, {"light_frequency", "60Hz"}, {"photo_quality", "super fine"},
                {"sensor_sensitivity", "level2"}, {"language", "DE"}, {"volume", "40%"},
                {"bonjour_discovery_name", "cam one"}, {"push_notification", "android_google|abc|xy"},
                {"video_fisheye_mode", "2in1"}, {"video_audio", "off"}, {"photo_stamp", "date"}};
        for (String[] v : values) {
            param(client.setParameter(v[0], v[1]));
            // Each value must read back unchanged; the setting name is the message, so a failure
            // names the setting that differs.
            assertEquals(v[0], v[1], param(client.getParameter(v[0])));
        }
        param(client.setParameter("camera_clock", "2024-03-05 07:08:09"));
        // Only the minute is compared, since seconds pass between the set and the get.
        assertTrue(param(client.getParameter("camera_clock")).toString().startsWith("2024-03-05 07:08:"));
        // A value outside the options and an unknown setting name are both refused with -5.
        assertEquals(-5, client.setParameter("video_resolution", "big").get("errorCode"));
        assertEquals(-5, client.setParameter("no_such_setting", "on").get("errorCode"));
    }

    @Test
    public void framesSplitAcrossReadsAndJoinedInOneReadAreParsed() throws Exception {
        // A relay that hands the camera's bytes on in pieces of 1, 3, 8 and 20 bytes, so frames are
        // cut apart and the end of one shares a read with the start of the next.
        final ServerSocket relay = new ServerSocket(0, 5, InetAddress.getByName("127.0.0.1"));
        new Thread(() -> {
            try (Socket app = relay.accept(); Socket cam = new Socket("127.0.0.1", camera.port)) {
                // No delay on the app side, so each small piece goes out on its own write rather
                // than being merged.
                app.setTcpNoDelay(true);
                // Requests go to the camera in reads of up to 4096 bytes, while the camera's
                // replies come back in the cycling piece sizes.
                new Thread(() -> copy(app, cam, new int[]{4096})).start();
                copy(cam, app, new int[]{1, 3, 8, 20});
            } catch (IOException ignored) {
            }
        }).start();
        try {
            connect(relay.getLocalPort());
            assertEquals("1920x1080", param(client.getParameter("video_resolution")));
        } finally {
            relay.close();
        }
    }

    /** A relay to the camera that drops the app's requests with this command. */
    private ServerSocket relayDropping(final int command) throws IOException {
        final ServerSocket relay = new ServerSocket(0, 5, InetAddress.getByName("127.0.0.1"));
        new Thread(() -> {
            try (Socket app = relay.accept(); Socket cam = new Socket("127.0.0.1", camera.port)) {
                new Thread(() -> copy(cam, app, new int[]{4096})).start();
                DataInputStream in = new DataInputStream(app.getInputStream());
                while (true) {
                    // Each frame starts with a two-byte length, low byte first, counting the bytes
                    // after it.
                    int length = in.readUnsignedByte() | in.readUnsignedByte() << 8;
                    byte[] frame = new byte[length + 2];
                    // The length bytes are put back in front, so a forwarded frame reaches the
                    // camera unchanged.
                    frame[0] = (byte) length;
                    frame[1] = (byte) (length >> 8);
                    in.readFully(frame, 2, length);
                    // The command sits at offset 8, counting the length bytes; a dropped frame is
                    // never written, so the camera never answers it.
                    if (frame[8] != command) {
                        cam.getOutputStream().write(frame);
                    }
                }
            } catch (IOException ignored) {
            }
        }).start();
        return relay;
    }

    private static void copy(Socket from, Socket to, int[] pieces) {
        try {
            InputStream in = from.getInputStream();
            OutputStream out = to.getOutputStream();
            byte[] buffer = new byte[4096];
            int next = 0;
            int count;
            // Each read is capped at the next size in pieces, cycling through the array; the loop
            // ends when the source closes.
            while ((count = in.read(buffer, 0, pieces[next % pieces.length])) > 0) {
                next++;
                out.write(buffer, 0, count);
                out.flush();
                // The 2 ms pause after each flush keeps pieces from arriving together in one read
                // at the other end.
                Thread.sleep(2);
            }
        } catch (IOException | InterruptedException ignored) {
        }
    }
}
