/*
 * Runs the app end to end and reports what happened by printing, not by asserting. It makes shadow
 * players only print when a live view opens its stream, stores the update source before the
 * activity is built, clicks through the connection dialog, and pumps the main looper until the
 * attempt settles. It then prints, for each camera, its type, recording state, view class, stream
 * URL and settings sorted by name, followed by the latest toast. When an update source was given,
 * it watches up to 10 s for a MessageDialog and prints its title and message.
 */
package com.zenlavik.fnmulticam;

import static org.robolectric.Shadows.shadowOf;

import android.app.Dialog;
import android.app.DialogFragment;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.TextView;

import com.zenlavik.fnmulticam.cache.CameraConfig;
import com.zenlavik.fnmulticam.camera.CameraDevice;
import com.zenlavik.fnmulticam.fragment.connection.ConnectionFragment;
import com.zenlavik.fnmulticam.fragment.live.LiveFragment;
import com.zenlavik.fnmulticam.setting.LensPair;
import com.zenlavik.fnmulticam.setting.Preferences;
import com.zenlavik.fnmulticam.widget.MessageDialog;

import java.util.Map;
import java.util.TreeMap;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.shadows.util.DataSource;

/**
 * The app's start for this machine, not a test (surefire leaves it out of the test run): runs
 * MainActivity in Robolectric, connects it through the connection screen to the camera at
 * -Dcamera=host:port (the stand-in in stubs/) and prints what the live screen holds. With
 * -Dota_url=URL it is the app's update source (the ota_url preference), and the update dialog's
 * message is printed when it shows.
 */
@RunWith(RobolectricTestRunner.class)
public class StartOnStandIn {
    /**
     * Nothing here fails on a bad result: a camera that is never reached just shows as zero
     * cameras in the printout.
     */
    @Test
    public void start() throws Exception {
        ShadowMediaPlayer.setMediaInfoProvider(new ShadowMediaPlayer.MediaInfoProvider() {
            @Override
            public ShadowMediaPlayer.MediaInfo get(DataSource source) {
                System.out.println("the live view's player opened its stream");
                return new ShadowMediaPlayer.MediaInfo(60000, 0);
            }
        });
        String otaUrl = System.getProperty("ota_url");
        // The preference is written before MainActivity is built, so it is already stored when the
        // activity starts; Preferences is initialised on the application because no activity
        // exists yet.
        if (otaUrl != null) {
            Preferences.init(RuntimeEnvironment.getApplication());
            Preferences.putString("ota_url", otaUrl);
        }
        MainActivity activity = Robolectric.buildActivity(MainActivity.class).setup().get();
        LiveFragment live = LiveFragment.find();
        activity.findViewById(ViewIds.img_add).performClick();
        ShadowLooper.idleMainLooper();
        DialogFragment screen = (DialogFragment) activity.getFragmentManager().findFragmentByTag(ConnectionFragment.TAG);
        ((EditText) screen.getDialog().findViewById(ViewIds.et_address)).setText(System.getProperty("camera", "127.0.0.1:9102"));
        // The button is disabled while the connection attempt runs.
        View button = screen.getDialog().findViewById(ViewIds.btn_connect);
        button.performClick();
        // The loop ends at the first of three events: the button is enabled again (the attempt is
        // over), a camera is added, or 20 s pass; a timeout does not fail the run.
        long end = System.currentTimeMillis() + 20000;
        while (!button.isEnabled() && live.cameras.isEmpty() && System.currentTimeMillis() < end) {
            ShadowLooper.idleMainLooper();
            Thread.sleep(20);
        }
        // One more idle runs the UI work that was posted after the loop condition last changed.
        ShadowLooper.idleMainLooper();
        System.out.println("live screen: " + live.cameras.size() + " camera(s), capture mode " + live.captureMode);
        for (CameraDevice camera : live.cameras) {
            System.out.println("camera " + camera.type + ", recording " + camera.isRecording() + ", view " + camera.getView().getClass().getSimpleName());
            // Only a CameraConfig has a live-stream URL; the map that getLiveStreamUrl returns
            // holds it under "param".
            if (camera instanceof CameraConfig) {
                System.out.println("  live streams: " + ((CameraConfig) camera).getLiveStreamUrl().get("param"));
            }
            // Copying into a TreeMap prints the settings sorted by name, so two runs can be
            // compared line by line.
            for (Map.Entry<String, LensPair> setting : new TreeMap<>(camera.config.settings).entrySet()) {
                System.out.println("  " + setting.getKey() + " = " + setting.getValue().value + "  " + setting.getValue().options);
            }
        }
        if (ShadowToast.getTextOfLatestToast() != null) {
            System.out.println("message: " + ShadowToast.getTextOfLatestToast());
        }
        // The update dialog, once the update check found a newer build
        end = System.currentTimeMillis() + 10000;
        // Without an update source the loop is skipped; with one it returns at the first shown
        // MessageDialog, or ends after 10000 ms without printing anything.
        while (otaUrl != null && System.currentTimeMillis() < end) {
            for (Dialog dialog : ShadowDialog.getShownDialogs()) {
                if (dialog instanceof MessageDialog) {
                    // The dialog's first view is its message.
                    ViewGroup content = (ViewGroup) ((ViewGroup) dialog.findViewById(android.R.id.content)).getChildAt(0);
                    // The title comes from the dialog's shadow, and the message is the first child
                    // of the content's first view.
                    System.out.println("dialog \"" + shadowOf(dialog).getTitle() + "\": " + ((TextView) content.getChildAt(0)).getText());
                    return;
                }
            }
            ShadowLooper.idleMainLooper();
            Thread.sleep(20);
        }
    }
}
