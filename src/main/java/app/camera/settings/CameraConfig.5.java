package app.camera.settings;

import app.camera.callback.CameraListener;
import app.camera.callback.DownloadState;
import app.camera.media.CameraConnection;
import app.camera.media.MediaTask;
import app.camera.media.http.HttpFetcher;
import app.camera.util.CommandTimer;
import app.camera.util.ConnectionManager;
import app.camera.util.DeviceIdentity;
import app.camera.util.MessageQueue;

import java.io.File;
import java.net.MalformedURLException;
import java.net.URL;
import java.util.HashMap;
import java.util.Locale;

public class CameraConfig extends CameraClient implements 
    CameraConnection.ChannelCallback,
    ConnectionManager.ResponseListener
{
    // 属性
    private String host;
    
    private int port;
    
    private boolean aborted = false;
    
    private boolean connected;
    
    private boolean connected2;
    
    private boolean enabled = true;
    
    private byte[] key;
    
    private byte[] sessionKey;
    
    private boolean customStationCharset = false;
    
    private boolean rtmpEnabled = false;
    
    private boolean connecting = false;
    
    private boolean connecting2 = false;
    
    private String deviceName;
    
    private DeviceIdentity lastStatus;
    
    private String[] languages;
    
    private String[] videoResolutions;
    
    private String[] photoResolutions;
    
    private byte lastTagId;
    
    private boolean authenticated;
    
    private ConnectionManager connector;
    
    private CameraConnection connection;
    
    private CameraConnection connection2;
    
    private CommandTimer callback;
    
    private CameraListener callback2;
    
    protected HashMap<String, Object> applyOption(String type, String param, boolean forPic, int flag) {
        // The errorCode checks below compare each result map's "errorCode" to this boxed Integer
        // with equals, so a map without that key throws NullPointerException.
        Integer zero = 0;
        if (type == null) {
            return buildResult(-5);
        }
        // This is cleared on every call, so the reconnect decision near the end depends only on
        // what happens during this call.
        connected = false;
        if (type.equals("wifi")) {
            if (param == null) {
                return buildResult(-5);
            }
            // split takes a regex, so the bar is escaped. Trailing empty pieces are dropped, so
            // "name|" gives one piece and is rejected. "a|b|c" gives three pieces and is also
            // rejected.
            String[] pair = param.split("\\|");
            if (pair.length != 2) {
                return buildResult(-5);
            }
            // The SSID is sent before the password. If the SSID fails, its result is returned and
            // the password is never sent.
            HashMap<String, Object> result = fetchFiles("wifi_ssid", pair[0], flag);
            if (!(result.get("errorCode")).equals(zero)) {
                return result;
            }
            result = fetchFiles("wifi_password", pair[1], flag);
            if (!(result.get("errorCode")).equals(zero)) {
                return result;
            }
            return buildResult(0, "type", type, "param", "reset_after_camera_wifi_restart");
        }
        
        CameraPacket request = null;
        boolean stateChanged = false;
        
        if (type.equals("mode")) {
            byte[] data = encodeSetting(type, param);
            if (data != null) {
                // Command 34 is sent first and its result is ignored. The same applies to
                // pip_style and stitching_mode.
                sendCommand(34, null);
                request = sendSimpleRequest(6, data, 5, flag);
            }
            
        } else if (type.equals("video_fisheye_mode")) {
            byte[] data = encodeSetting(type, param);
            if (data != null) {
                // The record state must be queried successfully before the setting is sent. The
                // status query afterwards can still return an error even though the setting was
                // already applied.
                HashMap<String, Object> map = queryRecordState(flag);
                if (!(map.get("errorCode")).equals(zero)) {
                    return map;
                }
                request = sendSimpleRequest(9, data, 7, flag);
                
                map = queryDeviceStatus(flag);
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
            // No command is sent for this type; the packet built here decides the result on its
            // own.
            request = new CameraPacket(-2);
        
        } else if (type.equals("video_stamp")) {
            byte[] data = encodeSetting(type, param);
            if (data != null) {
                request = sendSimpleRequest(12, data, 10, flag);
            }
            
        } else if (type.equals("video_cyclic")) {
            // "0" or "off" turns the feature off. Any other value turns it on and is then sent as
            // the duration, but only if the switch-on command succeeded at both the request and
            // the payload level. A null param sends nothing and falls through to -5.
            if (param != null) {
                if (param.equals("0") || param.equals("off")) {
                    byte[] data = encodeSetting(type, "off");
                    if (data != null) {
                        request = sendSimpleRequest(13, data, 11, flag);
                    }
                    
                } else {
                    byte[] data = encodeSetting(type, "on");
                    if (data != null) {
                        CameraPacket first = sendSimpleRequest(13, data, 11, flag);
                        if (first.errorCode == 0 &&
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
            // This follows the same on/off-then-value pattern as video_cyclic, with the value sent
            // as the interval.
            if (param != null) {
                if (param.equals("0") || param.equals("off")) {
                    byte[] data = encodeSetting(type, "off");
                    if (data != null) {
                        request = sendSimpleRequest(22, data, 20, flag);
                    }
                    
                } else {
                    byte[] data = encodeSetting(type, "on");
                    if (data != null) {
                        CameraPacket first = sendSimpleRequest(22, data, 20, flag);
                        if (first.errorCode == 0 &&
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
                HashMap<String, Object> map = queryRecordState(flag);
                if (!(map.get("errorCode")).equals(zero)) {
                    return map;
                }
                request = sendSimpleRequest(41, data, 23, flag);
                
                map = queryDeviceStatus(flag);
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
            // A flag of -1 means the default wait, which is 30000 ms for format, much longer than
            // other commands.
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
            // The appended "| " keeps an empty password from being dropped by split. For example,
            // "net|" becomes "net|| ", which splits into "net", "" and " ", three parts. "net"
            // alone becomes "net| ", which is two parts and is rejected. So param must contain
            // exactly one bar, and only the first two parts are used.
            String[] pair = (param + "| ").split("\\|");
            if (pair.length != 3) {
                return buildResult(-5);
            }
            HashMap<String, Object> result = fetchFiles("wifi_station_ssid", pair[0], flag);
            if (!(result.get("errorCode")).equals(zero)) {
                return result;
            }
            result = fetchFiles("wifi_station_password", pair[1], flag);
            if (!(result.get("errorCode")).equals(zero)) {
                return result;
            }
            return buildResult(0, "type", type, "param", "reset_after_camera_wifi_restart");
        
        } else if (type.equals("wifi_station_ssid")) {
            byte[] data = encodeSetting(type, param);
            if (data != null) {
                // This flag selects a different pair of command ids for the station SSID and
                // password.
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
            // With rtmpEnabled false, only a null, empty or "on" param is accepted. "off" gives -2
            // and anything else gives -5. The command is sent with no data, and the connection is
            // always dropped afterwards.
            if (!rtmpEnabled) {
                if (param != null && !param.equals("") && !param.equals("on")) {
                    if (param.equals("off")) {
                        return buildResult(-2);
                    }
                    return buildResult(-5);
                }
                request = sendSimpleRequest(85, null, 51, flag);
                stateChanged = true;
                
            } else {
                // The current wifi_mode is read first. Enabling from "ap", or disabling from
                // "station", counts as a state change that forces a reconnect.
                HashMap<String, Object> result = getParameter("wifi_mode", flag);
                if (!(result.get("errorCode")).equals(zero)) {
                    return result;
                }
                if (param != null && param.equals("on")) {
                    stateChanged = (result.get("param")).equals("ap");
                    
                    HashMap<String, Object> params = new HashMap<String, Object>();
                    params.put("wifi_mode", result.get("param"));
                    // The result of ensureBonjourName is not checked, and the command is sent
                    // regardless.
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
                sendCommand(34, null);
                request = sendSimpleRequest(88, data, 2, flag);
            }
        
        } else if (type.equals("rtmp_stream_id_youtube") ||
                type.equals("rtmp_stream_id_facebook") ||
                type.equals("rtmp_stream_id_easylive")
        ) {
            byte data[] = encodeSetting(type, param);
            if (data != null) {
                // The connecting flag selects between two command ids for the same stream-id data.
                if (this.connecting) {
                    request = sendSimpleRequest(115, data, 70, flag);
                } else {
                    request = sendSimpleRequest(91, data, 56, flag);
                }
            }
            
        } else if (type.equals("wifi_mode")) {
            HashMap<String, Object> result = getParameter("wifi_mode", flag);
            if (!(result.get("errorCode")).equals(zero)) {
                return result;
            }
            byte[] data = encodeSetting(type, param);
            if (data != null) {
                Object prevMode = result.get("param");
                // A reconnect is forced only on a real switch between "ap" and "station". Setting
                // the same mode again keeps the link.
                if ((param.equals("ap") && prevMode.equals("station")) ||
                    (param.equals("station") && prevMode.equals("ap"))
                ) {
                    stateChanged = true;
                }
                if (param.equals("station")) {
                    HashMap<String, Object> params = new HashMap<String, Object>();
                    params.put("wifi_mode", prevMode);
                    
                    // This runs only for a switch to station, and it is given the previous mode.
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
            // This follows the same pattern as rtmp_enable: "on" and "off" are the only accepted
            // values, and each forces a reconnect only when leaving the current role.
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
                sendCommand(34, null);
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
            int error = request.errorCode;
            if (error != 0) {
                return buildResult(error);
            }
        }
        if (request != null) {
            byte[] packet = request.payload;
            if (packet != null) {
                int code = toErrorCode(packet[0]);
                if (code != 0) {
                    return buildResult(code);
                }
                // Settings other than the mode-switching ones return here without closing the
                // link. Wi-Fi credential settings tell the caller the change applies after the
                // camera's Wi-Fi restarts.
                if (!this.connected && !type.equals("wifi_reconnect") && !type.equals("rtmp_enable") &&
                    !type.equals("wifi_mode") && !type.equals("p2p_enable")
                ) {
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
                            // A null param or "1T1F" sets enabled to true; any other accepted
                            // style sets it to false.
                            this.enabled = param == null || param.equals("1T1F");
                        }
                        return buildResult(0, "type", type);
                    }
                    return buildResult(0, "type", type, "param", "reset_after_camera_wifi_restart");
                }
                // A mode-switching setting that left the Wi-Fi role unchanged does not drop the
                // connection.
                if (!this.connected && !stateChanged) {
                    return buildResult(0, "type", type, "param", "complete");
                }
                // The link is closed before the result is returned. The listener is notified about
                // 200 ms later on a separate thread, and the caller gets "reset_immediate" without
                // waiting for it.
                this.close(flag, false);
                
                new Thread(new Runnable() {
                    @Override
                    public void run() {
                        try {
                            Thread.sleep(200L);
                        } catch (InterruptedException e) {
                            e.printStackTrace();
                        }
                        if (CameraConfig.this.callback2 != null) {
                            CameraListener listener = CameraConfig.this.callback2;
                            // The field is cleared before the call, so a listener is notified at
                            // most once per registration.
                            CameraConfig.this.callback2 = null;
                            listener.onDisconnected();
                        }
                    }
                }).start();
                return buildResult(0, "type", type, "param", "reset_immediate");
            }
        }
        // This result covers an unknown type, a value encodeSetting rejects (null data), a null
        // param where one is needed, and a response with no payload.
        return buildResult(-5);
    }
    
    @Override
    public HashMap<String, Object> connectAndSend(String host, byte[] params, boolean tag, int flag) {
        // The SDK must be initialized before connecting.
        if (!SdkState.isInitialized()) {
            return buildResult(-7);
        }
        HashMap<String, Object> result;
        if (host == null) {
            return buildResult(-2);
        }
        this.connecting2 = true;
        
        String h;
        int port = 9002;
        if (host.contains(":")) {
            String[] parts = host.split(":");
            h = parts[0];
            port = Integer.parseInt(parts[1]);
        } else {
            h = host;
        }
        
        // 连接失败或超时最多重试两次
        boolean dup;
        // Two retries means at most three attempts. Only connect failures and handshake timeouts
        // are retried.
        int retry = 2;
        while (true) {
            // A fresh timer is used on each attempt and is kept in the field only while the
            // handshake is awaited.
            CommandTimer callback = new CommandTimer();
            this.callback = callback;
            
            this.stopListening();
            // A new connection is opened only when the connector is on a different port, with a
            // 2000 ms connect timeout.
            if ((this.connector.getPort() != port) &&
                !this.connector.connect(h, port, 2000)
            ) {
                result = this.close(flag, false);
                // Once connecting2 is cleared, no further attempt is made.
                if (this.connecting2 && retry != 0) {
                    retry--;
                    continue;
                }
                return buildResult(-2);
            }
            // If connecting2 was cleared during the connect, the new link is closed and -2 is
            // returned.
            if (!this.connecting2) {
                result = this.close(flag, false);
                return buildResult(-2);
            }
            this.connector.setListener(this);
            
            // Session state is set before reset() starts the handshake, so responses handled
            // during the wait see the new host, port and tag.
            this.connected2 = false;
            this.aborted = false;
            this.host = h;
            this.port = port;
            this.authenticated = tag;
            this.reset();
            
            callback.waitFor(2000L);
            this.callback = null;
            
            // Success requires a completed handshake, a tag id other than -1, and both keys. Even
            // then, a failed device info query closes the link.
            if (callback.isSuccess() && this.lastTagId != -1 && this.key != null && this.sessionKey != null) {
                result = this.getDeviceInfo(flag);
                if ((result.get("errorCode")).equals(0)) {
                    this.deviceName = this.lastStatus.getName();
                    this.connected2 = true;
                } else {
                    result = this.close(flag, false);
                }
                return result;
            }
            dup = callback.isTimedOut();
            result = this.close(flag, false);
            
            // A failure that is not a timeout returns the timer's code, or -6 if it has none. Only
            // a timeout leads to another attempt.
            if (!dup) {
                return buildResult(callback.getResult() != null ?
                    (int)callback.getResult() : -6
                );
            }
            // Timing out on the last attempt gives -4. close has already run before every retry.
            if (retry == 0) {
                return buildResult(-4);
            }
            retry--;
        }
    }
    
    @Override
    protected HashMap<String, Object> parseResponse(byte[] response, int flag) {
        // The first four bytes are a header, so anything shorter is rejected.
        if (response == null || response.length < 4) {
            return buildResult(-5);
        }
        // The rest of the bytes are passed on as params; for example, a 6-byte response gives 2
        // bytes of params.
        byte[] params = new byte[response.length - 4];
        System.arraycopy(response, 4, params, 0, response.length - 4);
        
        // Header bytes are passed in the order 2, 3, then 0, 1. Java bytes are signed, so the cast
        // turns 0xFF into -1, not 255.
        CameraPacket request = sendRequest(
            (int)response[2], (int)response[3],
            params, (int)response[0], (int)response[1],
            flag
        );
        if (request.errorCode == 0) {
            return buildResult(0, "param", request.payload);
        }
        return request.toResult();
    }
    
    @Override
    public void onMediaProgress(
        CameraConnection connection, final MediaTask task,
        long current, long total, DownloadState status
    ) {
        // The listener is read once into a local, so clearing the field during the call does not
        // affect it.
        final CameraListener callback = this.callback2;
        if (callback != null) {
            // File progress is always forwarded. Thumbnail progress is forwarded only when the
            // state is not DOWNLOADING.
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
    protected void setListener(CameraListener callback) {
        this.callback2 = callback;
    }
    
    /// 缩略图下载：此连接不支持，直接回报
    @Override
    protected void downloadThumbnail(
        final Object tag, final File file, final String name,
        boolean abort, final int chunkSize, int flag
    ) {
        // Nothing is downloaded here. The not-supported state is reported on the UI thread, with
        // total -1.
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
            "http://%s%s", this.appendAltVersion(host),
            MessageQueue.encodePath(name)
        );
        // A malformed URL leaves url null and is reported as a failure below instead of throwing.
        URL url = null;
        try {
            url = new URL(socketParams1);
        } catch (MalformedURLException e) {
            e.printStackTrace();
        }
        if (url == null || file == null || name == null) {
            // A null file is reported as a file-creation failure, even when the URL or name is
            // also bad. Otherwise the failure is reported as source not found.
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
        
        // A flag of -1 means the default wait of 10000 ms.
        connection.download(
            MediaTask.MediaType.MEDIA_TYPE_FILE, tag, file,
            name, abort, chunkSize, url, 1,
            socketParams2, ((int)flag) == -1 ? 10000 : flag,
            socketParams3
        );
    }
}
