package app.camera.settings;

import android.os.Handler;
import android.os.Looper;

/**
 * Runs listener calls on the main thread.
 */
public final class UiThread {
    private UiThread() {
    }

    public static void post(Runnable runnable) {
        new Handler(Looper.getMainLooper()).post(runnable);
    }
}
