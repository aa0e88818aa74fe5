package com.zenlavik.fnmulticam.camera;

import android.content.Context;

import com.zenlavik.fnmulticam.core.ErrorReporter;
import com.zenlavik.fnmulticam.fragment.live.RecordingStatusView;
import com.zenlavik.fnmulticam.fragment.livestream.view.LiveStreamStatusView;
import com.zenlavik.fnmulticam.media.MediaItem;
import com.zenlavik.fnmulticam.setting.LensPair;

import java.util.HashMap;

/**
 * A camera on the live screen: the phone's own camera or a remote camera. The operations block,
 * so the app calls them off the main thread; with report set, a failure is told to the user.
 */
public abstract class CameraDevice {

    public enum CameraType {
        CAMERA_PHONE,
        CAMERA_REMOTE
    }

    public enum CaptureMode {
        MODE_VIDEO,
        MODE_VIDEO_TIMELAPSE,
        MODE_PHOTO,
        MODE_PHOTO_TIMELAPSE,
        MODE_PHOTO_SELFTIMER,
        MODE_PLAYBACK
    }

    /** The camera's settings by name. */
    public static class Config {
        public final HashMap<String, LensPair> settings = new HashMap<>();
    }

    public CameraType type;
    public final Config config = new Config();
    protected volatile boolean connected;
    protected volatile boolean recording;
    protected volatile boolean busy;
    // When the running recording began, in System.currentTimeMillis() time
    protected volatile long recordingSince;
    // The last file this camera captured
    protected volatile MediaItem media;
    protected CameraView view;

    protected CameraDevice(CameraType type) {
        this.type = type;
    }

    /**
     * Makes the view that shows this camera on the live screen; getView returns it afterwards.
     */
    public abstract CameraView createView(Context context, RecordingStatusView recordingStatusView, LiveStreamStatusView liveStreamStatusView);

    public abstract OpResult applySetting(LensPair setting, String value, boolean report, boolean checkReady);

    /** A still of the live view, under rootPath's SNAPSHOT folder. */
    public abstract OpResult captureStill(boolean report);

    public abstract OpResult startRecording(boolean report);

    public abstract OpResult stopRecording(boolean report);

    public abstract OpResult takePhoto(boolean report);

    /** Stops a capture that is still running, such as a photo timelapse. */
    public abstract OpResult stopCapture(boolean report);

    /**
     * A camera that is gone (-26) or busy with an operation (-13) is not ready.
     */
    public boolean checkReady(boolean report) {
        int code = !connected ? -26 : busy ? -13 : 0;
        if (code != 0 && report) {
            ErrorReporter.report(code, 0);
        }
        return code == 0;
    }

    /** True while the camera pushes a live stream (rtmp_enable "on"). */
    public boolean isStreaming() {
        LensPair rtmp = config.settings.get("rtmp_enable");
        return rtmp != null && "on".equals(rtmp.value);
    }

    public boolean isRecording() {
        return recording;
    }

    public boolean isBusy() {
        return busy;
    }

    /** Seconds of the running recording. */
    public long getRecordingTime() {
        return recording ? (System.currentTimeMillis() - recordingSince) / 1000 : 0;
    }

    /**
     * Readies the camera for a capture mode: a camera with a "mode" setting is switched to "photo"
     * or "video" as the mode needs; playback only needs the camera ready.
     */
    public boolean prepare(boolean report, CaptureMode mode) {
        if (!checkReady(report)) {
            return false;
        }
        LensPair setting = config.settings.get("mode");
        if (mode == CaptureMode.MODE_PLAYBACK || setting == null) {
            return true;
        }
        boolean photo = mode == CaptureMode.MODE_PHOTO || mode == CaptureMode.MODE_PHOTO_TIMELAPSE || mode == CaptureMode.MODE_PHOTO_SELFTIMER;
        String value = photo ? "photo" : "video";
        return value.equals(setting.value) || applySetting(setting, value, report, false).success;
    }

    public MediaItem getMedia() {
        return media;
    }

    public CameraView getView() {
        return view;
    }

    // The result of a camera call with this error code, told to the user when report is set
    protected OpResult result(int code, boolean report) {
        if (code != 0 && report) {
            ErrorReporter.report(code, 0);
        }
        return new OpResult(code == 0);
    }
}
