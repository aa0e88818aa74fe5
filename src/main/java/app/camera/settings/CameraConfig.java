package app.camera.settings;

import android.content.Context;

import app.camera.model.CameraPacket;
import app.camera.transport.CameraConnection;
import app.camera.transport.CommandBase;
import app.camera.transport.CommandSender;
import app.camera.util.CommandTimer;
import app.camera.util.ConnectionManager;
import app.camera.util.DeviceIdentity;
import app.camera.util.Log;
import java.util.HashMap;
import java.util.Locale;

/**
 * Camera control that sends framed commands over the connection manager and turns the camera's
 * binary setting replies into display strings.
 */
public class CameraConfig extends BaseCameraControl implements CameraConnection.ChannelCallback, ConnectionManager.ResponseListener {
    private CommandTimer commandTimer;
    private CommandTimer timeoutTimer;
    private byte[] pendingBytes;
    private int pendingCount;
    private boolean authenticated;
    private String host;
    private CommandTimer closeTimer;
    private String deviceModel;
    private CommandTimer statusTimer;
    /**
     * Commands go out only when key, sessionKey and lastTagId are all set; sendRequest returns -3
     * otherwise.
     */
    private byte[] key;
    private byte[] sessionKey;
    private String deviceName;
    private CameraPacket lastPacket;
    private boolean initialized;
    private String[] videoResolutions;
    private String[] photoResolutions;
    private String[] languages;
    private String[] photoSizes;
    private String[] backResolutions;
    private String[] volumeLevels;
    private String[] fpsOptions;
    private boolean connected;
    /**
     * Set by close; while true, sendRequest returns -26 both before sending and after a wait ends.
     */
    private boolean aborted = false;
    /**
     * Read when a fisheye setting reply carries code 2: "2s1s" maps it to "full_dewarp", any other
     * value to "half_dewarp".
     */
    private String fisheyeMode = "1s1s";
    private boolean enables = true;
    private boolean connected2 = false;
    private int cyclicRecordSeconds = 911;
    private int lastReplyCode = 911;
    private int commandCount = 0;
    private boolean customStationCharset = false;
    private boolean dualModeEnabled = false;
    private boolean busy = false;
    private boolean rtmpEnabled = false;
    private boolean failed = false;
    private boolean stationSettable = false;
    private boolean recording = false;
    private boolean connecting = false;
    private int defaultMode = 7;
    private int majorVersion = 1;
    private int minorVersion = 3;
    private int headerLength = 15;
    private boolean connecting2 = false;
    private DeviceIdentity lastStatus;
    private ConnectionManager connector;
    private byte lastTagId;
    private CommandSender sender;
    private CameraConnection connection;
    private CameraConnection connection2;
    private HashMap<String, String> settingsCache;

    protected CameraConfig(Context context, ControlConfig controlConfig) {
        this.lastStatus = DeviceIdentity.getInstance(context);
        this.connector = controlConfig.connectionManager;
        // -1 means no tag is known yet, so sendRequest refuses to send until a real tag is stored.
        this.lastTagId = -1;
        this.connector = new ConnectionManager();
        this.sender = new CommandSender();
        this.connection = new CameraConnection(context, this);
        this.connection2 = new CameraConnection(context, this);
        this.settingsCache = new HashMap<>();
    }

