/*
 * Copies two colour resource ids from the generated R class into constants of the same names.
 */
package com.zenlavik.fnmulticam;

/**
 * The app's colour resources.
 */
public final class ColorIds {
    public static final int mc_live_no_live_streaming = R.color.mc_live_no_live_streaming;
    public static final int black = R.color.black;

    private ColorIds() {
    }
}
