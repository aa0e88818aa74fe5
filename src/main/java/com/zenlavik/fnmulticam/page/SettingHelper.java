package com.zenlavik.fnmulticam.page;

import com.zenlavik.fnmulticam.MainThreadUtil;
import com.zenlavik.fnmulticam.core.VrConfig;
import com.zenlavik.fnmulticam.fragment.live.LiveFragment;
import com.zenlavik.fnmulticam.setting.LensPair;

/**
 * Brings the live screen up to date after a setting changed.
 */
public final class SettingHelper {

    private SettingHelper() {
    }

    /**
     * Callable from any thread: the screen is updated on the main thread. A VrConfig setting
     * redraws the VR view, a camera's setting the controls.
     */
    public static void apply(final LensPair setting) {
        MainThreadUtil.runOnMainThread(new Runnable() {
            @Override
            public void run() {
                LiveFragment live = LiveFragment.find();
                if (live == null) {
                    return;
                }
                if (VrConfig.getInstance().settings.get(setting.name) == setting) {
                    live.refreshVrView();
                } else {
                    live.updateControls();
                }
            }
        });
    }
}
