package com.zenlavik.fnmulticam.setting;

import android.content.Context;
import android.content.SharedPreferences;

/**
 * The app's stored settings, in one SharedPreferences file. MainActivity calls init at start.
 */
public final class Preferences {

    /** Saved as the ordinal under "vr_display_mode"; MODE_NORMAL (0) is the flat view. */
    public enum DisplayMode {
        MODE_NORMAL,
        MODE_SINGLE_FISHEYES,
        MODE_HALF_DEWARP,
        MODE_FULL_DEWARP,
        MODE_BALL
    }

    /** The projection of a fisheye view, saved as the ordinal under "vr_fisheyes_mode". */
    public enum FisheyesMode {
        MODE_NORMAL,
        MODE_360_VR,
        MODE_SEGMENTATION_2IN1,
        MODE_SEGMENTATION_4IN1,
        MODE_BALL,
        MODE_ASTEROID
    }

    /** How the VR view turns, saved as the ordinal under "vr_control". */
    public enum ControlMode {
        CONTROL_TOUCH,
        CONTROL_MOTION
    }

    /** Where the fisheye lens faces, saved as the ordinal under "vr_direction". */
    public enum VrDirection {
        DIRECTION_UP,
        DIRECTION_FRONT,
        DIRECTION_DOWN
    }

    /** Saved as the ordinal under "vr_settings"; the default 0 is the normal view. */
    public enum VrSettings {
        SETTINGS_NORMAL,
        SETTINGS_VR
    }

    private static SharedPreferences prefs;

    private Preferences() {
    }

    public static void init(Context context) {
        prefs = context.getSharedPreferences("fnmulticam", Context.MODE_PRIVATE);
    }

    public static int getInt(String key, int defaultValue) {
        return prefs.getInt(key, defaultValue);
    }

    public static void putInt(String key, int value) {
        prefs.edit().putInt(key, value).apply();
    }

    public static String getString(String key, String defaultValue) {
        return prefs.getString(key, defaultValue);
    }

    public static void putString(String key, String value) {
        prefs.edit().putString(key, value).apply();
    }

    public static boolean getBoolean(String key, boolean defaultValue) {
        return prefs.getBoolean(key, defaultValue);
    }

    public static void putBoolean(String key, boolean value) {
        prefs.edit().putBoolean(key, value).apply();
    }

    /**
     * "on" while the phone works as the Wi-Fi remote of a camera, "off" otherwise.
     */
    public static String getRemoteState() {
        return prefs.getString("remote_state", "off");
    }
}
