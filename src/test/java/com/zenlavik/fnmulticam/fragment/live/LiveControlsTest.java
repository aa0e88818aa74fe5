package com.zenlavik.fnmulticam.fragment.live;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.hardware.Camera;
import android.provider.Settings;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.widget.EditText;
import android.widget.LinearLayout;

import com.zenlavik.fnmulticam.AppConfig;
import com.zenlavik.fnmulticam.MainActivity;
import com.zenlavik.fnmulticam.MainThreadUtil;
import com.zenlavik.fnmulticam.StringIds;
import com.zenlavik.fnmulticam.ViewIds;
import com.zenlavik.fnmulticam.cache.CameraConfig;
import com.zenlavik.fnmulticam.camera.CameraDevice;
import com.zenlavik.fnmulticam.camera.phone.PhoneCamera;
import com.zenlavik.fnmulticam.camera.phone.RotateValues;
import com.zenlavik.fnmulticam.fragment.connection.ConnectionFragment;
import com.zenlavik.fnmulticam.setting.Preferences;
import com.zenlavik.fnmulticam.stream.StreamTarget;
import com.zenlavik.fnmulticam.ui.PermissionHelper;
import com.zenlavik.fnmulticam.widget.MessageDialog;

import java.io.File;
import java.util.Arrays;
import java.util.concurrent.Callable;

import org.junit.After;
import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowCamera;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.shadows.util.DataSource;
import org.robolectric.util.ReflectionHelpers;

import stubs.StandInCamera;

/**
 * The controls of the live screen through the real LiveFragmentClickListener, with the stand-in
 * camera on 127.0.0.1 where a camera is needed.
 */
@RunWith(RobolectricTestRunner.class)
public class LiveControlsTest {
    @Rule
    public TemporaryFolder tmp = new TemporaryFolder();

    private MainActivity activity;
    private LiveFragment live;
    /**
     * This stays null unless connect ran, which is why tearDown checks it before closing.
     */
    private StandInCamera standIn;

    @Before
    public void setUp() {
        // Unlike LiveScreenTest, the sources are not recorded; the provider only gives every
        // player media that it can open.
        ShadowMediaPlayer.setMediaInfoProvider(new ShadowMediaPlayer.MediaInfoProvider() {
            @Override
            public ShadowMediaPlayer.MediaInfo get(DataSource source) {
                return new ShadowMediaPlayer.MediaInfo(60000, 0);
            }
        });
        activity = Robolectric.buildActivity(MainActivity.class).setup().get();
        live = LiveFragment.find();
    }

    @After
    public void tearDown() throws Exception {
        // These flags are static, so a test that sets one would otherwise leave it set for the
        // tests after it; they go back to the phone layout, single lens and no demo mode.
        AppConfig.isTabletLayout = false;
        AppConfig.isMultiLens = false;
        AppConfig.isDemoMode = false;
        if (standIn != null) {
            standIn.close();
        }
    }

    // The stand-in camera, connected and on the live screen
    private CameraConfig connect() throws Exception {
        // Port 0 is passed, and the address is then built from standIn.port.
        standIn = new StandInCamera(0, tmp.newFolder("card"));
        CameraConfig camera = new CameraConfig(activity);
        // A return of 0 is the success result; any other value fails the test before the camera
        // reaches the screen.
        assertEquals(0, camera.connect("127.0.0.1:" + standIn.port));
        // Adding the camera is what gives the live screen's controls a camera to act on.
        live.addCamera(camera);
        return camera;
    }

    private void click(int viewId) {
        // The idle runs the work that the click posted, such as showing a dialog, so the next
        // lookup can see it.
        activity.findViewById(viewId).performClick();
        ShadowLooper.idleMainLooper();
    }

    private static AlertDialog dialog() {
        // This is the most recently shown dialog; the cast fails if that dialog is not an
        // AlertDialog.
        return (AlertDialog) ShadowAlertDialog.getLatestDialog();
    }

    // Presses the positive button of the latest dialog
    private static void pressOk() {
        dialog().getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        ShadowLooper.idleMainLooper();
    }

    // Picks an entry of the latest chooser
    private static void choose(String option) {
        // The label's position among the items is the index that gets clicked; a label missing
        // from the list gives -1.
        ShadowAlertDialog chooser = shadowOf(dialog());
        chooser.clickOnItem(Arrays.asList(chooser.getItems()).indexOf(option));
        ShadowLooper.idleMainLooper();
    }

