package app.camera.settings;

import app.camera.connection.CameraConnection;
import app.camera.protocol.CameraPacket;
import app.camera.util.CommandTimer;
import app.camera.util.ConnectionManager;
import app.camera.util.DeviceIdentity;
import app.camera.util.MessageQueue;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Locale;

/**
 * Settings client for one camera. Values are read through numbered requests whose replies carry a
 * result byte first and the value after it. Some values are answered locally from fields, without
 * a request.
 */
public class CameraConfig extends CameraBaseClient implements CameraConnection.ChannelCallback, ConnectionManager.ResponseListener {
    private int streamType;
    private CommandTimer commandTimer;
    private byte[] sessionKey;
    private String host;
    private CameraPacket lastPacket;
    private boolean enabled = true;
    private boolean recording = false;
    private boolean failed = false;
    private boolean stationSettable = false;
    private boolean otusDomainSupported = false;
    // bit mask: 1 wifi playback, 2 wifi download, 4 p2p playback, 8 p2p download
    private int headerLength = 15;
    private DeviceIdentity lastStatus;
    private CameraConnection connection;
    private CameraConnection connection2;
    private HashMap<String, String> settingsCache;

    /**
     * The token is not used here. The command always goes out on connection, while isSupported
     * asks connection2, so the two can answer for different channels.
     */
    @Override
    protected void sendCommand(String command, boolean remember, int token) {
        connection.send(null, null, command, remember, true);
    }

    @Override
    protected boolean isSupported(String command) {
        return connection2.supports(null, null, command);
    }

    /**
     * Builds a single stream entry named "main" and returns the list under "param". TCP transport
     * is requested for every streamType except 9002. The "rtsp_transport" branch of getParameter
     * reports the same rule, so change both together.
     */
    @Override
    protected HashMap<String, Object> getRtspStream(int token) {
        ArrayList<HashMap<String, Object>> streams = new ArrayList<>();
        HashMap<String, Object> stream = new HashMap<>();
        stream.put("description", "main");
        stream.put("param", "rtsp://" + appendVersion(host) + "/live1.sdp");
        if (streamType != 9002) {
            stream.put("rtsp_transport", "tcp");
        }
        streams.add(stream);
        return makeResult(0, new Object[]{"param", streams});
    }

