/*
 * Drives one camera over a framed binary control protocol. connect opens the link through the
 * connection manager and waits for a handshake notification that supplies a tag id and two key
 * arrays. getDeviceInfo then reads system info, command counts and every setting. Each request
 * goes through sendRequest, which frames it with those session values and hands it to the command
 * sender. The data listener from startListening reassembles incoming bytes into frames, passes
 * replies to the sender and turns notifications into listener events. Settings travel as binary
 * values: parseSettingValue turns them into display strings and encodeSetting turns them back, and
 * the lists, masks and flags learned at connect decide which options getSettingInfo offers and
 * which reads fetchAllParams makes.
 */
package app.camera.settings;

import android.content.Context;
import android.net.Uri;

import app.camera.callback.CameraListener;
import app.camera.callback.DownloadState;
import app.camera.media.CameraConnection;
import app.camera.media.MediaTask;
import app.camera.media.http.HttpFetcher;
import app.camera.transport.CommandBase;
import app.camera.transport.CommandSender;
import app.camera.util.CommandTimer;
import app.camera.util.ConnectionManager;
import app.camera.util.DeviceIdentity;
import app.camera.util.Log;
import app.camera.util.MessageQueue;
import java.io.File;
import java.net.MalformedURLException;
import java.net.URL;
import java.nio.charset.Charset;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Calendar;
import java.util.HashMap;
import java.util.Locale;

/**
 * Camera control that sends framed commands over the connection manager and turns the camera's
 * binary setting replies into display strings.
 * <p>
 * Holds camera settings and per-session values learned from the settings reply. reset() puts every
 * parsed field back to the same defaults as its initializer, so the two must change together.
 * <p>
 * Encodes settings into the camera's binary values and decodes incoming frames, buffering partial
 * frames across reads.
 * <p>
 * Settings client for one camera. Values are read through numbered requests whose replies carry a
 * result byte first and the value after it. Some values are answered locally from fields, without
 * a request.
 * <p>
 * Describes each camera setting as an option list with a permission, and sends fixed command
 * frames for file, photo and status requests.
 */
public class CameraConfig extends CameraBaseClient implements CameraConnection.ChannelCallback, ConnectionManager.ResponseListener {
    /**
     * Millisecond budget that reconnect passes both to connector.connect and to its wait for the
     * handshake notification. It is the same 2000 that connect uses directly for those two steps.
     */
    private static final int HEARTBEAT_TIMEOUT = 2000;

    /**
     * When set, sendRequest waits on it before sending and again after sending, and close releases
     * it. Nothing shown here assigns it, so the waits apply only while some other code has
     * installed a timer.
     */
    private CommandTimer commandTimer;
    private CommandTimer timeoutTimer;
    /**
     * Unconsumed bytes of a frame that arrived split across reads. The data listener appends each
     * new chunk here and tries to parse the whole buffer. It clears the field once a complete
     * frame has been parsed.
     */
    private byte[] pendingBytes;
    private int pendingCount;
    /**
     * Copied from connect's switchOn argument. getDeviceInfo compares it with the switch state it
     * reads from the camera, and turns the switch on or off only when the two disagree.
     */
    private boolean wantSwitchOn;
    /**
     * Bare host name without the port. It is used to build the HTTP and RTSP URLs. When the Wi-Fi
     * mode cannot be read from the camera, it is compared with the phone's gateway to tell AP mode
     * from station mode.
     */
    private String host;
    /**
     * Exists only while postEvent is delivering event 34 or 59. acknowledgeEvent stops it, and
     * close releases it if teardown happens during that wait.
     */
    private CommandTimer closeTimer;
    /**
     * Model text taken from settings tag 0x30. When it is present, it replaces fw_ver in the map
     * that getDeviceInfo returns. reset clears it.
     */
    private String deviceModel;
    private CommandTimer statusTimer;
    /**
     * System id from the handshake notification. sendRequest copies it into every outgoing frame
     * and returns -3 without sending while it is null.
     */
    private byte[] key;
    /**
     * End id from the handshake notification. It is written as the last four bytes of every
     * outgoing frame, and null counts as "no session" in sendRequest, connect and reconnect.
     */
    private byte[] sessionKey;
    /**
     * Phone identity name recorded when connect succeeds. reconnect stops trying as soon as the
     * phone reports a different name that is not null.
     */
    private String deviceName;
    private boolean initialized;
    /**
     * Resolution strings such as "1920x1080", split from the support list in settings tag 1 on an
     * initial read. getSettingInfo offers them as the video_resolution options, and null means the
     * list was never received.
     */
    private String[] videoResolutions;
    /**
     * Index-ordered list from settings tag 0xE. The camera's photo_resolution byte is an index
     * into it, both when parsing a reply and when encodeSetting looks a display value back up.
     */
    private String[] photoResolutions;
    /**
     * Index-ordered language tags from settings tag 0x18. They are used exactly like
     * photoResolutions: the camera's language byte is an index into this array.
     */
    private String[] languages;
    /**
     * Loop durations from settings tag 0x24, already formatted like "1 min". When set,
     * getSettingInfo offers them for video_cyclic instead of its fixed four-entry list.
     */
    private String[] loopDurationOptions;
    /**
     * Assigned a fixed two-entry list whenever settings tag 0x33 arrives. The
     * back_video_resolution byte indexes it, so that setting only resolves after the tag has been
     * seen.
     */
    private String[] backResolutions;
    /**
     * Assigned a fixed six-entry list whenever settings tag 0x35 arrives. The volume byte is an
     * index into it, both when parsing and when encoding.
     */
    private String[] volumeLevels;
    /**
     * Frame rates from settings tag 0x36 on an initial read. getSettingInfo offers them unchanged
     * for video_fps.
     */
    private String[] fpsOptions;
    /**
     * Cleared at the start of every applyOption and set by notification command 11. If it is set
     * by the time a setting succeeds, applyOption closes the session and reports
     * "reset_immediate".
     */
    private boolean networkRestarting;
    /**
     * Set by close, and cleared when connect or reconnect starts listening again. While it is set,
     * sendRequest answers -26 both before sending and after the reply arrives.
     */
    private boolean aborted = false;
    /**
     * Read when a fisheye setting reply carries code 2: "2s1s" maps it to "full_dewarp", any other
     * value to "half_dewarp".
     * Selects which fisheye value is sent as code 2: "full_dewarp" for "2s1s", "half_dewarp"
     * otherwise.
     */
    private String dualMode = "1s1s";
    /**
     * Follows the last pip_style written: true when the param was null or "1T1F". getParameter
     * reports pip_style from this flag instead of asking the camera.
     */
    private boolean enabled = true;
    /**
     * Cleared at the start of each connect attempt and set only after getDeviceInfo succeeds.
     * Until then, postEvent drops every event.
     */
    private boolean sessionReady = false;
    /**
     * The defaults 911, 7, 1, 3 and 15 here are repeated in reset(); keep both places equal.
     * Read as a bit mask of enabled video fisheye modes in getSettingInfo.
     */
    private int videoFisheyeModeMask = 911;
    /**
     * Photo counterpart of videoFisheyeModeMask, replaced by settings tag 0x22. The default 911 is
     * 512 + 256 + 128 + 15, so bits 0-3 and 7-9 are set. That offers single_fisheye, 360_all, the
     * code-2 dewarp mode, 2in1, normal, 3in1 and 4in1.
     */
    private int photoFisheyeModeMask = 911;
    /**
     * Loaded in getDeviceInfo from the camera's set_get_command_count. Many reads, writes and
     * flags are enabled only at or above a threshold, for example 97 for ensureBonjourName, 0x40
     * for camera_clock and 0x6a for fetchStatus.
     */
    private int commandCount = 0;
    /**
     * True when commandCount is at least 0x5b. Station SSID and password then travel as a length
     * byte plus UTF-8, under commands 89/90 for writing. Otherwise they travel as 16 fixed bytes
     * under 81/82.
     */
    private boolean customStationCharset = false;
    /**
     * Set when settings tag 0x21 or 0x22 appears. Only then does getDeviceInfo ask the camera for
     * dual_mode; otherwise dualMode is forced to "1s1s".
     */
    private boolean dualModeEnabled = false;
    /**
     * True when commandCount is at least 0x5e. getSettingInfo then offers "off;on;" for
     * rtmp_enable; otherwise it lists that setting as setonly.
     */
    private boolean rtmpEnableSettable = false;
    /**
     * True when commandCount is at least 0x5d. It switches applyOption's rtmp_enable handling to
     * the mode-aware branch, and lets fetchAllParams read rtmp_status.
     */
    private boolean rtmpStatusSupported = false;
    /**
     * True when commandCount is at least 0x62. Without it, getParameter derives wifi_mode from the
     * phone's gateway instead of sending command 97.
     */
    private boolean wifiModeReadable = false;
    /**
     * True when commandCount is at least 0x64. Without it, station SSID and password reads return
     * empty strings, and getSettingInfo marks them setonly.
     */
    private boolean stationSettable = false;
    /**
     * True when commandCount is at least 0x74. Without it, getParameter answers rtmp_enable with
     * an empty value and sends no request.
     */
    private boolean rtmpEnableReadable = false;
    /**
     * Assigned inside the p2p block of fetchAllParams, true at commandCount 0x75 or more. It
     * switches stream keys to a two-byte length with command 115, and enables the
     * p2p_domain_otus_china read.
     */
    private boolean longStreamKeys = false;
    /**
     * Replaced by settings tag 0x23. fetchAllParams tests the bit values 1, 2 and 4, and each one
     * enables one of the three stream-key settings.
     */
    private int rtmpServiceMask = 7;
    /**
     * Replaced by settings tag 0x25. fetchAllParams runs its whole p2p block only while bit value
     * 1 is set.
     */
    private int p2pFeatureMask = 1;
    /**
     * Replaced by settings tag 0x27. Bit value 1 offers mode code 0 ("video") and bit value 2
     * offers mode code 2 ("photo") in getSettingInfo, so the default 3 offers both.
     */
    private int captureModeMask = 3;
    // bit mask: 1 wifi playback, 2 wifi download, 4 p2p playback, 8 p2p download
    private int playbackDownloadMask = 15;
    /**
     * Set by connect and cleared only by close with clear set to true. connect stops retrying, and
     * closes a freshly opened link, once this reads false.
     */
    private boolean connectWanted = false;
    /**
     * Source of the phone's device id, name and gateway. These feed the discovery name, the
     * reconnect name check and the wifi_mode fallback.
     */
    private DeviceIdentity phoneIdentity;
    /**
     * Transport shared through the control config. connect opens it, startListening and
     * stopListening attach and detach the frame reader, and close shuts it.
     */
    private ConnectionManager connector;
    /**
     * Socket id from the handshake notification. -1 means there is no session, and sendRequest
     * then returns -3 instead of sending.
     */
    private byte lastTagId;
    /**
     * Carries every request out and every reply back. sendRequest passes each request with a
     * "category,dataType" key string. The data listener hands replies over keyed as
     * "type,commandId" from the received frame, so both sides build the key in the same form.
     */
    private CommandSender sender;
    /**
     * Media channel used by downloadFile and by the remembered form of sendCommand.
     */
    private CameraConnection connection;
    /**
     * Second media channel, used by isSupported and by the URL form of sendCommand.
     */
    private CameraConnection connection2;
    /**
     * Setting name to permission string, filled by getDeviceInfo from getSettingInfo. getParameter
     * falls back to an empty success for names marked setonly here. reset clears the map.
     */
    private HashMap<String, String> permissions;
    private CommandTimer requestTimer;
    /**
     * Non-null while reconnect's worker thread runs. handleResponse drops command 10 notifications
     * during that time.
     */
    private CommandTimer reconnectTicket;
    /**
     * Receives events, progress and disconnect callbacks. The paths that report a final disconnect
     * or failure set it to null before calling it, so each such report is delivered once.
     */
    private CameraListener cameraListener;
    /**
     * Exists while takePhoto waits for a burst. Its presence makes a second takePhoto return -13,
     * and notification command 5 resumes or pauses it.
     */
    private CommandTimer captureToken;
    /**
     * Ticket that connect and reconnect wait on during the handshake. The listener succeeds it on
     * notification command 0, and fails it with -7 or -34 on commands 9 and 13.
     */
    private CommandTimer handshake;
    /**
     * Control port, 9002 unless connect's host string names another one. The HTTP port is port - 2
     * and the RTSP port is port - 1 whenever it is not 9002.
     */
    private int port;
    /**
     * True when commandCount is at least 0x6e. Without it, getParameter returns a fixed domain
     * string for p2p_domain_otus instead of sending command 109.
     */
    private boolean otusDomainSupported = false;
    private byte[] headerBytes;
    private byte[] trailerBytes;
    private String[] paramKeys;
    private String[] paramValues;
    private String[] paramOptions;
    private HashMap<String, String> paramCache;

    /**
     * Both media connections report back to this object as their channel callback. No link is
     * opened here; connect does that, and lastTagId starts at -1 so nothing can be sent before a
     * handshake.
     */
    protected CameraConfig(Context context, ControlConfig controlConfig) {
        this.phoneIdentity = DeviceIdentity.getInstance(context);
        this.connector = controlConfig.connectionManager;
        this.lastTagId = -1;
        this.sender = new CommandSender();
        this.connection = new CameraConnection(context, this);
        this.connection2 = new CameraConnection(context, this);
        this.permissions = new HashMap<>();
    }

    /**
     * Sends one command and returns its reply. commandId becomes the frame's type byte, subCommand
     * its command id, and category with dataType form the reply key. A timeoutSec of -1 means
     * 15000. Failures come back as status-only frames: -26 after close, and -3 without a session
     * or when a pending timer does not finish.
     */
    private CommandFrame sendRequest(int commandId, int subCommand, byte[] payload, int category, int dataType, int timeoutSec) {
        // The session values are copied to locals, so a reset that runs after this point cannot
        // change the frame built below.
        byte tagId = this.lastTagId;
        byte[] encKey = this.key;
        byte[] encIv = this.sessionKey;
        if (this.aborted) {
            return new CommandFrame(-26, new Object[0]);
        }
        // All three handshake values must be present. Otherwise nothing is sent and the final -3
        // frame is returned.
        if (tagId != -1 && encKey != null && encIv != null) {
            // Another command is in flight: wait for it, then try again
            CommandTimer pending = this.commandTimer;
            if (pending != null) {
                pending.waitFor(timeoutSec == -1 ? 15000L : (long) timeoutSec);
                if (!pending.isDone()) {
                    return new CommandFrame(-3, new Object[0]);
                }
                return sendRequest(commandId, subCommand, payload, category, dataType, timeoutSec);
            }
            // Builds the key the reply is expected under. The switch-state query uses category 1
            // and dataType 2, giving "1,2", the same form the listener builds from a reply's type
            // and command id.
            String format = String.format(Locale.ENGLISH, "%s,%s", category, dataType);
            CommandFrame frame = new CommandFrame(encKey, tagId, toByte(commandId), toByte(subCommand), payload, encIv);
            CommandBase request = this.sender.send(this.connector, frame, timeoutSec == -1 ? 15000 : timeoutSec, format);
            CommandTimer timer = this.commandTimer;
            if (timer != null) {
                timer.waitFor(timeoutSec == -1 ? 15000L : (long) timeoutSec);
                if (!timer.isDone()) {
                    return new CommandFrame(-3, new Object[0]);
                } else if (request.status != 0) {
                    return sendRequest(commandId, subCommand, payload, category, dataType, timeoutSec);
                }
            }
            // Checked a second time because close may have run while the reply was being awaited,
            // and a reply from a closed session must not be used.
            if (this.aborted) {
                return new CommandFrame(-26, new Object[0]);
            }
            // On this path the reply's status is passed through unchecked. Every caller tests
            // status before it reads the payload.
            return new CommandFrame(request);
        }
        return new CommandFrame(-3, new Object[0]);
    }

    /**
     * Shorthand for commands sent with type 0 whose reply is keyed under category 1. For example,
     * sendSimpleRequest(3, null, 2, t) sends command 3 and expects the reply keyed "1,2".
     */
    private CommandFrame sendSimpleRequest(int subCommand, byte[] payload, int dataType, int timeoutSec) {
        return sendRequest(0, subCommand, payload, 1, dataType, timeoutSec);
    }

    /**
     * Parses a value stored at the given offset with the raw shortcut off. Getters use it with
     * offset 1, after the result byte.
     */
    private String parseSetting(String key, byte[] data, int length) {
        return parseSettingValue(key, data, length, false);
    }