    // Runs the main looper until the condition holds, for at most 10 s
    /** Waits until the camera's rtmp_status setting holds status. */
    private static void waitForStreamStatus(final CameraConfig camera, final String status) throws Exception {
        // status.equals is called on the expected string, so a null setting value simply reads as
        // not yet.
        waitFor(new Callable<Boolean>() {
            @Override
            public Boolean call() {
                return status.equals(camera.config.settings.get("rtmp_status").value);
            }
        });
    }

    private static void waitFor(Callable<Boolean> condition) throws Exception {
        // Same loop as LiveScreenTest.waitFor, but with a 10000 ms deadline.
        long end = System.currentTimeMillis() + 10000;
        while (!condition.call()) {
            assertTrue("timed out", System.currentTimeMillis() < end);
            ShadowLooper.idleMainLooper();
            Thread.sleep(20);
        }
    }

    // Waits until the camera took the value, then reads it back from the camera
    private static void awaitValue(final CameraConfig camera, final String name, final String value) throws Exception {
        // This first waits for the screen's copy of the setting to change.
        waitFor(new Callable<Boolean>() {
            @Override
            public Boolean call() {
                return value.equals(camera.config.settings.get(name).value);
            }
        });
        assertEquals(value, camera.client.getParameter(name).get("param"));
    }

    @Test
    public void chooserSendsTheChoiceToTheCamera() throws Exception {
        CameraConfig camera = connect();
        // The video-cycle control opens a chooser, and the picked label is sent to the camera as
        // video_cyclic.
        click(ViewIds.img_video_cycle);
        choose("3 min");
        awaitValue(camera, "video_cyclic", "3 min");
    }

    @Test
    public void toggleFlipsTheSettingAndTheControl() throws Exception {
        CameraConfig camera = connect();
        // Audio starts on, so the mic control starts selected; one click sends off, and the
        // control clears only afterwards, which is why that is waited for too.
        assertTrue(activity.findViewById(ViewIds.img_mic).isSelected());
        click(ViewIds.img_mic);
        awaitValue(camera, "video_audio", "off");
        waitFor(new Callable<Boolean>() {
            @Override
            public Boolean call() {
                return !activity.findViewById(ViewIds.img_mic).isSelected();
            }
        });
    }

    @Test
    public void vrChooserKeepsTheChoiceOnThePhone() throws Exception {
        CameraConfig camera = connect();
        click(ViewIds.img_vr_control);
        // The VR choice is stored as the ordinal of the mode in the phone's preferences, and the
        // camera's settings get no vr_control key.
        choose("CONTROL_MOTION");
        assertEquals(Preferences.ControlMode.CONTROL_MOTION.ordinal(), Preferences.getInt("vr_control", 0));
        assertFalse(camera.config.settings.containsKey("vr_control"));
    }

    @Test
    public void modeChooserSetsTheModeOnCameraAndScreen() throws Exception {
        // With the tablet layout, the mode button opens a chooser; picking Photo sets both the
        // screen's capture mode and the camera's mode parameter.
        AppConfig.isTabletLayout = true;
        final CameraConfig camera = connect();
        click(ViewIds.img_mode);
        choose("Photo");
        waitFor(new Callable<Boolean>() {
            @Override
            public Boolean call() {
                return live.captureMode == CameraDevice.CaptureMode.MODE_PHOTO;
            }
        });
        assertEquals("photo", camera.client.getParameter("mode").get("param"));
    }

    @Test
    public void modeButtonTogglesThePanelOnPhones() throws Exception {
        CameraConfig camera = connect();
        // With the phone layout, the same button shows a panel instead; its child at index 1 picks
        // time-lapse video and closes the panel.
        click(ViewIds.img_mode);
        assertTrue(live.cameraPanel.isShown());
        ((LinearLayout) live.cameraPanel).getChildAt(1).performClick();
        assertFalse(live.cameraPanel.isShown());
        waitFor(new Callable<Boolean>() {
            @Override
            public Boolean call() {
                return live.captureMode == CameraDevice.CaptureMode.MODE_VIDEO_TIMELAPSE;
            }
        });
    }