    /**
     * Sends one command and waits for its reply. Tag, key and IV are read once on entry, so the
     * frame is built from those values even if the fields change meanwhile. A timeoutSec of -1
     * selects the default of 15000, which is passed to waitFor and to the sender; any other value
     * is passed unchanged. Results: -26 after close, -3 on timeout or with no session, otherwise
     * the reply.
     */
    private CommandFrame sendRequest(int commandId, int subCommand, byte[] payload, int category, int dataType, int timeoutSec) {
        byte tagId = this.lastTagId;
        byte[] encKey = this.key;
        byte[] encIv = this.sessionKey;
        if (this.aborted) {
            return new CommandFrame(-26, new Object[0]);
        }
        if (tagId != -1 && encKey != null && encIv != null) {
            // Another command is in flight: wait for it, then try again
            CommandTimer pending = this.commandTimer;
            if (pending != null) {
                // If the earlier command is still not done after the wait, this call gives up with
                // -3 rather than sending.
                pending.waitFor(timeoutSec == -1 ? 15000L : (long) timeoutSec);
                if (!pending.isDone()) {
                    return new CommandFrame(-3, new Object[0]);
                }
                return sendRequest(commandId, subCommand, payload, category, dataType, timeoutSec);
            }
            // Category and data type go to the sender as one "category,dataType" tag, for example
            // 1 and 5 give "1,5".
            String format = String.format(Locale.ENGLISH, "%s,%s", category, dataType);
            // commandId and subCommand are narrowed to a byte each, so only their low byte reaches
            // the frame.
            CommandFrame frame = new CommandFrame(encKey, tagId, toByte(commandId), toByte(subCommand), payload, encIv);
            CommandBase request = this.sender.send(this.connector, frame, timeoutSec == -1 ? 15000 : timeoutSec, format);
            CommandTimer timer = this.commandTimer;
            if (timer != null) {
                timer.waitFor(timeoutSec == -1 ? 15000L : (long) timeoutSec);
                if (!timer.isDone()) {
                    return new CommandFrame(-3, new Object[0]);
                } else if (request.errorCode != 0) {
                    return sendRequest(commandId, subCommand, payload, category, dataType, timeoutSec);
                }
            }
            // close may have run during the wait; a reply that arrives after it is reported as
            // -26, not returned.
            if (this.aborted) {
                return new CommandFrame(-26, new Object[0]);
            }
            return new CommandFrame(request);
        }
        return new CommandFrame(-3, new Object[0]);
    }

    /**
     * Shorthand for commandId 0 and category 1.
     */
    private CommandFrame sendSimpleRequest(int subCommand, byte[] payload, int dataType, int timeoutSec) {
        return sendRequest(0, subCommand, payload, 1, dataType, timeoutSec);
    }

    /**
     * Passes raw = false, so wifi credentials take their named branches instead of the plain
     * remainder read.
     */
    private String parseSetting(String key, byte[] data, int length) {
        return parseSettingValue(key, data, length, false);
    }

