package app.camera.settings;

import android.content.Context;

/**
 * Creates the camera control for the app.
 */
public final class CameraFactory {
    private CameraFactory() {
    }

    public static CameraBaseClient create(Context context, ControlConfig controlConfig) {
        return new CameraConfig(context, controlConfig);
    }
}
