package com.zenlavik.fnmulticam.camera.phone;

/**
 * The values of the phone camera's camera_type setting: the phone's first and second camera.
 */
public final class RotateValues {
    public static final String FIRST = "first";
    public static final String SECOND = "second";

    private RotateValues() {
    }
}
