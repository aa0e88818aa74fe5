/*
 * Runs the phone's camera for the live screen through a PhoneCameraView, and createView has to run
 * before any operation because each one goes through view. The blocking operations pass the camera
 * work to the main thread and then read the view's result. Stills and photos wait on a latch that
 * the view counts down once the JPEG is written. Recordings read the view's recorder state and its
 * record path. The busy flag makes checkReady report -13 while a picture is taken, and a running
 * recording makes applySetting refuse with -13.
 */
package com.zenlavik.fnmulticam.camera.phone;

import android.content.Context;
import android.hardware.Camera;

import com.zenlavik.fnmulticam.MainThreadUtil;
import com.zenlavik.fnmulticam.camera.CameraDevice;
import com.zenlavik.fnmulticam.camera.CameraView;
import com.zenlavik.fnmulticam.camera.OpResult;
import com.zenlavik.fnmulticam.fragment.live.RecordingStatusView;
import com.zenlavik.fnmulticam.fragment.livestream.view.LiveStreamStatusView;
import com.zenlavik.fnmulticam.media.MediaItem;
import com.zenlavik.fnmulticam.media.MediaLibrary;
import com.zenlavik.fnmulticam.setting.LensPair;

import java.io.File;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.concurrent.Callable;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;

/**
 * The phone's own camera. Its one setting, camera_type, picks the first or the second camera of
 * the phone. Recordings and photos go to mediaDirectory, stills to rootPath's SNAPSHOT folder.
 */
public class PhoneCamera extends CameraDevice {

    /**
     * The camera_type options always hold FIRST, and hold SECOND only on a phone with more than
     * one camera, so on a one-camera phone applySetting rejects SECOND with -5. connected is set
     * here, so checkReady can fail only on busy.
     */
    public PhoneCamera() {
        super(CameraType.CAMERA_PHONE);
        ArrayList<String> options = new ArrayList<>();
        options.add(RotateValues.FIRST);
        if (Camera.getNumberOfCameras() > 1) {
            options.add(RotateValues.SECOND);
        }
        config.settings.put("camera_type", new LensPair("camera_type", RotateValues.FIRST, options));
        connected = true;
    }

    @Override
    public CameraView createView(Context context, RecordingStatusView recordingStatusView, LiveStreamStatusView liveStreamStatusView) {
        view = new PhoneCameraView(context, this, recordingStatusView, liveStreamStatusView);
        return view;
    }

    /** The index of the phone camera that camera_type picks. */
    int cameraIndex() {
        // SECOND gives index 1 for Camera.open; any other value, FIRST included, gives 0.
        return RotateValues.SECOND.equals(config.settings.get("camera_type").value) ? 1 : 0;
    }

    /**
     * Switches camera_type and shows the other camera; not while recording (-13).
     */
    @Override
    public OpResult applySetting(LensPair setting, String value, boolean report, boolean checkReady) {
        // With checkReady false, as prepare passes it, readiness is skipped. A failed check has
        // already reported, so no second report is made.
        if (checkReady && !checkReady(report)) {
            return new OpResult(false);
        }
        // restartPreview releases the camera that the MediaRecorder records from, so a switch is
        // refused while recording.
        if (recording) {
            return result(-13, report);
        }
        if (!setting.options.contains(value)) {
            return result(-5, report);
        }
        // The value is stored before the restart so that startPreview, through cameraIndex, opens
        // the new camera. The restart is posted, and this method returns without waiting for it.
        setting.value = value;
        MainThreadUtil.runOnMainThread(new Runnable() {
            @Override
            public void run() {
                view.restartPreview();
            }
        });
        return result(0, report);
    }

    @Override
    public OpResult captureStill(boolean report) {
        return capture(new File(MainThreadUtil.rootPath + "SNAPSHOT"), "SNAPSHOT_", report);
    }

    @Override
    public OpResult takePhoto(boolean report) {
        return capture(new File(MainThreadUtil.mediaDirectory), "IMG_", report);
    }

    // Takes a picture into dir; the phone delivers it on the main thread
    private OpResult capture(File dir, String prefix, boolean report) {
        // busy is raised first so that checkReady reports -13 to other callers until the picture
        // is in or the wait ends.
        busy = true;
        dir.mkdirs();
        // The name is the prefix, then the date and time to the second in yyyyMMdd_HHmmss form,
        // then .jpg.
        final File file = new File(dir, prefix + new SimpleDateFormat("yyyyMMdd_HHmmss").format(new Date()) + ".jpg");
        final CountDownLatch done = new CountDownLatch(1);
        MainThreadUtil.runOnMainThread(new Runnable() {
            @Override
            public void run() {
                ((PhoneCameraView) view).takePicture(file, done);
            }
        });
        try {
            // Waits up to 10 seconds. A timeout or an interrupt falls through, and the file length
            // below decides the outcome; the interrupt flag is restored for the caller.
            done.await(10, TimeUnit.SECONDS);
        } catch (InterruptedException e) {
            Thread.currentThread().interrupt();
        }
        busy = false;
        // An empty or absent file is deleted and reported as -1, which ErrorReporter shows as the
        // general text with the code. This happens when no camera is open or when the wait ran
        // out.
        if (file.length() == 0) {
            file.delete();
            return result(-1, report);
        }
        // media is what the live screen's thumbnail later shows through getMedia.
        media = new MediaItem(file.getPath(), file.length(), true);
        MediaLibrary.getInstance().addFile(file);
        // The success result is built here so it can carry the file's path; a success has nothing
        // to report.
        OpResult result = new OpResult(true);
        result.setPath(file.getPath());
        return result;
    }

    @Override
    public OpResult startRecording(boolean report) {
        Boolean started = MainThreadUtil.callOnMain(new Callable<Boolean>() {
            @Override
            public Boolean call() {
                view.startRecording();
                return view.isRecording();
            }
        });
        // The view's isRecording tells whether its MediaRecorder started. A null or false answer
        // gives -1.
        if (started == null || !started) {
            return result(-1, report);
        }
        // recordingSince is written before the volatile recording flag, so a thread that sees
        // recording true also reads this start time in getRecordingTime.
        recordingSince = System.currentTimeMillis();
        recording = true;
        return result(0, report);
    }

    @Override
    public OpResult stopRecording(boolean report) {
        MainThreadUtil.callOnMain(new Callable<Boolean>() {
            @Override
            public Boolean call() {
                view.stopRecording();
                return true;
            }
        });
        // recording drops whatever the view did, so getRecordingTime and the screen-on check see
        // the camera stopped.
        recording = false;
        // getPlayPath still holds the last recording's path after the stop. A file of length 0, as
        // when the stop came right after the start, gives -1.
        File file = new File(view.getPlayPath());
        if (file.length() == 0) {
            return result(-1, report);
        }
        media = new MediaItem(file.getPath(), file.length(), true);
        MediaLibrary.getInstance().addFile(file);
        return result(0, report);
    }

    /**
     * A phone photo is done when takePhoto returns, so there is no capture left to stop.
     */
    @Override
    public OpResult stopCapture(boolean report) {
        return new OpResult(true);
    }
}