    @Test
    public void liveStreamSetupIsKeptAndGoesLiveWithItsKeyAsTheStreamId() throws Exception {
        final CameraConfig camera = connect();
        click(ViewIds.img_live_stream_on_line);
        // Going live with no saved stream setup is stopped by a toast.
        assertEquals("Set the live stream URL and key first", ShadowToast.getTextOfLatestToast());

        click(ViewIds.img_live_stream_off_line);
        // The setup dialog's custom view holds a form in which the URL field is the child at index
        // 1 and the key field is the child at index 2.
        LinearLayout form = (LinearLayout) ((android.view.ViewGroup) dialog().findViewById(android.R.id.custom)).getChildAt(0);
        ((EditText) form.getChildAt(1)).setText("rtmp://127.0.0.1/live2");
        ((EditText) form.getChildAt(2)).setText("key-123");
        pressOk();
        // Pressing OK saves the key in the stream manager.
        assertEquals("key-123", live.streamManager.getConfig().getKey());

        click(ViewIds.img_live_stream_on_line);
        // The second OK confirms going live; the wait needs both the view's status text and the
        // camera's rtmp_status.
        pressOk();
        // The camera takes the stream id and goes live.
        waitFor(new Callable<Boolean>() {
            @Override
            public Boolean call() {
                return camera.getView().liveStreamStatusView.getText().toString().equals(activity.getString(StringIds.fn_live))
                        && "youtube|connected".equals(camera.config.settings.get("rtmp_status").value);
            }
        });
        // The saved key reaches the camera as its rtmp_stream_id.
        assertEquals("key-123", camera.client.getParameter("rtmp_stream_id").get("param"));
    }

    @Test
    public void cameraWithoutStreamStateGoesLive() throws Exception {
        CameraConfig camera = connect();
        // Saving a target first gets past the missing-setup toast that the previous test hits.
        live.streamManager.save(StreamTarget.StreamService.YOUTUBE_LIVE, "rtmp://127.0.0.1/live2", "k");
        // As a camera tells it that reports no stream state among its settings
        camera.config.settings.get("rtmp_status").value = "";
        click(ViewIds.img_live_stream_on_line);
        pressOk();
        // Even from an empty status, going live ends at youtube|connected.
        waitForStreamStatus(camera, "youtube|connected");
    }

    @Test
    public void stoppedStreamReadsTheCameraStatusBack() throws Exception {
        CameraConfig camera = connect();
        // The stream is switched on directly through applySetting, without the screen's controls.
        assertTrue(camera.applySetting(camera.config.settings.get("rtmp_enable"), "on", false, true).success);
        waitForStreamStatus(camera, "youtube|connected");
        // While the camera streams, the action button stops the stream, and the stopped status is
        // read back from the camera.
        click(ViewIds.img_action);
        waitForStreamStatus(camera, "off|disconnect");
    }

    @Test
    public void runningStreamIsOfferedToStop() throws Exception {
        CameraConfig camera = connect();
        live.streamManager.save(StreamTarget.StreamService.YOUTUBE_LIVE, "rtmp://127.0.0.1/live2", "k");
        // As the camera tells it while it streams
        camera.config.settings.get("rtmp_status").value = "on|connected";
        // With both settings showing a running stream, the live button's dialog offers to stop it,
        // and OK stops it.
        camera.config.settings.get("rtmp_enable").value = "on";
        click(ViewIds.img_live_stream_on_line);
        pressOk();
        waitFor(new Callable<Boolean>() {
            @Override
            public Boolean call() {
                return !camera.isStreaming();
            }
        });
    }

    @Test
    public void actionStopsTheStreamAtEachPress() throws Exception {
        final CameraConfig camera = connect();
        // rtmp_enable is set to on before each of the two presses, so each press meets a running
        // stream and must stop it rather than start a recording.
        for (int press = 0; press < 2; press++) {
            // As the camera tells it while it streams
            camera.config.settings.get("rtmp_enable").value = "on";
            click(ViewIds.img_action);
            waitFor(new Callable<Boolean>() {
                @Override
                public Boolean call() {
                    return !camera.isStreaming();
                }
            });
        }
        // Neither press may start a recording.
        assertFalse(camera.isRecording());
    }

    @Test
    public void recordingStartedOnTheCameraShowsOnTheScreen() throws Exception {
        connect();
        // Another phone (or the camera's button) starts the recording
        CameraConfig other = new CameraConfig(activity);
        assertEquals(0, other.connect("127.0.0.1:" + standIn.port));
        assertTrue(other.startRecording(false).success);
        waitFor(new Callable<Boolean>() {
            @Override
            public Boolean call() {
                return activity.findViewById(ViewIds.img_action).isSelected();
            }
        });
        other.client.close();
    }

    @Test
    public void helpScreenShows() {
        click(ViewIds.img_teach);
        assertEquals("Help", shadowOf(dialog()).getTitle().toString());
    }

