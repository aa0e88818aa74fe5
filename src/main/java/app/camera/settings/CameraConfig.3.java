package app.camera.settings;

import app.camera.protocol.CameraConnection;
import app.camera.protocol.ResponseDispatcher;
import app.camera.util.CommandTimer;
import app.camera.util.ConnectionManager;
import app.camera.util.Log;
import java.nio.charset.Charset;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.HashMap;
import java.util.Locale;

/**
 * Encodes settings into the camera's binary values and decodes incoming frames, buffering partial
 * frames across reads.
 */
public class CameraConfig extends BaseCameraControl implements CameraConnection.ChannelCallback, ConnectionManager.ResponseListener {
    private String[] backResolutions;
    private ConnectionManager connector;
    private CameraConnection connection;
    private CommandTimer callback;
    private String host;
    private ResponseDispatcher sender;
    private HashMap<String, String> settingsCache;
    private int protocolVersion;
    /**
     * Selects which fisheye value is sent as code 2: "full_dewarp" for "2s1s", "half_dewarp"
     * otherwise.
     */
    private String dualMode = "1s1s";
    private app.camera.model.CameraPacket callback2;
    private String[] photoResolutions;
    private boolean connected2;
    private byte[] key;
    /**
     * Holds the bytes of a frame that has not yet arrived in full. It is null when no partial
     * frame is pending.
     */
    private byte[] pendingBytes;
    private byte[] sessionKey;
    private byte lastTagId;
    private String[] languages;
    private String[] volumeLevels;
    /**
     * Switches station SSID and password from 16-byte fixed fields to length-prefixed UTF-8.
     */
    private boolean customStationCharset = false;
    /**
     * While set, streaming keys are sent with a two-byte length instead of one byte.
     */
    private boolean connecting = false;

