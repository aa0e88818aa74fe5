package app.camera.settings;

import app.camera.command.CameraConnection;
import app.camera.command.CommandBase;
import app.camera.data.CameraPacket;
import app.camera.net.CameraClient;
import app.camera.net.CommandTimer;
import app.camera.net.ConnectionManager;
import java.util.Arrays;
import java.util.HashMap;

public class CameraConfig extends BaseCameraControl implements CameraConnection.ChannelCallback, ConnectionManager.ResponseListener {

    private int rtspPort;
    private CommandTimer closeTimer;
    private CommandTimer commandTimer;
    private byte[] headerBytes;
    private byte[] trailerBytes;
    private String deviceName;
    private CameraPacket cameraPacket;
    private boolean connected;
    private String[] paramKeys;
    private String[] paramValues;
    private String[] paramOptions;
    private boolean initialized;
    private String dualMode = "1s1s";
    private int commandCount = 0;
    private boolean customStationCharset = false;
    private boolean rtmpEnabled = false;
    private boolean busy = false;
    private boolean failed = false;
    private boolean stationSettable = false;
    private boolean registered = false;
    private boolean recording = false;
    private boolean connecting = false;
    private int defaultMode = 7;
    private int majorVersion = 1;
    private int headerLength = 15;
    private CameraClient client;
    private CameraConnection commandConnection;
    private CameraConnection dataConnection;
    private HashMap<String, String> paramCache;

    @Override
    protected HashMap<String, Object> fetchStatus(int param){
        // Below 0x6a the request is never sent and -2 is returned. When status is 0, payload must
        // hold at least one byte for the error code.
        if (commandCount >= 0x6a) {
            CommandFrame frame = sendSimpleRequest(0x69, null, 0x3f, param);
            return frame.status == 0 ? buildResult(toErrorCode(frame.payload[0])) : frame.toResult();
        }

        return buildResult(-2);
    }

