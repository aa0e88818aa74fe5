/*
 * Handles the capture control for the live view. It either ends live streaming or, depending on
 * the fragment's capture mode and the press state, starts or stops video or takes or stops photos.
 * It reads and writes state on listener.fragment, such as rtmpStopping, the sound pool, capture
 * mode and cameras, and calls prepareCapture before each capture command. Early returns skip the
 * final updateControls call.
 */
package com.zenlavik.fnmulticam.fragment.live;

import com.zenlavik.fnmulticam.AppConfig;
import com.zenlavik.fnmulticam.MainThreadUtil;
import com.zenlavik.fnmulticam.StringIds;
import com.zenlavik.fnmulticam.camera.CameraDevice;
import com.zenlavik.fnmulticam.camera.OpResult;
import com.zenlavik.fnmulticam.media.MediaItem;
import com.zenlavik.fnmulticam.widget.MessageDialog;

import java.util.List;

class RecordToggleTask implements Runnable {

    final LiveFragmentClickListener listener;
    /**
     * When true, the task deals only with ending the live stream and ignores the capture mode.
     */
    final boolean stopLive;
    final CameraDevice camera;
    /**
     * True selects start recording or take photo, and false selects stop recording or stop
     * capture. It is ignored where a video mode falls back to taking a photo.
     */
    final boolean shutterPressed;

    RecordToggleTask(LiveFragmentClickListener listener, boolean stopLive, CameraDevice camera, boolean shutterPressed) {
        this.listener = listener;
        this.stopLive = stopLive;
        this.camera = camera;
        this.shutterPressed = shutterPressed;
    }