    /**
     * Encodes a setting value into the camera's binary format.
     * Returns null when the setting or value cannot be encoded.
     */
    private byte[] encodeSetting(String name, String value) {
        String displayValue;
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
                // When dualMode is "2s1s", "full_dewarp" takes code 2 and matches before the later
                // "full_dewarp" test, so code 12 is only reachable in other modes. In those modes
                // "half_dewarp" takes code 2. A value outside this chain leaves modeBytes null and
                // falls through to the "undefine" log.
                byte[] modeBytes = value.equals(dualMode.equals("2s1s") ? "full_dewarp" : "half_dewarp") ? new byte[]{2} : value.equals("2in1") ? new byte[]{3} : value.equals("p360_half") ? new byte[]{4} : value.equals("p180_all") ? new byte[]{5} : value.equals("p180_one") ? new byte[]{6} : value.equals("normal") ? new byte[]{7} : value.equals("3in1") ? new byte[]{8} : value.equals("4in1") ? new byte[]{9} : value.equals("1r") ? new byte[]{10} : value.equals("1o") ? new byte[]{11} : value.equals("full_dewarp") ? new byte[]{12} : value.equals("180_front") ? new byte[]{13} : value.equals("180_back") ? new byte[]{14} : value.equals("car_mode") ? new byte[]{15} : null;
                if (modeBytes != null) {
                    return modeBytes;
                }
            } else if (name.equals("video_resolution")) {
                try {
                    if (value != null) {
                        // Width and height are two little-endian bytes each: "1920x1080" gives
                        // {0x80,0x07,0x38,0x04}. Anything other than exactly two numeric parts
                        // returns null.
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
                if (name.equals("video_audio")) {
                    if (value == null)
                        return null;
                    // The codes are inverted here compared with the on/off switches: "on" is 0.
                    if (value.equals("on")) {
                        return new byte[]{0};
                    }
                    if (value.equals("off")) {
                        return new byte[]{1};
                    }
                } else if (!name.equals("video_quality") && !name.equals("video_delay_power_off") && !name.equals("sensor_sensitivity") && !name.equals("photo_burst") && !name.equals("photo_quality") && !name.equals("photo_selftimer")) {
                    // Two-byte seconds. "off" gives {0,0}, "10 sec" gives {10,0} and "5 min" gives
                    // {44,1}. A bare number counts as seconds. Non-numeric text ends at the
                    // "undefine" log with null.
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
                        // Same rules as the durations above, but in four bytes: "5 min" gives
                        // {44,1,0,0}.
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
                        if (name.equals("photo_resolution")) {
                            if (photoResolutions != null) {
                                // The array position is the wire code, so the array's order must
                                // match the camera's. The value must equal an entry exactly. A
                                // null array or no match returns null. The same rule holds for
                                // language, back_video_resolution and volume.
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
                                        // Parser and Calendar both use the default time zone, so
                                        // the fields come back as typed. The default parser is
                                        // lenient, so out-of-range fields roll over instead of
                                        // failing.
                                        SimpleDateFormat format = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss", Locale.ENGLISH);
                                        Calendar calendar = Calendar.getInstance();
                                        calendar.setTime(format.parse(value));
                                        byte[] output = new byte[7];
                                        // The 7-byte layout is: two-byte little-endian year, then
                                        // month, day, hour, minute, second. Calendar months start
                                        // at 0, so March (2) is sent as 3. Field 11 is
                                        // HOUR_OF_DAY, so hours are 0-23.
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
                                        // With customStationCharset set, the value is UTF-8 behind
                                        // a one-byte length. Otherwise it is a 16-byte zero-padded
                                        // field.
                                        if (customStationCharset) {
                                            byte[] tempOne = toUtf8Bytes(value);
                                            byte[] output = new byte[tempOne.length + 1];
                                            System.arraycopy(tempOne, 0, output, 1, tempOne.length);
                                            output[0] = toByte(tempOne.length);
                                            return output;
                                        }

                                        return toFixedBytes(value, 16);
                                    }
                                } else if (name.equals("light_frequency")) {
                                    if (value == null) {
                                        return null;
                                    }

                                    if (value.equals("50Hz")) {
                                        // The byte equals the frequency in hertz.
                                        return new byte[]{50};
                                    }

                                    if (value.equals("60Hz")) {
                                        return new byte[]{60};
                                    }
                                } else if (name.equals("rtmp_stream_id")) {
                                    if (value != null) {
                                        return toFixedBytes(value, 60);
                                    }
                                } else if (name.equals("pip_style")) {
                                    if (value == null) {
                                        return null;
                                    }

                                    if (value.equals("1T1F")) {
                                        // The style is sent as four bytes.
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
                                            // While connecting, the key length is two
                                            // little-endian bytes. Otherwise it is one byte. A
                                            // 40-byte key gives {1,40,0,key...} versus
                                            // {1,40,key...}. The leading tag is 1 here, 3 for
                                            // facebook and 2 for easylive.
                                            if (connecting) {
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
                                            if (connecting) {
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
                                            if (connecting) {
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
                                        if (value == null) {
                                            return null;
                                        }

                                        if (value.equals("off")) {
                                            return new byte[]{1};
                                        }
                                    } else if (name.equals("wifi_mode")) {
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
                                        if (value != null) {
                                            byte[] nameBytes = toUtf8Bytes(value);
                                            byte[] output = new byte[1 + nameBytes.length];
                                            // The length is a single byte, so the encoded name
                                            // must fit in 255 bytes.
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
                                            // The leading 1 comes before the one-byte length and
                                            // the UID bytes.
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
                                            // The split is on a literal "|". String.split drops
                                            // trailing empty parts, so "a|b|" has two parts and is
                                            // rejected.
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

                                                // This passes known platforms through unchanged and
                                                // returns null for an unrecognised platform name,
                                                // which left type at -1.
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
                                                // "android_google|abc|xy" gives
                                                // {2,3,'a','b','c',2,'x','y'}: 3 + 3 + 2 = 8 bytes.
                                                // A fourth part adds its length byte and bytes.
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
                                            // The length is a single byte, so the encoded password
                                            // must fit in 255 bytes.
                                            output[0] = toByte(nameBytes.length);
                                            System.arraycopy(nameBytes, 0, output, 1, nameBytes.length);
                                            return output;
                                        }
                                    } else {
                                        if (name.equals("video_fps")) {
                                            try {
                                                if (value != null) {
                                                    return new byte[]{toByte(Integer.parseInt(value))};
                                                }
                                            } catch (NumberFormatException ignored) {
                                            }
                                        } else if (name.equals("back_video_resolution")) {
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
                                if (value != null) {
                                    return toFixedBytes(value, 16);
                                }
                            }
                        }
                    } else {
                        try {
                            if (value != null) {
                                // EV is sent in tenths: "+1.5" gives 15. The cast truncates toward
                                // zero, so "0.35" gives 3.
                                return new byte[]{toByte((int) (Float.parseFloat(value) * 10.0F))};
                            }
                        } catch (NumberFormatException ignored) {
                        }
                    }
                } else {
                    try {
                        if (value != null) {
                            // Quality and sensitivity names map to numbers. Any other text is
                            // parsed as a number directly.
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

                            // Result is one byte. "2 min" gives {120}, but "5 min" is 300 seconds
                            // and keeps only the low byte, {44}.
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
        // Every unmatched name or value reaches here. This includes null values, values missing
        // from the lookup arrays and parse failures.
        Log.debug("FNOtusControl", "undefine: " + name);
        return null;
    }

    /**
     * Maps a camera status byte to a negative result code. Statuses 0 and 12 both count as
     * success. 5 and 6, 7 and 11, and 14 and 16 share codes. Unknown statuses give -1.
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

    private String appendVersion(String text) {
        // Protocol 9002 leaves text unchanged. Any other version appends version-1, so version 5
        // gives "text:4".
        return this.protocolVersion != 9002 ? text + ":" + (this.protocolVersion - 1) : text;
    }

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
                        // The frame is parsed from the start of the joined buffer, so bytes from
                        // the earlier chunk come first.
                        frame = new CameraConfig.CommandFrame(pendingBytes, 0, pendingBytes.length);
                    } else {
                        frame = new CameraConfig.CommandFrame(data, offset, length);
                    }
                } catch (IllegalArgumentException ignored) {
                    frame = null;
                }

                if (frame != null) {
                    int type = frame.getType();
                    // Frame types are grouped by remainder mod 3. Remainder 1 is a reply routed by
                    // the "type,commandId" key, 2 is a notification, and 0 is consumed with no
                    // action.
                    int typeMod = type % 3;
                    if (typeMod == 1) {
                        // The command id is read unsigned, so a byte of 0xC8 on type 1 gives the
                        // key "1,200" rather than a negative id.
                        String key = String.format(Locale.ENGLISH, "%s,%s", type, CameraConfig.toUnsigned(frame.commandId));
                        CameraConfig.this.sender.dispatch(key, frame);
                    } else if (typeMod == 2) {
                        Log.debug("FNOtusControl", "notification: " + frame);
                        if (type == 2) {
                            // The field is read once, so the null check and the call below act on
                            // the same object.
                            CommandTimer command = CameraConfig.this.callback;
                            // Command 0 on type 2 carries the session identifiers. They are stored
                            // before the waiting command is signalled, so they are in place once
                            // it succeeds.
                            if (frame.getCommandId() == 0) {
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

                    // pendingBytes must be cleared before recursing on extraData. Otherwise the
                    // leftover bytes would be joined onto the frame that was just handled.
                    pendingBytes = null;
                    // Bytes left over after this frame start the next one
                    byte[] extra = frame.extraData;
                    if (extra != null) {
                        onDataReceived(extra, 0, extra.length);
                    }
                } else if (pendingBytes == null) {
                    pendingBytes = new byte[length];
                    System.arraycopy(data, offset, pendingBytes, 0, length);
                }
            }
        });
    }

    /**
     * Writes data little-endian into exactly length bytes: (300, 2) gives {44,1}. Zero stays all
     * zeros. Bytes beyond length are dropped.
     */
    private static byte[] intToBytes(int data, int length) {
        byte[] output = new byte[length];

        for (int i = 0; i < length && data != 0; ++i) {
            output[i] = toByte(data % 256);
            data /= 256;
        }

        return output;
    }

    private static int toUnsigned(byte input) {
        // Masks the sign extension away, so (byte)0xFF gives 255.
        return input & 255;
    }

    /**
     * Inverse of intToBytes for unsigned bytes: {44,1} gives 44 + 1*256 = 300.
     */
    private static int readLittleEndianInt(byte[] data, int offset, int length) {
        int output = 0;

        for (int i = 0; i < length; ++i) {
            output = (int) (output + (double) toUnsigned(data[offset + i]) * Math.pow(256.0D, i));
        }

        return output;
    }

    private String appendAltVersion(String text) {
        // Same as appendVersion but subtracts 2, so version 5 gives "text:3".
        return this.protocolVersion != 9002 ? text + ":" + (this.protocolVersion - 2) : text;
    }

    private void stopListening() {
        // Only the listener is removed. pendingBytes keeps whatever partial frame it held.
        connector.setDataListener((ConnectionManager.DataListener) null);
    }

    private static String readUtf8(byte[] data, int offset, int length) {
        // trim also strips NUL, since it removes characters up to U+0020. This removes the zero
        // padding written by toFixedBytes.
        return (new String(data, offset, length, Charset.forName("UTF-8"))).trim();
    }

    private static byte[] toUtf8Bytes(String text) {
        return text.getBytes(Charset.forName("UTF-8"));
    }

    private String formatValue(String key, int value) {
        // The value is passed to parseSetting as four little-endian bytes at offset 0.
        return parseSetting(key, intToBytes(value, 4), 0);
    }

    private static byte[] toFixedBytes(String text, int length) {
        // Zero-padded and cut at length bytes. ("abc", 16) gives 3 bytes followed by 13 zeros.
        byte[] output = new byte[length];
        byte[] input = toUtf8Bytes(text);
        System.arraycopy(input, 0, output, 0, length >= input.length ? input.length : length);
        return output;
    }
}
