package app.camera.callback;

import java.io.File;
import java.util.HashMap;

/**
 * The one listener the app hands to the camera layer (CameraBaseClient.setListener).
 */
public interface CameraListener {
    /**
     * A camera event: what is the event code, bundle its values (never null).
     */
    void send(int what, HashMap<String, Object> bundle);

    /**
     * The link was closed by a setting that makes the camera restart its network.
     */
    void onDisconnected();

    /**
     * Progress and end of a file download; total is -1 when the transfer never started.
     */
    void onFileProgress(Object tag, File file, String path, long current, long total, Object extra, DownloadState state);

    /**
     * End of a thumbnail request; thumbnail is null unless the camera delivered one.
     */
    void onThumbnailProgress(Object tag, File file, String path, long current, long total, Object extra, Object thumbnail, DownloadState state);

    /**
     * reconnect found the camera again.
     */
    void notifyComplete();

    /**
     * reconnect gave up; the session is closed.
     */
    void notifyFailed();
}