    @Override
    public void run() {
        // Counts only files of the type the current mode produces. Only one of the video and photo
        // branches runs, so the counter is never shared between them.
        int fileCount = 0;

        if (stopLive) {
            // rtmpStopping blocks repeat requests: once it is set, later stopLive runs do nothing,
            // and this task never clears it.
            if (!listener.fragment.rtmpStopping) {
                listener.fragment.rtmpStopping = true;

                // If a stream handler exists, its start call runs on the main thread with the
                // fragment's stream config. Otherwise, every camera whose rtmp_enable setting is
                // on has it set to off.
                if (listener.fragment.streamHandler != null) {
                    MainThreadUtil.postOnMain(new Runnable() {
                        @Override
                        public void run() {
                            listener.fragment.streamHandler.start(listener.fragment.streamConfig);
                        }
                    });
                } else {
                    for (CameraDevice c : listener.fragment.cameras) {
                        // Null cameras and cameras without an rtmp_enable setting are skipped.
                        if (c != null && c.config.settings.get("rtmp_enable") != null && c.config.settings.get("rtmp_enable").value.equals("on")) {
                            c.applySetting(c.config.settings.get("rtmp_enable"), "off", false, true);
                        }
                    }
                }
            }
        } else {
            if (listener.fragment.captureMode == CameraDevice.CaptureMode.MODE_VIDEO || listener.fragment.captureMode == CameraDevice.CaptureMode.MODE_VIDEO_TIMELAPSE) {
                // phoneMode is true only when the single camera in the list is the phone. An empty
                // list fails the size check before get(0) is reached.
                boolean phoneMode = (listener.fragment.cameras.size() == 1 && listener.fragment.cameras.get(0).type == CameraDevice.CameraType.CAMERA_PHONE);
                // With phoneShutterMode off, or in phoneMode, the video modes record. Otherwise
                // the shutter takes a photo even in a video mode.
                if (!AppConfig.phoneShutterMode || phoneMode) {
                    if (shutterPressed) {
                        if (AppConfig.countLimitEnabled) {
                            // Counts the files returned for mediaDirectory when no camera is
                            // given. Every video among them counts toward the limit.
                            List<MediaItem> list = listener.fragment.mediaManager.queryFiles(null, MainThreadUtil.mediaDirectory, null, false, false, true);
                            for (MediaItem item : list) {
                                if (item.type == MediaItem.FileType.TYPE_VIDEO) {
                                    fileCount++;
                                }
                            }

                            // For example, with 10 videos listed, fileCount is 10, so the warning
                            // is shown and nothing is recorded. With 9 videos, recording goes
                            // ahead.
                            if (fileCount >= 10) {
                                MainThreadUtil.runOnMain(new Runnable() {
                                    @Override
                                    public void run() {
                                        MessageDialog messageDialog = new MessageDialog(listener.fragment.getHostActivity());
                                        messageDialog.setTitle(listener.fragment.getString(StringIds.title_warning));
                                        messageDialog.setMessage(listener.fragment.getString(StringIds.fn_over_video_file_count_limit));
                                        messageDialog.setCancelable(false);
                                        messageDialog.setPositiveButton(listener.fragment.getString(StringIds.fn_btn_ok), new MessageDialog.DialogClickListener() {
                                            @Override
                                            public void onClick(MessageDialog messageDialog, int i) {}
                                        }, true);
                                        messageDialog.show();
                                    }
                                });

                                return;
                            }
                        }

                        // A press while already recording is ignored, and the end-of-task controls
                        // update is skipped as well.
                        if (camera.isRecording()) {
                            return;
                        }
                        listener.fragment.prepareCapture();
                        if (camera.startRecording(true).success) {
                            // The start sound and onRecordingStarted run only when the camera
                            // confirms the start.
                            listener.fragment.soundPool.play(listener.fragment.soundIds.get("rec_start"), 1, 1, 0, 0, 1);
                            listener.fragment.onRecordingStarted();
                        }
                    } else {
                        // A release while not recording is ignored.
                        if (!camera.isRecording()) {
                            return;
                        }
                        listener.fragment.prepareCapture();
                        if (camera.stopRecording(true).success) {
                            listener.fragment.soundPool.play(listener.fragment.soundIds.get("rec_stop"), 1, 1, 0, 0, 1);
                            listener.fragment.onRecordingStopped();
                        }
                    }
                } else {
                    // When the camera is busy, the press is dropped without any update.
                    if (camera.isBusy()) {
                        return;
                    }
                    listener.fragment.prepareCapture();
                    if (camera.takePhoto(true).success) {
                        listener.fragment.soundPool.play(listener.fragment.soundIds.get(listener.fragment.captureMode == CameraDevice.CaptureMode.MODE_PHOTO_TIMELAPSE ? "rec_start" : "shutter"), 1, 1, 0, 0, 1);
                    }
                }
            } else if (listener.fragment.captureMode == CameraDevice.CaptureMode.MODE_PHOTO || listener.fragment.captureMode == CameraDevice.CaptureMode.MODE_PHOTO_TIMELAPSE
                    || listener.fragment.captureMode == CameraDevice.CaptureMode.MODE_PHOTO_SELFTIMER) {
                if (shutterPressed) {
                    // Applies the same ten-file limit as video, but counts photos and uses the
                    // photo warning text.
                    if (AppConfig.countLimitEnabled) {
                        List<MediaItem> list = listener.fragment.mediaManager.queryFiles(null, MainThreadUtil.mediaDirectory, null, false, false, true);
                        for (MediaItem item : list) {
                            if (item.type == MediaItem.FileType.TYPE_PHOTO) {
                                fileCount++;
                            }
                        }

                        if (fileCount >= 10) {
                            MainThreadUtil.runOnMain(new Runnable() {
                                @Override
                                public void run() {
                                    MessageDialog messageDialog = new MessageDialog(listener.fragment.getHostActivity());
                                    messageDialog.setTitle(listener.fragment.getString(StringIds.title_warning));
                                    messageDialog.setMessage(listener.fragment.getString(StringIds.fn_over_photo_file_count_limit));
                                    messageDialog.setCancelable(false);
                                    messageDialog.setPositiveButton(listener.fragment.getString(StringIds.fn_btn_ok), new MessageDialog.DialogClickListener() {
                                        @Override
                                        public void onClick(MessageDialog messageDialog, int i) {}
                                    }, true);
                                    messageDialog.show();
                                }
                            });

                            return;
                        }
                    }

                    // When the camera is busy, the press is dropped.
                    if (camera.isBusy()) {
                        return;
                    }
                    listener.fragment.prepareCapture();
                    OpResult result = camera.takePhoto(true);
                    if (result.success) {
                        // Outside photo timelapse, onPhotoCaptured receives the camera on the main
                        // thread. When a timelapse starts, the recording-start sound plays
                        // instead.
                        if (listener.fragment.captureMode != CameraDevice.CaptureMode.MODE_PHOTO_TIMELAPSE) {
                            MainThreadUtil.postOnMain(new Runnable() {
                                @Override
                                public void run() {
                                    listener.fragment.onPhotoCaptured(camera);
                                }
                            });
                        } else {
                            listener.fragment.soundPool.play(listener.fragment.soundIds.get("rec_start"), 1, 1, 0, 0, 1);
                        }
                    }
                } else {
                    // A release stops capture only while the camera is busy. Otherwise it returns
                    // without updating the controls.
                    if (!camera.isBusy()) {
                        return;
                    }
                    listener.fragment.prepareCapture();
                    if (camera.stopCapture(true).success) {
                        listener.fragment.soundPool.play(listener.fragment.soundIds.get("rec_stop"), 1, 1, 0, 0, 1);
                    }
                }
            } else {
                // Other capture modes do nothing and leave the controls unchanged.
                return;
            }

            // Reached only after a capture command was issued, whether or not it succeeded.
            listener.fragment.updateControls();
        }
    }
}
