package app.camera.settings;

import app.camera.event.CameraPacket;
import app.camera.transport.CameraConnection;
import app.camera.util.CommandTimer;
import app.camera.util.ConnectionManager;
import app.camera.util.Log;
import java.util.Arrays;
import java.util.HashMap;

/**
 * Holds camera settings and per-session values learned from the settings reply. reset() puts every
 * parsed field back to the same defaults as its initializer, so the two must change together.
 */
public class CameraConfig extends BaseCameraControl implements CameraConnection.ChannelCallback, ConnectionManager.ResponseListener {
    private CommandTimer requestTimer;
    private CommandTimer liveStream;
    private HashMap<String, String> settingsCache;
    private CameraConnection connection2;
    private CameraPacket callback2;
    private byte[] sessionKey;
    private CommandTimer captureToken;
    private String[] videoResolutions;
    private String[] photoResolutions;
    private String[] languages;
    private String[] photoSizes;
    private String[] backResolutions;
    private String[] volumeLevels;
    private String[] fpsOptions;
    private String dualMode = "1s1s";
    private String host;
    private boolean connected;
    private boolean enabled = true;
    private boolean connected2;
    private boolean dualModeEnabled = false;
    /**
     * The defaults 911, 7, 1, 3 and 15 here are repeated in reset(); keep both places equal.
     */
    private int cyclicRecordSeconds = 911;
    private int lastReplyCode = 911;
    private int commandCount = 0;
    private int defaultMode = 7;
    private int majorVersion = 1;
    private int minorVersion = 3;
    private int headerLength = 15;
    private byte[] key;
    private String deviceModel;
    private byte lastTagId;
    private CommandTimer closeTimer;

