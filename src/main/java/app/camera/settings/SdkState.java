package app.camera.settings;

import android.content.Context;

/**
 * The camera layer's start state. The app calls init once at start; connects refuse with -7
 * before it.
 */
public final class SdkState {
    private static Context appContext;

    private SdkState() {
    }

    public static synchronized void init(Context context) {
        appContext = context.getApplicationContext() != null ? context.getApplicationContext() : context;
    }

    public static synchronized boolean isInitialized() {
        return appContext != null;
    }
}
