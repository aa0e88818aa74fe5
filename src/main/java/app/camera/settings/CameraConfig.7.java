package app.camera.settings;

import app.camera.callback.ConnectCallback;
import app.camera.connection.CameraConnection;
import app.camera.connection.EventListener;
import app.camera.network.ConnectionManager;
import app.camera.network.DeviceIdentity;
import app.camera.network.WaitTicket;

import java.io.File;
import java.util.HashMap;

/**
 * Describes each camera setting as an option list with a permission, and sends fixed command
 * frames for file, photo and status requests.
 */
public class CameraConfig extends BaseCameraControl
        implements ConnectionManager.ResponseListener, CameraConnection.ChannelCallback
{
    /**
     * Used both as the connect timeout and as the reply wait in each heartbeat attempt.
     */
    private static final int HEARTBEAT_TIMEOUT = 2000;

    private int port;
    private String host;
    private byte[] key;

    private ConnectionManager connector;
    private CameraConnection connection2;
    private EventListener sender;

    private WaitTicket callback;
    private WaitTicket liveStream;
    private WaitTicket captureToken;
    private ConnectCallback callback2;
    private byte[] sessionKey;

    private DeviceIdentity lastStatus;
    private String deviceName;
    private byte lastTagId;

    /**
     * Read as a bit mask of enabled video fisheye modes in getSettingInfo.
     */
    private int cyclicRecordSeconds = 911;
    /**
     * Read as a bit mask of enabled photo fisheye modes in getSettingInfo.
     */
    private int lastReplyCode = 911;

    private String[] videoResolutions;
    private String[] photoResolutions;
    private String[] languages;
    private String[] photoSizes;
    private String[] backResolutions;
    private String[] volumeLevels;
    private String[] fpsOptions;

    private boolean customStationCharset = false;
    private boolean busy = false;
    private boolean stationSettable = false;
    /**
     * Bit 0 offers mode value 0 and bit 1 offers mode value 2. The default 3 offers both.
     */
    private int minorVersion = 3;

    /**
     * Returns code 0 with "type", "param" and "permission" for a known setting. In "param" every
     * option ends in ';', as in "off;on;". Permission is readonly, settable or setonly. A null or
     * unknown name, or an array-backed setting whose array is null, gives -5. video_quality gives
     * -2.
     */
    @Override
    protected HashMap<String, Object> getSettingInfo(String settingName, int timeoutMs)
    {
        if (settingName == null)
            return buildResult(-5, new Object[] {});

        String result = "";
        if (settingName.equals("status")) {
            for (int i = 0; i < 2; i++) {
                result += formatValue(settingName, i) + ";";
            }
            return buildResult(0, "type", settingName, "param", result, "permission", "readonly");
        }
        if (settingName.equals("mode")) {
            if ((minorVersion & 1) != 0) {
                result += formatValue(settingName, 0) + ";";
            }
            if ((minorVersion & 2) != 0) {
                result += formatValue(settingName, 2) + ";";
            }
            return buildResult(0, "type", settingName, "param", result, "permission", "settable");
        }
        if (settingName.equals("video_fisheye_mode")) {
            // Each set bit of the mask enables the mode with that index
            for (int i = 0; i < 16; i += 1) {
                if ((cyclicRecordSeconds & 1 << i) != 0) {
                    result += formatValue(settingName, i) + ";";
                }
            }
            return buildResult(0, "type", settingName, "param", result, "permission", "settable");
        }
        // Unlike photo_resolution, the stored strings themselves are listed. A null array falls
        // through every later check and ends in -5.
        if (settingName.equals("video_resolution")) {
            if (videoResolutions != null) {
                for (int i = 0; i < videoResolutions.length; i++) {
                    if (!videoResolutions[i].equals("")) {
                        result += videoResolutions[i] + ";";
                    }
                }
                return buildResult(0, "type", settingName, "param", result, "permission", "settable");
            }
        }
        if (settingName.equals("video_quality")) {
            return buildResult(-2, new Object[] {});
        }
        if (settingName.equals("video_stamp")) {
            for (int i = 0; i < 2; i++) {
                result += formatValue(settingName, i) + ";";
            }
            return buildResult(0, "type", settingName, "param", result, "permission", "settable");
        }
        if (settingName.equals("video_cyclic")) {
            // When photoSizes is set, its raw strings are the options. Otherwise fixed durations
            // are formatted under the key video_loop_record_duration, not under this setting's
            // name.
            if (photoSizes != null) {
                for (int i = 0; i < photoSizes.length; i++) {
                    if (!photoSizes[i].equals("")) {
                        result += photoSizes[i] + ";";
                    }
                }
            } else {
                result = formatValue("video_loop_record_duration", 0) + ";" +
                        formatValue("video_loop_record_duration", 60) + ";" +
                        formatValue("video_loop_record_duration", 180) + ";" +
                        formatValue("video_loop_record_duration", 300) + ";";
            }
            return buildResult(0, "type", settingName, "param", result, "permission", "settable");
        }
        if (settingName.equals("video_audio")) {
            for (int i = 0; i < 2; i++) {
                result += formatValue(settingName, i) + ";";
            }
            return buildResult(0, "type", settingName, "param", result, "permission", "settable");
        }
        if (settingName.equals("video_wdr")) {
            for (int i = 0; i < 2; i++) {
                result += formatValue(settingName, i) + ";";
            }
            return buildResult(0, "type", settingName, "param", result, "permission", "settable");
        }
        // Options are listed from +20 down to -20 in this order, and callers see that order.
        if (settingName.equals("video_ev")) {
            result = formatValue(settingName, 20) + ";" +
                    formatValue(settingName, 17) + ";" +
                    formatValue(settingName, 13) + ";" +
                    formatValue(settingName, 10) + ";" +
                    formatValue(settingName, 7) + ";" +
                    formatValue(settingName, 3) + ";" +
                    formatValue(settingName, 0) + ";" +
                    formatValue(settingName, -3) + ";" +
                    formatValue(settingName, -7) + ";" +
                    formatValue(settingName, -10) + ";" +
                    formatValue(settingName, -13) + ";" +
                    formatValue(settingName, -17) + ";" +
                    formatValue(settingName, -20) + ";";
            return buildResult(0, "type", settingName, "param", result, "permission", "settable");
        }
        if (settingName.equals("video_motion_det")) {
            for (int i = 0; i < 2; i++) {
                result += formatValue(settingName, i) + ";";
            }
            return buildResult(0, "type", settingName, "param", result, "permission", "settable");
        }
        if (settingName.equals("sensor_sensitivity")) {
            for (int i = 0; i < 5; i++) {
                result += formatValue(settingName, i) + ";";
            }
            return buildResult(0, "type", settingName, "param", result, "permission", "settable");
        }
        if (settingName.equals("auto_record")) {
            for (int i = 0; i < 2; i++) {
                result += formatValue(settingName, i) + ";";
            }
            return buildResult(0, "type", settingName, "param", result, "permission", "settable");
        }
        if (settingName.equals("video_delay_power_off")) {
            result = formatValue(settingName, 0) + ";" +
                    formatValue(settingName, 3) + ";" +
                    formatValue(settingName, 5) + ";" +
                    formatValue(settingName, 10) + ";";
            return buildResult(0, "type", settingName, "param", result, "permission", "settable");
        }
        if (settingName.equals("video_timelapse")) {
            // Intervals are formatted under the key video_time_lapse_interval, not under this
            // setting's name.
            result = formatValue("video_time_lapse_interval", 0) + ";" +
                    formatValue("video_time_lapse_interval", 1) + ";" +
                    formatValue("video_time_lapse_interval", 2) + ";" +
                    formatValue("video_time_lapse_interval", 5) + ";" +
                    formatValue("video_time_lapse_interval", 10) + ";" +
                    formatValue("video_time_lapse_interval", 30) + ";" +
                    formatValue("video_time_lapse_interval", 60) + ";";
            return buildResult(0, "type", settingName, "param", result, "permission", "settable");
        }
        if (settingName.equals("photo_fisheye_mode")) {
            // Each set bit of the mask enables the mode with that index
            for (int i = 0; i < 16; i += 1) {
                if ((lastReplyCode & 1 << i) != 0) {
                    result += formatValue(settingName, i) + ";";
                }
            }
            return buildResult(0, "type", settingName, "param", result, "permission", "settable");
        }
        // Options are listed by array index, not by the stored string, so skipped empty entries
        // leave gaps. Entries {"a", "", "c"} give formatValue(name, 0) and formatValue(name, 2).
        // The same holds for language, back_video_resolution and volume.
        if (settingName.equals("photo_resolution")) {
            if (photoResolutions != null) {
                for (int i = 0; i < photoResolutions.length; i++) {
                    if (!photoResolutions[i].equals("")) {
                        result += formatValue(settingName, i) + ";";
                    }
                }
                return buildResult(0, "type", settingName, "param", result, "permission", "settable");
            }
        }
        if (settingName.equals("photo_burst")) {
            result = formatValue(settingName, 1) + ";" +
                    formatValue(settingName, 3) + ";" +
                    formatValue(settingName, 5) + ";" +
                    formatValue(settingName, 10) + ";";
            return buildResult(0, "type", settingName, "param", result, "permission", "settable");
        }
        if (settingName.equals("photo_quality")) {
            result = formatValue(settingName, 30) + ";" +
                    formatValue(settingName, 50) + ";" +
                    formatValue(settingName, 70) + ";";
            return buildResult(0, "type", settingName, "param", result, "permission", "settable");
        }
        if (settingName.equals("photo_wdr")) {
            for (int i = 0; i < 2; i++) {
                result += formatValue(settingName, i) + ";";
            }
            return buildResult(0, "type", settingName, "param", result, "permission", "settable");
        }
        if (settingName.equals("photo_ev")) {
            result = formatValue(settingName, 20) + ";" +
                    formatValue(settingName, 17) + ";" +
                    formatValue(settingName, 13) + ";" +
                    formatValue(settingName, 10) + ";" +
                    formatValue(settingName, 7) + ";" +
                    formatValue(settingName, 3) + ";" +
                    formatValue(settingName, 0) + ";" +
                    formatValue(settingName, -3) + ";" +
                    formatValue(settingName, -7) + ";" +
                    formatValue(settingName, -10) + ";" +
                    formatValue(settingName, -13) + ";" +
                    formatValue(settingName, -17) + ";" +
                    formatValue(settingName, -20) + ";";
            return buildResult(0, "type", settingName, "param", result, "permission", "settable");
        }
        if (settingName.equals("photo_stamp")) {
            for (int i = 0; i < 3; i++) {
                result += formatValue(settingName, i) + ";";
            }
            return buildResult(0, "type", settingName, "param", result, "permission", "settable");
        }
        if (settingName.equals("photo_selftimer")) {
            result = formatValue(settingName, 0) + ";" +
                    formatValue(settingName, 3) + ";" +
                    formatValue(settingName, 5) + ";" +
                    formatValue(settingName, 10) + ";";
            return buildResult(0, "type", settingName, "param", result, "permission", "settable");
        }
        // Here "param" holds the clock format pattern, not a list of options.
        if (settingName.equals("camera_clock")) {
            return buildResult(0, "type", settingName, "param", "yyyy-MM-dd HH:mm:ss", "permission", "settable");
        }
        if (settingName.equals("auto_poweroff")) {
            result = formatValue(settingName, 0) + ";" +
                    formatValue(settingName, 60) + ";"+
                    formatValue(settingName, 180) + ";"+
                    formatValue(settingName, 300) + ";";
            return buildResult(0, "type", settingName, "param", result, "permission", "settable");
        }
        if (settingName.equals("auto_screen_poweroff")) {
            result = formatValue(settingName, 0) + ";" +
                    formatValue(settingName, 60) + ";"+
                    formatValue(settingName, 180) + ";"+
                    formatValue(settingName, 300) + ";";
            return buildResult(0, "type", settingName, "param", result, "permission", "settable");
        }
        if (settingName.equals("language")) {
            if (languages != null) {
                for (int i = 0; i < languages.length; i++) {
                    if (!languages[i].equals("")) {
                        result += formatValue(settingName, i) + ";";
                    }
                }
                return buildResult(0, "type", settingName, "param", result, "permission", "settable");
            }
        }
        if (settingName.equals("button_sound")) {
            for (int i = 0; i < 2; i++) {
                result += formatValue(settingName, i) + ";";
            }
            return buildResult(0, "type", settingName, "param", result, "permission", "settable");
        }
        if (settingName.equals("sensor_rotate")) {
            for (int i = 0; i < 2; i++) {
                result += formatValue(settingName, i) + ";";
            }
            return buildResult(0, "type", settingName, "param", result, "permission", "settable");
        }
        if (settingName.equals("wifi_ssid")) {
            return buildResult(0, "type", settingName, "param", "", "permission", "settable",
                    "limit_length", "1-16", "limit_character", "0123456789abcdefghijklmnopqrstuvwxyzABCDEFGHIJKLMNOPQRSTUVWXYZ_-: ");
        }
        if (settingName.equals("wifi_password")) {
            return buildResult(0, "type", settingName, "param", "", "permission", "settable",
                    "limit_length", "8-16", "limit_character", "0123456789abcdefghijklmnopqrstuvwxyzABCDEFGHIJKLMNOPQRSTUVWXYZ");
        }
        if (settingName.equals("wifi")) {
            // The '|' separates the ssid half from the password half in param, limit_length and
            // limit_character alike.
            return buildResult(0, "type", settingName, "param", "ssid|password", "permission", "settable",
                    "limit_length", "1-16|8-16",
                    "limit_character", "0123456789abcdefghijklmnopqrstuvwxyzABCDEFGHIJKLMNOPQRSTUVWXYZ_-: |" +
                    "0123456789abcdefghijklmnopqrstuvwxyzABCDEFGHIJKLMNOPQRSTUVWXYZ");
        }
        if (settingName.equals("battery_level")) {
            return buildResult(0, "type", settingName, "param", "", "permission", "readonly");
        }
        if (settingName.equals("card_status")) {
            for (int i = 0; i < 5; i++) {
                result += formatValue(settingName, i) + ";";
            }
            return buildResult(0, "type", settingName, "param", result, "permission", "readonly");
        }
        if (settingName.equals("camera_total") || settingName.equals("camera_free")) {
            return buildResult(0, "type", settingName, "param", "", "permission", "readonly");
        }
        if (settingName.equals("format")) {
            return buildResult(0, "type", settingName, "param", "", "permission", "setonly");
        }
        if (settingName.equals("update_firmware")) {
            return buildResult(0, "type", settingName, "param", "", "permission", "setonly");
        }
        if (settingName.equals("camera_reset")) {
            return buildResult(0, "type", settingName, "param", "", "permission", "setonly");
        }
        if (settingName.equals("light_frequency")) {
            return buildResult(0, "type", settingName, "param", "50Hz;60Hz;", "permission", "settable");
        }
        if (settingName.equals("wifi_station")) {
            // With customStationCharset the ssid half of limit_character is empty and the password
            // half keeps the full list. Permission follows stationSettable.
            return buildResult(0, "type", settingName, "param", "ssid|password", "permission",
                    (stationSettable ? "settable" : "setonly"), "limit_length", "1-32|8-32",
                    "limit_character", (customStationCharset ? "" : " !\"#$%&'()*+,-./0123456789:;<=>?@ABCDEFGHIJKLMNOPQRSTUVWXYZ[\\]^_`abcdefghijklmnopqrstuvwxyz{}~")
                    + "|" + " !\"#$%&'()*+,-./0123456789:;<=>?@ABCDEFGHIJKLMNOPQRSTUVWXYZ[\\]^_`abcdefghijklmnopqrstuvwxyz{}~",
                    "allow_empty_password", true);
        }
        if (settingName.equals("wifi_station_ssid")) {
            // With customStationCharset the limit_character key is left out entirely, unlike
            // wifi_station, which sends an empty half.
            if (customStationCharset) {
                return buildResult(0, "type", settingName, "param", "", "permission",
                        (stationSettable ? "settable" : "setonly"), "limit_length", "1-32");
            }
            return buildResult(0, "type", settingName, "param", "", "permission",
                    (stationSettable ? "settable" : "setonly"), "limit_length", "1-32", "limit_character",
                    " !\"#$%&'()*+,-./0123456789:;<=>?@ABCDEFGHIJKLMNOPQRSTUVWXYZ[\\]^_`abcdefghijklmnopqrstuvwxyz{}~");
        }
        if (settingName.equals("wifi_station_password")) {
            return buildResult(0, "type", settingName, "param", "", "permission",
                    (stationSettable ? "settable" : "setonly"), "limit_length", "8-32", "limit_character",
                    " !\"#$%&'()*+,-./0123456789:;<=>?@ABCDEFGHIJKLMNOPQRSTUVWXYZ[\\]^_`abcdefghijklmnopqrstuvwxyz{}~",
                    "allow_empty_password", true);
        }
        if (settingName.equals("rtmp_stream_id")) {
            return buildResult(0, "type", settingName, "param", "", "permission", "settable");
        }
        if (settingName.equals("rtmp_enable")) {
            // The off/on choice is offered only while busy. Otherwise the setting is setonly with
            // no options.
            if (busy) {
                return buildResult(0, "type", settingName, "param", "off;on;", "permission", "settable");
            }
            return buildResult(0, "type", settingName, "param", "", "permission", "setonly");
        }
        if (settingName.equals("pip_style")) {
            for (int i = 0; i < 2; i++) {
                result += formatValue(settingName, i) + ";";
            }
            return buildResult(0, "type", settingName, "param", result, "permission", "settable");
        }
        if (settingName.equals("rtmp_stream_id_youtube") || settingName.equals("rtmp_stream_id_facebook") || settingName.equals("rtmp_stream_id_easylive")) {
            return buildResult(0, "type", settingName, "param", "", "permission", "setonly");
        }
        if (settingName.equals("rtmp_status")) {
            return buildResult(0, "type", settingName, "param", "type|status", "permission", "readonly");
        }
        if (settingName.equals("wifi_mode")) {
            return buildResult(0, "type", settingName, "param", "ap;station;", "permission", "settable");
        }
        if (settingName.equals("bonjour_discovery_name")) {
            return buildResult(0, "type", settingName, "param", "", "permission", "settable");
        }
        if (settingName.equals("p2p_enable") || settingName.equals("back_mirror")) {
            return buildResult(0, "type", settingName, "param", "off;on;", "permission", "settable");
        }
        if (settingName.equals("p2p_uid")) {
            return buildResult(0, "type", settingName, "param", "", "permission", "settable");
        }
        if (settingName.equals("p2p_status")) {
            return buildResult(0, "type", settingName, "param", "type|status", "permission", "readonly");
        }
        if (settingName.equals("stitching_mode")) {
            for (int i = 0; i < 2; i++) {
                result += formatValue(settingName, i) + ";";
            }
            return buildResult(0, "type", settingName, "param", result, "permission", "settable");
        }
        if (settingName.equals("rtsp_transport")) {
            return buildResult(0, "type", settingName, "param", "tcp;udp;", "permission", "readonly");
        }
        if (settingName.equals("p2p_domain_otus") || settingName.equals("p2p_domain_otus_china")) {
            return buildResult(0, "type", settingName, "param", "", "permission", "readonly");
        }
        if (settingName.equals("push_notification")) {
            return buildResult(0, "type", settingName, "param", "type|phone_token|phone_uuid|baidu_userid", "permission", "settable");
        }
        if (settingName.equals("device_location")) {
            return buildResult(0, "type", settingName, "param", "global;china;", "permission", "settable");
        }
        if (settingName.equals("p2p_password")) {
            return buildResult(0, "type", settingName, "param", "", "permission", "setonly",
                    "limit_length", "1-16", "limit_character", "0123456789abcdefghijklmnopqrstuvwxyzABCDEFGHIJKLMNOPQRSTUVWXYZ");
        }
        if (settingName.equals("wifi_online_playback_enable") || settingName.equals("wifi_download_file_enable") ||
            settingName.equals("p2p_online_playback_enable") || settingName.equals("p2p_download_file_enable")) {
            return buildResult(0, "type", settingName, "param", "off;on;", "permission", "readonly");
        }
        // These three share one else-if chain. A null array for any of them falls to the final -5.
        if (settingName.equals("back_video_resolution")) {
            if (backResolutions != null) {
                for (int i = 0; i < backResolutions.length; i++) {
                    if (!backResolutions[i].equals("")) {
                        result += formatValue(settingName, i) + ";";
                    }
                }
                return buildResult(0, "type", settingName, "param", result, "permission", "settable");
            }
        } else if (settingName.equals("volume")) {
            if (volumeLevels != null) {
                for (int i = 0; i < volumeLevels.length; i++) {
                    if (!volumeLevels[i].equals("")) {
                        result += formatValue(settingName, i) + ";";
                    }
                }
                return buildResult(0, "type", settingName, "param", result, "permission", "settable");
            }
        } else if (settingName.equals("video_fps")) {
            if (fpsOptions != null) {
                // Like video_resolution, the raw strings are listed rather than formatted indices.
                for (String s : fpsOptions)
                    if (!s.equals(""))
                        result += s + ";";
                return buildResult(0, "type", settingName, "param", result, "permission", "settable");
            }
        }

        return buildResult(-5, new Object[] {});
    }

    @Override
    protected HashMap<String, Object> fetchInfo(int timeoutMs)
    {
        // On status 0 only the error code from the first payload byte is returned. Any other
        // status is reported by the frame itself.
        CommandFrame frame = sendSimpleRequest(0x08, new byte[] { 0 }, 6, timeoutMs);
        if (frame.status == 0) {
            return buildResult(toErrorCode(frame.payload[0]));
        }
        return frame.toResult();
    }

    @Override
    protected HashMap<String, Object> sendFilePath(String filePath, int timeoutMs)
    {
        if (filePath == null)
            return buildResult(-5);

        File file = new File(filePath);
        // filePath must have a parent directory, because getParentFile() returns null for a bare
        // name. A parent named "vrecord" is sent as an empty directory: "/sd/vrecord/a.mp4" sends
        // dir "" and name "a.mp4".
        String dir = file.getParentFile().getName();
        if (dir.equals("/vrecord/".replace("/", "")))
            dir = "";
        String name = file.getName();

        // The request is 128 bytes: the directory in bytes 0-63 and the file name in bytes 64-127.
        // toFixedBytes must return at least 64 bytes for each copy.
        byte[] data = new byte[64 * 2];
        System.arraycopy(toFixedBytes(dir, 64), 0, data, 0, 64);
        System.arraycopy(toFixedBytes(name, 64), 0, data, 64, 64);
        CommandFrame frame = sendSimpleRequest(0x47, data, 39, timeoutMs);
        if (frame.status == 0) {
            return buildResult(toErrorCode(frame.payload[0]));
        }
        return frame.toResult();
    }

    @Override
    public void startHeartbeat() {
        // The attempt ticket is kept in liveStream so that it can be cancelled from outside.
        // Cancellation is checked before connecting, right after connecting and when the connect
        // fails. Every exit clears liveStream.
        final WaitTicket ticket = new WaitTicket();
        liveStream = ticket;

        new Thread(new Runnable() {
            @Override
            public void run() {
                // At most 3 attempts. Each one sleeps 500 ms first, then connects and waits up to
                // HEARTBEAT_TIMEOUT for a reply.
                for (int i = 0; i < 3; i++) {

                    try {
                        Thread.sleep(500);
                    } catch (InterruptedException e) {
                        e.printStackTrace();
                    }

                    // Each attempt gets its own reply ticket, held in callback only while it is
                    // being waited on.
                    WaitTicket t = new WaitTicket();
                    callback = t;

                    sender.flush();

                    if (ticket.isCancelled()) {
                        liveStream = null;
                        return;
                    }

                    // Give up as soon as the reported name differs from the expected one
                    String name = lastStatus.getName();
                    // A null name is not yet known and does not end the attempts.
                    if (name != null && !name.equals(deviceName))
                        break;

                    if (connector.connect(host, port, HEARTBEAT_TIMEOUT)) {
                        if (ticket.isCancelled()) {
                            liveStream = null;
                            // A connection made after cancellation is closed again before
                            // returning.
                            close(15000, false);
                            return;
                        }
                        t.await(HEARTBEAT_TIMEOUT);
                        callback = null;

                        // An attempt counts only if the reply ticket finished, a tag id was
                        // recorded and both key arrays are set. A reply without them counts as a
                        // failed attempt and the loop retries.
                        if (t.isDone() && lastTagId != -1 && key != null && sessionKey != null) {
                            liveStream = null;
                            ticket.complete();
                            if (callback2 != null)
                                callback2.notifyComplete();
                            return;
                        }
                    } else if (ticket.isCancelled()) {
                        liveStream = null;
                        return;
                    }
                }

                // Reached after three failed attempts or a name mismatch. The ticket is failed and
                // the connection closed before the listener is told.
                liveStream = null;
                ticket.fail();
                close(0, false);
                if (callback2 != null) {
                    // callback2 is cleared before notifying, so this failure is reported to the
                    // listener only once.
                    ConnectCallback listener = callback2;
                    callback2 = null;
                    listener.notifyFailed();
                }
            }
        }).start();
    }

    @Override
    protected HashMap<String, Object> getCurrentValue(int timeoutMs) {
        CommandFrame frame = sendSimpleRequest(0x18, null, 6, timeoutMs);
        if (frame.status == 0) {
            byte[] payload = frame.payload;
            int result = toErrorCode(payload[0]);
            if (result == 0) {
                // The value is read little-endian from byte 2 to the end of the payload. For a
                // 6-byte payload whose bytes 2-5 are 0x2C 0x01 0x00 0x00, param is "300".
                return buildResult(result, "param", String.valueOf(readLittleEndianInt(payload, 2, payload.length - 2)));
            }
            return buildResult(result);
        }
        return frame.toResult();
    }

    @Override
    protected HashMap<String, Object> checkSettingValue(String settingName, int timeoutMs) {
        // Any non-null name is accepted without asking the camera.
        if (settingName == null)
            return buildResult(-5);
        return buildResult(0);
    }

    @Override
    protected HashMap<String, Object> takeTimedPhoto(int timeoutMs) {
        int errorCode;
        int delayMs;

        // Only one timed capture may run at a time. A non-null captureToken means another call is
        // still waiting for its shots.
        if (captureToken != null)
            return buildResult(-13);

        HashMap<String, Object> result = getParameter("photo_burst", timeoutMs);
        if (result.get("errorCode").equals(0)) {
            Object burstValue = result.get("param");
            if (burstValue != null && !burstValue.equals("off")) {
                try {
                    // Only a positive numeric burst count creates captureToken, which turns on the
                    // wait loop below. "off" or a non-numeric value means a single shot.
                    if (Integer.parseInt(burstValue.toString()) > 0)
                        captureToken = new WaitTicket();
                } catch (NumberFormatException e) {}
            }
        } else if (!result.get("errorCode").equals(-2)) {
            return result;
        }

        result = getParameter("photo_selftimer", timeoutMs);
        if (result.get("errorCode").equals(0)) {
            Object selfTimerValue = result.get("param");
            if (selfTimerValue != null && !selfTimerValue.equals("off")) {
                byte[] timerBytes = encodeSetting("photo_selftimer", selfTimerValue.toString());
                // The encoded self-timer bytes are read as a little-endian count and scaled by
                // 1000 for the wait. An encoded single byte 5 gives 5000 ms. Null encoding means
                // no extra delay.
                delayMs = timerBytes != null
                        ? readLittleEndianInt(timerBytes, 0, timerBytes.length) * 1000
                        : 0;
            } else {
                delayMs = 0;
            }
        } else if (result.get("errorCode").equals(-2)) {
            delayMs = 0;
        } else {
            return result;
        }

        CommandFrame frame = sendSimpleRequest(0x28, null, 22, timeoutMs);
        if (frame.status == 0) {
            errorCode = toErrorCode(frame.payload[0]);
            if (errorCode == 0) {
                // Wait for every shot of a burst; the self-timer delay only applies to the first
                WaitTicket token;
                // Burst shots are waited for one at a time. A fresh ticket is made for each shot
                // that is not yet done. With timeoutMs -1 and a 10 s self-timer, the first wait is
                // 15000 + 10000 = 25000 ms and later waits are 15000 ms. A single shot leaves
                // captureToken null, so this loop is skipped and the method returns once the
                // command is acknowledged.
                while ((token = captureToken) != null) {
                    token.await((timeoutMs == -1 ? 15000 : timeoutMs) + delayMs);
                    if (captureToken.isTimedOut()) {
                        errorCode = -4;
                        break;
                    }
                    if (captureToken.isDone()) {
                        break;
                    }
                    captureToken = new WaitTicket();
                    delayMs = 0;
                }
            } else if (errorCode == -4) {
                // A -4 reply while the card reports "removed" is turned into -15, so callers can
                // tell a missing card from a plain timeout.
                HashMap<String, Object> statusResult = getParameter("card_status", timeoutMs);
                if (statusResult.get("errorCode").equals(0) && statusResult.get("param").equals("removed"))
                    errorCode = -15;
            }
        } else {
            captureToken = null;
            return frame.toResult();
        }

        // captureToken is cleared after the command is sent, both on a good reply and on a failed
        // frame, so the next capture is not refused with -13.
        captureToken = null;

        return buildResult(errorCode);
    }

    @Override
    protected void sendCommand(String url, int timeoutMs) {
        // timeoutMs is not used here.
        connection2.send(null, null, url, true, false);
    }

    @Override
    protected HashMap<String, Object> unsupportedCommand(int timeoutMs) {
        // -2 is the same code that takeTimedPhoto treats as a missing setting.
        return buildResult(-2);
    }

}