    /**
     * Reads all settings with request 4 and returns setting names mapped to string values, or an
     * error result. With initialRead false, the supported-option lists and timestamp_format are
     * skipped, and the interval tags 0x8 and 0xC fold into their switch keys instead of getting
     * their own.
     */
    private HashMap<String, Object> parseSettings(boolean initialRead, int timestamp) {
        HashMap<String, Object> result = createResult(0);
        CommandFrame reply = sendSimpleRequest(4, null, 3, timestamp);
        // A transport-level failure returns that reply's own result, before any payload byte is
        // read.
        if (reply.lastStatus != 0) return reply.getResult();

        byte[] data = reply.payload;
        // Byte 0 of the payload is the device status; any nonzero status discards the settings
        // that follow.
        int statusCode = toErrorCode(data[0]);
        if (statusCode != 0) {
            return createResult(statusCode);
        }

        // Each setting is a TLV entry: tag byte, length byte, value bytes.
        int offset = 1;
        int tagIndex = 0;
        // A truncated header or value stops parsing but keeps the entries already read. Example: 5
        // bytes left with a length byte of 9 fails the check below.
        while (offset < data.length) {
            if (offset + 2 > data.length) break;
            byte tagId = data[offset];
            // The length is read unsigned, so one entry carries 0 to 255 value bytes.
            int tagLength = toUnsigned(data[offset + 1]);
            if (tagLength > data.length - offset - 2) break;
            byte[] tagData = new byte[tagLength];
            System.arraycopy(data, offset + 2, tagData, 0, tagData.length);
            // The offset moves past every entry, including ignored tags, so an unknown tag never
            // desynchronizes the stream.
            offset += 2 + tagData.length;

            // A break out of this block skips the result.put at the end, so a null value never
            // enters the map. A repeated tag overwrites the earlier value.
            tag:
            {
                String key = null;
                String value = null;

                if (tagId == 0x0) {
                    key = "video_fisheye_mode";
                    value = parseSettingValue("video_fisheye_mode", tagData, 0, true);
                    // parseSettingValue returns null for a value it cannot map; the tag is then
                    // dropped.
                    if (value == null) break tag;

                } else if (tagId == 0x1) {
                    if (!initialRead) break tag;
                    value = parseSettingValue("video_support_resolution", tagData, 0, true);
                    if (value == null) break tag;
                    videoResolutions = value.split(";");
                    key = "video_support_resolution";

                } else if (tagId == 0x2) {
                    value = parseSettingValue("video_resolution", tagData, 0, true);
                    if (value == null) break tag;
                    key = "video_resolution";

                } else if (tagId == 0x3) {
                    value = parseSettingValue("video_wdr", tagData, 0, true);
                    if (value == null) break tag;
                    key = "video_wdr";

                } else if (tagId == 0x4) {
                    value = parseSettingValue("video_ev", tagData, 0, true);
                    if (value == null) break tag;
                    key = "video_ev";

                } else if (tagId == 0x5) {
                    value = parseSettingValue("auto_record", tagData, 0, true);
                    if (value == null) break tag;
                    key = "auto_record";

                } else if (tagId == 0x6) {
                    value = parseSettingValue("video_motion_det", tagData, 0, true);
                    if (value == null) break tag;
                    key = "video_motion_det";

                } else if (tagId == 0x7) {
                    value = parseSettingValue("video_cyclic", tagData, 0, true);
                    if (value == null) break tag;
                    // The switch state is stored directly so that tag 0x8 can look it up later.
                    result.put("video_cyclic", value);
                    break tag;

                } else if (tagId == 0x8) {
                    value = parseSettingValue("video_loop_record_duration", tagData, 0, true);
                    if (value == null) break tag;
                    // On later reads, the loop duration replaces the video_cyclic switch value
                    // unless the switch is "off". Tag 0x7 must come before 0x8. Otherwise the
                    // whole reply becomes error -6.
                    if (!initialRead) {
                        Object temp = result.get("video_cyclic");
                        if (temp == null) return createResult(-6);
                        if (temp.equals("off")) break tag;
                        result.put("video_cyclic", value);
                        break tag;
                    }
                    key = "video_loop_record_duration";

                } else if (tagId == 0x9) {
                    value = parseSettingValue("video_audio", tagData, 0, true);
                    if (value == null) break tag;
                    key = "video_audio";

                } else if (tagId == 0xA) {
                    value = parseSettingValue("video_stamp", tagData, 0, true);
                    if (value == null) break tag;
                    key = "video_stamp";

                } else if (tagId == 0xB) {
                    value = parseSettingValue("video_timelapse", tagData, 0, true);
                    if (value == null) break tag;
                    result.put("video_timelapse", value);
                    break tag;

                } else if (tagId == 0xC) {
                    value = parseSettingValue("video_time_lapse_interval", tagData, 0, true);
                    if (value == null) break tag;
                    // Same rule as the loop duration: tag 0xB must precede 0xC, or the call fails
                    // with -6.
                    if (!initialRead) {
                        Object temp = result.get("video_timelapse");
                        if (temp == null) return createResult(-6);
                        if (temp.equals("off")) break tag;
                        result.put("video_timelapse", value);
                        break tag;
                    }
                    key = "video_time_lapse_interval";

                } else if (tagId == 0xD) {
                    value = parseSettingValue("photo_fisheye_mode", tagData, 0, true);
                    if (value == null) break tag;
                    key = "photo_fisheye_mode";

                } else if (tagId == 0xE) {
                    if (!initialRead) break tag;
                    value = parseSettingValue("photo_support_resolution", tagData, 0, true);
                    if (value == null) break tag;
                    photoResolutions = value.split(";");
                    key = "photo_support_resolution";

                } else if (tagId == 0xF) {
                    value = parseSettingValue("photo_resolution", tagData, 0, true);
                    if (value == null) break tag;
                    key = "photo_resolution";

                } else if (tagId == 0x10) {
                    value = parseSettingValue("photo_wdr", tagData, 0, true);
                    if (value == null) break tag;
                    key = "photo_wdr";

                } else if (tagId == 0x11) {
                    value = parseSettingValue("photo_ev", tagData, 0, true);
                    if (value == null) break tag;
                    key = "photo_ev";

                } else if (tagId == 0x12) {
                    value = parseSettingValue("photo_burst", tagData, 0, true);
                    if (value == null) break tag;
                    key = "photo_burst";

                } else if (tagId == 0x13) {
                    value = parseSettingValue("photo_quality", tagData, 0, true);
                    if (value == null) break tag;
                    key = "photo_quality";

                } else if (tagId == 0x14) {
                    value = parseSettingValue("photo_stamp", tagData, 0, true);
                    if (value == null) break tag;
                    key = "photo_stamp";

                } else if (tagId == 0x15) {
                    value = parseSettingValue("photo_selftimer", tagData, 0, true);
                    if (value == null) break tag;
                    key = "photo_selftimer";

                } else if (tagId == 0x16) {
                    value = parseSettingValue("wifi_ssid", tagData, 0, true);
                    if (value == null) break tag;
                    // Whichever of SSID and password arrives second builds "ssid|password" under
                    // "wifi". Example: "cam" and "1234" give "cam|1234". Both parts stay under
                    // their own keys as well.
                    result.put("wifi_ssid", value);
                    Object temp = result.get("wifi_password");
                    if (temp == null) break tag;
                    value = value + "|" + temp.toString();
                    key = "wifi";

                } else if (tagId == 0x17) {
                    value = parseSettingValue("wifi_password", tagData, 0, true);
                    if (value == null) break tag;
                    result.put("wifi_password", value);
                    Object temp = result.get("wifi_ssid");
                    if (temp == null) break tag;
                    value = temp.toString() + "|" + value;
                    key = "wifi";

                } else if (tagId == 0x18) {
                    if (!initialRead) break tag;
                    value = parseSettingValue("system_support_language", tagData, 0, true);
                    if (value == null) break tag;
                    languages = value.split(";");
                    key = "system_support_language";

                } else if (tagId == 0x19) {
                    value = parseSettingValue("language", tagData, 0, true);
                    if (value == null) break tag;
                    key = "language";

                } else if (tagId == 0x1A) {
                    value = parseSettingValue("button_sound", tagData, 0, true);
                    if (value == null) break tag;
                    key = "button_sound";

                } else if (tagId == 0x1B) {
                    value = parseSettingValue("auto_poweroff", tagData, 0, true);
                    if (value == null) break tag;
                    key = "auto_poweroff";

                } else if (tagId == 0x1C) {
                    value = parseSettingValue("auto_screen_poweroff", tagData, 0, true);
                    if (value == null) break tag;
                    key = "auto_screen_poweroff";

                } else if (tagId == 0x1D) {
                    value = parseSettingValue("sensor_rotate", tagData, 0, true);
                    if (value == null) break tag;
                    key = "sensor_rotate";

                } else if (tagId == 0x1E) {
                    // This tag is read only once commandCount is at least 81.
                    if (commandCount < 81) break tag;
                    value = parseSettingValue("light_frequency", tagData, 0, true);
                    if (value == null) break tag;
                    key = "light_frequency";

                } else if (tagId == 0x1F) {
                    if (!initialRead) break tag;
                    value = parseSettingValue("timestamp_format", tagData, 0, true);
                    if (value == null) break tag;
                    key = "timestamp_format";

                } else if (tagId == 0x20) {
                    value = parseSettingValue("video_delay_power_off", tagData, 0, true);
                    if (value == null) break tag;
                    key = "video_delay_power_off";

                } else if (tagId == 0x21) {
                    // Tags 0x21 to 0x27, 42 and 0x30 go only into fields, never into the result
                    // map.
                    dualModeEnabled = true;
                    cyclicRecordSeconds = readLittleEndianInt(tagData, 0, tagData.length);
                    break tag;

                } else if (tagId == 0x22) {
                    dualModeEnabled = true;
                    lastReplyCode = readLittleEndianInt(tagData, 0, tagData.length);
                    break tag;

                } else if (tagId == 0x23) {
                    defaultMode = readLittleEndianInt(tagData, 0, tagData.length);
                    break tag;

                } else if (tagId == 0x24) {
                    if (!initialRead) break tag;
                    value = parseSettingValue("video_support_cyclic", tagData, 0, true);
                    if (value == null) break tag;
                    photoSizes = value.split(";");
                    key = "video_support_cyclic";

                } else if (tagId == 0x25) {
                    majorVersion = readLittleEndianInt(tagData, 0, tagData.length);
                    break tag;

                } else if (tagId == 0x26) {
                    value = parseSettingValue("stitching_mode", tagData, 0, true);
                    if (value == null) break tag;
                    key = "stitching_mode";

                } else if (tagId == 0x27) {
                    minorVersion = readLittleEndianInt(tagData, 0, tagData.length);
                    break tag;

                } else if (tagId == 42) {
                    headerLength = readLittleEndianInt(tagData, 0, tagData.length);
                    break tag;

                } else if (tagId == 0x2B) {
                    value = parseSettingValue("sensor_sensitivity", tagData, 0, true);
                    if (value == null) break tag;
                    key = "sensor_sensitivity";

                } else if (tagId == 0x2C) {
                    value = parseSettingValue("wifi_mode", tagData, 0, true);
                    if (value == null) break tag;
                    key = "wifi_mode";

                } else if (tagId == 0x2D) {
                    value = parseSettingValue("wifi_station_ssid", tagData, 0, true);
                    if (value == null) break tag;
                    result.put("wifi_station_ssid", value);
                    Object temp = result.get("wifi_station_password");
                    if (temp == null) break tag;
                    value = value + "|" + temp.toString();
                    key = "wifi_station";

                } else if (tagId == 0x2F) {
                    value = parseSettingValue("wifi_station_password", tagData, 0, true);
                    if (value == null) break tag;
                    result.put("wifi_station_password", value);
                    Object temp = result.get("wifi_station_ssid");
                    if (temp == null) break tag;
                    value = temp.toString() + "|" + value;
                    key = "wifi_station";

                } else if (tagId == 0x30) {
                    deviceModel = readUtf8(tagData, 0, tagData.length);
                    break tag;

                } else if (tagId == 0x31) {
                    // The value bytes are ignored; the key is always reported with an empty
                    // string.
                    key = "rtmp_status";
                    value = "";

                } else if (tagId == 0x32) {
                    value = parseSettingValue("video_fps", tagData, 0, true);
                    if (value == null) break tag;
                    key = "video_fps";

                } else if (tagId == 0x33) {
                    // The fixed option list is set even if the value below fails to parse.
                    backResolutions = new String[]{"1080P", "720P"};
                    value = parseSettingValue("back_video_resolution", tagData, 0, true);
                    if (value == null) break tag;
                    key = "back_video_resolution";

                } else if (tagId == 0x34) {
                    value = parseSettingValue("back_mirror", tagData, 0, true);
                    if (value == null) break tag;
                    key = "back_mirror";

                } else if (tagId == 0x35) {
                    volumeLevels = new String[]{"off", "20%", "40%", "60%", "80%", "100%"};
                    value = parseSettingValue("volume", tagData, 0, true);
                    if (value == null) break tag;
                    key = "volume";

                } else if (tagId == 0x36) {
                    if (!initialRead) break tag;
                    value = parseSettingValue("video_support_fps", tagData, 0, true);
                    if (value == null) break tag;
                    fpsOptions = value.split(";");
                    key = "video_support_fps";

                } else {
                    break tag;
                }

                result.put(key, value);
            }

            tagIndex++;
            // tagIndex counts every entry read, ignored ones included.
            Log.debug("FNOtusControl", "tagID" + tagIndex + ": " + toUnsigned(tagId) + ", tagData" + tagIndex + ": " + Arrays.toString(tagData));
        }

        return result;
    }

