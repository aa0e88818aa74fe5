/*
 * Takes a still and plays the capture sound only while the fragment's shutterSoundPlayed flag is
 * clear. The flag is set after the first successful capture, so later captures stay silent until
 * other code clears it.
 */
package com.zenlavik.fnmulticam.fragment.live;

import com.zenlavik.fnmulticam.camera.CameraDevice;
import com.zenlavik.fnmulticam.camera.OpResult;

class PlayShutterSoundTask implements Runnable {

    final LiveFragmentClickListener listener;
    final CameraDevice camera;

    PlayShutterSoundTask(LiveFragmentClickListener listener, CameraDevice camera) {
        this.listener = listener;
        this.camera = camera;
    }

    @Override
    public void run() {
        OpResult result = camera.captureStill(true);
        if (result.success && !listener.fragment.shutterSoundPlayed) {
            // Photo timelapse mode plays the recording-start sound instead of the shutter sound.
            listener.fragment.soundPool.play(listener.fragment.soundIds.get(listener.fragment.captureMode == CameraDevice.CaptureMode.MODE_PHOTO_TIMELAPSE ? "rec_start" : "shutter"), 1, 1, 0, 0, 1);
            listener.fragment.shutterSoundPlayed = true;
        }
    }
}
