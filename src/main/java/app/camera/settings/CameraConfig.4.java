package app.camera.settings;

import android.net.Uri;

import app.camera.model.CameraPacket;
import app.camera.transport.CameraConnection;
import app.camera.transport.CommandBase;
import app.camera.transport.HttpSender;
import app.camera.util.CommandTimer;
import app.camera.util.ConnectionManager;
import app.camera.util.Log;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.Locale;

public class CameraConfig extends CameraBaseClient implements CameraConnection.ChannelCallback, ConnectionManager.ResponseListener {
    private CameraConnection connection;
    private HttpSender sender;
    private CommandTimer callback;
    private boolean authenticated;
    private byte[] sessionKey;
    private byte[] key;
    private String deviceModel;
    private String cameraAddress;
    private String[] photoResolutions, videoResolutions, photoSizes, fpsOptions;
    private String[] languages, volumeLevels, backResolutions;
    private int commandCount = 0;
    private boolean dualModeEnabled = false;
    private String dualMode = "1s1s";
    private HashMap<String, String> permissions;
    private CameraPacket packet;
    private boolean connected;

    private HashMap<String, Object> getDeviceInfo(int i) {
        HashMap<String, Object> systemInfo = getSystemInfo(i);
        // Each step returns the first failing sub-result unchanged, so later queries never run
        // after an error.
        if (!systemInfo.get("errorCode").equals(Integer.valueOf(0))) {
            return systemInfo;
        }
        // Platform and SDK version are always overwritten; the other keys get defaults only when
        // the camera did not report them.
        systemInfo.put("platform", "otus");
        systemInfo.put("sdk_ver", "v1.15.3.0000100000000");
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
        // The command count must be read before settings are parsed, since parseSettings runs
        // right after it.
        commandCount = Integer.parseInt((String) commandCounts.get("set_get_command_count"));
        HashMap<String, Object> parseSettings = parseSettings(true, i);
        if (!parseSettings.get("errorCode").equals(0)) {
            return parseSettings;
        }
        if (dualModeEnabled) {
            HashMap<String, Object> parameter = getParameter("dual_mode", i);
            if (!parameter.get("errorCode").equals(0)) {
                return parameter;
            }
            dualMode = parameter.get("param").toString();
        } else {
            dualMode = "1s1s";
        }
        if (dualMode.equals("2s2s")) {
            HashMap<String, Object> hashMap = setParameter("pip_style", "1T1F", i);
            if (!hashMap.get("errorCode").equals(0)) {
                return hashMap;
            }
        }
        HashMap<String, Object> fetchAllParams = fetchAllParams(i);
        if (!fetchAllParams.get("errorCode").equals(0)) {
            return fetchAllParams;
        }
        // errorCode is removed so it is not treated as a setting name in the loop below.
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
            // Only settings that report a permission are recorded in the permissions map; others
            // keep any earlier entry.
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
        systemInfo.put("settinginfos", settingInfos);

        HashMap<String, Object> switchState = getSwitchState(i);
        if (!switchState.get("errorCode").equals(0)) {
            return switchState;
        }
        HashMap<String, Object> deviceStatus = null;
        // The status query runs only for authenticated and "off", or unauthenticated and "on";
        // other combinations skip it.
        if (authenticated && switchState.get("param").equals("off")) {
            deviceStatus = queryDeviceStatus(i);
        } else if (!authenticated && switchState.get("param").equals("on")) {
            deviceStatus = queryRecordState(i);
        }
        if (deviceStatus != null && !deviceStatus.get("errorCode").equals(0)) {
            return deviceStatus;
        }
        if (deviceModel != null)
            systemInfo.put("fw_ver", deviceModel);// 已知型号时用型号替换固件版本号
        return systemInfo;
    }

    private HashMap<String, Object> getSwitchState(int i) {
        CommandFrame sendSimpleRequest = sendSimpleRequest(3, null, 2, i);
        if (sendSimpleRequest.lastStatus != 0) {
            return sendSimpleRequest.toResult();
        }
        byte[] bArr = sendSimpleRequest.payload;
        i = toErrorCode(bArr[0]);
        if (i == 0) {
            // Payload byte 1 is zero for "off"; any other value reads as "on".
            return buildResult(0, "param", bArr[1] == (byte) 0 ? "off" : "on");
        }
        return buildResult(i, new Object[0]);
    }

