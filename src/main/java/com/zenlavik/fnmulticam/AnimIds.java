package com.zenlavik.fnmulticam;

/**
 * The fades of the loading overlay.
 */
public final class AnimIds {
    public static final int mc_loading_alpha_in = R.anim.mc_loading_alpha_in;
    public static final int mc_loading_alpha_out = R.anim.mc_loading_alpha_out;

    private AnimIds() {
    }
}