    /**
     * Decodes the value that starts at offset length within data; every read below is relative to
     * that offset. Codes are compared as signed bytes. A name with no branch, or a code its branch
     * does not list, falls through to the log line and returns the remaining bytes as UTF-8.
     */
    private String parseSettingValue(String name, byte[] data, int length, boolean raw) {
        // With raw set, these four names return everything from the offset as UTF-8, with no
        // prefix or fixed width.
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
            // Codes 0 and 1 both report "video", and 2 and 3 both report "photo".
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
                // Code 2 depends on the stored fisheyeMode; code 12 reports "full_dewarp"
                // regardless.
                return this.fisheyeMode.equals("2s1s") ? "full_dewarp" : "half_dewarp";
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
            // A count byte, then 4 bytes per entry: width from the 2 bytes at +1+4i, height from
            // the 2 at +3+4i. Entry 1 covers offsets +5 to +8. A count of 0 gives "".
            int count = toUnsigned(data[length]);
            String result = "";
            for (int i = 0; i < count; ++i) {
                result = result + readLittleEndianInt(data, length + 1 + (i * 4), 2) + "x" + readLittleEndianInt(data, length + 2 + (i * 4) + 1, 2) + ";";
            }
            return result;
        } else if (name.equals("video_resolution")) {
            // Width from the first 2 bytes, height from the next 2, joined as "WxH".
            return readLittleEndianInt(data, length, 2) + "x" + readLittleEndianInt(data, length + 2, 2);
        } else {
            if (name.equals("video_quality") || name.equals("photo_quality")) {
                // 30, 50 and 70 have names; any other value is shown as the number read from the
                // remaining bytes.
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
                // This one is inverted: 0 means "on" and 1 means "off".
                if (name.equals("video_audio")) {
                    if (data[length] == 0) {
                        return "on";
                    }
                    if (data[length] == 1) {
                        return "off";
                    }
                } else if (name.equals("video_loop_record_duration") || name.equals("video_time_lapse_interval") || name.equals("video_delay_power_off") || name.equals("photo_selftimer") || name.equals("auto_poweroff") || name.equals("auto_screen_poweroff")) {
                    // Value in seconds. 0 shows as "off", whole minutes as minutes and the rest as
                    // seconds: 180 gives "3 min", 90 gives "90 sec".
                    int interval = readLittleEndianInt(data, length, data.length - length);
                    if (interval == 0) {
                        return "off";
                    }
                    return interval > 0 && interval % 60 == 0 ? ((interval / 60) + " min") : (interval + " sec");
                } else if (name.equals("photo_burst")) {
                    int interval = readLittleEndianInt(data, length, data.length - length);
                    // A burst count of 1 is shown as "off"; any other count is shown as the
                    // number.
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
                    // Signed byte in tenths, so -7 gives "-0.7", 5 gives "+0.5" and 0 gives "0.0";
                    // only positive values get a plus sign.
                    byte value = data[length];
                    Locale locale = Locale.ENGLISH;
                    float scaledValue = (float) value;
                    return value > 0 ? String.format(locale, "+%.1f", new Object[]{Float.valueOf(scaledValue / 10.0f)}) : String.format(locale, "%.1f", new Object[]{Float.valueOf(scaledValue / 10.0f)});
                } else if (name.equals("photo_support_resolution")) {
                    // A count byte, then one byte per size: count 2 with 12 and 8 gives "12M;8M;".
                    int count = toUnsigned(data[length]);
                    String result = "";
                    for (int i = 0; i < count; ++i) {
                        result = result + readLittleEndianInt(data, length + 1 + i, 1) + "M;";
                    }
                    return result;
                } else if (name.equals("photo_resolution")) {
                    String[] resolutions = this.photoResolutions;
                    // Indexes the stored resolution table; with no table loaded, the value falls
                    // back to the plain read.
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
                    // A count byte, then one fixed 16-byte slot per language. Known codes become
                    // short tags, for example "zh-tw" gives "TC" and "pt-br" gives "BR"; unknown
                    // codes are kept as read.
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
                    String[] langs = this.languages;
                    if (langs != null && data[length] < langs.length) {
                        return langs[toUnsigned(data[length])];
                    }
                } else if (name.equals("camera_clock")) {
                    // Year from 2 bytes, then month, day, hour, minute and second from 1 byte each
                    // (7 bytes in all), zero-padded.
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
                    // A second byte of 1 yields "-1" whatever the level byte holds. Level codes 0
                    // to 3 step from 25 to 100, 4 is "-1", 5 is "0" and 6 is "5".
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
                    // Total size sits at offset +1 and free space at +5, 4 bytes each, multiplied
                    // by 1048576 (1024 * 1024). The cast to long comes first: 30000 * 1048576 =
                    // 31457280000 overflows int.
                    return String.valueOf(((long) readLittleEndianInt(data, length + 1, 4)) * 1048576);
                } else if (name.equals("camera_free")) {
                    return String.valueOf(((long) readLittleEndianInt(data, length + 5, 4)) * 1048576);
                } else if (name.equals("light_frequency")) {
                    return readLittleEndianInt(data, length, data.length - length) + "Hz";
                } else if (name.equals("dual_mode")) {
                    if (data[length] == 0) {
                        return "1s1s";
                    }
                    if (data[length] == 1) {
                        return "2s1s";
                    }
                    // Any unknown code also reports "1s1s", the same as code 0.
                    return data[length] == 2 ? "2s2s" : "1s1s";
                } else if (name.equals("pip_style")) {
                    if (data[length] == 0) {
                        return "1T1F";
                    }
                    if (data[length] == 1) {
                        return "2T2F";
                    }
                } else if (name.equals("rtmp_status")) {
                    // Two bytes, platform then state; unknown values give "off" and "disconnect".
                    // The result reads like "youtube|connected".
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
                    // customStationCharset selects a 1-byte length prefix; without it, a fixed
                    // 16-byte field is read.
                    if (this.customStationCharset) {
                        return readUtf8(data, length + 1, readLittleEndianInt(data, length, 1));
                    } else {
                        return readUtf8(data, length, 16);
                    }
                } else if (name.equals("p2p_uid")) {
                    // The byte at the offset is skipped: the length is at +1 and the text starts
                    // at +2.
                    return readUtf8(data, length + 2, readLittleEndianInt(data, length + 1, 1));
                } else if (name.equals("p2p_status")) {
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
                    // Layout: type byte, app id with a 1-byte length prefix, key id with a 1-byte
                    // length prefix, then an optional length-prefixed secret. An unknown type
                    // falls back to the plain read.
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
                        // The secret is read only when bytes remain after the key id. Type 2 with
                        // app id "abc" and an empty key id ends exactly there and gives
                        // "android_google|abc|".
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
        Log.print("FNOtusControl", "undefine: " + name);
        return readUtf8(data, length, data.length - length);
    }

    /**
     * Tears down the session and always returns code 0. clear also drops the connecting2 flag.
     */
    private HashMap<String, Object> close(int errorCode, boolean clear) {
        if (clear) {
            this.connecting2 = false;
        }
        CommandTimer cmdTimer = this.commandTimer;
        if (cmdTimer != null) {
            // Releasing the pending timer wakes any sendRequest blocked in waitFor.
            cmdTimer.release();
        }
        this.connection.configure(null, null, null, false, true);
        this.connection2.configure(null, null, null, false, true);
        // From here on, sendRequest returns -26 both before sending and after a wait.
        this.aborted = true;
        this.sender.cancel();
        stopListening();
        this.connector.close();
        CommandTimer timerTask = this.closeTimer;
        if (timerTask != null) {
            timerTask.release();
        }
        reset();
        return buildMap(0, new Object[0]);
    }

    /**
     * Makes sure the discovery name matches the device id and ssid. Below a commandCount of 97,
     * nothing is read or written and -2 is returned. Values in params take precedence; missing
     * ones are fetched from the camera.
     */
    private HashMap<String, Object> ensureBonjourName(HashMap<String, Object> params, int retry) {
        if (this.commandCount < 97) {
            return buildMap(-2, new Object[0]);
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
        // The name is rewritten only in "ap" mode with both ssid and name known; otherwise the
        // current name is reported as is.
        if (mode == null || !mode.equals("ap") || ssid == null || bonjourName == null) {
            return buildMap(0, "type", "bonjour_discovery_name", "param", bonjourName);
        }
        String deviceId = this.lastStatus.getDeviceId();
        if (deviceId != null) {
            // Prefix, device id and ssid joined by underscores: device id "A1" and ssid "cam" end
            // in "_A1_cam".
            String expectedName = "OtusBonjour_" + deviceId + "_" + ssid;
            if (!bonjourName.equals(expectedName)) {
                HashMap<String, Object> result = setParameter("bonjour_discovery_name", expectedName, retry);
                // A failed write returns the setParameter result unchanged, so the caller sees its
                // error code.
                if (!result.get("errorCode").equals(0)) {
                    return result;
                }
                return buildMap(0, "type", "bonjour_discovery_name", "param", expectedName);
            }
        }
        return buildMap(0, "type", "bonjour_discovery_name", "param", bonjourName);
    }
}
