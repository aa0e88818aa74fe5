package com.zenlavik.fnmulticam.core;

import com.zenlavik.fnmulticam.setting.LensPair;
import com.zenlavik.fnmulticam.setting.Preferences;

import java.util.ArrayList;
import java.util.HashMap;

/**
 * The VR view's own settings, offered in the same chooser as a camera's settings: vr_fisheyes,
 * vr_direction and vr_control. Their options are the names of Preferences' enums, and a choice is
 * kept in Preferences as the option's ordinal; no camera is asked.
 */
public final class VrConfig {

    private static VrConfig instance;

    public final HashMap<String, LensPair> settings = new HashMap<>();
    // The Preferences key of each setting
    private final HashMap<String, String> keys = new HashMap<>();

    private VrConfig() {
        add("vr_fisheyes", "vr_fisheyes_mode", Preferences.FisheyesMode.values(), Preferences.FisheyesMode.MODE_360_VR.ordinal());
        add("vr_direction", "vr_direction", Preferences.VrDirection.values(), 0);
        add("vr_control", "vr_control", Preferences.ControlMode.values(), 0);
    }

    public static synchronized VrConfig getInstance() {
        if (instance == null) {
            instance = new VrConfig();
        }
        return instance;
    }

    private void add(String name, String key, Enum<?>[] values, int defaultOrdinal) {
        ArrayList<String> options = new ArrayList<>();
        for (Enum<?> value : values) {
            options.add(value.name());
        }
        int stored = Preferences.getInt(key, defaultOrdinal);
        // A stored ordinal out of range reads as the default.
        settings.put(name, new LensPair(name, options.get(stored >= 0 && stored < options.size() ? stored : defaultOrdinal), options));
        keys.put(name, key);
    }

    /**
     * Stores value for one of these settings. False, with nothing stored, for any other setting
     * (a camera's) or a value that is not one of its options.
     */
    public boolean set(LensPair setting, String value) {
        int ordinal = setting.options.indexOf(value);
        if (settings.get(setting.name) != setting || ordinal < 0) {
            return false;
        }
        Preferences.putInt(keys.get(setting.name), ordinal);
        setting.value = value;
        return true;
    }
}
