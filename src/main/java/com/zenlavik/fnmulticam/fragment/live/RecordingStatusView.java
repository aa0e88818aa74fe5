/*
 * Shows a red REC label with the elapsed time for one attached camera, polling it once a second;
 * attachCamera starts the polling and detachCamera stops it.
 */
package com.zenlavik.fnmulticam.fragment.live;

import android.content.Context;
import android.graphics.Color;
import android.widget.TextView;

import com.zenlavik.fnmulticam.StringIds;
import com.zenlavik.fnmulticam.camera.CameraDevice;

import java.util.Locale;

/**
 * Shows REC and the recording time of one camera while it records, checked once a second.
 */
public class RecordingStatusView extends TextView {
    private CameraDevice camera;

    /**
     * The tick posts itself again after each update, so polling goes on while the camera is not
     * recording and the label comes back once recording starts.
     */
    private final Runnable tick = new Runnable() {
        @Override
        public void run() {
            update();
            postDelayed(this, 1000);
        }
    };

    public RecordingStatusView(Context context) {
        super(context);
        setTextColor(Color.RED);
        setVisibility(GONE);
    }

    public void attachCamera(CameraDevice camera) {
        this.camera = camera;
        // A pending tick is dropped first, so attaching twice never runs two polling chains at
        // once.
        removeCallbacks(tick);
        tick.run();
    }

    public void detachCamera() {
        removeCallbacks(tick);
        camera = null;
        setVisibility(GONE);
    }

    private void update() {
        if (camera == null || !camera.isRecording()) {
            setVisibility(GONE);
            return;
        }
        long s = camera.getRecordingTime();
        // The count is split into hours, minutes and seconds, so 3725 shows as 01:02:05.
        setText(getContext().getString(StringIds.fn_rec) + String.format(Locale.ENGLISH, " %02d:%02d:%02d", s / 3600, s / 60 % 60, s % 60));
        setVisibility(VISIBLE);
    }
}