    /**
     * Returns success without any camera traffic.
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
    protected void onCommandFinished(int id) {
        // Commands 0x22 and 0x3b both stop closeTimer, so it stays idle after a record-state query
        // succeeds.
        if (id == 0x22 || id == 0x3b) {
            if (closeTimer != null) {
                closeTimer.stop();
            }
        }
    }

    /**
     * Each optional key follows one rule. Error 0 stores the value, -2 skips the key, and any
     * other code returns that error at once, dropping everything gathered so far. A key already in
     * result is never queried again.
     */
    protected HashMap<String, Object> fetchAllParams(int param) {
        HashMap<String, Object> result = buildResult(0);
        HashMap<String, Object> temp = parseSettings(false, param);
        if (!temp.get("errorCode").equals(0)) return temp;
        result.putAll(temp);

        temp = getStatusTags(param);
        if (!temp.get("errorCode").equals(0)) return temp;
        result.putAll(temp);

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

        // These keys are listed with an empty value and no query is sent.
        if (commandCount >= 0x4c && !result.containsKey("format")) {
            result.put("format", "");
        }

        if (commandCount >= 0x4d && !result.containsKey("update_firmware")) {
            result.put("update_firmware", "");
        }

        if (commandCount >= 0x4e && !result.containsKey("camera_reset")) {
            result.put("camera_reset", "");
        }

        // These flags are only updated when execution gets this far. An early error return leaves
        // them, and the flags set further down, at their previous values.
        this.customStationCharset = commandCount >= 0x5b;
        this.stationSettable = commandCount >= 0x64;

        // The station keys are only added when none of the three is present. Empty placeholders go
        // in first, and lookup errors here are ignored, so a failed read leaves the placeholder
        // rather than aborting.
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
                // The combined "ssid|password" value is only written when both parts came back.
                if (stationSsid != null && stationPassword != null) {
                    result.put("wifi_station", stationSsid + "|" + stationPassword);
                }
            }
        }

        if (commandCount >= 0x59 && dualMode.equals("2s2s") && !result.containsKey("pip_style")) {
            temp = getParameter("pip_style", param);
            if (temp.get("errorCode").equals(0)) {
                result.put("pip_style", temp.get("param"));
            } else if (!temp.get("errorCode").equals(-2)) {
                return temp;
            }
        }

        this.failed = commandCount >= 0x62;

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

        // rtsp_transport is queried for every port except 9002.
        if (this.rtspPort != 9002 && !result.containsKey("rtsp_transport")) {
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

        // headerLength bits 0 to 3 control the wifi playback, wifi download, p2p playback and p2p
        // download keys. A clear bit forces the key to "off". The default 15 sets all four bits,
        // so nothing is forced off.
        if ((this.headerLength & 1) == 0 && !result.containsKey("wifi_online_playback_enable")) {
            result.put("wifi_online_playback_enable", "off");
        }

        if ((this.headerLength & 2) == 0 && !result.containsKey("wifi_download_file_enable")) {
            result.put("wifi_download_file_enable", "off");
        }

        // The whole p2p group is gated on bit 0 of majorVersion, which is set by the default 1.
        if ((this.majorVersion & 1) != 0) {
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

            this.registered = commandCount >= 0x6e;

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

            this.connecting = commandCount >= 0x75;

            if (this.connecting && !result.containsKey("p2p_domain_otus_china")) {
                temp = getParameter("p2p_domain_otus_china", param);
                if (temp.get("errorCode").equals(0)) {
                    result.put("p2p_domain_otus_china", temp.get("param"));
                } else if (!temp.get("errorCode").equals(-2)) {
                    return temp;
                }
            }

            if ((this.headerLength & 4) == 0 && !result.containsKey("p2p_online_playback_enable")) {
                result.put("p2p_online_playback_enable", "off");
            }

            if ((this.headerLength & 8) == 0 && !result.containsKey("p2p_download_file_enable")) {
                result.put("p2p_download_file_enable", "off");
            }
        }

        // Rtmp keys are built while commandCount is below 0x77, or at any count once rtmp_status
        // is already in result.
        if (commandCount < 0x77 || result.containsKey("rtmp_status")) {
            // defaultMode bits 1, 2 and 4 select the services. The default 7 enables all three.
            boolean hasYouTubeFeature = (this.defaultMode & 1) != 0;
            boolean hasEasyLiveFeature = (this.defaultMode & 2) != 0;
            boolean hasFacebookFeature = (this.defaultMode & 4) != 0;

            if (commandCount >= 0x56 && hasYouTubeFeature) {
                temp = getParameter("rtmp_stream_id", param);
                if (temp.get("errorCode").equals(0)) {
                    result.put("rtmp_stream_id", temp.get("param"));
                } else if (!temp.get("errorCode").equals(-2)) {
                    return temp;
                }
            }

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

            this.rtmpEnabled = commandCount >= 0x5d;

            if (this.rtmpEnabled) {
                temp = getParameter("rtmp_status", param);
                if (temp.get("errorCode").equals(0)) {
                    String rtmpStatus = (String) temp.get("param");
                    result.put("rtmp_status", rtmpStatus);
                    // rtmp_status must hold at least two "|"-separated fields. "on|connected"
                    // gives "on", while "off|x" and "on|disconnect" both give "off".
                    String[] statusFields = rtmpStatus.split("\\|");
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

            this.busy = commandCount >= 0x5e;
            this.recording = commandCount >= 0x74;
        }

        return result;
    }

    protected HashMap<String, Object> queryDeviceStatus(int param) {
        // Same request as queryRecordState, but with payload 1 and no follow-up command.
        CommandFrame frame = sendSimpleRequest(2, new byte[]{toByte(1)}, 2, param);
        return frame.status == 0 ? buildResult(toErrorCode(frame.payload[0])) : frame.toResult();
    }

    protected HashMap<String, Object> queryRecordState(int param) {
        CommandFrame frame = sendSimpleRequest(2, new byte[]{toByte(0)}, 2, param);
        if (frame.status == 0) {
            int errorCode = toErrorCode(frame.payload[0]);
            if (errorCode == 0) {
                // Only sent when the camera reported error code 0. Its completion stops closeTimer
                // in onCommandFinished.
                sendCommand(0x22, null);
            }
            return buildResult(errorCode);
        }
        return frame.toResult();
    }

    /**
     * One command frame, either built from fields or parsed from received bytes. frameBytes always
     * matches the other fields, and extraData holds any bytes past this frame.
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

        public CommandFrame(CommandBase query) {
            super(query);
            // Frame fields are copied only from a successful CommandFrame. Otherwise they keep
            // their defaults and frameBytes stays null.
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
            // Length covers everything after the 2-byte size field: 7 header bytes, the payload
            // and the 4-byte end id, so payload + 11. A 3-byte payload gives length 14 and a
            // 16-byte frame.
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

        public CommandFrame(byte[] data, int offset, int totalLength) {
            super(0);
            this.frameBytes = new byte[totalLength];
            System.arraycopy(data, offset, this.frameBytes, 0, totalLength);
            // The size field excludes its own 2 bytes.
            this.length = readLittleEndianInt(this.frameBytes, 0, 2);

            // A length under 11 cannot hold the fixed fields, and a length larger than the bytes
            // given means the frame is truncated. Either case is rejected before any field is
            // read.
            if (this.length < 11 || totalLength - 2 < this.length) {
                throw new IllegalArgumentException("byte data can't translate to  otus command");
            }

            // Bytes beyond the declared length belong to the next frame.
            if (totalLength - 2 > this.length) {
                extraData = new byte[totalLength - (this.length + 2)];
                System.arraycopy(data, offset + (this.length + 2), extraData, 0, extraData.length);
                // Trimmed so that frameBytes and the end-id offset above cover only this frame,
                // not the bytes handed on as extraData.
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
            // The end id is the last 4 bytes of the trimmed frame, which start at length - 2. With
            // length 14 the frame is 16 bytes and the end id is bytes 12 to 15.
            System.arraycopy(frameBytes, this.length - 2, endId, 0, 4);
        }

        @Override
        public byte[] toBytes() {
            // Returns the internal array itself, so changes to it alter this frame.
            return frameBytes;
        }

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
            // Frames made from a code and arguments have no frameBytes and use the base text.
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
