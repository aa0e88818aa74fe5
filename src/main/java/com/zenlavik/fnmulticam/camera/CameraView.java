package com.zenlavik.fnmulticam.camera;

import android.content.Context;
import android.widget.FrameLayout;

import com.zenlavik.fnmulticam.fragment.live.RecordingStatusView;
import com.zenlavik.fnmulticam.fragment.livestream.view.LiveStreamStatusView;

/**
 * The live view of one camera, with the status views that show its recording and live stream.
 */
public abstract class CameraView extends FrameLayout {
    public final RecordingStatusView recordingStatusView;
    public final LiveStreamStatusView liveStreamStatusView;

    protected CameraView(Context context, RecordingStatusView recordingStatusView, LiveStreamStatusView liveStreamStatusView) {
        super(context);
        this.recordingStatusView = recordingStatusView;
        this.liveStreamStatusView = liveStreamStatusView;
    }

    public abstract void startPreview();

    public abstract void restartPreview();

    public abstract void startRecording();

    public abstract void stopRecording();

    public abstract boolean isRecording();

    /** The file or URL the view plays back, or null for a live view. */
    public abstract String getPlayPath();
}
