/*
 * Applies the camera's file_protect setting with an empty value. When the camera reports success,
 * it shows a short toast saying the file is locked.
 */
package com.zenlavik.fnmulticam.fragment.live;

import com.zenlavik.fnmulticam.MainThreadUtil;
import com.zenlavik.fnmulticam.StringIds;
import com.zenlavik.fnmulticam.camera.CameraDevice;
import com.zenlavik.fnmulticam.camera.OpResult;
import com.zenlavik.fnmulticam.widget.ToastUtil;

class FileProtectTask implements Runnable {

    final LiveFragmentClickListener listener;
    final CameraDevice camera;

    FileProtectTask(LiveFragmentClickListener listener, CameraDevice camera) {
        this.listener = listener;
        this.camera = camera;
    }

    @Override
    public void run() {
        OpResult result = camera.applySetting(camera.config.settings.get("file_protect"), "", false, true);
        if (result.success) {
            // The toast is built and shown through the main thread. A failed result shows nothing.
            MainThreadUtil.postOnMain(new Runnable() {
                @Override
                public void run() {
                    ToastUtil.makeText(listener.fragment.getAppContext(), listener.fragment.getString(StringIds.fn_msg_file_locked), 1000).show();
                }
            });
        }
    }
}