    private void reset() {
        // Connection flags, timers and commandCount are left untouched here; only parsed session
        // state is cleared.
        lastTagId = -1;
        key = null;
        sessionKey = null;
        settingsCache.clear();
        videoResolutions = null;
        photoResolutions = null;
        languages = null;
        photoSizes = null;
        backResolutions = null;
        volumeLevels = null;
        fpsOptions = null;
        dualMode = "1s1s";
        enabled = true;
        dualModeEnabled = false;
        cyclicRecordSeconds = 911;
        lastReplyCode = 911;
        defaultMode = 7;
        majorVersion = 1;
        minorVersion = 3;
        headerLength = 15;
        deviceModel = null;
    }

    private void sendCommand(int what, HashMap<String, Object> bundle) {
        // Events are dropped silently unless connected2 is set and a receiver exists.
        if (connected2 && callback2 != null) {
            if (what == 34 || what == 59) {
                // For events 34 and 59, closeTimer points at the timer only until start returns,
                // then it is cleared.
                CommandTimer timer = closeTimer = new CommandTimer();
                // A null bundle becomes an empty map, so the receiver always gets a map.
                callback2.send(what, bundle == null ? new HashMap<String, Object>() : bundle);
                timer.start(15000L);
                closeTimer = null;
            } else {
                callback2.send(what, bundle == null ? new HashMap<String, Object>() : bundle);
            }
        }
    }

