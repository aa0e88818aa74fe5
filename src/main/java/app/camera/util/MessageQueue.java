package app.camera.util;

import android.net.Uri;

/**
 * Text helpers for the addresses sent to the camera.
 */
public final class MessageQueue {
    private MessageQueue() {
    }

    /**
     * Percent-encodes a camera path for a URL, keeping its slashes: "/DCIM/a b.mp4" gives
     * "/DCIM/a%20b.mp4". A null path gives null.
     */
    public static String encodePath(String path) {
        return Uri.encode(path, "/");
    }
}