    /**
     * Turns the bytes of one setting, starting at index length, into its display string; length is
     * an offset, not a size. Getters pass 1 to skip the result byte, and the TLV readers pass 0.
     * Enumerations test one byte, and a byte that matches no case falls through to the end, where
     * the rest of the array is returned as trimmed UTF-8 and logged.
     */
    private String parseSettingValue(String name, byte[] data, int length, boolean raw) {
        // With raw set, the four credential names return the whole remaining buffer as text.
        // parseSettings passes raw as true, but getters do not, so station credentials read
        // through getParameter use the length-aware branch further down.
        if (raw && (name.equals("wifi_ssid") || name.equals("wifi_password") || name.equals("wifi_station_ssid") || name.equals("wifi_station_password"))) {
            return readUtf8(data, length, data.length - length);
        }
        if (name.equals("status")) {
            if (data[length] == 0) {
                return "idle";
            }
            if (data[length] == 1) {
                return "record";
            }
        } else if (name.equals("mode")) {
            if (data[length] == 0) {
                return "video";
            }
            if (data[length] == 1) {
                return "video";
            }
            if (data[length] == 2) {
                return "photo";
            }
            if (data[length] == 3) {
                return "photo";
            }
        } else if (name.equals("video_fisheye_mode") || name.equals("photo_fisheye_mode")) {
            if (data[length] == 0) {
                return "single_fisheye";
            }
            if (data[length] == 1) {
                return "360_all";
            }
            if (data[length] == 2) {
                // Code 2 depends on the stored dualMode; code 12 reports "full_dewarp"
                // regardless.
                return this.dualMode.equals("2s1s") ? "full_dewarp" : "half_dewarp";
            }
            if (data[length] == 3) {
                return "2in1";
            }
            if (data[length] == 4) {
                return "p360_half";
            }
            if (data[length] == 5) {
                return "p180_all";
            }
            if (data[length] == 6) {
                return "p180_one";
            }
            if (data[length] == 7) {
                return "normal";
            }
            if (data[length] == 8) {
                return "3in1";
            }
            if (data[length] == 9) {
                return "4in1";
            }
            if (data[length] == 10) {
                return "1r";
            }
            if (data[length] == 11) {
                return "1o";
            }
            if (data[length] == 12) {
                return "full_dewarp";
            }
            if (data[length] == 13) {
                return "180_front";
            }
            if (data[length] == 14) {
                return "180_back";
            }
            if (data[length] == 15) {
                return "car_mode";
            }
        } else if (name.equals("video_support_resolution")) {
            // A count byte is followed by one 4-byte entry per resolution: a 2-byte little-endian
            // width, then a 2-byte height. Two entries give a string such as
            // "1920x1080;1280x720;", with a separator after every entry.
            int count = toUnsigned(data[length]);
            String result = "";
            for (int i = 0; i < count; ++i) {
                result = result + readLittleEndianInt(data, length + 1 + (i * 4), 2) + "x" + readLittleEndianInt(data, length + 2 + (i * 4) + 1, 2) + ";";
            }
            return result;
        } else if (name.equals("video_resolution")) {
            // Width then height, each 2 bytes little-endian: {0x80, 0x07, 0x38, 0x04} reads
            // "1920x1080".
            return readLittleEndianInt(data, length, 2) + "x" + readLittleEndianInt(data, length + 2, 2);
        } else {
            // Only 30, 50 and 70 have names. Any other value comes back as its number, read over
            // all remaining bytes.
            if (name.equals("video_quality") || name.equals("photo_quality")) {
                if (data[length] == 30) {
                    return "super fine";
                }
                if (data[length] == 50) {
                    return "fine";
                }
                if (data[length] == 70) {
                    return "normal";
                }
                return String.valueOf(readLittleEndianInt(data, length, data.length - length));
            } else if (!name.equals("video_wdr") && !name.equals("auto_record") && !name.equals("video_motion_det") && !name.equals("video_cyclic") && !name.equals("video_stamp") && !name.equals("video_timelapse") && !name.equals("photo_wdr") && !name.equals("button_sound") && !name.equals("sensor_rotate") && !name.equals("back_mirror")) {
                // Inverted compared with the other switches: 0 means on and 1 means off.
                // encodeSetting keeps the same inversion.
                if (name.equals("video_audio")) {
                    if (data[length] == 0) {
                        return "on";
                    }
                    if (data[length] == 1) {
                        return "off";
                    }
                } else if (name.equals("video_loop_record_duration") || name.equals("video_time_lapse_interval") || name.equals("video_delay_power_off") || name.equals("photo_selftimer") || name.equals("auto_poweroff") || name.equals("auto_screen_poweroff")) {
                    // The value spans every byte after the offset. Positive multiples of 60 are
                    // shown in minutes: 180 gives "3 min", 90 gives "90 sec", and 0 gives "off".
                    int interval = readLittleEndianInt(data, length, data.length - length);
                    if (interval == 0) {
                        return "off";
                    }
                    return interval > 0 && interval % 60 == 0 ? ((interval / 60) + " min") : (interval + " sec");
                } else if (name.equals("photo_burst")) {
                    // A count of 1 means a single shot and is shown as "off". Any other value is
                    // shown as its number, which takePhoto treats as a burst when it is positive.
                    int interval = readLittleEndianInt(data, length, data.length - length);
                    return interval == 1 ? "off" : String.valueOf(interval);
                } else if (name.equals("sensor_sensitivity")) {
                    if (data[length] == 0) {
                        return "off";
                    }
                    if (data[length] == 1) {
                        return "level1";
                    }
                    if (data[length] == 2) {
                        return "level2";
                    }
                    if (data[length] == 3) {
                        return "level3";
                    }
                    if (data[length] == 4) {
                        return "level4";
                    }
                    return String.valueOf(readLittleEndianInt(data, length, data.length - length));
                } else if (name.equals("video_ev") || name.equals("photo_ev")) {
                    // One signed byte in tenths. -7 gives "-0.7", 20 gives "+2.0", and 0 gives
                    // "0.0" with no sign, because only positive values get the plus.
                    byte value = data[length];
                    Locale locale = Locale.ENGLISH;
                    float scaledValue = (float) value;
                    return value > 0 ? String.format(locale, "+%.1f", new Object[]{Float.valueOf(scaledValue / 10.0f)}) : String.format(locale, "%.1f", new Object[]{Float.valueOf(scaledValue / 10.0f)});
                } else if (name.equals("photo_support_resolution")) {
                    // A count byte is followed by one unsigned byte per entry. An entry of 12
                    // becomes "12M;".
                    int count = toUnsigned(data[length]);
                    String result = "";
                    for (int i = 0; i < count; ++i) {
                        result = result + readLittleEndianInt(data, length + 1 + i, 1) + "M;";
                    }
                    return result;
                } else if (name.equals("photo_resolution")) {
                    // The byte indexes photoResolutions. Without the list, or with an index past
                    // its end, the value falls through to the raw text at the end of the method.
                    String[] resolutions = this.photoResolutions;
                    if (resolutions != null && data[length] < resolutions.length) {
                        return resolutions[toUnsigned(data[length])];
                    }
                } else if (name.equals("photo_stamp")) {
                    if (data[length] == 0) {
                        return "off";
                    }
                    if (data[length] == 1) {
                        return "date/time";
                    }
                    if (data[length] == 2) {
                        return "date";
                    }
                } else if (name.equals("system_support_language")) {
                    // A count byte is followed by 16-byte zero-padded code strings. Known codes
                    // are shortened to tags and unknown ones are kept as read, so entries "en" and
                    // "zh-cn" give "EN;SC;".
                    int count = toUnsigned(data[length]);
                    String result = "";
                    for (int i = 0; i < count; ++i) {
                        String lang = readUtf8(data, length + 1 + (i * 16), 16);
                        if (lang.equalsIgnoreCase("en")) {
                            lang = "EN";
                        } else if (lang.equalsIgnoreCase("ar")) {
                            lang = "AR";
                        } else if (lang.equalsIgnoreCase("bg-BG")) {
                            lang = "BG";
                        } else if (lang.equalsIgnoreCase("ca")) {
                            lang = "CA";
                        } else if (lang.equalsIgnoreCase("cs-CZ")) {
                            lang = "CS";
                        } else if (lang.equalsIgnoreCase("da-DK")) {
                            lang = "DA";
                        } else if (lang.equalsIgnoreCase("de-DE")) {
                            lang = "DE";
                        } else if (lang.equalsIgnoreCase("es-ES")) {
                            lang = "ES";
                        } else if (lang.equalsIgnoreCase("fi-FI")) {
                            lang = "FI";
                        } else if (lang.equalsIgnoreCase("fr-FR")) {
                            lang = "FR";
                        } else if (lang.equalsIgnoreCase("he-IL")) {
                            lang = "HE";
                        } else if (lang.equalsIgnoreCase("hu-HU")) {
                            lang = "HU";
                        } else if (lang.equalsIgnoreCase("id-ID")) {
                            lang = "ID";
                        } else if (lang.equalsIgnoreCase("it-IT")) {
                            lang = "IT";
                        } else if (lang.equalsIgnoreCase("ja-JP")) {
                            lang = "JA";
                        } else if (lang.equalsIgnoreCase("ka-GE")) {
                            lang = "KA";
                        } else if (lang.equalsIgnoreCase("ko-KR")) {
                            lang = "KO";
                        } else if (lang.equalsIgnoreCase("mn-MN")) {
                            lang = "MN";
                        } else if (lang.equalsIgnoreCase("nl-NL")) {
                            lang = "NL";
                        } else if (lang.equalsIgnoreCase("pl-PL")) {
                            lang = "PL";
                        } else if (lang.equalsIgnoreCase("pt-PT")) {
                            lang = "PT";
                        } else if (lang.equalsIgnoreCase("pt-br")) {
                            lang = "BR";
                        } else if (lang.equalsIgnoreCase("ro-RO")) {
                            lang = "RO";
                        } else if (lang.equalsIgnoreCase("ru-RU")) {
                            lang = "RU";
                        } else if (lang.equalsIgnoreCase("sk-SK")) {
                            lang = "SK";
                        } else if (lang.equalsIgnoreCase("sl-SI")) {
                            lang = "SL";
                        } else if (lang.equalsIgnoreCase("sq-AL")) {
                            lang = "SQ";
                        } else if (lang.equalsIgnoreCase("sv-SE")) {
                            lang = "SV";
                        } else if (lang.equalsIgnoreCase("te-IN")) {
                            lang = "TE";
                        } else if (lang.equalsIgnoreCase("th-TH")) {
                            lang = "TH";
                        } else if (lang.equalsIgnoreCase("tr-TR")) {
                            lang = "TR";
                        } else if (lang.equalsIgnoreCase("vi-VN")) {
                            lang = "VI";
                        } else if (lang.equalsIgnoreCase("zh-tw")) {
                            lang = "TC";
                        } else if (lang.equalsIgnoreCase("zh-cn")) {
                            lang = "SC";
                        }
                        result = result + lang + ";";
                    }
                    return result;
                } else if (name.equals("language")) {
                    // Same index lookup as photo_resolution, against the language list loaded from
                    // settings tag 0x18.
                    String[] langs = this.languages;
                    if (langs != null && data[length] < langs.length) {
                        return langs[toUnsigned(data[length])];
                    }
                } else if (name.equals("camera_clock")) {
                    // Seven bytes: a 2-byte year, then month, day, hour, minute and second at one
                    // byte each. This is the layout encodeSetting writes, and the output matches
                    // the "yyyy-MM-dd HH:mm:ss" pattern it parses.
                    return String.format(Locale.ENGLISH, "%04d-%02d-%02d %02d:%02d:%02d", new Object[]{Integer.valueOf(readLittleEndianInt(data, length, 2)), Integer.valueOf(readLittleEndianInt(data, length + 2, 1)), Integer.valueOf(readLittleEndianInt(data, length + 3, 1)), Integer.valueOf(readLittleEndianInt(data, length + 4, 1)), Integer.valueOf(readLittleEndianInt(data, length + 5, 1)), Integer.valueOf(readLittleEndianInt(data, length + 6, 1))});
                } else if (name.equals("timestamp_format")) {
                    if (data[length] == 0) {
                        return "YYMMDD";
                    }
                    if (data[length] == 1) {
                        return "MMDDYY";
                    }
                    if (data[length] == 2) {
                        return "DDMMYY";
                    }
                } else if (name.equals("battery_level")) {
                    // A second byte of 1 overrides the level and reports "-1". Otherwise codes 0-3
                    // give 25, 50, 75 and 100, 4 gives "-1", 5 gives "0", and 6 gives "5".
                    if (data[length + 1] == 1) {
                        return "-1";
                    }
                    if (data[length] == 0) {
                        return "25";
                    }
                    if (data[length] == 1) {
                        return "50";
                    }
                    if (data[length] == 2) {
                        return "75";
                    }
                    if (data[length] == 3) {
                        return "100";
                    }
                    if (data[length] == 4) {
                        return "-1";
                    }
                    if (data[length] == 5) {
                        return "0";
                    }
                    if (data[length] == 6) {
                        return "5";
                    }
                } else if (name.equals("card_status")) {
                    if (data[length] == 0) {
                        return "inserted";
                    }
                    if (data[length] == 1) {
                        return "removed";
                    }
                    if (data[length] == 2) {
                        return "full";
                    }
                    if (data[length] == 3) {
                        return "error";
                    }
                    if (data[length] == 4) {
                        return "preparing";
                    }
                } else if (name.equals("camera_total")) {
                    // The storage reply holds a card-status byte, then total and free sizes as
                    // 4-byte little-endian counts multiplied by 1048576. The long cast lets 4096 *
                    // 1048576 = 4294967296 fit without overflow.
                    return String.valueOf(((long) readLittleEndianInt(data, length + 1, 4)) * 1048576);
                } else if (name.equals("camera_free")) {
                    // The free size follows the 4-byte total, so it starts 5 bytes after the
                    // offset.
                    return String.valueOf(((long) readLittleEndianInt(data, length + 5, 4)) * 1048576);
                } else if (name.equals("light_frequency")) {
                    // A byte of 50 gives "50Hz", the same two-word form encodeSetting accepts.
                    return readLittleEndianInt(data, length, data.length - length) + "Hz";
                } else if (name.equals("dual_mode")) {
                    if (data[length] == 0) {
                        return "1s1s";
                    }
                    if (data[length] == 1) {
                        return "2s1s";
                    }
                    // Codes other than 0, 1 and 2 fall back to "1s1s", the same value reset
                    // restores.
                    return data[length] == 2 ? "2s2s" : "1s1s";
                } else if (name.equals("pip_style")) {
                    if (data[length] == 0) {
                        return "1T1F";
                    }
                    if (data[length] == 1) {
                        return "2T2F";
                    }
                } else if (name.equals("rtmp_status")) {
                    // Two bytes, service then connection state, are joined as "service|state".
                    // Unknown codes read "off" and "disconnect". getParameter's rtmp_enable branch
                    // and fetchAllParams both split this string on '|'.
                    String streamType;
                    if (data[length] == 1) {
                        streamType = "youtube";
                    } else if (data[length] == 2) {
                        streamType = "easylive";
                    } else if (data[length] == 3) {
                        streamType = "facebook";
                    } else {
                        streamType = "off";
                    }
                    String state;
                    if (data[length + 1] == 1) {
                        state = "connecting";
                    } else if (data[length + 1] == 2) {
                        state = "connected";
                    } else if (data[length + 1] == 3) {
                        state = "reconnecting";
                    } else if (data[length + 1] == 4) {
                        state = "streaming_fail";
                    } else {
                        state = "disconnect";
                    }
                    return String.format(Locale.ENGLISH, "%s|%s", streamType, state);
                } else if (name.equals("bonjour_discovery_name") || name.equals("p2p_domain_otus") || name.equals("p2p_domain_otus_china")) {
                    // length-prefixed string
                    return readUtf8(data, length + 1, readLittleEndianInt(data, length, 1));
                } else if (name.equals("video_support_cyclic")) {
                    // A count byte is followed by 2-byte durations, formatted as
                    // video_loop_record_duration. {2, 60, 0, 44, 1} holds 60 and 300, giving "1
                    // min;5 min;".
                    int count = toUnsigned(data[length]);
                    String result = "";
                    for (int i = 0; i < count; ++i) {
                        result = result + formatValue("video_loop_record_duration", readLittleEndianInt(data, length + 1 + (i * 2), 2)) + ";";
                    }
                    return result;
                } else if (name.equals("wifi_mode")) {
                    if (data[length] == 0) {
                        return "off";
                    }
                    if (data[length] == 1) {
                        return "ap";
                    }
                    if (data[length] == 2) {
                        return "station";
                    }
                } else if (name.equals("wifi_station_ssid") || name.equals("wifi_station_password")) {
                    // With customStationCharset the value is a length byte followed by that many
                    // bytes; otherwise it is a 16-byte padded field. encodeSetting writes the same
                    // two forms under the same flag.
                    if (this.customStationCharset) {
                        return readUtf8(data, length + 1, readLittleEndianInt(data, length, 1));
                    } else {
                        return readUtf8(data, length, 16);
                    }
                } else if (name.equals("p2p_uid")) {
                    // The byte at the offset is skipped, the next byte is the length, and the text
                    // follows. This mirrors encodeSetting's {1, length, bytes...} layout.
                    return readUtf8(data, length + 2, readLittleEndianInt(data, length + 1, 1));
                } else if (name.equals("p2p_status")) {
                    // Only domain code 1 is named; any other code reads "off". States follow
                    // rtmp_status except that code 4 reads "connect_fail".
                    String domainType;
                    String state;
                    if (data[length] == 1) {
                        domainType = "otus";
                    } else {
                        domainType = "off";
                    }
                    if (data[length + 1] == 1) {
                        state = "connecting";
                    } else if (data[length + 1] == 2) {
                        state = "connected";
                    } else if (data[length + 1] == 3) {
                        state = "reconnecting";
                    } else if (data[length + 1] == 4) {
                        state = "connect_fail";
                    } else {
                        state = "disconnect";
                    }
                    return String.format(Locale.ENGLISH, "%s|%s", domainType, state);
                } else if (name.equals("stitching_mode")) {
                    if (data[length] == 0) {
                        return "normal";
                    }
                    if (data[length] == 1) {
                        return "short";
                    }
                } else if (name.equals("push_notification")) {
                    // A type byte is followed by a length-prefixed app id and a length-prefixed
                    // key. A third length-prefixed field is read only if bytes remain. Unknown
                    // type bytes fall through to the raw text at the end.
                    String appType = null;
                    byte typeTag = data[length];
                    if (typeTag == 0) {
                        appType = "ios_product";
                    } else if (typeTag == 1) {
                        appType = "ios_development";
                    } else if (typeTag == 2) {
                        appType = "android_google";
                    } else if (typeTag == 3) {
                        appType = "android_baidu";
                    }
                    if (appType != null) {
                        int appIdLen = readLittleEndianInt(data, length + 1, 1);
                        String result = appType + "|" + readUtf8(data, length + 2, appIdLen);
                        int keyIdLen = readLittleEndianInt(data, length + 2 + appIdLen, 1);
                        result = result + "|" + readUtf8(data, length + 3 + appIdLen, keyIdLen);
                        int secretLen;
                        // The optional third field exists only when the array is longer than the
                        // end of the second field.
                        if (data.length != length + 3 + appIdLen + keyIdLen) {
                            secretLen = readLittleEndianInt(data, length + 3 + appIdLen + keyIdLen, 1);
                            result = result + "|" + readUtf8(data, length + 4 + appIdLen + keyIdLen, secretLen);
                        }
                        return result;
                    }
                } else if (name.equals("device_location")) {
                    if (data[length] == 0) {
                        return "global";
                    }
                    if (data[length] == 1) {
                        return "china";
                    }
                } else if (name.equals("back_video_resolution")) {
                    String[] backRes = this.backResolutions;
                    if (backRes != null && data[length] < backRes.length) {
                        return backRes[toUnsigned(data[length])];
                    }
                } else if (name.equals("video_fps")) {
                    return String.valueOf(readLittleEndianInt(data, length, data.length - length));
                } else if (name.equals("volume")) {
                    String[] volumes = this.volumeLevels;
                    if (volumes != null && data[length] < volumes.length) {
                        return volumes[toUnsigned(data[length])];
                    }
                } else if (name.equals("video_support_fps")) {
                    int count = toUnsigned(data[length]);
                    String result = "";
                    for (int i = 0; i < count; ++i) {
                        result = result + readLittleEndianInt(data, length + 1 + i, 1) + ";";
                    }
                    return result;
                }
            } else if (data[length] == 0) {
                return "off";
            } else if (data[length] == 1) {
                return "on";
            }
        }
        // Reached by unknown names and by known enumerations whose byte matched no case. The rest
        // of the array is returned as trimmed UTF-8, so the caller still gets a string.
        Log.d("FNOtusControl", "undefine: " + name);
        return readUtf8(data, length, data.length - length);
    }

    /**
     * Tears down the session and always returns code 0. clear also drops the connectWanted flag.
     */
    protected HashMap<String, Object> close(int errorCode, boolean clear) {
        if (clear) {
            this.connectWanted = false;
        }
        CommandTimer cmdTimer = this.commandTimer;
        if (cmdTimer != null) {
            cmdTimer.release();
        }
        this.connection.configure(null, null, null, false, true);
        this.connection2.configure(null, null, null, false, true);
        // aborted is raised before the sender is cancelled, so a sendRequest that comes back from
        // its wait reports -26 instead of using a reply.
        this.aborted = true;
        this.sender.cancel();
        // The reader is detached before the connector closes, so late bytes are not parsed against
        // the session that reset is about to clear.
        stopListening();
        this.connector.close();
        // closeTimer is released too, because postEvent may still be holding it for event 34 or
        // 59.
        CommandTimer timerTask = this.closeTimer;
        if (timerTask != null) {
            timerTask.release();
        }
        // reset clears the tag, keys, lists and masks. commandCount and the capability flags set
        // in fetchAllParams keep their values.
        reset();
        return buildResult(0);
    }

    /**
     * Makes the camera's discovery name equal a name built from a fixed prefix, the phone's device
     * id and the Wi-Fi SSID, but only while the camera is in AP mode. Values missing from params
     * are read from the camera. Counts below 97 return -2. If any value is null or the mode is not
     * "ap", the current name is returned without writing.
     */
    private HashMap<String, Object> ensureBonjourName(HashMap<String, Object> params, int retry) {
        if (this.commandCount < 97) {
            return buildResult(-2);
        }
        Object mode = params.get("wifi_mode");
        if (mode == null) {
            mode = getParameter("wifi_mode", retry).get("param");
        }
        Object ssid = params.get("wifi_ssid");
        if (ssid == null) {
            ssid = getParameter("wifi_ssid", retry).get("param");
        }
        Object bonjourName = params.get("bonjour_discovery_name");
        if (bonjourName == null) {
            bonjourName = getParameter("bonjour_discovery_name", retry).get("param");
        }
        if (mode == null || !mode.equals("ap") || ssid == null || bonjourName == null) {
            return buildResult(0, "type", "bonjour_discovery_name", "param", bonjourName);
        }
        String deviceId = this.phoneIdentity.getDeviceId();
        if (deviceId != null) {
            String expectedName = "OtusBonjour_" + deviceId + "_" + ssid;
            if (!bonjourName.equals(expectedName)) {
                HashMap<String, Object> result = setParameter("bonjour_discovery_name", expectedName, retry);
                // A failed write returns its error map unchanged. On success the result reports
                // the name just written.
                if (!result.get("errorCode").equals(0)) {
                    return result;
                }
                return buildResult(0, "type", "bonjour_discovery_name", "param", expectedName);
            }
        }
        return buildResult(0, "type", "bonjour_discovery_name", "param", bonjourName);
    }