    /**
     * With logEnabled, every frame is forwarded raw as event 0. This path checks only callback2,
     * not connected2.
     */
    private void handleResponse(CommandFrame reply, boolean logEnabled) {
        HashMap<String, Object> bundle = new HashMap<>();

        if (logEnabled) {
            byte[] oldData = reply.payload;
            // The raw frame is typeCode, commandId, then the payload. Example: type 2, command 5,
            // payload [1] gives [2, 5, 1].
            byte[] newData = new byte[oldData.length + 2];
            System.arraycopy(oldData, 0, newData, 2, oldData.length);
            newData[0] = reply.typeCode;
            newData[1] = reply.commandId;
            bundle.put("param", newData);
            if (callback2 != null) callback2.send(0, bundle);

        } else {
            int what = 0;
            // The command id is compared unsigned. A first payload byte not matched below leaves
            // what at 0, so the raw frame is forwarded instead.
            switch (toUnsigned(reply.commandId)) {
                case 1:
                    if (reply.payload[0] == 0) {
                        what = 53;
                    } else if (reply.payload[0] == 1) {
                        what = 9;
                    } else if (reply.payload[0] == 2) {
                        what = 4;
                    } else if (reply.payload[0] == 3) {
                        what = 54;
                    }
                    break;

                case 2:
                    if (reply.payload[0] == 0) {
                        what = 20;
                    } else if (reply.payload[0] > 0) {
                        what = 19;
                    }
                    break;

                case 3:
                    if (reply.payload[0] == 0) {
                        what = 42;
                    } else if (reply.payload[0] == 16) {
                        what = 63;
                    } else if (reply.payload[0] > 0) {
                        what = 43;
                    }
                    break;

                case 4:
                    what = 56;
                    bundle.put("count", String.valueOf(toUnsigned(reply.payload[0])));
                    break;

                case 5:
                    what = 21;
                    int count = toUnsigned(reply.payload[0]);
                    bundle.put("count", String.valueOf(count));
                    if (captureToken != null) {
                        // A count of exactly 1 resumes the capture timer; any other count, 0
                        // included, pauses it.
                        if (count == 1) {
                            captureToken.resume();
                        } else {
                            captureToken.pause();
                        }
                    }
                    break;

                case 6:
                    if (reply.payload[0] == 0) {
                        what = 57;
                    } else if (reply.payload[0] > 0) {
                        what = 58;
                    }
                    break;

                case 7:
                    String status = parseSetting("status", reply.payload, 0);
                    // The status comes from byte 0; bytes 1 to the end form a little-endian number
                    // that is attached only for "record".
                    String param = String.valueOf(readLittleEndianInt(reply.payload, 1, reply.payload.length - 1));
                    if (status.equals("idle")) {
                        what = 20;
                    } else if (status.equals("record")) {
                        bundle.put("param", param);
                        what = 19;
                    }
                    break;

                case 8:
                    what = 60;
                    break;

                case 10:
                    // While liveStream exists, this response is dropped entirely with no event.
                    if (liveStream != null) return;
                    what = 37;
                    break;

                case 11:
                    // what stays 0, so the raw frame is still forwarded after connected is set.
                    connected = true;
                    break;

                case 12:
                    what = 55;
                    param = parseSetting("battery_level", reply.payload, 0);
                    bundle.put("param", param);
                    break;

            }

            // Any response without a mapped event is passed on as the raw frame, in the same
            // layout as the logEnabled path.
            if (what == 0) {
                byte[] oldData = reply.payload;
                byte[] newData = new byte[oldData.length + 2];
                System.arraycopy(oldData, 0, newData, 2, oldData.length);
                newData[0] = reply.typeCode;
                newData[1] = reply.commandId;
                bundle.put("param", newData);
            }

            sendCommand(what, bundle);
        }
    }
}