    private HashMap<String, Object> getStatusTags(int i) {
        HashMap<String, Object> buildResult = buildResult(0, new Object[0]);
        CommandFrame sendSimpleRequest = sendSimpleRequest(5, null, 4, i);
        if (sendSimpleRequest.lastStatus != 0) {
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
            // A record whose stated length runs past the payload ends parsing, and the tags
            // already read are kept.
            if (tagLength > bArr.length - i2 - 2) {
                break;
            }
            byte[] bArr2 = new byte[tagLength];
            System.arraycopy(bArr, i2 + 2, bArr2, 0, bArr2.length);
            i2 += bArr2.length + 2;
            // Unknown tag values are skipped over by their length and only logged.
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

    private HashMap<String, Object> getSystemInfo(int i) {
        CommandFrame sendSimpleRequest = sendSimpleRequest(78, null, 46, i);
        if (sendSimpleRequest.lastStatus != 0) {
            return sendSimpleRequest.toResult();
        }
        byte[] bArr = sendSimpleRequest.payload;
        i = toErrorCode(bArr[0]);
        if (i == 0) {
            // Payload layout: byte 0 status, bytes 1 to 32 firmware version, bytes 33 to 40 API
            // version.
            return buildResult(0, "api_ver", readUtf8(bArr, 33, 8), "fw_ver", readUtf8(bArr, 1, 32), "systemID", sendSimpleRequest.getSystemId(), "endID", sendSimpleRequest.getEndId());
        }
        return buildResult(i, new Object[0]);
    }

    private HashMap<String, Object> getCommandCounts(int i) {
        CommandFrame sendSimpleRequest = sendSimpleRequest(1, null, 1, i);
        if (sendSimpleRequest.lastStatus != 0) {
            return sendSimpleRequest.toResult();
        }
        byte[] bArr = sendSimpleRequest.payload;
        i = toErrorCode(bArr[0]);
        if (i == 0) {
            // Each count is one signed byte, so it comes back as text in the range -128 to 127.
            return buildResult(0, "set_get_command_count", String.valueOf(bArr[1]), "respond_command_count", String.valueOf(bArr[2]), "notice_command_count", String.valueOf(bArr[3]));
        }
        return buildResult(i, new Object[0]);
    }

    private static byte toByte(int i) {
        return (byte) i;
    }

    @Override
    public HashMap<String, Object> query(int i) {
        return queryWithOption(i, true);
    }

    // Reads the camera's HTTP directory listing and collects name, path, date and size per entry
    @Override
    protected HashMap<String, Object> fetchFiles(String path, int i) {
        // A timeout of -1 means the 15000 ms default.
        CommandBase response = sender.send(new CommandBase("http://" + formatHost(cameraAddress) + path), i == -1 ? 15000 : i);
        if (response.lastStatus != 0) {
            return buildResult(-6, new Object[0]);
        }
        ArrayList fileList = new ArrayList();
        for (String line : response.toString().split("\n")) {
            if (line.startsWith("<tr><td class=\"n\">")) {
                // 23 skips the 14-character cell tag plus the 9-character anchor opening, so the
                // name is read from the href up to the closing quote.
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
                        // Converts the listing's English month abbreviation to a two-digit month,
                        // keeping the rest of the timestamp.
                        date = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss", Locale.ENGLISH)
                                .format(new SimpleDateFormat("yyyy-MMM-dd HH:mm:ss", Locale.ENGLISH).parse(rawDate));
                    } catch (Exception e) {
                        e.printStackTrace();
                        // An unparsable date falls back to time zero, formatted in the device's
                        // default time zone.
                        date = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss", Locale.ENGLISH).format(Integer.valueOf(0));
                    }
                    // Sizes with no K, M or G suffix, or that fail to parse, are reported as 0.
                    long size = 0L;
                    try {
                        float value;
                        float unit;
                        if (rawSize.contains("K")) {
                            value = Float.parseFloat(rawSize.replace("K", ""));
                            unit = 1024.0F;
                            size = (long) (value * unit);
                        } else if (rawSize.contains("M")) {
                            value = Float.parseFloat(rawSize.replace("M", ""));
                            // Binary units, for example "1.5M" becomes 1.5 × 1048576 = 1572864
                            // bytes; float keeps only about seven significant digits.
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
        return applyParameter(type, param, true, i);
    }

}
