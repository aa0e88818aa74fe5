package app.camera.settings;

import app.camera.callback.CameraListener;

import java.io.File;
import java.util.HashMap;

/**
 * The app's only door into the camera layer. CameraFactory creates the one implementation,
 * CameraConfig. Every result is a map with an Integer "errorCode" (0 = ok) and usually "param".
 * The public calls without a timeout pass -1, which each operation reads as its own default wait.
 * They block on the camera, so the app calls them off the main thread.
 */
public abstract class CameraBaseClient {

    /**
     * A result map: "errorCode", then the key/value pairs in order, as in
     * buildResult(0, "type", type, "param", value).
     */
    protected static HashMap<String, Object> buildResult(int errorCode, Object... keyValues) {
        HashMap<String, Object> result = new HashMap<>();
        result.put("errorCode", errorCode);
        for (int i = 0; i + 1 < keyValues.length; i += 2) {
            result.put((String) keyValues[i], keyValues[i + 1]);
        }
        return result;
    }

    // Operations that CameraConfig carries out; the last int is the wait in ms, -1 for the default.

    public abstract HashMap<String, Object> connect(String host, byte[] params, boolean switchOn, int flag);

    public abstract HashMap<String, Object> getSettings(int i);

    protected abstract HashMap<String, Object> getParameter(String setting, int token);

    protected abstract HashMap<String, Object> getSettingInfo(String settingName, int timeoutMs);

    protected abstract HashMap<String, Object> setParameter(String type, String param, int i);

    protected abstract HashMap<String, Object> checkSettingValue(String settingName, int timeoutMs);

    protected abstract HashMap<String, Object> fetchFiles(String path, int i);

    protected abstract HashMap<String, Object> getFileUrl(String source, String destination, int token);

    protected abstract void downloadFile(Object tag, File file, String name, boolean abort, int chunkSize, boolean resume, int flag);

    protected abstract void downloadThumbnail(Object tag, File file, String name, boolean abort, int chunkSize, int flag);

    protected abstract HashMap<String, Object> getRtspStream(int token);

    protected abstract HashMap<String, Object> takePhoto(int timeoutMs);

    protected abstract HashMap<String, Object> startRecording(int token);

    protected abstract HashMap<String, Object> stopRecording(int timeoutMs);

    protected abstract HashMap<String, Object> getRecordingTime(int timeoutMs);

    protected abstract HashMap<String, Object> sendFilePath(String filePath, int timeoutMs);

    protected abstract HashMap<String, Object> fetchStatus(int param);

    protected abstract HashMap<String, Object> fetchMode(int param);

    protected abstract HashMap<String, Object> fetchVersion(int param);

    protected abstract HashMap<String, Object> fetchPower(int param);

    protected abstract HashMap<String, Object> unsupportedCommand(int timeoutMs);

    protected abstract HashMap<String, Object> sendRawCommand(byte[] command, int flag);

    protected abstract void sendCommand(String command, boolean remember, int token);

    protected abstract void sendCommand(String url, int timeoutMs);

    protected abstract boolean isSupported(String command);

    /**
     * Ends the session; clear also stops a connect that is still under way.
     */
    protected abstract HashMap<String, Object> close(int errorCode, boolean clear);

    /**
     * Reconnects to the last camera in the background and tells the listener notifyComplete or
     * notifyFailed.
     */
    public abstract void reconnect();

    /**
     * Events, download progress and link changes go to this listener.
     */
    public abstract void setListener(CameraListener callback);

    /**
     * The app has handled the event with this id (34 or 59); the camera layer waits for it.
     */
    public abstract void acknowledgeEvent(int id);

    // The app's calls: the same operations with the default wait.

    /**
     * Connects to "host" or "host:port" (9002 by default) and reads the system info and all
     * settings ("settinginfos").
     */
    public HashMap<String, Object> connect(String host, byte[] params, boolean switchOn) {
        return connect(host, params, switchOn, -1);
    }

    public HashMap<String, Object> getParameter(String setting) {
        return getParameter(setting, -1);
    }

    /**
     * All current settings, name to value.
     */
    public HashMap<String, Object> getSettings() {
        return getSettings(-1);
    }

    public HashMap<String, Object> getSettingInfo(String name) {
        return getSettingInfo(name, -1);
    }

    public HashMap<String, Object> setParameter(String type, String param) {
        return setParameter(type, param, -1);
    }

    /**
     * Lists a folder of the camera: "param" holds maps with "name", "path", "date" and "size".
     */
    public HashMap<String, Object> fetchFiles(String path) {
        return fetchFiles(path, -1);
    }

    public HashMap<String, Object> getFileUrl(String source, String destination) {
        return getFileUrl(source, destination, -1);
    }

    /**
     * Starts the download of a camera file into file; progress and the end go to the listener's
     * onFileProgress. abort instead stops that file's running download; resume continues a partial
     * file.
     */
    public void downloadFile(Object tag, File file, String name, boolean abort, int chunkSize, boolean resume) {
        downloadFile(tag, file, name, abort, chunkSize, resume, -1);
    }

    public void downloadThumbnail(Object tag, File file, String name, boolean abort, int chunkSize) {
        downloadThumbnail(tag, file, name, abort, chunkSize, -1);
    }

    public HashMap<String, Object> getRtspStream() {
        return getRtspStream(-1);
    }

    public HashMap<String, Object> takePhoto() {
        return takePhoto(-1);
    }

    /**
     * Starts recording; a removed card gives -15.
     */
    public HashMap<String, Object> startRecording() {
        return startRecording(-1);
    }

    /**
     * Stops recording.
     */
    public HashMap<String, Object> stopRecording() {
        return stopRecording(-1);
    }

    /**
     * The recording time in seconds, as "param".
     */
    public HashMap<String, Object> getRecordingTime() {
        return getRecordingTime(-1);
    }

    public HashMap<String, Object> sendFilePath(String filePath) {
        return sendFilePath(filePath, -1);
    }

    public HashMap<String, Object> fetchStatus() {
        return fetchStatus(-1);
    }

    /**
     * Sends a raw command: 4 header bytes (category, data type, command, sub command), then the
     * payload.
     */
    public HashMap<String, Object> sendRawCommand(byte[] command) {
        return sendRawCommand(command, -1);
    }

    /**
     * Ends the session, and a connect that is still under way.
     */
    public HashMap<String, Object> close() {
        return close(-1, true);
    }
}
