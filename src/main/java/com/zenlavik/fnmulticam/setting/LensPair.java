package com.zenlavik.fnmulticam.setting;

import java.util.ArrayList;

/**
 * One setting of a camera: its name, current value, the values it takes and who may change it.
 */
public class LensPair {
    public String name;
    public String value;
    public String permission;
    public ArrayList<String> options;
    /** True for an on/off setting, which a control flips in place. */
    public boolean isToggle;

    public LensPair(String name, String value, ArrayList<String> options) {
        this.name = name;
        this.value = value;
        this.options = options;
        this.isToggle = options.size() == 2 && options.contains("on") && options.contains("off");
    }
}
