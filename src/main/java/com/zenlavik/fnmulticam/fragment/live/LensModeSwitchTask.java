/*
 * Steps a camera's lens mode through a fixed cycle, 1T1B2S to 1T1F to 2T2F and back to 1T1B2S. If
 * the camera rejects the change, it shows the rear-lens-not-supported message.
 */
package com.zenlavik.fnmulticam.fragment.live;

import com.zenlavik.fnmulticam.MainThreadUtil;
import com.zenlavik.fnmulticam.StringIds;
import com.zenlavik.fnmulticam.camera.CameraDevice;
import com.zenlavik.fnmulticam.camera.OpResult;
import com.zenlavik.fnmulticam.setting.LensPair;

class LensModeSwitchTask implements Runnable {

    final LiveFragmentClickListener listener;
    final LensPair lens;
    final CameraDevice camera;

    LensModeSwitchTask(LiveFragmentClickListener listener, LensPair lens, CameraDevice camera) {
        this.listener = listener;
        this.lens = lens;
        this.camera = camera;
    }

    @Override
    public void run() {
        OpResult result;
        // The current value picks the next one, and any value outside the cycle restarts it at
        // 1T1B2S. equals is called on lens.value, so that value must not be null.
        if (lens.value.equals("1T1B2S")) {
            result = camera.applySetting(lens, "1T1F", true, false);
        } else if (lens.value.equals("1T1F")) {
            result = camera.applySetting(lens, "2T2F", true, false);
        } else if (lens.value.equals("2T2F")) {
            result = camera.applySetting(lens, "1T1B2S", true, false);
        } else {
            result = camera.applySetting(lens, "1T1B2S", true, false);
        }

        if (!result.success) {
            MainThreadUtil.showToast(listener.fragment.getString(StringIds.fn_msg_rear_lens_not_support), 0);
        }
    }
}