    @Test
    public void reconnectInDemoModeAsksForPermissions() {
        AppConfig.isDemoMode = true;
        // In demo mode, reconnecting asks for confirmation; OK requests the phone's camera and
        // microphone permissions instead of opening the connection dialog.
        click(ViewIds.ll_reconnect);
        pressOk();
        assertEquals(PermissionHelper.REQUEST_CODE, shadowOf(activity).getLastRequestedPermission().requestCode);
        assertEquals(Arrays.asList(Manifest.permission.CAMERA, Manifest.permission.RECORD_AUDIO), Arrays.asList(shadowOf(activity).getLastRequestedPermission().requestedPermissions));
        assertNull(activity.getFragmentManager().findFragmentByTag(ConnectionFragment.TAG));
    }

    @Test
    public void missingThumbnailFileIsReported() {
        // No thumbnail file exists in a fresh test run, so the tap reports a missing file.
        click(ViewIds.img_thumb);
        assertEquals("The file was not found", ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void cameraThatIsNotReadyStopsAdd() throws Exception {
        final CameraConfig camera = connect();
        standIn.close();
        waitFor(new Callable<Boolean>() {
            @Override
            public Boolean call() {
                return !camera.checkReady(false);
            }
        });
        click(ViewIds.img_add);
        // The add button then opens no connection dialog and shows a toast instead.
        assertNull(activity.getFragmentManager().findFragmentByTag(ConnectionFragment.TAG));
        assertEquals("The camera is not connected", ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void tenVideosStopTheNextRecording() throws Exception {
        CameraConfig camera = connect();
        // Ten .mp4 files placed in the media directory beforehand make the action button show a
        // MessageDialog instead of recording.
        for (int i = 0; i < 10; i++) {
            new File(MainThreadUtil.mediaDirectory, "v" + i + ".mp4").createNewFile();
        }
        click(ViewIds.img_action);
        waitFor(new Callable<Boolean>() {
            @Override
            public Boolean call() {
                return ShadowDialog.getLatestDialog() instanceof MessageDialog && ShadowDialog.getLatestDialog().isShowing();
            }
        });
        assertFalse(camera.isRecording());
        // The camera stays idle, which shows that no recording command reached it.
        assertEquals("idle", camera.client.getParameter("status").get("param"));
    }

    @Test
    public void lensButtonCyclesThePipStyle() throws Exception {
        // With multiple lenses, the rotate control cycles the camera's pip_style through its
        // layouts.
        AppConfig.isMultiLens = true;
        final CameraConfig camera = connect();
        // The stand-in has two lenses.
        assertEquals(Arrays.asList("1T1F", "2T2F"), camera.config.settings.get("pip_style").options);
        // The first click moves from 1T1F to 2T2F, the next option in the list.
        click(ViewIds.img_camera_rotate);
        waitFor(new Callable<Boolean>() {
            @Override
            public Boolean call() {
                return camera.config.settings.get("pip_style").value.equals("2T2F");
            }
        });
        // The camera refuses the next layout of the cycle, 1T1B2S.
        click(ViewIds.img_camera_rotate);
        waitFor(new Callable<Boolean>() {
            @Override
            public Boolean call() {
                return "The rear lens is not supported".equals(ShadowToast.getTextOfLatestToast());
            }
        });
    }

    @Test
    public void actionStartsAndStopsTheRecording() throws Exception {
        CameraConfig camera = connect();
        // The action control's selected state follows the recording, and the camera's status is
        // checked after each change.
        final View action = activity.findViewById(ViewIds.img_action);
        click(ViewIds.img_action);
        waitFor(new Callable<Boolean>() {
            @Override
            public Boolean call() {
                return action.isSelected();
            }
        });
        assertEquals("record", camera.client.getParameter("status").get("param"));
        click(ViewIds.img_action);
        waitFor(new Callable<Boolean>() {
            @Override
            public Boolean call() {
                return !action.isSelected();
            }
        });
        assertEquals("idle", camera.client.getParameter("status").get("param"));
    }

    @Test
    public void hideHidesTheControls() {
        click(ViewIds.ll_hide);
        // Hiding takes the whole control bar out of the layout.
        assertEquals(View.GONE, activity.findViewById(ViewIds.ll_controls).getVisibility());
    }

    @Test
    public void wifiAndWebsiteOpenTheirScreens() {
        click(ViewIds.img_wifi);
        // getNextStartedActivity removes the intent it returns, so the second call returns the
        // website intent.
        assertEquals(Settings.ACTION_WIFI_SETTINGS, shadowOf(activity).getNextStartedActivity().getAction());
        click(ViewIds.img_website);
        Intent web = shadowOf(activity).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, web.getAction());
        assertEquals(activity.getString(StringIds.fn_web_link), web.getDataString());
    }

    @Test
    public void mapShowsInTheSavedModeAndHides() {
        // The saved map mode decides how the map appears: the first click shows it as MAP_HALF and
        // stores that it is shown, and the second click hides it and stores false.
        Preferences.putInt("live_map_mode", LiveGroupLayout.MapViewMode.MAP_HALF.ordinal());
        click(ViewIds.img_map);
        assertEquals(LiveGroupLayout.MapViewMode.MAP_HALF, live.groupLayout.getMapViewMode());
        assertTrue(Preferences.getBoolean("live_map_show", false));
        click(ViewIds.img_map);
        assertEquals(LiveGroupLayout.MapViewMode.MAP_HIDE, live.groupLayout.getMapViewMode());
        assertFalse(Preferences.getBoolean("live_map_show", true));
    }

    @Test
    public void backlightGoesOffAndOn() {
        // The brightness is read from this attributes object after each click and compared with a
        // delta of 0, so the values must match exactly.
        WindowManager.LayoutParams window = activity.getWindow().getAttributes();
        click(ViewIds.img_backlight);
        assertEquals(WindowManager.LayoutParams.BRIGHTNESS_OVERRIDE_OFF, window.screenBrightness, 0);
        click(ViewIds.img_backlight);
        assertEquals(WindowManager.LayoutParams.BRIGHTNESS_OVERRIDE_NONE, window.screenBrightness, 0);
        // The third click turns the backlight off again, so the later tap on the dark cover is
        // what restores it and hides the cover.
        click(ViewIds.img_backlight);
        // The dark cover takes the tap.
        click(ViewIds.img_back_light_bg);
        assertEquals(WindowManager.LayoutParams.BRIGHTNESS_OVERRIDE_NONE, window.screenBrightness, 0);
        assertEquals(View.GONE, activity.findViewById(ViewIds.img_back_light_bg).getVisibility());
    }

    @Test
    public void phoneRotateSwitchesThePhoneCamera() throws Exception {
        // A phone with two cameras
        ShadowCamera.addCameraInfo(0, new Camera.CameraInfo());
        // With two phone cameras registered, each rotate click moves camera_type to the other one:
        // first SECOND, then back to FIRST.
        ShadowCamera.addCameraInfo(1, new Camera.CameraInfo());
        final PhoneCamera phone = new PhoneCamera();
        live.addCamera(phone);
        for (final String value : new String[]{RotateValues.SECOND, RotateValues.FIRST}) {
            click(ViewIds.img_phone_rotate);
            waitFor(new Callable<Boolean>() {
                @Override
                public Boolean call() {
                    return phone.config.settings.get("camera_type").value.equals(value);
                }
            });
        }
    }

    @Test
    public void savedVrViewShowsAtStart() throws Exception {
        // The VR setting is saved before connecting, so the camera's view must open in VR mode.
        Preferences.putInt("vr_settings", Preferences.VrSettings.SETTINGS_VR.ordinal());
        CameraConfig camera = connect();
        Object player = ((ViewGroup) camera.getView()).getChildAt(0);
        // The player is the first child of the camera's view, and its vrSetting field is read by
        // reflection.
        assertEquals(Preferences.VrSettings.SETTINGS_VR.ordinal(), (int) ReflectionHelpers.getField(player, "vrSetting"));
        assertTrue(activity.findViewById(ViewIds.img_glass).isSelected());
    }

    @Test
    public void glassSwitchesBetweenVrAndNormal() throws Exception {
        CameraConfig camera = connect();
        // The renderer stand-in keeps the display mode it is given.
        Object player = ((ViewGroup) camera.getView()).getChildAt(0);
        // Each click of the glass control alternates between VR and normal, starting from normal;
        // every click stores the new mode and passes it to the player.
        for (Preferences.VrSettings mode : new Preferences.VrSettings[]{Preferences.VrSettings.SETTINGS_VR, Preferences.VrSettings.SETTINGS_NORMAL}) {
            click(ViewIds.img_glass);
            assertEquals(mode.ordinal(), Preferences.getInt("vr_settings", -1));
            assertEquals(mode.ordinal(), (int) ReflectionHelpers.getField(player, "vrSetting"));
        }
    }
}
