/*
 * Owns the android.hardware.Camera and the MediaRecorder behind a PhoneCamera. startPreview opens
 * the camera, but a picture shows only once the SurfaceView's surface exists. For that reason both
 * startPreview and surfaceCreated start the preview, whichever comes second. Recording unlocks the
 * open camera to the MediaRecorder and locks it back afterwards. takePicture releases
 * PhoneCamera's waiting thread through a CountDownLatch, and detaching from the window stops a
 * recording and releases the camera.
 */
package com.zenlavik.fnmulticam.camera.phone;

import android.content.Context;
import android.hardware.Camera;
import android.media.MediaRecorder;
import android.view.SurfaceHolder;
import android.view.SurfaceView;
import android.widget.FrameLayout;

import com.zenlavik.fnmulticam.MainThreadUtil;
import com.zenlavik.fnmulticam.camera.CameraView;
import com.zenlavik.fnmulticam.fragment.live.RecordingStatusView;
import com.zenlavik.fnmulticam.fragment.livestream.view.LiveStreamStatusView;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.concurrent.CountDownLatch;

/**
 * The preview of the phone camera through android.hardware.Camera, and its recordings through
 * MediaRecorder. Used on the main thread.
 */
public class PhoneCameraView extends CameraView implements SurfaceHolder.Callback {
    private final PhoneCamera camera;
    private final SurfaceView surfaceView;
    /**
     * Open from startPreview until closeCamera, null otherwise.
     */
    private Camera device;
    /**
     * Set between surfaceCreated and surfaceDestroyed, the span in which setPreviewDisplay has a
     * surface to use.
     */
    private boolean surfaceReady;
    /**
     * Non-null only while a recording runs; isRecording reads it.
     */
    private MediaRecorder recorder;
    // The file of the running or last recording
    private String recordPath;

    PhoneCameraView(Context context, PhoneCamera camera, RecordingStatusView recordingStatusView, LiveStreamStatusView liveStreamStatusView) {
        super(context, recordingStatusView, liveStreamStatusView);
        this.camera = camera;
        surfaceView = new SurfaceView(context);
        surfaceView.getHolder().addCallback(this);
        // -1 is MATCH_PARENT for width and height, so the preview fills the cell.
        addView(surfaceView, new FrameLayout.LayoutParams(-1, -1));
        recordingStatusView.attachCamera(camera);
    }

    /**
     * Opens the camera that camera_type picks; the picture shows once the surface is there.
     */
    @Override
    public void startPreview() {
        // An open camera is reused, so a repeated call only reattaches the surface. restartPreview
        // closes the camera first, so the index from camera_type is read anew.
        if (device == null) {
            device = Camera.open(camera.cameraIndex());
        }
        if (surfaceReady) {
            try {
                device.setPreviewDisplay(surfaceView.getHolder());
                device.startPreview();
            } catch (IOException e) {
                e.printStackTrace();
            }
        }
    }

    @Override
    public void restartPreview() {
        closeCamera();
        startPreview();
    }

    /**
     * The preview is stopped before release, and device is reset to null so that startPreview
     * opens a camera again.
     */
    private void closeCamera() {
        if (device != null) {
            device.stopPreview();
            device.release();
            device = null;
        }
    }

    /**
     * Records the preview camera with sound into mediaDirectory; a failure leaves isRecording
     * false.
     */
    @Override
    public void startRecording() {
        // The file is VID_, the date and time to the second, and .mp4, placed in mediaDirectory.
        // The path is kept for getPlayPath.
        recordPath = new File(MainThreadUtil.mediaDirectory, "VID_" + new SimpleDateFormat("yyyyMMdd_HHmmss").format(new Date()) + ".mp4").getPath();
        recorder = new MediaRecorder();
        try {
            // The camera is unlocked so MediaRecorder may use it. The calls follow MediaRecorder's
            // required order: sources, then output format, then encoders and output file, then
            // prepare and start.
            device.unlock();
            recorder.setCamera(device);
            recorder.setAudioSource(MediaRecorder.AudioSource.CAMCORDER);
            recorder.setVideoSource(MediaRecorder.VideoSource.CAMERA);
            recorder.setOutputFormat(MediaRecorder.OutputFormat.MPEG_4);
            recorder.setVideoEncoder(MediaRecorder.VideoEncoder.H264);
            recorder.setAudioEncoder(MediaRecorder.AudioEncoder.AAC);
            recorder.setOutputFile(recordPath);
            recorder.setPreviewDisplay(surfaceView.getHolder().getSurface());
            recorder.prepare();
            recorder.start();
        } catch (Exception e) {
            e.printStackTrace();
            // Any failure releases the recorder and leaves it null, so isRecording reports false.
            // The camera is locked back for this view's own preview and pictures.
            recorder.release();
            recorder = null;
            device.lock();
        }
    }

    @Override
    public void stopRecording() {
        // With no recording running there is nothing to stop, so a second call, or a call before
        // any start, returns here.
        if (recorder == null) {
            return;
        }
        try {
            recorder.stop();
        } catch (RuntimeException e) {
            // Stopped at once after the start: the file has no picture.
            e.printStackTrace();
        }
        // Release and relock run even after a failed stop, so the camera comes back for preview
        // and pictures.
        recorder.release();
        recorder = null;
        device.lock();
    }

    @Override
    public boolean isRecording() {
        return recorder != null;
    }

    @Override
    public String getPlayPath() {
        return recordPath;
    }

    /**
     * Takes a picture into file, shows the preview again and counts done down.
     */
    void takePicture(final File file, final CountDownLatch done) {
        // Without an open camera the latch is released at once, so the caller does not wait out
        // its timeout. The file stays empty, and capture reports -1.
        if (device == null) {
            done.countDown();
            return;
        }
        device.takePicture(null, null, new Camera.PictureCallback() {
            @Override
            public void onPictureTaken(byte[] data, Camera c) {
                try {
                    // A write failure is only logged; capture treats a file left empty as a
                    // failure.
                    FileOutputStream out = new FileOutputStream(file);
                    out.write(data);
                    out.close();
                } catch (IOException e) {
                    e.printStackTrace();
                }
                // The Camera API stops the preview after a picture, so it is restarted before the
                // waiting thread goes on.
                c.startPreview();
                // Counted down last, after the file is written, so capture reads its final length.
                done.countDown();
            }
        });
    }

    @Override
    public void surfaceCreated(SurfaceHolder holder) {
        // A camera opened before the surface existed gets its preview now.
        surfaceReady = true;
        if (device != null) {
            startPreview();
        }
    }

    @Override
    public void surfaceChanged(SurfaceHolder holder, int format, int width, int height) {
    }

    @Override
    public void surfaceDestroyed(SurfaceHolder holder) {
        // Only the preview stops and the camera stays open, so a new surface can resume it.
        surfaceReady = false;
        if (device != null) {
            device.stopPreview();
        }
    }

    @Override
    protected void onDetachedFromWindow() {
        // The recording is stopped first because that relocks the camera, which closeCamera then
        // releases.
        stopRecording();
        closeCamera();
        super.onDetachedFromWindow();
    }
}