    @Override
    protected HashMap<String, Object> getParameter(String setting, int token) {
        if (setting == null) {
            return makeResult(-5, new Object[0]);
        }
        CommandResponse response = null;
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
            // This setting is never read from the device. It always answers -2.
            return makeResult(-2, new Object[0]);
        } else if (setting.equals("video_stamp")) {
            response = sendSimpleRequest(28, null, 10, token);
            if (response.status == 0) {
                data = response.payload;
                param = parseSetting(setting, data, 1);
            }
        } else if (setting.equals("video_cyclic")) {
            response = sendSimpleRequest(29, null, 11, token);
            if (response.status == 0) {
                data = response.payload;
                param = parseSetting(setting, data, 1);
                // Only when cyclic recording reads "on" is a second request sent. Its duration
                // then replaces "on" as the returned value, still under the name "video_cyclic".
                // If that second request fails, its status is returned and the first result is
                // dropped.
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
                // Same pattern as video_cyclic. When time-lapse is "on", the interval becomes the
                // value. A failed interval request turns the whole read into that error.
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
            // The three wifi values come from the map built by parseSettings, not from a dedicated
            // request. A key missing from that map is reported as -2.
            Object value = parseSettings(true, token).get("wifi_ssid");
            return value != null ? makeResult(0, "type", setting, "param", value) : makeResult(-2, new Object[0]);
        } else if (setting.equals("wifi_password")) {
            Object value = parseSettings(true, token).get("wifi_password");
            return value != null ? makeResult(0, "type", setting, "param", value) : makeResult(-2, new Object[0]);
        } else if (setting.equals("wifi")) {
            Object value = parseSettings(true, token).get("wifi");
            return value != null ? makeResult(0, "type", setting, "param", value) : makeResult(-2, new Object[0]);
        } else if (setting.equals("battery_level")) {
            response = sendSimpleRequest(73, null, 41, token);
            if (response.status == 0) {
                data = response.payload;
                param = parseSetting(setting, data, 1);
            }
        } else if (setting.equals("card_status") || setting.equals("camera_total") || setting.equals("camera_free")) {
            response = sendSimpleRequest(74, null, 42, token);
            if (response.status == 0) {
                data = response.payload;
                param = parseSetting(setting, data, 1);
            }
        } else if (setting.equals("format")) {
            // Nothing is read for format, update_firmware or camera_reset. They succeed with an
            // empty value and send no request.
            return makeResult(0, "type", setting, "param", "");
        } else if (setting.equals("update_firmware")) {
            return makeResult(0, "type", setting, "param", "");
        } else if (setting.equals("camera_reset")) {
            return makeResult(0, "type", setting, "param", "");
        } else if (setting.equals("light_frequency")) {
            response = sendSimpleRequest(80, null, 47, token);
            if (response.status == 0) {
                data = response.payload;
                param = parseSetting(setting, data, 1);
            }
        } else if (setting.equals("wifi_station")) {
            // Without stationSettable, the station settings succeed with an empty value and no
            // request is sent.
            if (!stationSettable) {
                return makeResult(0, "type", setting, "param", "");
            }
            // Reads the ssid and then the password, joined as "ssid|password". The first error met
            // is returned unchanged, so a failed ssid read never queries the password.
            HashMap<String, Object> wifi_station_ssid = getParameter("wifi_station_ssid", token);
            if (!wifi_station_ssid.get("errorCode").equals(0)) {
                return wifi_station_ssid;
            }
            HashMap<String, Object> wifi_station_password = getParameter("wifi_station_password", token);
            if (!wifi_station_password.get("errorCode").equals(0)) {
                return wifi_station_password;
            }
            return makeResult(0, "type", setting, "param", wifi_station_ssid.get("param")+"|"+wifi_station_password.get("param"));
        } else if (setting.equals("wifi_station_ssid")) {
            if (!stationSettable)  {
                return makeResult(0, "type", setting, "param", "");
            }
            response = sendSimpleRequest(98, null, 54, token);
            if (response.status == 0) {
                data = response.payload;
                param = parseSetting(setting, data, 1);
            }
        } else if (setting.equals("wifi_station_password")) {
            if (!stationSettable) {
                return makeResult(0, "type", setting, "param", "");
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
            // Without the recording flag, the value is empty. Otherwise rtmp_status must parse
            // into at least two '|'-separated fields. The result is "off" when the first field is
            // "off" or the second is "disconnect", and "on" in every other case.
            if (!recording) {
                return makeResult(0, "type", setting, "param", "");
            }
            HashMap<String, Object> rtmp_status = getParameter("rtmp_status", token);
            if (!rtmp_status.get("errorCode").equals(0)) {
                return rtmp_status;
            }
            String[] rtmpStatus = ((String) rtmp_status.get("param")).split("\\|");
            return makeResult(0, "type", setting, "param", ((rtmpStatus[0].equals("off"))||(rtmpStatus[1].equals("disconnect")))?"off":"on");
        } else if (setting.equals("dual_mode")) {
            response = sendSimpleRequest(87, null, 53, token);
            if (response.status == 0) {
                data = response.payload;
                param = parseSetting(setting, data, 1);
            }
        } else if (setting.equals("pip_style")) {
            // Reports 1 when enabled is false and 0 when it is true, formatted through
            // formatValue.
            return makeResult(0, "type", setting, "param", formatValue(setting, (!enabled)?1:0));
        } else if((setting.equals("rtmp_stream_id_youtube"))||
                (setting.equals("rtmp_stream_id_facebook"))||
                (setting.equals("rtmp_stream_id_easylive"))){
            // No stream id is kept for these named services. They always read as empty.
            return makeResult(0, "type", setting, "param", "");
        } else if(setting.equals("rtmp_status")){
            response = sendSimpleRequest(92, null, 57, token);
            if (response.status == 0) {
                data = response.payload;
                param = parseSetting(setting, data, 1);
            }
        } else if(setting.equals("wifi_mode")){
            // While failed is false, the mode is derived from lastStatus and no request is sent.
            // It is "ap" when the reported ssid equals host, "station" for any other ssid, and -3
            // when no ssid is known. lastStatus must be set before this branch runs. Only when
            // failed is set is request 97 sent.
            if(!failed)
			{
				String status_ssid = lastStatus.getSsid();
				if(status_ssid == null)
					return makeResult(-3, new Object[0]);
				else if (status_ssid.equals(host))
					return makeResult(0, "type", setting, "param", "ap");
				else
					return makeResult(0, "type", setting, "param", "station");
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
            HashMap<String, Object> p2p_status = getParameter("p2p_status", token);
            if (!p2p_status.get("errorCode").equals(0)) {
                return p2p_status;
            }
            // Same rule as rtmp_enable: the status needs two '|'-separated fields, with "off"
            // first or "disconnect" second meaning off. Unlike rtmp_enable, no flag gates this
            // read.
            String[] p2pStatus = ((String) p2p_status.get("param")).split("\\|");
            return makeResult(0, "type", setting, "param", ((p2pStatus[0].equals("off"))||(p2pStatus[1].equals("disconnect")))?"off":"on");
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
            // Must stay in step with getRtspStream: 9002 means "udp", anything else "tcp".
            return makeResult(0, "type", setting, "param", (streamType != 9002)?"tcp":"udp");
        } else if(setting.equals("p2p_domain_otus")){
            // When the device has no otus domain support, a fixed default domain is returned and
            // no request is sent.
            if (!otusDomainSupported) {
                return makeResult(0, "type", setting, "param", "p2p-lb.example");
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
            // Each of these four reads one bit of the mask. With the initial value 15 all four
            // bits are set, so all four read "on"; with 5, only the two playback settings do.
            return makeResult(0, "type", setting, "param", ((headerLength & 1) != 0)?"on":"off");
        } else if(setting.equals("wifi_download_file_enable")) {
            return makeResult(0, "type", setting, "param", ((headerLength & 2) != 0)?"on":"off");
        } else if(setting.equals("p2p_online_playback_enable")) {
            return makeResult(0, "type", setting, "param", ((headerLength & 4) != 0)?"on":"off");
        } else if(setting.equals("p2p_download_file_enable")) {
            return makeResult(0, "type", setting, "param", ((headerLength & 8) != 0)?"on":"off");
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
        // A transport or protocol failure wins over everything below and is returned as the
        // request's own status.
        if (response != null && response.status != 0) {
            return makeResult(response.status, new Object[0]);
        }
        // A value is returned only when both payload and parsed value exist and byte 0 maps to
        // code 0. A nonzero device code is returned without a value.
        if (!(data == null || param == null)) {
            int errorCode = toErrorCode(data[0]);
            return (errorCode == 0) ? makeResult(0, "type", setting, "param", param) : makeResult(errorCode, new Object[0]);
        }
        // Reached for names with no branch, or when parsing gave no value. A name marked "setonly"
        // in settingsCache reads as an empty success; any other name gets -5.
        String opt = settingsCache.get(setting);
        return (opt != null && opt.equals("setonly")) ? makeResult(0, "type", setting, "param", "") : makeResult(-5, new Object[0]);
    }

    @Override
    protected HashMap<String, Object> getFileUrl(String source, String destination, int token) {
        if (source == null) {
            return makeResult(-5, new Object[0]);
        }
        return makeResult(0, new Object[]{"param", String.format(Locale.ENGLISH, "http://%s%s", new Object[]{appendAltVersion(host), MessageQueue.encodePath(source)})});
    }

    @Override
    protected HashMap<String, Object> checkStorage(int token) {
        CommandResponse response = sendSimpleRequest(8, new byte[]{(byte) 1}, 6, token);
        if (response.status != 0) {
            return response.toResult();
        }
        int errorCode = toErrorCode(response.payload[0]);
        // The device's -4 is narrowed by asking for card_status. A "removed" card becomes -15, so
        // callers can tell a missing card apart from other -4 causes. If the card_status read
        // fails, -4 is kept.
        if (errorCode == -4) {
            HashMap<String, Object> e = getParameter("card_status", token);
            if (e.get("errorCode").equals(Integer.valueOf(0))) {
                if (e.get("param").equals("removed")) {
                    errorCode = -15;
                }
            }
        }
        return makeResult(errorCode, new Object[0]);
    }
}
