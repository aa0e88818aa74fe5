package com.zenlavik.fnmulticam.fragment.live;

import com.zenlavik.fnmulticam.MainThreadUtil;
import com.zenlavik.fnmulticam.StringIds;
import com.zenlavik.fnmulticam.camera.CameraDevice;
import com.zenlavik.fnmulticam.camera.OpResult;
import com.zenlavik.fnmulticam.setting.LensPair;

/**
 * Toggles the lens setting between the first two entries of lens.options.
 */
class RearLensSwitchTask implements Runnable {

    final LiveFragmentClickListener listener;
    final LensPair lens;
    final CameraDevice camera;

    RearLensSwitchTask(LiveFragmentClickListener listener, LensPair lens, CameraDevice camera) {
        this.listener = listener;
        this.lens = lens;
        this.camera = camera;
    }

    @Override
    public void run() {
        OpResult result;
        // Only a value equal to options[1] switches to options[0]; any other value goes to
        // options[1]. At least two options are needed.
        if (lens.options.get(1).equals(lens.value)) {
            result = camera.applySetting(lens, lens.options.get(0), true, false);
        } else {
            result = camera.applySetting(lens, lens.options.get(1), true, false);
        }

        // Any failure is reported as rear lens not supported.
        if (!result.success) {
            MainThreadUtil.showToast(listener.fragment.getString(StringIds.fn_msg_rear_lens_not_support), 0);
        }
    }
}
