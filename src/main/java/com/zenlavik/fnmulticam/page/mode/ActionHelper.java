package com.zenlavik.fnmulticam.page.mode;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;

import com.zenlavik.fnmulticam.MainThreadUtil;
import com.zenlavik.fnmulticam.StringIds;
import com.zenlavik.fnmulticam.camera.CameraDevice;
import com.zenlavik.fnmulticam.fragment.live.LiveFragment;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

/**
 * The capture-mode chooser. A chosen mode is set on the cameras first and then on the live
 * screen, whose controls follow it.
 */
public final class ActionHelper {

    /** The modes a user chooses from, in the order shown; playback is the file list's. */
    public static final CameraDevice.CaptureMode[] MODES = {
            CameraDevice.CaptureMode.MODE_VIDEO,
            CameraDevice.CaptureMode.MODE_VIDEO_TIMELAPSE,
            CameraDevice.CaptureMode.MODE_PHOTO,
            CameraDevice.CaptureMode.MODE_PHOTO_TIMELAPSE,
            CameraDevice.CaptureMode.MODE_PHOTO_SELFTIMER
    };
    /** The name of each of MODES. */
    public static final int[] LABELS = {
            StringIds.fn_mode_video,
            StringIds.fn_mode_video_timelapse,
            StringIds.fn_mode_photo,
            StringIds.fn_mode_photo_timelapse,
            StringIds.fn_mode_photo_selftimer
    };

    private ActionHelper() {
    }

    /**
     * Offers the modes, the live screen's current one checked. A null camera sets the mode on the
     * live screen only. cancelable lets the back key and a tap outside close the chooser too.
     */
    public static void run(final CameraDevice camera, boolean cancelable) {
        Activity activity = MainThreadUtil.activity;
        LiveFragment live = LiveFragment.find();
        if (activity == null || live == null) {
            return;
        }
        String[] labels = new String[MODES.length];
        int checked = -1;
        for (int i = 0; i < MODES.length; i++) {
            labels[i] = activity.getString(LABELS[i]);
            if (MODES[i] == live.captureMode) {
                checked = i;
            }
        }
        new AlertDialog.Builder(activity)
                .setTitle(StringIds.fn_title_capture_mode)
                .setSingleChoiceItems(labels, checked, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        dialog.dismiss();
                        setMode(camera == null ? Collections.<CameraDevice>emptyList() : Collections.singletonList(camera), MODES[which]);
                    }
                })
                .setNegativeButton(StringIds.fn_btn_cancel, null)
                .setCancelable(cancelable)
                .show();
    }

    /**
     * Prepares each camera for mode off the main thread, then sets it on the live screen. The
     * first camera that fails (and tells why) stops it: the cameras before it keep the new mode,
     * the live screen keeps the old one.
     */
    public static void setMode(List<CameraDevice> cameras, final CameraDevice.CaptureMode mode) {
        final List<CameraDevice> list = new ArrayList<>(cameras);
        new Thread(new Runnable() {
            @Override
            public void run() {
                for (CameraDevice camera : list) {
                    if (!camera.prepare(true, mode)) {
                        return;
                    }
                }
                LiveFragment live = LiveFragment.find();
                if (live != null) {
                    live.captureMode = mode;
                    live.updateControls();
                }
            }
        }).start();
    }
}
