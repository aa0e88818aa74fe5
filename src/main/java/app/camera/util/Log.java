package app.camera.util;

/**
 * Debug logging of the camera layer, to the Android log.
 */
public final class Log {
    private Log() {
    }

    public static void d(String tag, String message) {
        android.util.Log.d(tag, message);
    }
}