    /**
     * Reads the full settings reply (command 4, reply key "1,3") and fills a map from its TLV
     * entries. With initialRead, it also loads the support lists and timestamp format, and keeps
     * loop and timelapse durations under their own keys. Without it, those are skipped and the
     * durations are folded into video_cyclic and video_timelapse. Several tags update fields
     * instead of the map.
     */
    private HashMap<String, Object> parseSettings(boolean initialRead, int timestamp) {
        HashMap<String, Object> result = buildResult(0);
        CommandFrame reply = sendSimpleRequest(4, null, 3, timestamp);
        if (reply.status != 0) return reply.toResult();

        byte[] data = reply.payload;
        // Byte 0 is the camera's result code; the TLV entries start after it.
        int statusCode = toErrorCode(data[0]);
        if (statusCode != 0) {
            return buildResult(statusCode);
        }

        // Each setting is a TLV entry: tag byte, length byte, value bytes.
        int offset = 1;
        int tagIndex = 0;
        while (offset < data.length) {
            // Parsing stops at a header or value that would run past the array, so a truncated
            // reply keeps what was read so far. Example: {0, 2, 4, 0x80, 0x07, 0x38, 0x04} holds
            // one entry, tag 2 with length 4, which becomes video_resolution "1920x1080".
            if (offset + 2 > data.length) break;
            byte tagId = data[offset];
            int tagLength = toUnsigned(data[offset + 1]);
            if (tagLength > data.length - offset - 2) break;
            byte[] tagData = new byte[tagLength];
            System.arraycopy(data, offset + 2, tagData, 0, tagData.length);
            offset += 2 + tagData.length;

            // Each branch either sets key and value for the put at the end of the block, or leaves
            // early with break tag after storing what it needs itself.
            tag:
            {
                String key = null;
                String value = null;

                if (tagId == 0x0) {
                    key = "video_fisheye_mode";
                    value = parseSettingValue("video_fisheye_mode", tagData, 0, true);
                    if (value == null) break tag;

                } else if (tagId == 0x1) {
                    // Support lists are read only on an initial read, so later reads keep the
                    // lists loaded at connect.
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
                    // video_cyclic is stored directly so that tag 8 can look it up. On a
                    // non-initial read, its on/off word is replaced by the duration when tag 8
                    // follows.
                    result.put("video_cyclic", value);
                    break tag;

                } else if (tagId == 0x8) {
                    value = parseSettingValue("video_loop_record_duration", tagData, 0, true);
                    if (value == null) break tag;
                    // On a non-initial read the duration replaces video_cyclic: "off" stays "off",
                    // and otherwise the value becomes something like "3 min". If tag 7 has not
                    // come first, the whole read fails with -6, so the camera must send tag 7
                    // before tag 8.
                    if (!initialRead) {
                        Object temp = result.get("video_cyclic");
                        if (temp == null) return buildResult(-6);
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
                    // Same folding for timelapse: tag 0xB must come before tag 0xC, or the read
                    // fails with -6.
                    if (!initialRead) {
                        Object temp = result.get("video_timelapse");
                        if (temp == null) return buildResult(-6);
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
                    // SSID and password are stored separately. Whichever of tags 0x16 and 0x17
                    // comes second also writes the combined "ssid|password" under "wifi".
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
                    // light_frequency is reported only when commandCount is at least 81. At lower
                    // counts the tag is skipped.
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
                    // Either fisheye mask tag also marks dual mode as present, which makes
                    // getDeviceInfo read dual_mode. The whole tag is one little-endian number, so
                    // {0x8F, 0x03} gives 911.
                    dualModeEnabled = true;
                    videoFisheyeModeMask = readLittleEndianInt(tagData, 0, tagData.length);
                    break tag;

                } else if (tagId == 0x22) {
                    dualModeEnabled = true;
                    photoFisheyeModeMask = readLittleEndianInt(tagData, 0, tagData.length);
                    break tag;

                } else if (tagId == 0x23) {
                    rtmpServiceMask = readLittleEndianInt(tagData, 0, tagData.length);
                    break tag;

                } else if (tagId == 0x24) {
                    if (!initialRead) break tag;
                    value = parseSettingValue("video_support_cyclic", tagData, 0, true);
                    if (value == null) break tag;
                    loopDurationOptions = value.split(";");
                    key = "video_support_cyclic";

                } else if (tagId == 0x25) {
                    p2pFeatureMask = readLittleEndianInt(tagData, 0, tagData.length);
                    break tag;

                } else if (tagId == 0x26) {
                    value = parseSettingValue("stitching_mode", tagData, 0, true);
                    if (value == null) break tag;
                    key = "stitching_mode";

                } else if (tagId == 0x27) {
                    captureModeMask = readLittleEndianInt(tagData, 0, tagData.length);
                    break tag;

                } else if (tagId == 42) {
                    // Tag 42 (0x2A) carries the playback and download bits that fetchAllParams and
                    // getParameter test.
                    playbackDownloadMask = readLittleEndianInt(tagData, 0, tagData.length);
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
                    // Station credentials pair up like the AP ones: whichever of tags 0x2D and
                    // 0x2F comes second writes "wifi_station" as "ssid|password".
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
                    // The model text replaces fw_ver in getDeviceInfo's result.
                    deviceModel = readUtf8(tagData, 0, tagData.length);
                    break tag;

                } else if (tagId == 0x31) {
                    // Only the presence of rtmp_status is recorded, with an empty value. That
                    // presence lets fetchAllParams run its rtmp block even at counts of 0x77 or
                    // more.
                    key = "rtmp_status";
                    value = "";

                } else if (tagId == 0x32) {
                    value = parseSettingValue("video_fps", tagData, 0, true);
                    if (value == null) break tag;
                    key = "video_fps";

                } else if (tagId == 0x33) {
                    // The list is fixed rather than read from the camera. It is assigned before
                    // parsing so the value byte can index it.
                    backResolutions = new String[]{"1080P", "720P"};
                    value = parseSettingValue("back_video_resolution", tagData, 0, true);
                    if (value == null) break tag;
                    key = "back_video_resolution";

                } else if (tagId == 0x34) {
                    value = parseSettingValue("back_mirror", tagData, 0, true);
                    if (value == null) break tag;
                    key = "back_mirror";

                } else if (tagId == 0x35) {
                    // Same approach for volume: a fixed six-step list is installed first, then the
                    // byte is resolved against it.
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
                    // Unknown tags put nothing in the map, but they still fall through to the log
                    // line after the block.
                    break tag;
                }

                result.put(key, value);
            }

            tagIndex++;
            Log.d("FNOtusControl", "tagID" + tagIndex + ": " + toUnsigned(tagId) + ", tagData" + tagIndex + ": " + Arrays.toString(tagData));
        }

        return result;
    }

    /**
     * Returns per-session values to their starting state. sendRequest checks exactly the tag id of
     * -1 and the null keys, so after reset nothing is sent until a new handshake. The defaults
     * here must match the field initializers.
     */
    private void reset() {
        lastTagId = -1;
        key = null;
        sessionKey = null;
        permissions.clear();
        videoResolutions = null;
        photoResolutions = null;
        languages = null;
        loopDurationOptions = null;
        backResolutions = null;
        volumeLevels = null;
        fpsOptions = null;
        dualMode = "1s1s";
        enabled = true;
        dualModeEnabled = false;
        videoFisheyeModeMask = 911;
        photoFisheyeModeMask = 911;
        rtmpServiceMask = 7;
        p2pFeatureMask = 1;
        captureModeMask = 3;
        playbackDownloadMask = 15;
        deviceModel = null;
    }

    /**
     * For events 34 and 59, a fresh closeTimer is installed before the event goes out, then
     * started with 15000 ms; acknowledgeEvent stops it. The field is cleared once start returns. A
     * null bundle is replaced by an empty map for every event.
     */
    private void postEvent(int what, HashMap<String, Object> bundle) {
        // Events are dropped silently unless sessionReady is set and a receiver exists.
        if (sessionReady && cameraListener != null) {
            if (what == 34 || what == 59) {
                CommandTimer timer = closeTimer = new CommandTimer();
                cameraListener.send(what, bundle == null ? new HashMap<String, Object>() : bundle);
                timer.start(15000L);
                closeTimer = null;
            } else {
                cameraListener.send(what, bundle == null ? new HashMap<String, Object>() : bundle);
            }
        }
    }

    /**
     * With logEnabled, every frame is forwarded raw as event 0. This path checks only cameraListener,
     * not sessionReady.
     */
    private void handleResponse(CommandFrame reply, boolean logEnabled) {
        // Turns a type-2 notification into a listener event. The event number comes from the
        // command id and, for most ids, from payload byte 0.
        HashMap<String, Object> bundle = new HashMap<>();

        if (logEnabled) {
            byte[] oldData = reply.payload;
            byte[] newData = new byte[oldData.length + 2];
            System.arraycopy(oldData, 0, newData, 2, oldData.length);
            newData[0] = reply.typeCode;
            newData[1] = reply.commandId;
            bundle.put("param", newData);
            if (cameraListener != null) cameraListener.send(0, bundle);

        } else {
            int what = 0;
            switch (toUnsigned(reply.commandId)) {
                // Command 1: a payload byte of 0, 1, 2 or 3 gives events 53, 9, 4 or 54. Other
                // values leave what at 0, so the raw frame is forwarded instead.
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

                // Command 2: 0 gives event 20 and a positive byte gives 19. These are the same
                // events command 7 produces for "idle" and "record".
                case 2:
                    if (reply.payload[0] == 0) {
                        what = 20;
                    } else if (reply.payload[0] > 0) {
                        what = 19;
                    }
                    break;

                // Command 3: 16 is tested before the general positive case so that it gets its own
                // event, 63.
                case 3:
                    if (reply.payload[0] == 0) {
                        what = 42;
                    } else if (reply.payload[0] == 16) {
                        what = 63;
                    } else if (reply.payload[0] > 0) {
                        what = 43;
                    }
                    break;

                // Command 4 reports the unsigned count byte as a decimal string.
                case 4:
                    what = 56;
                    bundle.put("count", String.valueOf(toUnsigned(reply.payload[0])));
                    break;

                // Command 5 reports a count. While takePhoto holds captureToken, a count of 1
                // resumes it and any other count pauses it.
                case 5:
                    what = 21;
                    int count = toUnsigned(reply.payload[0]);
                    bundle.put("count", String.valueOf(count));
                    if (captureToken != null) {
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

                // Command 7 carries the status byte, followed by a little-endian number that is
                // sent as param only for "record". {1, 30, 0} gives event 19 with param "30".
                case 7:
                    String status = parseSetting("status", reply.payload, 0);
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
                    // While reconnectTicket exists, this response is dropped with no event.
                    if (reconnectTicket != null) return;
                    what = 37;
                    break;

                case 11:
                    // what stays 0, so the raw frame is still forwarded after the flag is set.
                    networkRestarting = true;
                    break;

                // Command 12 sends battery_level in the same form getParameter would return it.
                case 12:
                    what = 55;
                    param = parseSetting("battery_level", reply.payload, 0);
                    bundle.put("param", param);
                    break;

            }

            // Any command without a mapping, including 11, is forwarded raw as event 0, with the
            // type and command id prepended. Type 2, command 11 and payload {5} give {2, 11, 5}.
            if (what == 0) {
                byte[] oldData = reply.payload;
                byte[] newData = new byte[oldData.length + 2];
                System.arraycopy(oldData, 0, newData, 2, oldData.length);
                newData[0] = reply.typeCode;
                newData[1] = reply.commandId;
                bundle.put("param", newData);
            }

            postEvent(what, bundle);
        }
    }

    /**
     * Encodes a setting value into the camera's binary format.
     * Returns null when the setting or value cannot be encoded.
     */
    private byte[] encodeSetting(String name, String value) {
        String displayValue;
        // mode accepts four words: "video" is 0, "video_timelapse" is 1, "photo" is 2 and
        // "photo_selftimer" is 3.
        if (name.equals("mode")) {
            if (value == null)
                return null;
            if (value.equals("video")) {
                return new byte[]{0};
            }
            if (value.equals("video_timelapse")) {
                return new byte[]{1};
            }
            if (value.equals("photo")) {
                return new byte[]{2};
            }
            if (value.equals("photo_selftimer")) {
                return new byte[]{3};
            }
        } else {
            if (name.equals("video_fisheye_mode") || name.equals("photo_fisheye_mode")) {
                if (value == null)
                    return null;
                if (value.equals("single_fisheye")) {
                    return new byte[]{0};
                }
                if (value.equals("360_all")) {
                    return new byte[]{1};
                }
                // Code 2 is chosen by the current dualMode. Under "2s1s", "full_dewarp" becomes 2
                // and "half_dewarp" has no code. Under any other mode, "half_dewarp" is 2 and
                // "full_dewarp" is 12.
                byte[] modeBytes = value.equals(dualMode.equals("2s1s") ? "full_dewarp" : "half_dewarp") ? new byte[]{2} : value.equals("2in1") ? new byte[]{3} : value.equals("p360_half") ? new byte[]{4} : value.equals("p180_all") ? new byte[]{5} : value.equals("p180_one") ? new byte[]{6} : value.equals("normal") ? new byte[]{7} : value.equals("3in1") ? new byte[]{8} : value.equals("4in1") ? new byte[]{9} : value.equals("1r") ? new byte[]{10} : value.equals("1o") ? new byte[]{11} : value.equals("full_dewarp") ? new byte[]{12} : value.equals("180_front") ? new byte[]{13} : value.equals("180_back") ? new byte[]{14} : value.equals("car_mode") ? new byte[]{15} : null;
                if (modeBytes != null) {
                    return modeBytes;
                }
            } else if (name.equals("video_resolution")) {
                try {
                    if (value != null) {
                        // Exactly one 'x' is needed. "1920x1080" gives {0x80, 0x07, 0x38, 0x04},
                        // and text that does not parse gives null through the caught exception.
                        String[] prams = value.split("x");
                        if (prams.length == 2) {
                            int width = Integer.parseInt(prams[0]);
                            int height = Integer.parseInt(prams[1]);
                            byte[] output = new byte[4];
                            byte[] output0 = intToBytes(width, 2);
                            System.arraycopy(output0, 0, output, 0, output0.length);
                            byte[] output1 = intToBytes(height, 2);
                            System.arraycopy(output1, 0, output, 2, output1.length);
                            return output;
                        }
                    }
                } catch (NumberFormatException ignored) {
                }
            } else if (!name.equals("video_wdr") && !name.equals("auto_record") && !name.equals("video_motion_det") && !name.equals("video_cyclic") && !name.equals("video_stamp") && !name.equals("video_timelapse") && !name.equals("photo_wdr") && !name.equals("button_sound") && !name.equals("sensor_rotate") && !name.equals("back_mirror")) {
                // Uses the same inverted codes as parsing: "on" is 0 and "off" is 1.
                if (name.equals("video_audio")) {
                    if (value == null)
                        return null;
                    if (value.equals("on")) {
                        return new byte[]{0};
                    }
                    if (value.equals("off")) {
                        return new byte[]{1};
                    }
                } else if (!name.equals("video_quality") && !name.equals("video_delay_power_off") && !name.equals("sensor_sensitivity") && !name.equals("photo_burst") && !name.equals("photo_quality") && !name.equals("photo_selftimer")) {
                    // Durations are written as 2 bytes. "3 min" becomes 180, written as {0xB4, 0};
                    // "off" is {0, 0}; a bare number is taken as seconds.
                    if (name.equals("video_loop_record_duration") || name.equals("auto_poweroff") || name.equals("auto_screen_poweroff")) {
                        try {
                            if (value != null) {
                                if (value.equals("off")) {
                                    return intToBytes(0, 2);
                                }

                                if (value.contains("sec")) {
                                    return intToBytes(Integer.parseInt(value.replace("sec", "").replace(" ", "")), 2);
                                }

                                if (value.contains("min")) {
                                    return intToBytes(Integer.parseInt(value.replace("min", "").replace(" ", "")) * 60, 2);
                                }

                                return intToBytes(Integer.parseInt(value), 2);
                            }
                        } catch (NumberFormatException ignored) {
                        }
                    } else if (name.equals("video_time_lapse_interval")) {
                        // Time-lapse uses the same word rules but 4 bytes, so "1 min" gives {60,
                        // 0, 0, 0}.
                        try {
                            if (value != null) {
                                if (value.equals("off")) {
                                    return intToBytes(0, 4);
                                }

                                if (value.contains("sec")) {
                                    return intToBytes(Integer.parseInt(value.replace("sec", "").replace(" ", "")), 4);
                                }

                                if (value.contains("min")) {
                                    return intToBytes(Integer.parseInt(value.replace("min", "").replace(" ", "")) * 60, 4);
                                }

                                return intToBytes(Integer.parseInt(value), 4);
                            }
                        } catch (NumberFormatException ignored) {
                        }
                    } else if (!name.equals("video_ev") && !name.equals("photo_ev")) {
                        // Writes the index of the value in photoResolutions. A value not in the
                        // list, or a missing list, gives null.
                        if (name.equals("photo_resolution")) {
                            if (photoResolutions != null) {
                                for (int i = 0; i < photoResolutions.length; ++i) {
                                    if (photoResolutions[i].equals(value)) {
                                        return new byte[]{toByte(i)};
                                    }
                                }
                            }
                        } else if (name.equals("photo_stamp")) {
                            if (value == null)
                                return null;

                            if (value.equals("off")) {
                                return new byte[]{0};
                            }

                            if (value.equals("date/time")) {
                                return new byte[]{1};
                            }

                            if (value.equals("date")) {
                                return new byte[]{2};
                            }
                        } else if (name.equals("language")) {
                            if (this.languages != null) {
                                for (int i = 0; i < languages.length; ++i) {
                                    if (languages[i].equals(value)) {
                                        return new byte[]{toByte(i)};
                                    }
                                }
                            }
                        } else {
                            if (name.equals("camera_clock")) {
                                try {
                                    if (value != null) {
                                        // Calendar fields 1, 2, 5, 11, 12 and 13 are year, month,
                                        // day, hour, minute and second. Month is 0-based, hence
                                        // the + 1. The seven bytes match what camera_clock parsing
                                        // reads. An unparsable string returns null after the stack
                                        // trace is printed.
                                        SimpleDateFormat format = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss", Locale.ENGLISH);
                                        Calendar calendar = Calendar.getInstance();
                                        calendar.setTime(format.parse(value));
                                        byte[] output = new byte[7];
                                        byte[] tempOne = intToBytes(calendar.get(1), 2);
                                        System.arraycopy(tempOne, 0, output, 0, tempOne.length);
                                        output[2] = toByte(calendar.get(2) + 1);
                                        output[3] = toByte(calendar.get(5));
                                        output[4] = toByte(calendar.get(11));
                                        output[5] = toByte(calendar.get(12));
                                        output[6] = toByte(calendar.get(13));
                                        return output;
                                    }
                                } catch (ParseException ex) {
                                    ex.printStackTrace();
                                }
                            } else if (!name.equals("wifi_ssid") && !name.equals("wifi_password")) {
                                if (name.equals("wifi_station_ssid") || name.equals("wifi_station_password")) {
                                    if (value != null) {
                                        if (customStationCharset) {
                                            // Length-prefixed UTF-8: "abc" gives {3, 'a', 'b',
                                            // 'c'}. The parse side reads it back the same way
                                            // under the same flag.
                                            byte[] tempOne = toUtf8Bytes(value);
                                            byte[] output = new byte[tempOne.length + 1];
                                            System.arraycopy(tempOne, 0, output, 1, tempOne.length);
                                            output[0] = toByte(tempOne.length);
                                            return output;
                                        }

                                        // 16 fixed bytes, cut or zero-padded. readUtf8's trim
                                        // removes the padding when the value is read back.
                                        return toFixedBytes(value, 16);
                                    }
                                } else if (name.equals("light_frequency")) {
                                    if (value == null) {
                                        return null;
                                    }

                                    if (value.equals("50Hz")) {
                                        return new byte[]{50};
                                    }

                                    if (value.equals("60Hz")) {
                                        return new byte[]{60};
                                    }
                                } else if (name.equals("rtmp_stream_id")) {
                                    if (value != null) {
                                        // The stream id goes out as 60 fixed bytes, cut or
                                        // zero-padded the same way.
                                        return toFixedBytes(value, 60);
                                    }
                                } else if (name.equals("pip_style")) {
                                    if (value == null) {
                                        return null;
                                    }

                                    // The two styles differ only in byte 2: 0 for "1T1F" and 1 for
                                    // "2T2F".
                                    if (value.equals("1T1F")) {
                                        return new byte[]{1, 0, 0, 0};
                                    }

                                    if (value.equals("2T2F")) {
                                        return new byte[]{1, 0, 1, 0};
                                    }
                                } else {
                                    if (name.equals("rtmp_stream_id_youtube")) {
                                        if (value != null) {
                                            byte[] output;
                                            byte[] key = toUtf8Bytes(value);
                                            // With longStreamKeys, the key length is two
                                            // little-endian bytes. Otherwise it is one byte. A
                                            // 40-byte key gives {1,40,0,key...} versus
                                            // {1,40,key...}. The leading tag is 1 here, 3 for
                                            // facebook and 2 for easylive.
                                            if (longStreamKeys) {
                                                output = new byte[3 + key.length];
                                                output[0] = toByte(1);
                                                byte[] keyLength = intToBytes(key.length, 2);
                                                System.arraycopy(keyLength, 0, output, 1, keyLength.length);
                                                System.arraycopy(key, 0, output, 3, key.length);
                                            } else {
                                                output = new byte[2 + key.length];
                                                output[0] = toByte(1);
                                                output[1] = toByte(key.length);
                                                System.arraycopy(key, 0, output, 2, key.length);
                                            }
                                            return output;
                                        }
                                    } else if (name.equals("rtmp_stream_id_facebook")) {
                                        if (value != null) {
                                            byte[] output;
                                            byte[] key = toUtf8Bytes(value);
                                            if (longStreamKeys) {
                                                output = new byte[3 + key.length];
                                                output[0] = toByte(3);
                                                byte[] keyLength = intToBytes(key.length, 2);
                                                System.arraycopy(keyLength, 0, output, 1, keyLength.length);
                                                System.arraycopy(key, 0, output, 3, key.length);
                                            } else {
                                                output = new byte[2 + key.length];
                                                output[0] = toByte(3);
                                                output[1] = toByte(key.length);
                                                System.arraycopy(key, 0, output, 2, key.length);
                                            }

                                            return output;
                                        }
                                    } else if (name.equals("rtmp_stream_id_easylive")) {
                                        if (value != null) {
                                            byte[] output;
                                            byte[] key = toUtf8Bytes(value);
                                            if (longStreamKeys) {
                                                output = new byte[3 + key.length];
                                                output[0] = toByte(2);
                                                byte[] keyLength = intToBytes(key.length, 2);
                                                System.arraycopy(keyLength, 0, output, 1, keyLength.length);
                                                System.arraycopy(key, 0, output, 3, key.length);
                                            } else {
                                                output = new byte[2 + key.length];
                                                output[0] = toByte(2);
                                                output[1] = toByte(key.length);
                                                System.arraycopy(key, 0, output, 2, key.length);
                                            }
                                            return output;
                                        }
                                    } else if (name.equals("rtmp_enable")) {
                                        // Only "off" has a code here, and it encodes as 1.
                                        // applyOption sends no data for "on".
                                        if (value == null) {
                                            return null;
                                        }

                                        if (value.equals("off")) {
                                            return new byte[]{1};
                                        }
                                    } else if (name.equals("wifi_mode")) {
                                        // "ap" is 1 and "station" is 2. Parsing also knows 0 as
                                        // "off", which has no encoding here.
                                        if (value == null) {
                                            return null;
                                        }

                                        if (value.equals("ap")) {
                                            return new byte[]{1};
                                        }

                                        if (value.equals("station")) {
                                            return new byte[]{2};
                                        }
                                    } else if (name.equals("bonjour_discovery_name")) {
                                        // The name is written as a length byte followed by UTF-8.
                                        // The length-prefixed parse branch for the same name reads
                                        // it back.
                                        if (value != null) {
                                            byte[] nameBytes = toUtf8Bytes(value);
                                            byte[] output = new byte[1 + nameBytes.length];
                                            output[0] = toByte(nameBytes.length);
                                            System.arraycopy(nameBytes, 0, output, 1, nameBytes.length);
                                            return output;
                                        }
                                    } else if (name.equals("p2p_enable")) {
                                        if (value == null) {
                                            return null;
                                        }

                                        if (value.equals("off")) {
                                            return new byte[]{1};
                                        }
                                    } else if (name.equals("p2p_uid")) {
                                        if (value != null) {
                                            byte[] uidBytes = toUtf8Bytes(value);
                                            byte[] output = new byte[2 + uidBytes.length];
                                            // A leading 1, then the length byte, then the UTF-8
                                            // id. This is the same layout the p2p_uid parse branch
                                            // skips over.
                                            output[0] = toByte(1);
                                            output[1] = toByte(uidBytes.length);
                                            System.arraycopy(uidBytes, 0, output, 2, uidBytes.length);
                                            return output;
                                        }
                                    } else if (name.equals("stitching_mode")) {
                                        if (value == null) {
                                            return null;
                                        }

                                        if (value.equals("normal")) {
                                            return new byte[]{0};
                                        }

                                        if (value.equals("short")) {
                                            return new byte[]{1};
                                        }
                                    } else if (name.equals("push_notification")) {
                                        if (value != null) {
                                            // Splits "type|token|key" plus an optional fourth
                                            // field. Layout: a type byte, then each field as a
                                            // length byte plus UTF-8. The type word for code 2,
                                            // token "ab" and key "c" give {2, 2, 'a', 'b', 1,
                                            // 'c'}. Fewer than three fields give null.
                                            String[] data = value.split("\\|");
                                            if (data.length >= 3) {
                                                int type = -1;
                                                switch (data[0]) {
                                                    case "ios_product":
                                                        type = 0;
                                                        break;
                                                    case "ios_development":
                                                        type = 1;
                                                        break;
                                                    case "android_google":
                                                        type = 2;
                                                        break;
                                                    case "android_baidu":
                                                        type = 3;
                                                        break;
                                                    default:
                                                        break;
                                                }

                                                // An unknown type word leaves type at -1 and returns
                                                // null here. The other cases keep the value
                                                // unchanged.
                                                switch (type) {
                                                    case 0:
                                                        type = 0;
                                                        break;
                                                    case 1:
                                                        type = 1;
                                                        break;
                                                    case 2:
                                                        type = 2;
                                                        break;
                                                    case 3:
                                                        type = 3;
                                                        break;
                                                    default:
                                                        return null;
                                                }

                                                byte[] token = toUtf8Bytes(data[1]);
                                                byte[] key = toUtf8Bytes(data[2]);
                                                boolean storage_root = data.length >= 4;
                                                byte[] storage_key = storage_root ? toUtf8Bytes(data[3]) : new byte[0];
                                                byte[] allBytes = new byte[3 + token.length + key.length + (storage_root ? (1 + storage_key.length) : 0)];
                                                allBytes[0] = toByte(type);
                                                allBytes[1] = toByte(token.length);
                                                System.arraycopy(token, 0, allBytes, 2, token.length);
                                                allBytes[2 + token.length] = toByte(key.length);
                                                System.arraycopy(key, 0, allBytes, 3 + token.length, key.length);
                                                if (storage_root) {
                                                    allBytes[3 + token.length + key.length] = toByte(storage_key.length);
                                                    System.arraycopy(storage_key, 0, allBytes, 4 + token.length + key.length, storage_key.length);
                                                }

                                                return allBytes;
                                            }
                                        }
                                    } else if (name.equals("device_location")) {
                                        if (value == null) {
                                            return null;
                                        }

                                        if (value.equals("global")) {
                                            return new byte[]{0};
                                        }

                                        if (value.equals("china")) {
                                            return new byte[]{1};
                                        }
                                    } else if (name.equals("p2p_password")) {
                                        if (value != null) {
                                            byte[] nameBytes = toUtf8Bytes(value);
                                            byte[] output = new byte[1 + nameBytes.length];
                                            output[0] = toByte(nameBytes.length);
                                            System.arraycopy(nameBytes, 0, output, 1, nameBytes.length);
                                            return output;
                                        }
                                    } else {
                                        // A frame rate such as "30" becomes one byte. Non-numeric
                                        // text gives null through the caught exception.
                                        if (name.equals("video_fps")) {
                                            try {
                                                if (value != null) {
                                                    return new byte[]{toByte(Integer.parseInt(value))};
                                                }
                                            } catch (NumberFormatException ignored) {
                                            }
                                        } else if (name.equals("back_video_resolution")) {
                                            // back_video_resolution and volume write the index of
                                            // the value in their fixed lists. A value missing from
                                            // the list gives null.
                                            if (backResolutions != null) {
                                                for (int i = 0; i < backResolutions.length; ++i) {
                                                    if (backResolutions[i].equals(value)) {
                                                        return new byte[]{toByte(i)};
                                                    }
                                                }
                                            }
                                        } else if (name.equals("volume")) {
                                            if (this.volumeLevels != null) {
                                                for (int i = 0; i < this.volumeLevels.length; ++i) {
                                                    if (this.volumeLevels[i].equals(value)) {
                                                        return new byte[]{toByte(i)};
                                                    }
                                                }
                                            }
                                        }
                                    }
                                }
                            } else {
                                // AP credentials go out as 16 fixed bytes with no length prefix.
                                if (value != null) {
                                    return toFixedBytes(value, 16);
                                }
                            }
                        }
                    } else {
                        // Tenths in one signed byte: "+2.0" gives 20 and "-1.0" gives -10. The ev
                        // parse branch reads these back.
                        try {
                            if (value != null) {
                                return new byte[]{toByte((int) (Float.parseFloat(value) * 10.0F))};
                            }
                        } catch (NumberFormatException ignored) {
                        }
                    }
                } else {
                    // photo_quality and sensor_sensitivity words are first turned into numbers
                    // ("fine" to "50", "level2" to "2"). Then "off" is 0, "N sec" is N, "N min" is
                    // N * 60, and a bare number is used as is, all in a single byte.
                    try {
                        if (value != null) {
                            if (name.equals("photo_quality")) {
                                if (value.equals("normal")) {
                                    displayValue = "70";
                                } else if (value.equals("fine")) {
                                    displayValue = "50";
                                } else {
                                    displayValue = value.equals("super fine") ? "30" : value;
                                }
                            } else if (name.equals("sensor_sensitivity")) {
                                if (value.equals("off")) {
                                    displayValue = "0";
                                } else if (value.equals("level1")) {
                                    displayValue = "1";
                                } else if (value.equals("level2")) {
                                    displayValue = "2";
                                } else if (value.equals("level3")) {
                                    displayValue = "3";
                                } else {
                                    displayValue = value.equals("level4") ? "4" : value;
                                }
                            } else {
                                displayValue = value;
                            }

                            if (displayValue.equals("off")) {
                                return intToBytes(0, 1);
                            }

                            if (displayValue.contains("sec")) {
                                return intToBytes(Integer.parseInt(displayValue.replace("sec", "").replace(" ", "")), 1);
                            }

                            if (displayValue.contains("min")) {
                                return intToBytes(Integer.parseInt(displayValue.replace("min", "").replace(" ", "")) * 60, 1);
                            }

                            return intToBytes(Integer.parseInt(displayValue), 1);
                        }
                    } catch (NumberFormatException ignored) {
                    }
                }
            } else {
                // The ten simple switches: "off" is 0 and "on" is 1.
                if (value == null)
                    return null;
                if (value.equals("off")) {
                    return new byte[]{0};
                }
                if (value.equals("on")) {
                    return new byte[]{1};
                }
            }
        }
        // Unknown names and unmatched values are logged and give null. applyOption treats null as
        // nothing to send and ends with -5.
        Log.d("FNOtusControl", "undefine: " + name);
        return null;
    }

    /**
     * Maps the camera's unsigned result byte to this API's error codes. 0 and 12 both mean
     * success. 5 and 6 share -12, 7 and 11 share -14, and 14 and 16 share -13. Anything above 16
     * gives -1.
     */
    private int toErrorCode(byte input) {
        switch (CameraConfig.toUnsigned(input)) {
            case 0:
                return 0;
            case 1:
                return -5;
            case 2:
                return -2;
            case 3:
                return -4;
            case 4:
                return -30;
            case 5:
            case 6:
                return -12;
            case 7:
                return -14;
            case 8:
                return -27;
            case 9:
                return -15;
            case 10:
                return -9;
            case 11:
                return -14;
            case 12:
                return 0;
            case 13:
                return -32;
            case 14:
                return -13;
            case 15:
                return -33;
            case 16:
                return -13;
            default:
                return -1;
        }
    }

    private String withRtspPort(String text) {
        // Port 9002 leaves text unchanged. Any other port appends port-1, so port 5
        // gives "text:4".
        return this.port != 9002 ? text + ":" + (this.port - 1) : text;
    }

    /**
     * Installs the frame reader on the connector. Each chunk is joined with pendingBytes and
     * parsed as one frame. Bytes beyond that frame are fed back through the same method, so
     * several frames in one read are handled in order.
     */
    private void startListening() {
        connector.setDataListener(new ConnectionManager.DataListener() {
            @Override
            public void onDataReceived(byte[] data, int offset, int length) {
                CameraConfig.CommandFrame frame;
                // Incomplete frames are buffered and joined with the next chunk
                try {
                    if (pendingBytes != null) {
                        byte[] temp = new byte[pendingBytes.length + length];
                        System.arraycopy(pendingBytes, 0, temp, 0, pendingBytes.length);
                        System.arraycopy(data, offset, temp, pendingBytes.length, length);
                        pendingBytes = temp;
                        // pendingBytes already holds the joined buffer even if parsing fails
                        // below. This is how a frame split over three or more reads keeps growing.
                        frame = new CameraConfig.CommandFrame(pendingBytes, 0, pendingBytes.length);
                    } else {
                        frame = new CameraConfig.CommandFrame(data, offset, length);
                    }
                } catch (IllegalArgumentException ignored) {
                    frame = null;
                }

                if (frame != null) {
                    // A type with remainder 1 modulo 3 is a reply, and remainder 2 a notification.
                    // Remainder 0 is neither, but the frame is still consumed.
                    int type = frame.getType();
                    int typeMod = type % 3;
                    if (typeMod == 1) {
                        // A reply of type 1 with command id 2 gives "1,2", the key the
                        // switch-state query was sent with.
                        String key = String.format(Locale.ENGLISH, "%s,%s", type, CameraConfig.toUnsigned(frame.commandId));
                        CameraConfig.this.sender.dispatch(key, frame);
                    } else if (typeMod == 2) {
                        Log.d("FNOtusControl", "notification: " + frame);
                        // Type 2 notifications drive the handshake for command ids 0, 9 and 13,
                        // and are mapped to events for the rest. Other notification types are
                        // forwarded raw.
                        if (type == 2) {
                            CommandTimer command = CameraConfig.this.handshake;
                            if (frame.getCommandId() == 0) {
                                // Command 0 carries the session: the system id, socket id and end
                                // id become key, lastTagId and sessionKey, which sendRequest needs
                                // before it sends anything.
                                CameraConfig.this.key = frame.systemId;
                                CameraConfig.this.lastTagId = frame.socketId;
                                CameraConfig.this.sessionKey = frame.endId;
                                if (command != null) {
                                    command.succeed();
                                }
                            } else if (frame.getCommandId() == 9) {
                                if (command != null) {
                                    command.setResult(-7);
                                    command.fail();
                                }
                            } else if (frame.getCommandId() == 13) {
                                if (command != null) {
                                    command.setResult(-34);
                                    command.fail();
                                }
                            } else {
                                CameraConfig.this.handleResponse(frame, false);
                            }
                        } else {
                            CameraConfig.this.handleResponse(frame, true);
                        }
                    }

                    // Cleared before the surplus is handled, so the recursive call starts a new
                    // frame.
                    pendingBytes = null;
                    // Bytes left over after this frame start the next one
                    byte[] extra = frame.extraData;
                    if (extra != null) {
                        onDataReceived(extra, 0, extra.length);
                    }
                } else if (pendingBytes == null) {
                    // The first chunk that fails to parse is copied here. A failed join needs
                    // nothing more, because the joined buffer was stored before parsing.
                    pendingBytes = new byte[length];
                    System.arraycopy(data, offset, pendingBytes, 0, length);
                }
            }
        });
    }

    /**
     * Writes length bytes, little-endian. The loop stops once the value reaches 0 because the rest
     * is already zero: 300 with length 2 gives {44, 1}. For negatives, the remainder keeps its
     * sign and toByte wraps it, so -3 with length 4 gives {0xFD, 0, 0, 0}, which the one-byte ev
     * parse reads back as -3.
     */
    private static byte[] intToBytes(int data, int length) {
        byte[] output = new byte[length];

        for (int i = 0; i < length && data != 0; ++i) {
            output[i] = toByte(data % 256);
            data /= 256;
        }

        return output;
    }

    /**
     * Reads a byte as 0-255, so (byte) -1 gives 255.
     */
    private static int toUnsigned(byte input) {
        return input & 255;
    }

    /**
     * Little-endian over length bytes, with each unsigned byte weighted by 256^i. {0x2C, 0x01}
     * gives 300. Callers pass data.length - offset to read everything that remains.
     */
    private static int readLittleEndianInt(byte[] data, int offset, int length) {
        int output = 0;

        for (int i = 0; i < length; ++i) {
            output = (int) (output + (double) toUnsigned(data[offset + i]) * Math.pow(256.0D, i));
        }

        return output;
    }

    private String withHttpPort(String text) {
        // Same as withRtspPort but subtracts 2, so port 5 gives "text:3".
        return this.port != 9002 ? text + ":" + (this.port - 2) : text;
    }

    private void stopListening() {
        connector.setDataListener((ConnectionManager.DataListener) null);
    }

    /**
     * trim drops leading and trailing characters up to U+0020. That includes the zero padding
     * written by toFixedBytes.
     */
    private static String readUtf8(byte[] data, int offset, int length) {
        return (new String(data, offset, length, Charset.forName("UTF-8"))).trim();
    }

    private static byte[] toUtf8Bytes(String text) {
        return text.getBytes(Charset.forName("UTF-8"));
    }

    /**
     * Renders a number the way the camera would report it, by encoding it as four little-endian
     * bytes and parsing them at offset 0. getSettingInfo builds its option lists this way;
     * formatValue("auto_poweroff", 180) gives "3 min".
     */
    private String formatValue(String key, int value) {
        return parseSetting(key, intToBytes(value, 4), 0);
    }

    /**
     * Zero-pads or cuts the UTF-8 bytes to exactly length bytes, so "ab" at length 4 gives {'a',
     * 'b', 0, 0}.
     */
    private static byte[] toFixedBytes(String text, int length) {
        byte[] output = new byte[length];
        byte[] input = toUtf8Bytes(text);
        System.arraycopy(input, 0, output, 0, length >= input.length ? input.length : length);
        return output;
    }

    /**
     * Runs the post-handshake setup and builds the map connect returns. The steps run in a fixed
     * order and each returns its error map on failure: system info, command counts, an initial
     * settings read, dual mode, a pip_style write for "2s2s", the full parameter read, option info
     * per key, and finally the switch state.
     */
    private HashMap<String, Object> getDeviceInfo(int i) {
        HashMap<String, Object> systemInfo = getSystemInfo(i);
        if (!systemInfo.get("errorCode").equals(Integer.valueOf(0))) {
            return systemInfo;
        }
        systemInfo.put("platform", "otus");
        systemInfo.put("sdk_ver", "v1.15.3.0000100000000");
        // Keys that the system-info reply did not supply get these fixed defaults.
        if (!systemInfo.containsKey("chip")) {
            systemInfo.put("chip", "Otus");
        }
        if (!systemInfo.containsKey("api_ver")) {
            systemInfo.put("api_ver", "1.0.0");
        }
        if (!systemInfo.containsKey("fw_ver")) {
            systemInfo.put("fw_ver", "1.0.0");
        }
        if (!systemInfo.containsKey("model")) {
            systemInfo.put("model", "Otus");
        }
        if (!systemInfo.containsKey("brand")) {
            systemInfo.put("brand", "Otus");
        }
        if (!systemInfo.containsKey("root_path")) {
            systemInfo.put("root_path", "/vrecord/");
        }
        HashMap<String, Object> commandCounts = getCommandCounts(i);
        if (!commandCounts.get("errorCode").equals(0)) {
            return commandCounts;
        }
        // commandCount must be set before parseSettings and fetchAllParams run, because both gate
        // reads on it.
        commandCount = Integer.parseInt((String) commandCounts.get("set_get_command_count"));
        // The initial read loads the support lists and masks that fetchAllParams and
        // getSettingInfo depend on.
        HashMap<String, Object> parseSettings = parseSettings(true, i);
        if (!parseSettings.get("errorCode").equals(0)) {
            return parseSettings;
        }
        // The camera is asked for dual mode only when a fisheye mask tag was seen; otherwise
        // "1s1s" is assumed. Fisheye code 2 in both directions depends on this value.
        if (dualModeEnabled) {
            HashMap<String, Object> parameter = getParameter("dual_mode", i);
            if (!parameter.get("errorCode").equals(0)) {
                return parameter;
            }
            dualMode = parameter.get("param").toString();
        } else {
            dualMode = "1s1s";
        }
        // "2s2s" forces pip_style to "1T1F", which also sets enabled through applyOption.
        if (dualMode.equals("2s2s")) {
            HashMap<String, Object> hashMap = setParameter("pip_style", "1T1F", i);
            if (!hashMap.get("errorCode").equals(0)) {
                return hashMap;
            }
        }
        // Every key of the full read must have option info. The first key whose getSettingInfo
        // fails aborts the whole connect with that error.
        HashMap<String, Object> fetchAllParams = fetchAllParams(i);
        if (!fetchAllParams.get("errorCode").equals(0)) {
            return fetchAllParams;
        }
        fetchAllParams.remove("errorCode");
        ArrayList settingInfos = new ArrayList();
        for (String str : fetchAllParams.keySet()) {
            HashMap<String, Object> settingInfo = getSettingInfo(str, i);
            if (!settingInfo.get("errorCode").equals(0)) {
                return settingInfo;
            }
            HashMap hashMap2 = new HashMap();
            hashMap2.put("type", str);
            hashMap2.put("param", fetchAllParams.get(str));
            hashMap2.put("options", settingInfo.get("param"));
            // Permissions are kept for getParameter's setonly fallback.
            String str2 = (String) settingInfo.get("permission");
            if (str2 != null) {
                hashMap2.put("permission", str2);
                this.permissions.put(str, str2);
            }
            String str3 = (String) settingInfo.get("limit_length");
            if (str3 != null) {
                hashMap2.put("limit_length", str3);
            }
            str3 = (String) settingInfo.get("limit_character");
            if (str3 != null) {
                hashMap2.put("limit_character", str3);
            }
            Boolean bool = (Boolean) settingInfo.get("allow_empty_password");
            if (bool != null) {
                hashMap2.put("allow_empty_password", bool);
            }
            settingInfos.add(hashMap2);
        }
        // Each entry holds the key's current value under "param" and its option list under
        // "options".
        systemInfo.put("settinginfos", settingInfos);

        HashMap<String, Object> switchState = getSwitchState(i);
        if (!switchState.get("errorCode").equals(0)) {
            return switchState;
        }
        HashMap<String, Object> deviceStatus = null;
        // The switch is set only when it reads "off" with wantSwitchOn, or "on" without it;
        // other combinations skip it.
        if (wantSwitchOn && switchState.get("param").equals("off")) {
            deviceStatus = switchOn(i);
        } else if (!wantSwitchOn && switchState.get("param").equals("on")) {
            deviceStatus = switchOff(i);
        }
        if (deviceStatus != null && !deviceStatus.get("errorCode").equals(0)) {
            return deviceStatus;
        }
        if (deviceModel != null)
            systemInfo.put("fw_ver", deviceModel);// 已知型号时用型号替换固件版本号
        return systemInfo;
    }

    /**
     * Command 3 with reply key "1,2". Byte 1 of 0 reads "off", and any other value reads "on".
     */
    private HashMap<String, Object> getSwitchState(int i) {
        CommandFrame sendSimpleRequest = sendSimpleRequest(3, null, 2, i);
        if (sendSimpleRequest.status != 0) {
            return sendSimpleRequest.toResult();
        }
        byte[] bArr = sendSimpleRequest.payload;
        i = toErrorCode(bArr[0]);
        if (i == 0) {
            return buildResult(0, "param", bArr[1] == (byte) 0 ? "off" : "on");
        }
        return buildResult(i, new Object[0]);
    }

    /**
     * Command 5 with reply key "1,4". The reply uses the same TLV form as the settings read, with
     * four known tags. Tag 1 carries storage and is parsed three times, for card status, total
     * size and free size.
     */
    private HashMap<String, Object> getStatusTags(int i) {
        HashMap<String, Object> buildResult = buildResult(0, new Object[0]);
        CommandFrame sendSimpleRequest = sendSimpleRequest(5, null, 4, i);
        if (sendSimpleRequest.status != 0) {
            return sendSimpleRequest.toResult();
        }
        byte[] bArr = sendSimpleRequest.payload;
        i = toErrorCode(bArr[0]);
        if (i != 0) {
            return buildResult(i, new Object[0]);
        }
        String parseSetting;
        String str;
        // Tag-length-value records: one tag byte, one length byte, then the data
        int i2 = 1;
        int tagIndex = 0;
        while (i2 + 1 < bArr.length) {
            byte b = bArr[i2];
            int tagLength = toUnsigned(bArr[i2 + 1]);
            if (tagLength > bArr.length - i2 - 2) {
                break;
            }
            byte[] bArr2 = new byte[tagLength];
            System.arraycopy(bArr, i2 + 2, bArr2, 0, bArr2.length);
            i2 += bArr2.length + 2;
            if (b == (byte) 0) {
                str = "mode";
                parseSetting = parseSetting("mode", bArr2, 0);
                if (parseSetting != null) {
                    buildResult.put(str, parseSetting);
                }
            } else if (b == (byte) 1) {
                String cardStatus = parseSetting("card_status", bArr2, 0);
                if (cardStatus != null) {
                    buildResult.put("card_status", cardStatus);
                }
                String cameraTotal = parseSetting("camera_total", bArr2, 0);
                if (cameraTotal != null) {
                    buildResult.put("camera_total", cameraTotal);
                }
                str = "camera_free";
                parseSetting = parseSetting("camera_free", bArr2, 0);
                if (parseSetting != null) {
                    buildResult.put(str, parseSetting);
                }
            } else if (b == (byte) 2) {
                str = "battery_level";
                parseSetting = parseSetting("battery_level", bArr2, 0);
                if (parseSetting != null) {
                    buildResult.put(str, parseSetting);
                }
            } else if (b == (byte) 3) {
                str = "status";
                parseSetting = parseSetting("status", bArr2, 0);
                if (parseSetting != null) {
                    buildResult.put(str, parseSetting);
                }
            }
            tagIndex++;
            Log.d("FNOtusControl", "tagID" + tagIndex + ": " + toUnsigned(b) + ", tagData" + tagIndex + ": " + Arrays.toString(bArr2));
        }
        return buildResult;
    }

    /**
     * Command 78. Bytes 1-32 are the firmware text and bytes 33-40 the API version, both trimmed.
     * The frame's system and end ids are returned as text alongside them.
     */
    private HashMap<String, Object> getSystemInfo(int i) {
        CommandFrame sendSimpleRequest = sendSimpleRequest(78, null, 46, i);
        if (sendSimpleRequest.status != 0) {
            return sendSimpleRequest.toResult();
        }
        byte[] bArr = sendSimpleRequest.payload;
        i = toErrorCode(bArr[0]);
        if (i == 0) {
            return buildResult(0, "api_ver", readUtf8(bArr, 33, 8), "fw_ver", readUtf8(bArr, 1, 32), "systemID", sendSimpleRequest.getSystemId(), "endID", sendSimpleRequest.getEndId());
        }
        return buildResult(i, new Object[0]);
    }

    /**
     * Bytes 1, 2 and 3 hold three counts, returned as strings. getDeviceInfo keeps the first one
     * as commandCount.
     */
    private HashMap<String, Object> getCommandCounts(int i) {
        CommandFrame sendSimpleRequest = sendSimpleRequest(1, null, 1, i);
        if (sendSimpleRequest.status != 0) {
            return sendSimpleRequest.toResult();
        }
        byte[] bArr = sendSimpleRequest.payload;
        i = toErrorCode(bArr[0]);
        if (i == 0) {
            return buildResult(0, "set_get_command_count", String.valueOf(bArr[1]), "respond_command_count", String.valueOf(bArr[2]), "notice_command_count", String.valueOf(bArr[3]));
        }
        return buildResult(i, new Object[0]);
    }

    private static byte toByte(int i) {
        return (byte) i;
    }

    /**
     * Public settings read. It uses initialRead, so the support lists are refreshed as well.
     */
    @Override
    public HashMap<String, Object> getSettings(int i) {
        return parseSettings(true, i);
    }

    // Reads the camera's HTTP directory listing and collects name, path, date and size per entry
    @Override
    protected HashMap<String, Object> fetchFiles(String path, int i) {
        // Fetches the listing URL through the sender. Any non-zero status becomes -6.
        CommandBase response = sender.send(new CommandBase("http://" + withHttpPort(host) + path), i == -1 ? 15000 : i);
        if (response.status != 0) {
            return buildResult(-6, new Object[0]);
        }
        ArrayList fileList = new ArrayList();
        for (String line : response.toString().split("\n")) {
            if (line.startsWith("<tr><td class=\"n\">")) {
                // +23 skips the 14-character cell tag plus the 9-character `<a href="` before the
                // link, so the name is the link target up to `">`. +14 skips `<td class="m">`.
                int nameStart = line.indexOf("<td class=\"n\">") + 23;
                String rawName = line.substring(nameStart, line.indexOf("\">", nameStart));
                int dateStart = line.indexOf("<td class=\"m\">") + 14;
                String rawDate = line.substring(dateStart, line.indexOf("</td>", dateStart));
                int sizeStart = line.indexOf("<td class=\"s\">") + 14;
                String rawSize = line.substring(sizeStart, line.indexOf("</td>", sizeStart));
                // Rows whose name contains ".../" or whose date cell holds "&nbsp" are left out of
                // the list.
                if (!rawName.contains(".../") && !rawDate.contains("&nbsp")) {
                    String name = Uri.decode(rawName);
                    String date;
                    try {
                        // Dates in "yyyy-MMM-dd HH:mm:ss" form, with an English month
                        // abbreviation, are rewritten with a numeric month. An unparsable date
                        // becomes time 0 in the same output pattern.
                        date = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss", Locale.ENGLISH)
                                .format(new SimpleDateFormat("yyyy-MMM-dd HH:mm:ss", Locale.ENGLISH).parse(rawDate));
                    } catch (Exception e) {
                        e.printStackTrace();
                        date = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss", Locale.ENGLISH).format(Integer.valueOf(0));
                    }
                    long size = 0L;
                    try {
                        float value;
                        float unit;
                        // K, M and G are powers of 1024, so "1.5M" gives 1572864. A size without
                        // any of those letters stays 0.
                        if (rawSize.contains("K")) {
                            value = Float.parseFloat(rawSize.replace("K", ""));
                            unit = 1024.0F;
                            size = (long) (value * unit);
                        } else if (rawSize.contains("M")) {
                            value = Float.parseFloat(rawSize.replace("M", ""));
                            unit = 1.048576E06F;
                            size = (long) (value * unit);
                        } else if (rawSize.contains("G")) {
                            value = Float.parseFloat(rawSize.replace("G", ""));
                            unit = 1.0737418E09F;
                            size = (long) (value * unit);
                        }
                    } catch (Exception e) {
                        e.printStackTrace();
                    }
                    HashMap fileInfo = new HashMap();
                    fileInfo.put("name", name);
                    // The listing path is prepended as given: path "/x/" with name "a.mp4" gives
                    // "/x/a.mp4".
                    fileInfo.put("path", path + name);
                    fileInfo.put("date", date);
                    fileInfo.put("size", "" + size);
                    fileList.add(fileInfo);
                }
            }
        }
        return buildResult(0, new Object[]{"param", fileList});
    }

    @Override
    protected HashMap<String, Object> setParameter(String type, String param, int i) {
        return applyOption(type, param, true, i);
    }

    /**
     * Writes one setting and tells the app what to expect next through "param": nothing,
     * "complete", "reset_after_camera_restart", "reset_after_camera_wifi_restart" or
     * "reset_immediate". Each branch encodes the value and sends its set command. A null encoding
     * leaves request null, which ends in -5. flag is passed down as the request timeout.
     */
    protected HashMap<String, Object> applyOption(String type, String param, boolean forPic, int flag) {
        Integer zero = 0;
        if (type == null) {
            return buildResult(-5);
        }
        // Reset here so that only a restart notice arriving while this setting is applied counts.
        networkRestarting = false;
        if (type.equals("wifi")) {
            if (param == null) {
                return buildResult(-5);
            }
            // Exactly two '|' parts are required. split drops a trailing empty part, so "ssid|"
            // yields one part and is rejected.
            String[] pair = param.split("\\|");
            if (pair.length != 2) {
                return buildResult(-5);
            }
            HashMap<String, Object> result = setParameter("wifi_ssid", pair[0], flag);
            if (!(result.get("errorCode")).equals(zero)) {
                return result;
            }
            result = setParameter("wifi_password", pair[1], flag);
            if (!(result.get("errorCode")).equals(zero)) {
                return result;
            }
            return buildResult(0, "type", type, "param", "reset_after_camera_wifi_restart");
        }
        
        CommandFrame request = null;
        boolean stateChanged = false;
        
        if (type.equals("mode")) {
            byte[] data = encodeSetting(type, param);
            if (data != null) {
                // Event 34 is posted first and acknowledged by the app. The same applies to
                // pip_style and stitching_mode.
                postEvent(34, null);
                request = sendSimpleRequest(6, data, 5, flag);
            }
            
        } else if (type.equals("video_fisheye_mode")) {
            byte[] data = encodeSetting(type, param);
            if (data != null) {
                // The switch must be turned off successfully before the setting is sent. Turning
                // it on afterwards can still return an error even though the setting was
                // already applied.
                HashMap<String, Object> map = switchOff(flag);
                if (!(map.get("errorCode")).equals(zero)) {
                    return map;
                }
                request = sendSimpleRequest(9, data, 7, flag);
                
                map = switchOn(flag);
                if (!(map.get("errorCode")).equals(zero)) {
                    return map;
                }
            }
            
        } else if (type.equals("video_resolution")) {
            byte[] data = encodeSetting(type, param);
            if (data != null) {
                request = sendSimpleRequest(10, data, 8, flag);
            }
            
        } else if (type.equals("video_quality")) {
            // video_quality cannot be written; the -2 status is returned as the result below.
            request = new CommandFrame(-2);
        
        } else if (type.equals("video_stamp")) {
            byte[] data = encodeSetting(type, param);
            if (data != null) {
                request = sendSimpleRequest(12, data, 10, flag);
            }
            
        } else if (type.equals("video_cyclic")) {
            // "0" or "off" turns looping off. Any other value turns it on with command 13, then
            // sends that value, for example "3 min", as the loop duration with command 14.
            if (param != null) {
                if (param.equals("0") || param.equals("off")) {
                    byte[] data = encodeSetting(type, "off");
                    if (data != null) {
                        request = sendSimpleRequest(13, data, 11, flag);
                    }
                    
                } else {
                    byte[] data = encodeSetting(type, "on");
                    if (data != null) {
                        // The duration is sent only if the on-command succeeded at both the
                        // transport and camera level. Otherwise the first reply decides the
                        // result.
                        CommandFrame first = sendSimpleRequest(13, data, 11, flag);
                        if (first.status == 0 &&
                            toErrorCode(first.payload[0]) == 0
                        ) {
                            data = encodeSetting("video_loop_record_duration", param);
                            
                            if (data != null) {
                                request = sendSimpleRequest(14, data, 12, flag);
                            }
                        } else {
                            request = first;
                        }
                    }
                }
            }
            
        } else if (type.equals("video_timelapse")) {
            // Same two-step pattern for timelapse: command 22 switches it, and command 23 carries
            // the interval.
            if (param != null) {
                if (param.equals("0") || param.equals("off")) {
                    byte[] data = encodeSetting(type, "off");
                    if (data != null) {
                        request = sendSimpleRequest(22, data, 20, flag);
                    }
                    
                } else {
                    byte[] data = encodeSetting(type, "on");
                    if (data != null) {
                        CommandFrame first = sendSimpleRequest(22, data, 20, flag);
                        if (first.status == 0 &&
                            toErrorCode(first.payload[0]) == 0
                        ) {
                            data = encodeSetting("video_time_lapse_interval", param);
                            
                            if (data != null) {
                                request = sendSimpleRequest(23, data, 21, flag);
                            }
                        } else {
                            request = first;
                        }
                    }
                }
            }
        
        } else if (type.equals("video_audio")) {
            byte[] data = encodeSetting(type, param);
            if (data != null) {
                request = sendSimpleRequest(15, data, 13, flag);
            }
            
        } else if (type.equals("video_wdr")) {
            byte[] data = encodeSetting(type, param);
            if (data != null) {
                request = sendSimpleRequest(16, data, 14, flag);
            }
            
        } else if (type.equals("video_ev")) {
            byte[] data = encodeSetting(type, param);
            if (data != null) {
                request = sendSimpleRequest(17, data, 15, flag);
            }
        
        } else if (type.equals("video_motion_det")) {
            byte[] data = encodeSetting(type, param);
            if (data != null) {
                request = sendSimpleRequest(18, data, 16, flag);
            }
            
        } else if (type.equals("sensor_sensitivity")) {
            byte[] data = encodeSetting(type, param);
            if (data != null) {
                request = sendSimpleRequest(19, data, 17, flag);
            }
            
        } else if (type.equals("auto_record")) {
            byte[] data = encodeSetting(type, param);
            if (data != null) {
                request = sendSimpleRequest(20, data, 18, flag);
            }
        
        } else if (type.equals("video_delay_power_off")) {
            byte[] data = encodeSetting(type, param);
            if (data != null) {
                request = sendSimpleRequest(21, data, 19, flag);
            }
            
        } else if (type.equals("photo_fisheye_mode")) {
            byte[] data = encodeSetting(type, param);
            if (data != null) {
                HashMap<String, Object> map = switchOff(flag);
                if (!(map.get("errorCode")).equals(zero)) {
                    return map;
                }
                request = sendSimpleRequest(41, data, 23, flag);
                
                map = switchOn(flag);
                if (!(map.get("errorCode")).equals(zero)) {
                    return map;
                }
            }
            
        } else if (type.equals("photo_resolution")) {
            byte[] data = encodeSetting(type, param);
            if (data != null) {
                request = sendSimpleRequest(42, data, 24, flag);
            }
        
        } else if (type.equals("photo_burst")) {
            byte[] data = encodeSetting(type, param);
            if (data != null) {
                request = sendSimpleRequest(43, data, 25, flag);
            }
            
        } else if (type.equals("photo_quality")) {
            byte[] data = encodeSetting(type, param);
            if (data != null) {
                request = sendSimpleRequest(44, data, 26, flag);
            }
        
        } else if (type.equals("photo_wdr")) {
            byte[] data = encodeSetting(type, param);
            if (data != null) {
                request = sendSimpleRequest(45, data, 27, flag);
            }
        
        } else if (type.equals("photo_ev")) {
            byte[] data = encodeSetting(type, param);
            if (data != null) {
                request = sendSimpleRequest(46, data, 28, flag);
            }
            
        } else if (type.equals("photo_stamp")) {
            byte[] data = encodeSetting(type, param);
            if (data != null) {
                request = sendSimpleRequest(47, data, 29, flag);
            }
            
        } else if (type.equals("photo_selftimer")) {
            byte[] data = encodeSetting(type, param);
            if (data != null) {
                request = sendSimpleRequest(48, data, 30, flag);
            }
            
        } else if (type.equals("camera_clock")) {
            byte[] data = encodeSetting(type, param);
            if (data != null) {
                request = sendSimpleRequest(57, data, 31, flag);
            }
            
        } else if (type.equals("auto_poweroff")) {
            byte[] data = encodeSetting(type, param);
            if (data != null) {
                request = sendSimpleRequest(58, data, 32, flag);
            }
            
        } else if (type.equals("auto_screen_poweroff")) {
            byte[] data = encodeSetting(type, param);
            if (data != null) {
                request = sendSimpleRequest(59, data, 33, flag);
            }
        
        } else if (type.equals("language")) {
            byte[] data = encodeSetting(type, param);
            if (data != null) {
                request = sendSimpleRequest(60, data, 34, flag);
            }
        
        } else if (type.equals("button_sound")) {
            byte[] data = encodeSetting(type, param);
            if (data != null) {
                request = sendSimpleRequest(61, data, 35, flag);
            }
        
        } else if (type.equals("sensor_rotate")) {
            byte[] data = encodeSetting(type, param);
            if (data != null) {
                request = sendSimpleRequest(62, data, 36, flag);
            }
            
        } else if (type.equals("wifi_ssid")) {
            byte[] data = encodeSetting(type, param);
            if (data != null) {
                request = sendSimpleRequest(69, data, 37, flag);
            }
            
        } else if (type.equals("wifi_password")) {
            byte[] data = encodeSetting(type, param);
            if (data != null) {
                request = sendSimpleRequest(70, data, 38, flag);
            }
        
        } else if (type.equals("format")) {
            // format gets a 30000 default instead of the usual 15000 when flag is -1.
            request = sendSimpleRequest(75, null, 43, flag == -1 ? 30000 : flag);
        
        } else if (type.equals("update_firmware")) {
            request = sendSimpleRequest(76, null, 44, flag);
        
        } else if (type.equals("camera_reset")) {
            request = sendSimpleRequest(77, null, 45, flag);
            
        } else if (type.equals("light_frequency")) {
            byte[] data = encodeSetting(type, param);
            if (data != null) {
                request = sendSimpleRequest(79, data, 47, flag);
            }
            
        } else if (type.equals("wifi_station")) {
            if (param == null) {
                return buildResult(-5);
            }
            // Appending "| " keeps an empty password. "ssid|" becomes "ssid|| ", three parts with
            // an empty second one, while "ssid" alone gives two parts and is rejected.
            String[] pair = (param + "| ").split("\\|");
            if (pair.length != 3) {
                return buildResult(-5);
            }
            HashMap<String, Object> result = setParameter("wifi_station_ssid", pair[0], flag);
            if (!(result.get("errorCode")).equals(zero)) {
                return result;
            }
            result = setParameter("wifi_station_password", pair[1], flag);
            if (!(result.get("errorCode")).equals(zero)) {
                return result;
            }
            return buildResult(0, "type", type, "param", "reset_after_camera_wifi_restart");
        
        } else if (type.equals("wifi_station_ssid")) {
            byte[] data = encodeSetting(type, param);
            if (data != null) {
                // The length-prefixed encoding uses commands 89/90 and the fixed 16-byte one uses
                // 81/82. encodeSetting picks the matching form from the same flag.
                if (this.customStationCharset) {
                    request = sendSimpleRequest(89, data, 54, flag);
                } else {
                    request = sendSimpleRequest(81, data, 48, flag);
                }
            }
            
        } else if (type.equals("wifi_station_password")) {
            byte[] data = encodeSetting(type, param);
            if (data != null) {
                if (this.customStationCharset) {
                    request = sendSimpleRequest(90, data, 55, flag);
                } else {
                    request = sendSimpleRequest(82, data, 49, flag);
                }
            }
            
        } else if (type.equals("rtmp_stream_id")) {
            byte[] data = encodeSetting(type, param);
            if (data != null) {
                request = sendSimpleRequest(84, data, 50, flag);
            }
            
        } else if (type.equals("rtmp_enable")) {
            // With rtmpStatusSupported false, only a null, empty or "on" param is accepted. "off" gives -2
            // and anything else gives -5. The command is sent with no data, and the connection is
            // always dropped afterwards.
            if (!rtmpStatusSupported) {
                if (param != null && !param.equals("") && !param.equals("on")) {
                    if (param.equals("off")) {
                        return buildResult(-2);
                    }
                    return buildResult(-5);
                }
                request = sendSimpleRequest(85, null, 51, flag);
                stateChanged = true;
                
            } else {
                // The current Wi-Fi mode decides whether this counts as a state change. Turning on
                // while in AP mode, or off while in station mode, drops the session after success.
                HashMap<String, Object> result = getParameter("wifi_mode", flag);
                if (!(result.get("errorCode")).equals(zero)) {
                    return result;
                }
                if (param != null && param.equals("on")) {
                    stateChanged = (result.get("param")).equals("ap");
                    
                    HashMap<String, Object> params = new HashMap<String, Object>();
                    params.put("wifi_mode", result.get("param"));
                    // The discovery name is aligned first, using the mode just read.
                    ensureBonjourName(params, flag);
                    
                    request = sendSimpleRequest(85, null, 51, flag);
                
                } else if (param != null && param.equals("off")) {
                    byte[] data = encodeSetting(type, param);
                    if (data != null) {
                        stateChanged = (result.get("param")).equals("station");
                        
                        request = sendSimpleRequest(93, data, 57, flag);
                    } else {
                        return buildResult(-5);
                    }
                } else {
                    return buildResult(-5);
                }
            }
        
        } else if (type.equals("pip_style")) {
            byte[] data = encodeSetting(type, param);
            if (data != null) {
                postEvent(34, null);
                request = sendSimpleRequest(88, data, 2, flag);
            }
        
        } else if (type.equals("rtmp_stream_id_youtube") ||
                type.equals("rtmp_stream_id_facebook") ||
                type.equals("rtmp_stream_id_easylive")
        ) {
            byte data[] = encodeSetting(type, param);
            if (data != null) {
                // longStreamKeys selects between two command ids for the same stream-id data.
                if (this.longStreamKeys) {
                    request = sendSimpleRequest(115, data, 70, flag);
                } else {
                    request = sendSimpleRequest(91, data, 56, flag);
                }
            }
            
        } else if (type.equals("wifi_mode")) {
            // Switching between ap and station counts as a state change. A switch to station first
            // aligns the discovery name using the previous mode.
            HashMap<String, Object> result = getParameter("wifi_mode", flag);
            if (!(result.get("errorCode")).equals(zero)) {
                return result;
            }
            byte[] data = encodeSetting(type, param);
            if (data != null) {
                Object prevMode = result.get("param");
                if ((param.equals("ap") && prevMode.equals("station")) ||
                    (param.equals("station") && prevMode.equals("ap"))
                ) {
                    stateChanged = true;
                }
                if (param.equals("station")) {
                    HashMap<String, Object> params = new HashMap<String, Object>();
                    params.put("wifi_mode", prevMode);
                    
                    ensureBonjourName(params, flag);
                }
                request = sendSimpleRequest(94, data, 58, flag);
            }
        
        } else if (type.equals("bonjour_discovery_name")) {
            byte[] data = encodeSetting(type, param);
            if (data != null) {
                request = sendSimpleRequest(95, data, 59, flag);
            }
            
        } else if (type.equals("p2p_enable")) {
            // p2p_enable follows the rtmp_enable pattern with commands 102 and 104. "on" in AP
            // mode and "off" in station mode count as state changes.
            HashMap<String, Object> result = getParameter("wifi_mode", flag);
            if (!(result.get("errorCode")).equals(zero)) {
                return result;
            }
            if (param != null && param.equals("on")) {
                stateChanged = (result.get("param")).equals("ap");
                
                HashMap<String, Object> params = new HashMap<String, Object>();
                params.put("wifi_mode", result.get("param"));
                ensureBonjourName(params, flag);
                
                request = sendSimpleRequest(102, null, 61, flag);
            
            } else if (param != null && param.equals("off")) {
                byte[] data = encodeSetting(type, param);
                if (data != null) {
                    stateChanged = (result.get("param")).equals("station");
                    
                    request = sendSimpleRequest(104, data, 62, flag);
                } else {
                    return buildResult(-5);
                }
            } else {
                return buildResult(-5);
            }
        
        } else if (type.equals("p2p_uid")) {
            byte[] data = encodeSetting(type, param);
            if (data != null) {
                request = sendSimpleRequest(101, data, 60, flag);
            }
            
        } else if (type.equals("stitching_mode")) {
            byte[] data = encodeSetting(type, param);
            if (data != null) {
                postEvent(34, null);
                request = sendSimpleRequest(106, data, 64, flag);
            }
            
        } else if (type.equals("push_notification")) {
            byte[] data = encodeSetting(type, param);
            if (data != null) {
                request = sendSimpleRequest(110, data, 67, flag);
            }
            
        } else if (type.equals("device_location")) {
            byte[] data = encodeSetting(type, param);
            if (data != null) {
                request = sendSimpleRequest(112, data, 68, flag);
            }
            
        } else if (type.equals("p2p_password")) {
            byte[] data = encodeSetting(type, param);
            if (data != null) {
                request = sendSimpleRequest(114, data, 69, flag);
            }
            
        } else if (type.equals("video_fps")) {
            byte[] data = encodeSetting(type, param);
            if (data != null) {
                request = sendSimpleRequest(119, data, 73, flag);
            }
            
        } else if (type.equals("back_video_resolution")) {
            byte[] data = encodeSetting(type, param);
            if (data != null) {
                request = sendSimpleRequest(121, data, 74, flag);
            }
            
        } else if (type.equals("back_mirror")) {
            byte[] data = encodeSetting(type, param);
            if (data != null) {
                request = sendSimpleRequest(123, data, 75, flag);
            }
            
        } else if (type.equals("volume")) {
            byte[] data = encodeSetting(type, param);
            if (data != null) {
                request = sendSimpleRequest(125, data, 76, flag);
            }
        }
        
        // 检查命令结果；需要重连的设置会先断开连接
        if (request != null) {
            // A transport failure returns its status before the camera's result byte is looked at.
            int error = request.status;
            if (error != 0) {
                return buildResult(error);
            }
        }
        if (request != null) {
            byte[] packet = request.payload;
            if (packet != null) {
                // The camera's result byte comes next. A non-zero byte is mapped through
                // toErrorCode and returned.
                int code = toErrorCode(packet[0]);
                if (code != 0) {
                    return buildResult(code);
                }
                // Settings outside the network group return at once when no restart notice
                // arrived. auto_record asks for a camera restart, camera_reset reports "complete",
                // and pip_style also updates enabled.
                if (!this.networkRestarting && !type.equals("wifi_reconnect") && !type.equals("rtmp_enable") &&
                    !type.equals("wifi_mode") && !type.equals("p2p_enable")
                ) {
                    // Credential settings report that the camera's Wi-Fi will restart.
                    if (!type.equals("wifi") && !type.equals("wifi_ssid") && !type.equals("wifi_password") &&
                        !type.equals("wifi_station") && !type.equals("wifi_station_ssid") &&
                        !type.equals("wifi_station_password")
                    ) {
                        if (type.equals("camera_reset")) {
                            return buildResult(0, "type", type, "param", "complete");
                        }
                        if (type.equals("auto_record")) {
                            return buildResult(0, "type", type, "param", "reset_after_camera_restart");
                        }
                        if (type.equals("pip_style")) {
                            this.enabled = param == null || param.equals("1T1F");
                        }
                        return buildResult(0, "type", type);
                    }
                    return buildResult(0, "type", type, "param", "reset_after_camera_wifi_restart");
                }
                // Network-group settings return "complete" when nothing changed. A restart notice
                // or a mode change closes the session and reports "reset_immediate".
                if (!this.networkRestarting && !stateChanged) {
                    return buildResult(0, "type", type, "param", "complete");
                }
                // close is called with clear set to false, so connectWanted keeps its value.
                this.close(flag, false);
                
                // The disconnect callback is delivered from a separate thread after a 200 ms
                // sleep, not from this call. The listener is cleared first, so it fires once.
                new Thread(new Runnable() {
                    @Override
                    public void run() {
                        try {
                            Thread.sleep(200L);
                        } catch (InterruptedException e) {
                            e.printStackTrace();
                        }
                        if (CameraConfig.this.cameraListener != null) {
                            CameraListener listener = CameraConfig.this.cameraListener;
                            CameraConfig.this.cameraListener = null;
                            listener.onDisconnected();
                        }
                    }
                }).start();
                return buildResult(0, "type", type, "param", "reset_immediate");
            }
        }
        return buildResult(-5);
    }
    
    /**
     * Opens the control link and sets up a session. host is either "name" or "name:port", with
     * 9002 as the default port. Returns -7 before SDK initialization, -2 for a null host or a
     * failed connect, -4 after repeated handshake timeouts, and otherwise getDeviceInfo's result.
     */
    @Override
    public HashMap<String, Object> connect(String host, byte[] params, boolean switchOn, int flag) {
        if (!SdkState.isInitialized()) {
            return buildResult(-7);
        }
        HashMap<String, Object> result;
        if (host == null) {
            return buildResult(-2);
        }
        this.connectWanted = true;
        
        String h;
        int port = 9002;
        if (host.contains(":")) {
            String[] parts = host.split(":");
            h = parts[0];
            // Only the first two ':'-separated parts are used: "cam:8080" gives host "cam" and
            // port 8080.
            port = Integer.parseInt(parts[1]);
        } else {
            h = host;
        }
        
        // 连接失败或超时最多重试两次
        boolean dup;
        int retry = 2;
        while (true) {
            // Each attempt gets a fresh handshake ticket, which the listener completes when the
            // session notification arrives.
            CommandTimer callback = new CommandTimer();
            this.handshake = callback;
            
            // Any earlier reader is detached before connecting again.
            this.stopListening();
            // The connector is reconnected only when its port differs from the target. On the same
            // port, the existing link is reused.
            if ((this.connector.getPort() != port) &&
                !this.connector.connect(h, port, 2000)
            ) {
                result = this.close(flag, false);
                // Once connectWanted is cleared, no further attempt is made.
                if (this.connectWanted && retry != 0) {
                    retry--;
                    continue;
                }
                return buildResult(-2);
            }
            // If connectWanted was cleared during the connect, the new link is closed and -2 is
            // returned.
            if (!this.connectWanted) {
                result = this.close(flag, false);
                return buildResult(-2);
            }
            this.connector.setListener(this);
            
            // Session state is set and reset() clears the old session before listening starts, so
            // responses handled during the wait see the new host, port and tag.
            this.sessionReady = false;
            this.aborted = false;
            this.host = h;
            this.port = port;
            this.wantSwitchOn = switchOn;
            this.reset();
            this.startListening();
            
            // Waits up to 2000 ms for notification command 0.
            callback.waitFor(2000L);
            this.handshake = null;
            
            // Success needs the ticket to have succeeded and all three session values to be set.
            if (callback.isSuccess() && this.lastTagId != -1 && this.key != null && this.sessionKey != null) {
                result = this.getDeviceInfo(flag);
                if ((result.get("errorCode")).equals(0)) {
                    this.deviceName = this.phoneIdentity.getName();
                    this.sessionReady = true;
                } else {
                    result = this.close(flag, false);
                }
                return result;
            }
            // A timeout is retried while retries remain. Any other handshake failure returns the
            // code the listener set (-7 or -34), or -6 if none was set.
            dup = callback.isTimedOut();
            result = this.close(flag, false);
            
            if (!dup) {
                return buildResult(callback.getResult() != null ?
                    (int)callback.getResult() : -6
                );
            }
            if (retry == 0) {
                return buildResult(-4);
            }
            retry--;
        }
    }
    
    /**
     * Byte 0 is the reply category, byte 1 the reply data type, byte 2 the frame type and byte 3
     * the command id; the rest is payload. {1, 2, 0, 3} is the switch-state query with no payload.
     * On success the reply payload, result byte included, is returned as is.
     */
    @Override
    protected HashMap<String, Object> sendRawCommand(byte[] response, int flag) {
        if (response == null || response.length < 4) {
            return buildResult(-5);
        }
        byte[] params = new byte[response.length - 4];
        System.arraycopy(response, 4, params, 0, response.length - 4);
        
        CommandFrame request = sendRequest(
            (int)response[2], (int)response[3],
            params, (int)response[0], (int)response[1],
            flag
        );
        if (request.status == 0) {
            return buildResult(0, "param", request.payload);
        }
        return request.toResult();
    }
    
    /**
     * Routes download progress by task type. File updates are always passed on; thumbnail updates
     * are passed on only when the state is not DOWNLOADING.
     */
    @Override
    public void onMediaProgress(
        CameraConnection connection, final MediaTask task,
        long current, long total, DownloadState status
    ) {
        final CameraListener callback = this.cameraListener;
        if (callback != null) {
            if (task.type == MediaTask.MediaType.MEDIA_TYPE_FILE) {
                callback.onFileProgress(
                    task.tag, task.file, task.path, current, total, task.extra,
                    status
                );
            } else if (task.type == MediaTask.MediaType.MEDIA_TYPE_THUMB &&
                status != DownloadState.DOWNLOADING
            ) {
                callback.onThumbnailProgress(
                    task.tag, task.file, task.path, current, total, task.extra,
                    task.thumbnail, status
                );
            }
        }
    }
    
    @Override
    public void setListener(CameraListener callback) {
        this.cameraListener = callback;
    }
    
    @Override
    public void onConnectionLost() {
        // The camera dropped the link (close() does not come here). Nothing is torn down, so the
        // listener can call reconnect for the same camera.
        CameraListener listener = this.cameraListener;
        if (listener != null) {
            listener.onDisconnected();
        }
    }
    
    /// 缩略图下载：此连接不支持，直接回报
    @Override
    protected void downloadThumbnail(
        final Object tag, final File file, final String name,
        boolean abort, final int chunkSize, int flag
    ) {
        // The whole report is progress 0 of -1 with DOWNLOAD_NOT_SUPPORT, posted to the UI thread.
        UiThread.post(new Runnable() {
            @Override
            public void run() {
                MediaTask task = new MediaTask(
                    MediaTask.MediaType.MEDIA_TYPE_THUMB, tag, file, name
                );
                DownloadState state = DownloadState.DOWNLOAD_NOT_SUPPORT;
                onMediaProgress(
                    null, task, 0, -1, state
                );
            }
        });
    }
    
    /// 下载文件
    @Override
    protected void downloadFile(
        final Object tag, final File file, final String name,
        boolean abort, final int chunkSize, boolean socketParams2, int flag
    ) {
        // 建立下载链接
        String socketParams1 = String.format(Locale.ENGLISH,
            "http://%s%s", this.withHttpPort(host),
            MessageQueue.encodePath(name)
        );
        // The path is encoded by MessageQueue.encodePath and served on port - 2, or on the bare
        // host when the port is 9002.
        URL url = null;
        try {
            url = new URL(socketParams1);
        } catch (MalformedURLException e) {
            e.printStackTrace();
        }
        if (url == null || file == null || name == null) {
            // A missing file gives DOWNLOAD_FILE_CREATE_FAIL. A bad URL or a missing name gives
            // DOWNLOAD_SOURCE_NOT_FOUND.
            final DownloadState state = (file == null) ?
                DownloadState.DOWNLOAD_FILE_CREATE_FAIL :
                DownloadState.DOWNLOAD_SOURCE_NOT_FOUND;
            UiThread.post(new Runnable() {
                @Override
                public void run() {
                    MediaTask task = new MediaTask(
                        MediaTask.MediaType.MEDIA_TYPE_FILE, tag, file, name
                    );
                    onMediaProgress(
                        null, task, 0, -1, state
                    );
                }
            });
            return;
        }
        HttpFetcher socketParams3 = new HttpFetcher();
        
        // The timeout defaults to 10000 when flag is -1.
        connection.download(
            MediaTask.MediaType.MEDIA_TYPE_FILE, tag, file,
            name, abort, chunkSize, url, 1,
            socketParams2, ((int)flag) == -1 ? 10000 : flag,
            socketParams3
        );
    }

    /**
     * Sent on the first media connection with remember passed through.
     */
    @Override
    protected void sendCommand(String command, boolean remember, int token) {
        connection.send(null, null, command, remember, true);
    }

    /**
     * Support is asked of the second media connection.
     */
    @Override
    protected boolean isSupported(String command) {
        return connection2.supports(null, null, command);
    }

    /**
     * Builds a single stream entry named "main" and returns the list under "param". TCP transport
     * is requested for every port except 9002. The "rtsp_transport" branch of getParameter
     * reports the same rule, so change both together.
     */
    @Override
    protected HashMap<String, Object> getRtspStream(int token) {
        ArrayList<HashMap<String, Object>> streams = new ArrayList<>();
        HashMap<String, Object> stream = new HashMap<>();
        stream.put("description", "main");
        stream.put("param", "rtsp://" + withRtspPort(host) + "/live1.sdp");
        if (port != 9002) {
            stream.put("rtsp_transport", "tcp");
        }
        streams.add(stream);
        return buildResult(0, "param", streams);
    }

    /**
     * Reads one setting. Most names send a get command and parse the reply from offset 1, after
     * the result byte; that byte is checked only after parsing. Some names need no request: the
     * Wi-Fi credentials come from a full settings read, pip_style from enabled, rtsp_transport
     * from the port, and the four playback/download keys from playbackDownloadMask.
     */
    @Override
    protected HashMap<String, Object> getParameter(String setting, int token) {
        if (setting == null) {
            return buildResult(-5);
        }
        CommandFrame response = null;
        byte[] data = null;
        String param = null;
        if (setting.equals("status")) {
            response = sendSimpleRequest(24, null, 6, token);
            if (response.status == 0) {
                data = response.payload;
                param = parseSetting(setting, data, 1);
            }
        } else if (setting.equals("mode")) {
            response = sendSimpleRequest(7, null, 5, token);
            if (response.status == 0) {
                data = response.payload;
                param = parseSetting(setting, data, 1);
            }
        } else if (setting.equals("video_fisheye_mode")) {
            response = sendSimpleRequest(25, null, 7, token);
            if (response.status == 0) {
                data = response.payload;
                param = parseSetting(setting, data, 1);
            }
        } else if (setting.equals("video_resolution")) {
            response = sendSimpleRequest(26, null, 8, token);
            if (response.status == 0) {
                data = response.payload;
                param = parseSetting(setting, data, 1);
            }
        } else if (setting.equals("video_quality")) {
            return buildResult(-2);
        } else if (setting.equals("video_stamp")) {
            response = sendSimpleRequest(28, null, 10, token);
            if (response.status == 0) {
                data = response.payload;
                param = parseSetting(setting, data, 1);
            }
        } else if (setting.equals("video_cyclic")) {
            // When looping is on, a second command reads the duration, so the value is "off" or a
            // duration such as "3 min".
            response = sendSimpleRequest(29, null, 11, token);
            if (response.status == 0) {
                data = response.payload;
                param = parseSetting(setting, data, 1);
                if (param.equals("on")) {
                    response = sendSimpleRequest(30, null, 12, token);
                    if (response.status == 0) {
                        data = response.payload;
                        param = parseSetting("video_loop_record_duration", data, 1);
                    }
                }
            }
        } else if (setting.equals("video_audio")) {
            response = sendSimpleRequest(31, null, 13, token);
            if (response.status == 0) {
                data = response.payload;
                param = parseSetting(setting, data, 1);
            }
        } else if (setting.equals("video_wdr")) {
            response = sendSimpleRequest(32, null, 14, token);
            if (response.status == 0) {
                data = response.payload;
                param = parseSetting(setting, data, 1);
            }
        } else if (setting.equals("video_ev")) {
            response = sendSimpleRequest(33, null, 15, token);
            if (response.status == 0) {
                data = response.payload;
                param = parseSetting(setting, data, 1);
            }
        } else if (setting.equals("video_motion_det")) {
            response = sendSimpleRequest(34, null, 16, token);
            if (response.status == 0) {
                data = response.payload;
                param = parseSetting(setting, data, 1);
            }
        } else if (setting.equals("sensor_sensitivity")) {
            response = sendSimpleRequest(35, null, 17, token);
            if (response.status == 0) {
                data = response.payload;
                param = parseSetting(setting, data, 1);
            }
        } else if (setting.equals("auto_record")) {
            response = sendSimpleRequest(36, null, 18, token);
            if (response.status == 0) {
                data = response.payload;
                param = parseSetting(setting, data, 1);
            }
        } else if (setting.equals("video_delay_power_off")) {
            response = sendSimpleRequest(37, null, 19, token);
            if (response.status == 0) {
                data = response.payload;
                param = parseSetting(setting, data, 1);
            }
        } else if (setting.equals("video_timelapse")) {
            response = sendSimpleRequest(38, null, 20, token);
            if (response.status == 0) {
                data = response.payload;
                param = parseSetting(setting, data, 1);
                if (param.equals("on")) {
                    response = sendSimpleRequest(39, null, 21, token);
                    if (response.status == 0) {
                        data = response.payload;
                        param = parseSetting("video_time_lapse_interval", data, 1);
                    }
                }
            }
        } else if (setting.equals("photo_fisheye_mode")) {
            response = sendSimpleRequest(49, null, 23, token);
            if (response.status == 0) {
                data = response.payload;
                param = parseSetting(setting, data, 1);
            }
        } else if (setting.equals("photo_resolution")) {
            response = sendSimpleRequest(50, null, 24, token);
            if (response.status == 0) {
                data = response.payload;
                param = parseSetting(setting, data, 1);
            }
        } else if (setting.equals("photo_burst")) {
            response = sendSimpleRequest(51, null, 25, token);
            if (response.status == 0) {
                data = response.payload;
                param = parseSetting(setting, data, 1);
            }
        } else if (setting.equals("photo_quality")) {
            response = sendSimpleRequest(52, null, 26, token);
            if (response.status == 0) {
                data = response.payload;
                param = parseSetting(setting, data, 1);
            }
        } else if (setting.equals("photo_wdr")) {
            response = sendSimpleRequest(53, null, 27, token);
            if (response.status == 0) {
                data = response.payload;
                param = parseSetting(setting, data, 1);
            }
        } else if (setting.equals("photo_ev")) {
            response = sendSimpleRequest(54, null, 28, token);
            if (response.status == 0) {
                data = response.payload;
                param = parseSetting(setting, data, 1);
            }
        } else if (setting.equals("photo_stamp")) {
            response = sendSimpleRequest(55, null, 29, token);
            if (response.status == 0) {
                data = response.payload;
                param = parseSetting(setting, data, 1);
            }
        } else if (setting.equals("photo_selftimer")) {
            response = sendSimpleRequest(56, null, 30, token);
            if (response.status == 0) {
                data = response.payload;
                param = parseSetting(setting, data, 1);
            }
        } else if (setting.equals("camera_clock")) {
            response = sendSimpleRequest(63, null, 31, token);
            if (response.status == 0) {
                data = response.payload;
                param = parseSetting(setting, data, 1);
            }
        } else if (setting.equals("auto_poweroff")) {
            response = sendSimpleRequest(64, null, 32, token);
            if (response.status == 0) {
                data = response.payload;
                param = parseSetting(setting, data, 1);
            }
        } else if (setting.equals("auto_screen_poweroff")) {
            response = sendSimpleRequest(65, null, 33, token);
            if (response.status == 0) {
                data = response.payload;
                param = parseSetting(setting, data, 1);
            }
        } else if (setting.equals("language")) {
            response = sendSimpleRequest(66, null, 34, token);
            if (response.status == 0) {
                data = response.payload;
                param = parseSetting(setting, data, 1);
            }
        } else if (setting.equals("button_sound")) {
            response = sendSimpleRequest(67, null, 35, token);
            if (response.status == 0) {
                data = response.payload;
                param = parseSetting(setting, data, 1);
            }
        } else if (setting.equals("sensor_rotate")) {
            response = sendSimpleRequest(68, null, 36, token);
            if (response.status == 0) {
                data = response.payload;
                param = parseSetting(setting, data, 1);
            }
        } else if (setting.equals("wifi_ssid")) {
            // Answered from a full settings read. A missing tag gives -2.
            Object value = parseSettings(true, token).get("wifi_ssid");
            return value != null ? buildResult(0, "type", setting, "param", value) : buildResult(-2);
        } else if (setting.equals("wifi_password")) {
            Object value = parseSettings(true, token).get("wifi_password");
            return value != null ? buildResult(0, "type", setting, "param", value) : buildResult(-2);
        } else if (setting.equals("wifi")) {
            Object value = parseSettings(true, token).get("wifi");
            return value != null ? buildResult(0, "type", setting, "param", value) : buildResult(-2);
        } else if (setting.equals("battery_level")) {
            response = sendSimpleRequest(73, null, 41, token);
            if (response.status == 0) {
                data = response.payload;
                param = parseSetting(setting, data, 1);
            }
        } else if (setting.equals("card_status") || setting.equals("camera_total") || setting.equals("camera_free")) {
            // All three storage names share command 74, and parseSettingValue picks out its own
            // field from the reply.
            response = sendSimpleRequest(74, null, 42, token);
            if (response.status == 0) {
                data = response.payload;
                param = parseSetting(setting, data, 1);
            }
        } else if (setting.equals("format")) {
            return buildResult(0, "type", setting, "param", "");
        } else if (setting.equals("update_firmware")) {
            return buildResult(0, "type", setting, "param", "");
        } else if (setting.equals("camera_reset")) {
            return buildResult(0, "type", setting, "param", "");
        } else if (setting.equals("light_frequency")) {
            response = sendSimpleRequest(80, null, 47, token);
            if (response.status == 0) {
                data = response.payload;
                param = parseSetting(setting, data, 1);
            }
        } else if (setting.equals("wifi_station")) {
            // Without stationSettable, the combined value is an empty success and no request is
            // sent.
            if (!stationSettable) {
                return buildResult(0, "type", setting, "param", "");
            }
            HashMap<String, Object> wifi_station_ssid = getParameter("wifi_station_ssid", token);
            if (!wifi_station_ssid.get("errorCode").equals(0)) {
                return wifi_station_ssid;
            }
            HashMap<String, Object> wifi_station_password = getParameter("wifi_station_password", token);
            if (!wifi_station_password.get("errorCode").equals(0)) {
                return wifi_station_password;
            }
            return buildResult(0, "type", setting, "param", wifi_station_ssid.get("param")+"|"+wifi_station_password.get("param"));
        } else if (setting.equals("wifi_station_ssid")) {
            if (!stationSettable)  {
                return buildResult(0, "type", setting, "param", "");
            }
            response = sendSimpleRequest(98, null, 54, token);
            if (response.status == 0) {
                data = response.payload;
                param = parseSetting(setting, data, 1);
            }
        } else if (setting.equals("wifi_station_password")) {
            if (!stationSettable) {
                return buildResult(0, "type", setting, "param", "");
            }
            response = sendSimpleRequest(99, null, 55, token);
            if (response.status == 0) {
                data = response.payload;
                param = parseSetting(setting, data, 1);
            }
        } else if(setting.equals("rtmp_stream_id")){
            response = sendSimpleRequest(83, null, 50, token);
            if (response.status == 0) {
                data = response.payload;
                param = parseSetting(setting, data, 1);
            }
        } else if (setting.equals("rtmp_enable")) {
            // Without rtmpEnableReadable, the value is empty. Otherwise rtmp_status must parse
            // into at least two '|'-separated fields. The result is "off" when the first field is
            // "off" or the second is "disconnect", and "on" in every other case.
            if (!rtmpEnableReadable) {
                return buildResult(0, "type", setting, "param", "");
            }
            HashMap<String, Object> rtmp_status = getParameter("rtmp_status", token);
            if (!rtmp_status.get("errorCode").equals(0)) {
                return rtmp_status;
            }
            String[] rtmpStatus = ((String) rtmp_status.get("param")).split("\\|");
            return buildResult(0, "type", setting, "param", ((rtmpStatus[0].equals("off"))||(rtmpStatus[1].equals("disconnect")))?"off":"on");
        } else if (setting.equals("dual_mode")) {
            response = sendSimpleRequest(87, null, 53, token);
            if (response.status == 0) {
                data = response.payload;
                param = parseSetting(setting, data, 1);
            }
        } else if (setting.equals("pip_style")) {
            // enabled true gives code 0, which reads "1T1F"; false gives code 1, which reads
            // "2T2F".
            return buildResult(0, "type", setting, "param", formatValue(setting, (!enabled)?1:0));
        } else if((setting.equals("rtmp_stream_id_youtube"))||
                (setting.equals("rtmp_stream_id_facebook"))||
                (setting.equals("rtmp_stream_id_easylive"))){
            return buildResult(0, "type", setting, "param", "");
        } else if(setting.equals("rtmp_status")){
            response = sendSimpleRequest(92, null, 57, token);
            if (response.status == 0) {
                data = response.payload;
                param = parseSetting(setting, data, 1);
            }
        } else if(setting.equals("wifi_mode")){
            // Without wifiModeReadable the mode comes from phoneIdentity, with no request sent.
            // It is "ap" when the reported gateway equals host, "station" for any other gateway,
            // and -3 when no gateway is known. phoneIdentity must be set before this branch runs.
            // Only when wifiModeReadable is set is request 97 sent.
            if(!wifiModeReadable)
			{
				String status_gateway = phoneIdentity.getGateway();
				if(status_gateway == null)
					return buildResult(-3);
				else if (status_gateway.equals(host))
					return buildResult(0, "type", setting, "param", "ap");
				else
					return buildResult(0, "type", setting, "param", "station");
			}
            response = sendSimpleRequest(97, null, 58, token);
            if (response.status == 0) {
                data = response.payload;
                param = parseSetting(setting, data, 1);
            }
        } else if(setting.equals("bonjour_discovery_name")){
            response = sendSimpleRequest(96, null, 59, token);
            if (response.status == 0) {
                data = response.payload;
                param = parseSetting(setting, data, 1);
            }
        } else if(setting.equals("p2p_enable")){
            // Derived from p2p_status the same way rtmp_enable is derived from rtmp_status: "off"
            // or "disconnect" reads "off".
            HashMap<String, Object> p2p_status = getParameter("p2p_status", token);
            if (!p2p_status.get("errorCode").equals(0)) {
                return p2p_status;
            }
            String[] p2pStatus = ((String) p2p_status.get("param")).split("\\|");
            return buildResult(0, "type", setting, "param", ((p2pStatus[0].equals("off"))||(p2pStatus[1].equals("disconnect")))?"off":"on");
        } else if(setting.equals("p2p_uid")){
            response = sendSimpleRequest(100, null, 60, token);
            if (response.status == 0) {
                data = response.payload;
                param = parseSetting(setting, data, 1);
            }
        } else if(setting.equals("p2p_status")){
            response = sendSimpleRequest(103, null, 62, token);
            if (response.status == 0) {
                data = response.payload;
                param = parseSetting(setting, data, 1);
            }
        } else if(setting.equals("stitching_mode")){
            response = sendSimpleRequest(107, null, 64, token);
            if (response.status == 0) {
                data = response.payload;
                param = parseSetting(setting, data, 1);
            }
        } else if(setting.equals("rtsp_transport")){
            // Same rule as getRtspStream: TCP for any port other than 9002.
            return buildResult(0, "type", setting, "param", (port != 9002)?"tcp":"udp");
        } else if(setting.equals("p2p_domain_otus")){
            // Counts below 0x6e get a fixed domain string without a request.
            if (!otusDomainSupported) {
                return buildResult(0, "type", setting, "param", "p2p-lb.example");
            }
            response = sendSimpleRequest(109, null, 66, token);
            if (response.status == 0) {
                data = response.payload;
                param = parseSetting(setting, data, 1);
            }
        } else if(setting.equals("p2p_domain_otus_china")){
            response = sendSimpleRequest(116, null, 71, token);
            if (response.status == 0) {
                data = response.payload;
                param = parseSetting(setting, data, 1);
            }
        } else if(setting.equals("push_notification")){
            response = sendSimpleRequest(111, null, 67, token);
            if (response.status == 0) {
                data = response.payload;
                param = parseSetting(setting, data, 1);
            }
        } else if(setting.equals("device_location")){
            response = sendSimpleRequest(113, null, 68, token);
            if (response.status == 0) {
                data = response.payload;
                param = parseSetting(setting, data, 1);
            }
        } else if(setting.equals("wifi_online_playback_enable")) {
            // These four keys are answered from playbackDownloadMask without contacting the
            // camera.
            return buildResult(0, "type", setting, "param", ((playbackDownloadMask & 1) != 0)?"on":"off");
        } else if(setting.equals("wifi_download_file_enable")) {
            return buildResult(0, "type", setting, "param", ((playbackDownloadMask & 2) != 0)?"on":"off");
        } else if(setting.equals("p2p_online_playback_enable")) {
            return buildResult(0, "type", setting, "param", ((playbackDownloadMask & 4) != 0)?"on":"off");
        } else if(setting.equals("p2p_download_file_enable")) {
            return buildResult(0, "type", setting, "param", ((playbackDownloadMask & 8) != 0)?"on":"off");
        } else if(setting.equals("video_fps")) {
            response = sendSimpleRequest(120, null, 73, token);
            if (response.status == 0) {
                data = response.payload;
                param = parseSetting(setting, data, 1);
            }
        } else if(setting.equals("back_video_resolution")) {
            response = sendSimpleRequest(122, null, 74, token);
            if (response.status == 0) {
                data = response.payload;
                param = parseSetting(setting, data, 1);
            }
        } else if(setting.equals("back_mirror")) {
            response = sendSimpleRequest(124, null, 75, token);
            if (response.status == 0) {
                data = response.payload;
                param = parseSetting(setting, data, 1);
            }
        } else if(setting.equals("volume")) {
            response = sendSimpleRequest(126, null, 76, token);
            if (response.status == 0) {
                data = response.payload;
                param = parseSetting(setting, data, 1);
            }
        }
        // A transport failure takes precedence over any parsed value.
        if (response != null && response.status != 0) {
            return buildResult(response.status);
        }
        if (!(data == null || param == null)) {
            // A non-zero result byte turns a parsed value into an error.
            int errorCode = toErrorCode(data[0]);
            return (errorCode == 0) ? buildResult(0, "type", setting, "param", param) : buildResult(errorCode);
        }
        // Reached for names with no branch, or when parsing gave no value. A name marked "setonly"
        // in permissions reads as an empty success; any other name gets -5.
        String opt = permissions.get(setting);
        return (opt != null && opt.equals("setonly")) ? buildResult(0, "type", setting, "param", "") : buildResult(-5);
    }

    /**
     * Builds the HTTP URL for a file without contacting the camera. Only a null source fails.
     */
    @Override
    protected HashMap<String, Object> getFileUrl(String source, String destination, int token) {
        if (source == null) {
            return buildResult(-5);
        }
        return buildResult(0, "param", String.format(Locale.ENGLISH, "http://%s%s", withHttpPort(host), MessageQueue.encodePath(source)));
    }

    /**
     * Command 8 with payload 1 starts recording (stopRecording sends 0), reply key "1,6". A -4
     * result becomes -15 when a follow-up read shows the card removed.
     */
    @Override
    protected HashMap<String, Object> startRecording(int token) {
        CommandFrame response = sendSimpleRequest(8, new byte[]{(byte) 1}, 6, token);
        if (response.status != 0) {
            return response.toResult();
        }
        int errorCode = toErrorCode(response.payload[0]);
        if (errorCode == -4) {
            HashMap<String, Object> e = getParameter("card_status", token);
            if (e.get("errorCode").equals(Integer.valueOf(0))) {
                if (e.get("param").equals("removed")) {
                    errorCode = -15;
                }
            }
        }
        return buildResult(errorCode);
    }

    /**
     * Describes one setting's options as a ';'-terminated list plus a permission (readonly,
     * settable or setonly), and adds length and character limits for text settings. Lists are
     * built with formatValue from the codes the camera would send, or taken from the support lists
     * loaded at connect. A setting whose list was never loaded falls through to -5.
     */
    @Override
    protected HashMap<String, Object> getSettingInfo(String settingName, int timeoutMs)
    {
        if (settingName == null)
            return buildResult(-5, new Object[] {});

        String result = "";
        if (settingName.equals("status")) {
            // Codes 0 and 1 give "idle;record;".
            for (int i = 0; i < 2; i++) {
                result += formatValue(settingName, i) + ";";
            }
            return buildResult(0, "type", settingName, "param", result, "permission", "readonly");
        }
        if (settingName.equals("mode")) {
            // With the default mask of 3 this offers "video;photo;".
            if ((captureModeMask & 1) != 0) {
                result += formatValue(settingName, 0) + ";";
            }
            if ((captureModeMask & 2) != 0) {
                result += formatValue(settingName, 2) + ";";
            }
            return buildResult(0, "type", settingName, "param", result, "permission", "settable");
        }
        if (settingName.equals("video_fisheye_mode")) {
            // Each set bit of the mask enables the mode with that index
            for (int i = 0; i < 16; i += 1) {
                if ((videoFisheyeModeMask & 1 << i) != 0) {
                    result += formatValue(settingName, i) + ";";
                }
            }
            return buildResult(0, "type", settingName, "param", result, "permission", "settable");
        }
        if (settingName.equals("video_resolution")) {
            if (videoResolutions != null) {
                // Empty strings left by a trailing separator in the split are skipped.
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
            // When loopDurationOptions is set, its raw strings are the options. Otherwise fixed durations
            // are formatted under the key video_loop_record_duration, not under this setting's
            // name.
            if (loopDurationOptions != null) {
                for (int i = 0; i < loopDurationOptions.length; i++) {
                    if (!loopDurationOptions[i].equals("")) {
                        result += loopDurationOptions[i] + ";";
                    }
                }
            } else {
                // Without a loaded list, the fixed options are "off;1 min;3 min;5 min;".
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
        if (settingName.equals("video_ev")) {
            // Tenths from +20 to -20 give "+2.0;+1.7;…;0.0;…;-2.0;". The same codes come back from
            // encodeSetting.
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
            // Codes 0-4 give "off;level1;level2;level3;level4;".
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
            // Gives "off;3 sec;5 sec;10 sec;".
            result = formatValue(settingName, 0) + ";" +
                    formatValue(settingName, 3) + ";" +
                    formatValue(settingName, 5) + ";" +
                    formatValue(settingName, 10) + ";";
            return buildResult(0, "type", settingName, "param", result, "permission", "settable");
        }
        if (settingName.equals("video_timelapse")) {
            // Options are formatted under the interval key: "off;1 sec;2 sec;5 sec;10 sec;30 sec;1
            // min;".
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
                if ((photoFisheyeModeMask & 1 << i) != 0) {
                    result += formatValue(settingName, i) + ";";
                }
            }
            return buildResult(0, "type", settingName, "param", result, "permission", "settable");
        }
        // formatValue with index i resolves through photoResolutions, so the options are the
        // list's own entries.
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
            // A count of 1 reads "off", giving "off;3;5;10;".
            result = formatValue(settingName, 1) + ";" +
                    formatValue(settingName, 3) + ";" +
                    formatValue(settingName, 5) + ";" +
                    formatValue(settingName, 10) + ";";
            return buildResult(0, "type", settingName, "param", result, "permission", "settable");
        }
        if (settingName.equals("photo_quality")) {
            // Gives "super fine;fine;normal;".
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
            // Gives "off;3 sec;5 sec;10 sec;".
            result = formatValue(settingName, 0) + ";" +
                    formatValue(settingName, 3) + ";" +
                    formatValue(settingName, 5) + ";" +
                    formatValue(settingName, 10) + ";";
            return buildResult(0, "type", settingName, "param", result, "permission", "settable");
        }
        if (settingName.equals("camera_clock")) {
            return buildResult(0, "type", settingName, "param", "yyyy-MM-dd HH:mm:ss", "permission", "settable");
        }
        if (settingName.equals("auto_poweroff")) {
            // Gives "off;1 min;3 min;5 min;". auto_screen_poweroff below uses the same values.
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
        // limit_length is "min-max" in characters, and limit_character lists every allowed
        // character.
        if (settingName.equals("wifi_ssid")) {
            return buildResult(0, "type", settingName, "param", "", "permission", "settable",
                    "limit_length", "1-16", "limit_character", "0123456789abcdefghijklmnopqrstuvwxyzABCDEFGHIJKLMNOPQRSTUVWXYZ_-: ");
        }
        if (settingName.equals("wifi_password")) {
            return buildResult(0, "type", settingName, "param", "", "permission", "settable",
                    "limit_length", "8-16", "limit_character", "0123456789abcdefghijklmnopqrstuvwxyzABCDEFGHIJKLMNOPQRSTUVWXYZ");
        }
        // Limits for the combined value are joined with '|' in the same order as "ssid|password".
        if (settingName.equals("wifi")) {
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
        // With customStationCharset the SSID part of limit_character is empty, leaving only the
        // password set after the '|'.
        if (settingName.equals("wifi_station")) {
            return buildResult(0, "type", settingName, "param", "ssid|password", "permission",
                    (stationSettable ? "settable" : "setonly"), "limit_length", "1-32|8-32",
                    "limit_character", (customStationCharset ? "" : " !\"#$%&'()*+,-./0123456789:;<=>?@ABCDEFGHIJKLMNOPQRSTUVWXYZ[\\]^_`abcdefghijklmnopqrstuvwxyz{}~")
                    + "|" + " !\"#$%&'()*+,-./0123456789:;<=>?@ABCDEFGHIJKLMNOPQRSTUVWXYZ[\\]^_`abcdefghijklmnopqrstuvwxyz{}~",
                    "allow_empty_password", true);
        }
        if (settingName.equals("wifi_station_ssid")) {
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
            // Only with rtmpEnableSettable is the off/on choice offered. Otherwise it is setonly with
            // no options.
            if (rtmpEnableSettable) {
                return buildResult(0, "type", settingName, "param", "off;on;", "permission", "settable");
            }
            return buildResult(0, "type", settingName, "param", "", "permission", "setonly");
        }
        // Codes 0 and 1 give "1T1F;2T2F;".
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
        // p2p_enable and back_mirror share the plain "off;on;" list.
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
        // These three are joined by else-if, so a matching name with no loaded list reaches the -5
        // below. The same happens to video_resolution, photo_resolution and language above.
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
                for (String s : fpsOptions)
                    if (!s.equals(""))
                        result += s + ";";
                return buildResult(0, "type", settingName, "param", result, "permission", "settable");
            }
        }

        return buildResult(-5, new Object[] {});
    }

    @Override
    protected HashMap<String, Object> stopRecording(int timeoutMs)
    {
        // Same command as startRecording with payload 0, but without the card-status refinement.
        CommandFrame frame = sendSimpleRequest(0x08, new byte[] { 0 }, 6, timeoutMs);
        if (frame.status == 0) {
            return buildResult(toErrorCode(frame.payload[0]));
        }
        return frame.toResult();
    }

    /**
     * Sends 128 bytes: the parent folder name and the file name, each zero-padded to 64. A file
     * directly in the "vrecord" folder sends an empty folder, and "/vrecord/x/a.jpg" gives folder
     * "x" and name "a.jpg".
     */
    @Override
    protected HashMap<String, Object> sendFilePath(String filePath, int timeoutMs)
    {
        if (filePath == null)
            return buildResult(-5);

        File file = new File(filePath);
        String dir = file.getParentFile().getName();
        if (dir.equals("/vrecord/".replace("/", "")))
            dir = "";
        String name = file.getName();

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
    public void reconnect() {
        // The attempt ticket is kept in reconnectTicket so that it can be cancelled from outside.
        // Cancellation is checked before connecting, right after connecting and when the connect
        // fails. Every exit clears reconnectTicket.
        final CommandTimer ticket = new CommandTimer();
        reconnectTicket = ticket;

        new Thread(new Runnable() {
            @Override
            public void run() {
                // Up to three attempts, each after a 500 ms pause.
                for (int i = 0; i < 3; i++) {

                    try {
                        Thread.sleep(500);
                    } catch (InterruptedException e) {
                        e.printStackTrace();
                    }

                    // Each attempt gets its own reply ticket, held in handshake only while it is
                    // being waited on.
                    CommandTimer t = new CommandTimer();
                    handshake = t;

                    sender.flush();

                    if (ticket.isCancelled()) {
                        reconnectTicket = null;
                        return;
                    }

                    // Give up as soon as the reported name differs from the expected one
                    String name = phoneIdentity.getName();
                    if (name != null && !name.equals(deviceName))
                        break;

                    // Both the connect and the handshake wait use HEARTBEAT_TIMEOUT.
                    if (connector.connect(host, port, HEARTBEAT_TIMEOUT)) {
                        if (ticket.isCancelled()) {
                            reconnectTicket = null;
                            close(15000, false);
                            return;
                        }
                        // A link that a setting closed has no reader and its session is ended:
                        // both come back with the new link.
                        aborted = false;
                        startListening();
                        t.waitFor(HEARTBEAT_TIMEOUT);
                        handshake = null;

                        // An attempt counts only if the reply ticket finished, a tag id was
                        // recorded and both key arrays are set, and the camera's settings were
                        // read again as on connect (a close forgets them). Otherwise the attempt
                        // failed and the loop retries.
                        if (t.isDone() && lastTagId != -1 && key != null && sessionKey != null && getDeviceInfo(-1).get("errorCode").equals(0)) {
                            reconnectTicket = null;
                            ticket.succeed();
                            if (cameraListener != null)
                                cameraListener.notifyComplete();
                            return;
                        }
                    } else if (ticket.isCancelled()) {
                        reconnectTicket = null;
                        return;
                    }
                }

                // Reached after three failed attempts or a name change. The ticket fails and the
                // session is closed with connectWanted kept.
                reconnectTicket = null;
                ticket.fail();
                close(0, false);
                if (cameraListener != null) {
                    // cameraListener is cleared before notifying, so this failure is reported to the
                    // listener only once.
                    CameraListener listener = cameraListener;
                    cameraListener = null;
                    listener.notifyFailed();
                }
            }
        }).start();
    }

    /**
     * Uses the same query as getParameter("status"), command 0x18 with reply key "1,6". Byte 1 is
     * the status byte, and the number runs from byte 2 to the end: {0, 1, 30, 0} gives "30".
     */
    @Override
    protected HashMap<String, Object> getRecordingTime(int timeoutMs) {
        CommandFrame frame = sendSimpleRequest(0x18, null, 6, timeoutMs);
        if (frame.status == 0) {
            byte[] payload = frame.payload;
            int result = toErrorCode(payload[0]);
            if (result == 0) {
                return buildResult(result, "param", String.valueOf(readLittleEndianInt(payload, 2, payload.length - 2)));
            }
            return buildResult(result);
        }
        return frame.toResult();
    }

    /**
     * Any non-null name is accepted without contacting the camera.
     */
    @Override
    protected HashMap<String, Object> checkSettingValue(String settingName, int timeoutMs) {
        if (settingName == null)
            return buildResult(-5);
        return buildResult(0);
    }

    /**
     * Takes a photo and, for bursts, waits for the camera's notices. Returns -13 while another
     * capture is waiting. Burst and self-timer are read first; -2 from either means the setting is
     * absent and counts as none, and other errors abort.
     */
    @Override
    protected HashMap<String, Object> takePhoto(int timeoutMs) {
        int errorCode;
        int delayMs;

        if (captureToken != null)
            return buildResult(-13);

        HashMap<String, Object> result = getParameter("photo_burst", timeoutMs);
        if (result.get("errorCode").equals(0)) {
            Object burstValue = result.get("param");
            if (burstValue != null && !burstValue.equals("off")) {
                try {
                    if (Integer.parseInt(burstValue.toString()) > 0)
                        captureToken = new CommandTimer();
                } catch (NumberFormatException e) {}
            }
        } else if (!result.get("errorCode").equals(-2)) {
            return result;
        }

        result = getParameter("photo_selftimer", timeoutMs);
        if (result.get("errorCode").equals(0)) {
            Object selfTimerValue = result.get("param");
            if (selfTimerValue != null && !selfTimerValue.equals("off")) {
                // The self-timer string is re-encoded to get seconds: "5 sec" gives {5}, which
                // adds 5000 ms to the first wait.
                byte[] timerBytes = encodeSetting("photo_selftimer", selfTimerValue.toString());
                delayMs = timerBytes != null
                        ? readLittleEndianInt(timerBytes, 0, timerBytes.length) * 1000
                        : 0;
            } else {
                delayMs = 0;
            }
        } else if (result.get("errorCode").equals(-2)) {
            delayMs = 0;
        } else {
            captureToken = null;
            return result;
        }

        // Command 0x28 with reply key "1,22".
        CommandFrame frame = sendSimpleRequest(0x28, null, 22, timeoutMs);
        if (frame.status == 0) {
            errorCode = toErrorCode(frame.payload[0]);
            if (errorCode == 0) {
                // Wait for every shot of a burst; the self-timer delay only applies to the first
                CommandTimer token;
                // If the token is neither timed out nor done after a wait, a new token replaces it
                // and the wait repeats without the self-timer delay.
                while ((token = captureToken) != null) {
                    token.waitFor((timeoutMs == -1 ? 15000 : timeoutMs) + delayMs);
                    if (captureToken.isTimedOut()) {
                        errorCode = -4;
                        break;
                    }
                    if (captureToken.isDone()) {
                        break;
                    }
                    captureToken = new CommandTimer();
                    delayMs = 0;
                }
            } else if (errorCode == -4) {
                HashMap<String, Object> statusResult = getParameter("card_status", timeoutMs);
                if (statusResult.get("errorCode").equals(0) && statusResult.get("param").equals("removed"))
                    errorCode = -15;
            }
        } else {
            captureToken = null;
            return frame.toResult();
        }

        // Cleared on every exit after the send, so the next takePhoto is allowed.
        captureToken = null;

        return buildResult(errorCode);
    }

    @Override
    protected void sendCommand(String url, int timeoutMs) {
        connection2.send(null, null, url, true, false);
    }

    @Override
    protected HashMap<String, Object> unsupportedCommand(int timeoutMs) {
        // -2 is the same code that takePhoto treats as a missing setting.
        return buildResult(-2);
    }

    /**
     * Sends command 0x69 only at counts of 0x6a or more. Lower counts get -2.
     */
    @Override
    protected HashMap<String, Object> fetchStatus(int param){
        if (commandCount >= 0x6a) {
            CommandFrame frame = sendSimpleRequest(0x69, null, 0x3f, param);
            return frame.status == 0 ? buildResult(toErrorCode(frame.payload[0])) : frame.toResult();
        }

        return buildResult(-2);
    }

    /**
     * fetchMode, fetchVersion and fetchPower send nothing and report success.
     */
    @Override
    protected HashMap<String, Object> fetchMode(int param) {
        return buildResult(0);
    }

    @Override
    protected HashMap<String, Object> fetchVersion(int param) {
        return buildResult(0);
    }

    @Override
    protected HashMap<String, Object> fetchPower(int param) {
        return buildResult(0);
    }

    @Override
    public void acknowledgeEvent(int id) {
        // Events 0x22 and 0x3b both stop closeTimer, which ends the wait in postEvent once the app
        // has handled them.
        if (id == 0x22 || id == 0x3b) {
            if (closeTimer != null) {
                closeTimer.stop();
            }
        }
    }

    /**
     * Collects every setting value for the connect-time snapshot: a non-initial settings read, the
     * status tags, then extra reads gated on commandCount and feature masks. A -2 from an extra
     * read only leaves that key out; other errors abort with that result. Capability flags used by
     * getParameter and applyOption are assigned along the way, before the reads that depend on
     * them.
     */
    protected HashMap<String, Object> fetchAllParams(int param) {
        HashMap<String, Object> result = buildResult(0);
        HashMap<String, Object> temp = parseSettings(false, param);
        if (!temp.get("errorCode").equals(0)) return temp;
        result.putAll(temp);

        temp = getStatusTags(param);
        if (!temp.get("errorCode").equals(0)) return temp;
        result.putAll(temp);

        // At 0x40 or more, camera_clock is read when the settings reply did not include it.
        if (commandCount >= 0x40 && !result.containsKey("camera_clock")) {
            temp = getParameter("camera_clock", param);
            if (temp.get("errorCode").equals(0)) {
                result.put("camera_clock", temp.get("param"));
            } else if (!temp.get("errorCode").equals(-2)) {
                return temp;
            }
        }

        if (commandCount >= 0x24 && !result.containsKey("sensor_sensitivity")) {
            temp = getParameter("sensor_sensitivity", param);
            if (temp.get("errorCode").equals(0)) {
                result.put("sensor_sensitivity", temp.get("param"));
            } else if (!temp.get("errorCode").equals(-2)) {
                return temp;
            }
        }

        // Action-only settings get empty values so they appear in the list. Counts of 0x4c, 0x4d
        // and 0x4e enable format, update_firmware and camera_reset.
        if (commandCount >= 0x4c && !result.containsKey("format")) {
            result.put("format", "");
        }

        if (commandCount >= 0x4d && !result.containsKey("update_firmware")) {
            result.put("update_firmware", "");
        }

        if (commandCount >= 0x4e && !result.containsKey("camera_reset")) {
            result.put("camera_reset", "");
        }

        // Both flags are set before the station reads below, which depend on them.
        this.customStationCharset = commandCount >= 0x5b;
        this.stationSettable = commandCount >= 0x64;

        // At 0x53 or more the three station keys are listed, empty unless stationSettable allows
        // reading them. The combined key is filled only when both parts were read.
        if (commandCount >= 0x53 && !result.containsKey("wifi_station")
                && !result.containsKey("wifi_station_ssid")
                && !result.containsKey("wifi_station_password")) {
            result.put("wifi_station", "");
            result.put("wifi_station_ssid", "");
            result.put("wifi_station_password", "");
            if (this.stationSettable) {
                Object stationSsid = getParameter("wifi_station_ssid", param).get("param");
                if (stationSsid != null) result.put("wifi_station_ssid", stationSsid);
                Object stationPassword = getParameter("wifi_station_password", param).get("param");
                if (stationPassword != null) result.put("wifi_station_password", stationPassword);
                if (stationSsid != null && stationPassword != null) {
                    result.put("wifi_station", stationSsid + "|" + stationPassword);
                }
            }
        }

        // pip_style is read only in "2s2s", where getDeviceInfo has just written it.
        if (commandCount >= 0x59 && dualMode.equals("2s2s") && !result.containsKey("pip_style")) {
            temp = getParameter("pip_style", param);
            if (temp.get("errorCode").equals(0)) {
                result.put("pip_style", temp.get("param"));
            } else if (!temp.get("errorCode").equals(-2)) {
                return temp;
            }
        }

        // Assigned before the wifi_mode read, so getParameter chooses between command 97 and the
        // gateway comparison.
        this.wifiModeReadable = commandCount >= 0x62;

        if (commandCount >= 0x5f && !result.containsKey("wifi_mode")) {
            temp = getParameter("wifi_mode", param);
            if (temp.get("errorCode").equals(0)) {
                result.put("wifi_mode", temp.get("param"));
            } else if (!temp.get("errorCode").equals(-2)) {
                return temp;
            }
        }

        if (commandCount >= 0x61 && !result.containsKey("bonjour_discovery_name")) {
            temp = getParameter("bonjour_discovery_name", param);
            if (temp.get("errorCode").equals(0)) {
                result.put("bonjour_discovery_name", temp.get("param"));
            } else if (!temp.get("errorCode").equals(-2)) {
                return temp;
            }
        }

        // Non-default ports add rtsp_transport, which reads "tcp".
        if (this.port != 9002 && !result.containsKey("rtsp_transport")) {
            temp = getParameter("rtsp_transport", param);
            if (temp.get("errorCode").equals(0)) {
                result.put("rtsp_transport", temp.get("param"));
            } else if (!temp.get("errorCode").equals(-2)) {
                return temp;
            }
        }

        if (commandCount >= 0x70 && !result.containsKey("push_notification")) {
            temp = getParameter("push_notification", param);
            if (temp.get("errorCode").equals(0)) {
                result.put("push_notification", temp.get("param"));
            } else if (!temp.get("errorCode").equals(-2)) {
                return temp;
            }
        }

        if (commandCount >= 0x72 && !result.containsKey("device_location")) {
            temp = getParameter("device_location", param);
            if (temp.get("errorCode").equals(0)) {
                result.put("device_location", temp.get("param"));
            } else if (!temp.get("errorCode").equals(-2)) {
                return temp;
            }
        }

        // playbackDownloadMask bits 0 to 3 control the wifi playback, wifi download, p2p playback and p2p
        // download keys. A clear bit forces the key to "off". The default 15 sets all four bits,
        // so nothing is forced off.
        if ((this.playbackDownloadMask & 1) == 0 && !result.containsKey("wifi_online_playback_enable")) {
            result.put("wifi_online_playback_enable", "off");
        }

        if ((this.playbackDownloadMask & 2) == 0 && !result.containsKey("wifi_download_file_enable")) {
            result.put("wifi_download_file_enable", "off");
        }

        // The whole p2p group is gated on bit 0 of p2pFeatureMask, which is set by the default 1.
        if ((this.p2pFeatureMask & 1) != 0) {
            if (commandCount >= 0x66 && !result.containsKey("p2p_uid")) {
                temp = getParameter("p2p_uid", param);
                if (temp.get("errorCode").equals(0)) {
                    result.put("p2p_uid", temp.get("param"));
                } else if (!temp.get("errorCode").equals(-2)) {
                    return temp;
                }
            }

            if (commandCount >= 0x68 && !result.containsKey("p2p_status")) {
                temp = getParameter("p2p_status", param);
                if (temp.get("errorCode").equals(0)) {
                    result.put("p2p_status", temp.get("param"));
                } else if (!temp.get("errorCode").equals(-2)) {
                    return temp;
                }
            }

            if (commandCount >= 0x69 && !result.containsKey("p2p_enable")) {
                temp = getParameter("p2p_enable", param);
                if (temp.get("errorCode").equals(0)) {
                    result.put("p2p_enable", temp.get("param"));
                } else if (!temp.get("errorCode").equals(-2)) {
                    return temp;
                }
            }

            // Set before the domain read, so counts below 0x6e return the fixed domain.
            this.otusDomainSupported = commandCount >= 0x6e;

            if (!result.containsKey("p2p_domain_otus")) {
                temp = getParameter("p2p_domain_otus", param);
                if (temp.get("errorCode").equals(0)) {
                    result.put("p2p_domain_otus", temp.get("param"));
                } else if (!temp.get("errorCode").equals(-2)) {
                    return temp;
                }
            }

            if (commandCount >= 0x73 && !result.containsKey("p2p_password")) {
                result.put("p2p_password", "");
            }

            // Also decides the stream-key command and length field used by applyOption and
            // encodeSetting.
            this.longStreamKeys = commandCount >= 0x75;

            if (this.longStreamKeys && !result.containsKey("p2p_domain_otus_china")) {
                temp = getParameter("p2p_domain_otus_china", param);
                if (temp.get("errorCode").equals(0)) {
                    result.put("p2p_domain_otus_china", temp.get("param"));
                } else if (!temp.get("errorCode").equals(-2)) {
                    return temp;
                }
            }

            if ((this.playbackDownloadMask & 4) == 0 && !result.containsKey("p2p_online_playback_enable")) {
                result.put("p2p_online_playback_enable", "off");
            }

            if ((this.playbackDownloadMask & 8) == 0 && !result.containsKey("p2p_download_file_enable")) {
                result.put("p2p_download_file_enable", "off");
            }
        }

        // Runs for counts below 0x77, or when the settings reply carried an rtmp_status tag.
        if (commandCount < 0x77 || result.containsKey("rtmp_status")) {
            // rtmpServiceMask bits 1, 2 and 4 select the services. The default 7 enables all three.
            boolean hasYouTubeFeature = (this.rtmpServiceMask & 1) != 0;
            boolean hasEasyLiveFeature = (this.rtmpServiceMask & 2) != 0;
            boolean hasFacebookFeature = (this.rtmpServiceMask & 4) != 0;

            if (commandCount >= 0x56 && hasYouTubeFeature) {
                temp = getParameter("rtmp_stream_id", param);
                if (temp.get("errorCode").equals(0)) {
                    result.put("rtmp_stream_id", temp.get("param"));
                } else if (!temp.get("errorCode").equals(-2)) {
                    return temp;
                }
            }

            // At 0x5c or more, each enabled service bit lists its stream-key setting with an empty
            // value.
            if (commandCount >= 0x5c) {
                if (hasYouTubeFeature) {
                    result.put("rtmp_stream_id_youtube", "");
                }
                if (hasEasyLiveFeature) {
                    result.put("rtmp_stream_id_easylive", "");
                }
                if (hasFacebookFeature) {
                    result.put("rtmp_stream_id_facebook", "");
                }
            }

            this.rtmpStatusSupported = commandCount >= 0x5d;

            if (this.rtmpStatusSupported) {
                temp = getParameter("rtmp_status", param);
                if (temp.get("errorCode").equals(0)) {
                    String rtmpStatus = (String) temp.get("param");
                    result.put("rtmp_status", rtmpStatus);
                    String[] statusFields = rtmpStatus.split("\\|");
                    // An "off" service or a "disconnect" state reads "off"; anything else reads
                    // "on".
                    boolean isTransmitting = !statusFields[0].equals("off") && !statusFields[1].equals("disconnect");
                    result.put("rtmp_enable", isTransmitting ? "on" : "off");
                } else if (temp.get("errorCode").equals(-2)) {
                    result.put("rtmp_enable", "");
                } else {
                    return temp;
                }
            } else if (commandCount >= 0x56) {
                result.put("rtmp_enable", "");
            }

            // Both flags are assigned at the end of this block, so they keep earlier values when
            // the block is skipped.
            this.rtmpEnableSettable = commandCount >= 0x5e;
            this.rtmpEnableReadable = commandCount >= 0x74;
        }

        return result;
    }

    /**
     * Command 2 with payload 1, reply key "1,2". getDeviceInfo and the fisheye writes use it.
     */
    protected HashMap<String, Object> switchOn(int param) {
        // Same request as switchOff, but with payload 1 and no follow-up command.
        CommandFrame frame = sendSimpleRequest(2, new byte[]{toByte(1)}, 2, param);
        return frame.status == 0 ? buildResult(toErrorCode(frame.payload[0])) : frame.toResult();
    }

    /**
     * Same command as switchOn with payload 0.
     */
    protected HashMap<String, Object> switchOff(int param) {
        CommandFrame frame = sendSimpleRequest(2, new byte[]{toByte(0)}, 2, param);
        if (frame.status == 0) {
            int errorCode = toErrorCode(frame.payload[0]);
            if (errorCode == 0) {
                // Posted only when the camera reported error code 0. The app's acknowledgement stops
                // closeTimer in acknowledgeEvent.
                postEvent(0x22, null);
            }
            return buildResult(errorCode);
        }
        return frame.toResult();
    }

    /**
     * One protocol frame: built for sending, parsed from received bytes, or holding only a status.
     * In the status-only form the payload and id fields are null, so callers check status before
     * reading them.
     */
    private class CommandFrame extends CommandBase {
        private int length;
        public byte[] systemId;
        public byte socketId;
        public byte typeCode;
        public byte commandId;
        public byte[] payload;
        public byte[] endId;
        public byte[] frameBytes;
        public byte[] extraData;

        public CommandFrame(int code, Object... args) {
            super(code, args);
        }

        /**
         * Copies the frame fields only from a successful CommandFrame. Any other query keeps just
         * the base status.
         */
        public CommandFrame(CommandBase query) {
            super(query);
            if (query.status == 0 && query instanceof CommandFrame) {
                CommandFrame frame = (CommandFrame) query;
                this.frameBytes = frame.frameBytes;
                this.systemId = frame.systemId;
                this.socketId = frame.socketId;
                this.typeCode = frame.typeCode;
                this.commandId = frame.commandId;
                this.payload = frame.payload;
                this.endId = frame.endId;
                this.length = frame.length;
            }
        }

        // Frame layout: 2-byte length, 4-byte system id, socket id, type, command id, payload, 4-byte end id.
        public CommandFrame(byte[] systemId, byte socketId, byte typeCode, byte commandId, byte[] payload, byte[] endId) {
            super(0);
            this.systemId = systemId;
            this.socketId = socketId;
            this.typeCode = typeCode;
            this.commandId = commandId;
            if (payload == null) {
                payload = new byte[0];
            }
            this.payload = payload;
            this.endId = endId;
            // The size counts everything after the two size bytes: 4 + 1 + 1 + 1 + payload + 4,
            // which is payload + 11. A one-byte payload gives length 12, a 14-byte frame, size
            // bytes {12, 0}, the payload at index 9 and the end id at 10-13.
            this.length = payload.length + 11;
            this.frameBytes = new byte[this.length + 2];
            byte[] sizeBytes = intToBytes(this.length, 2);
            System.arraycopy(sizeBytes, 0, this.frameBytes, 0, sizeBytes.length);
            System.arraycopy(systemId, 0, this.frameBytes, 2, systemId.length);
            this.frameBytes[6] = socketId;
            this.frameBytes[7] = typeCode;
            this.frameBytes[8] = commandId;
            if (payload.length > 0) {
                System.arraycopy(payload, 0, this.frameBytes, 9, payload.length);
            }
            System.arraycopy(endId, 0, this.frameBytes, this.frameBytes.length - 4, endId.length);
        }

        /**
         * Throws IllegalArgumentException when the bytes do not hold a whole frame. The data
         * listener catches it and buffers the bytes.
         */
        public CommandFrame(byte[] data, int offset, int totalLength) {
            super(0);
            this.frameBytes = new byte[totalLength];
            System.arraycopy(data, offset, this.frameBytes, 0, totalLength);
            // The size field excludes its own 2 bytes. A piece too short to hold it counts as
            // length 0, so it is rejected below and kept for the next read.
            this.length = totalLength < 2 ? 0 : readLittleEndianInt(this.frameBytes, 0, 2);

            // A size under 11 cannot hold the fixed fields, and fewer bytes than declared means
            // the frame is still arriving.
            if (this.length < 11 || totalLength - 2 < this.length) {
                throw new IllegalArgumentException("byte data can't translate to  otus command");
            }

            // Bytes beyond the declared length belong to the next frame.
            if (totalLength - 2 > this.length) {
                // 20 bytes with size 12 keep 14 bytes here and pass the other 6 to extraData.
                extraData = new byte[totalLength - (this.length + 2)];
                System.arraycopy(data, offset + (this.length + 2), extraData, 0, extraData.length);
                frameBytes = new byte[this.length + 2];
                System.arraycopy(data, offset, frameBytes, 0, frameBytes.length);
            }

            this.systemId = new byte[4];
            System.arraycopy(frameBytes, 2, systemId, 0, 4);
            this.socketId = frameBytes[6];
            this.typeCode = frameBytes[7];
            this.commandId = frameBytes[8];
            this.payload = new byte[this.length - 11];

            if (this.length - 11 > 0) {
                System.arraycopy(frameBytes, 9, this.payload, 0, this.length - 11);
            }

            this.endId = new byte[4];
            // The end id is the last 4 bytes of the frame, from index length - 2 to length + 1.
            System.arraycopy(frameBytes, this.length - 2, endId, 0, 4);
        }

        @Override
        public byte[] toBytes() {
            return frameBytes;
        }

        /**
         * The four system-id bytes are shown as trimmed UTF-8 text.
         */
        public String getSystemId() {
            return readUtf8(systemId, 0, systemId.length);
        }

        public int getSocketId() {
            return toUnsigned(socketId);
        }

        public int getType() {
            return toUnsigned(typeCode);
        }

        public int getCommandId() {
            return toUnsigned(commandId);
        }

        public String getEndId() {
            return readUtf8(endId, 0, endId.length);
        }

        @Override
        public String toString() {
            if (frameBytes != null) {
                StringBuilder sb = new StringBuilder();
                sb.append("length: ").append(this.length).append(", ");
                sb.append("systemID: ").append(getSystemId()).append(", ");
                sb.append("socketID: ").append(getSocketId()).append(", ");
                sb.append("type: ").append(getType()).append(", ");
                sb.append("commandID: ").append(getCommandId()).append(", ");
                sb.append("endID: ").append(getEndId()).append(", ");
                sb.append("sourceByte: ").append(Arrays.toString(frameBytes));
                return sb.toString();
            }
            return super.toString();
        }
    }
}
