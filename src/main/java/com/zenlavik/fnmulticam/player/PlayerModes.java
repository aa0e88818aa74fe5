package com.zenlavik.fnmulticam.player;

/**
 * The view modes FNPlayerView takes for a fisheye picture.
 */
public final class PlayerModes {
    public static final int NORMAL = 0;
    public static final int SINGLE_FISHEYE = 1;
    public static final int DUAL_FISHEYE = 2;
    public static final int HALF_DEWARP = 3;
    public static final int FULL_DEWARP = 4;
    /** The VR setting that ball and asteroid projections use. */
    public static final int VR_SETTING_DEFAULT = 0;

    private PlayerModes() {
    }
}
