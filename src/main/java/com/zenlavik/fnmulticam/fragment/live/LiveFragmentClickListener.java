/*
 * Routes each click on the live screen by view id to its action: opening connection, settings,
 * teaching and file screens, starting or stopping recording and snapshots on every camera,
 * toggling the map and backlight, and changing one setting on a single remote camera. Most
 * branches call checkReady(true) on the cameras they touch and abandon the click at the first
 * camera that fails. Camera commands run on new threads or through RtmpStreamTask, so onClick
 * returns without waiting for them. Only the add, reconnect, folder and mode branches can fall
 * through to handleWifiRemoteMode at the end, and only when the Wi-Fi remote preference is "on";
 * all other branches return first.
 */
package com.zenlavik.fnmulticam.fragment.live;

import android.content.Intent;
import android.net.Uri;
import android.provider.Settings;
import android.view.View;

import com.zenlavik.fnmulticam.AppConfig;
import com.zenlavik.fnmulticam.MainThreadUtil;
import com.zenlavik.fnmulticam.StringIds;
import com.zenlavik.fnmulticam.ViewIds;
import com.zenlavik.fnmulticam.camera.CameraDevice;
import com.zenlavik.fnmulticam.camera.phone.RotateValues;
import com.zenlavik.fnmulticam.cache.RemoteCameraView;
import com.zenlavik.fnmulticam.core.ErrorReporter;
import com.zenlavik.fnmulticam.core.VrConfig;
import com.zenlavik.fnmulticam.fragment.connection.ConnectionFragment;
import com.zenlavik.fnmulticam.media.MediaItem;
import com.zenlavik.fnmulticam.page.SettingHelper;
import com.zenlavik.fnmulticam.page.filelist.FileListLauncher;
import com.zenlavik.fnmulticam.page.livestream.LiveStreamHelper;
import com.zenlavik.fnmulticam.page.mode.ActionHelper;
import com.zenlavik.fnmulticam.page.teach.TeachingUtil;
import com.zenlavik.fnmulticam.setting.LensPair;
import com.zenlavik.fnmulticam.setting.Preferences;
import com.zenlavik.fnmulticam.stream.StreamTarget;
import com.zenlavik.fnmulticam.dialog.LoadingUtil;
import com.zenlavik.fnmulticam.ui.PermissionHelper;
import com.zenlavik.fnmulticam.ui.RtmpStreamTask;

import app.camera.util.DeviceIdentity;

import java.util.Iterator;

/**
 * Handles clicks on the controls of {@link LiveFragment}.
 */
class LiveFragmentClickListener implements View.OnClickListener {

    /**
     * Read by every branch; the background tasks receive this listener, so they reach the same
     * fragment through this field.
     */
    final LiveFragment fragment;

    LiveFragmentClickListener(LiveFragment fragment) {
        this.fragment = fragment;
    }

    /**
     * Android calls this on the main thread, which is why each branch hands slow camera work to a
     * thread or task instead of running it here.
     */
    @Override
    public void onClick(View v) {
        // The id is compared against each ViewIds constant in turn; an id that matches none
        // reaches the final else and the click does nothing.
        int viewId = v.getId();

        // ── Add-camera / connection ──────────────────────────────────────────
        if (viewId == ViewIds.img_add) {
            // Every camera must pass checkReady(true); the first one that fails ends the click,
            // and no later camera is checked.
            for (CameraDevice camera : fragment.cameras)
                if (!camera.checkReady(true))
                    return;

            // The connection dialog is skipped only when all four conditions hold. For example, a
            // Wi-Fi remote build with the preference "on" and two cameras still shows
            // ConnectionFragment; only a single remote camera falls through to
            // handleWifiRemoteMode.
            if (AppConfig.isWifiRemote && Preferences.getRemoteState().equals("on") && fragment.cameras.size() == 1 && fragment.cameras.get(0).type == CameraDevice.CameraType.CAMERA_REMOTE) {
                // Handled by the Wi-Fi remote mode below
            } else {
                ConnectionFragment.show(true);
                return;
            }

        } else if (viewId == ViewIds.ll_reconnect) {
            // In simulator or demo mode, reconnect never touches the cameras and only makes a
            // permission call chosen by device kind. isTablet is tested first, so a device that
            // reports both tablet and phone gets request, and one that reports neither gets
            // showRationale.
            if (AppConfig.isSimulator || AppConfig.isDemoMode) {
                if (DeviceIdentity.getInstance(fragment.getHostActivity()).isTablet())
                    PermissionHelper.request(fragment.getHostActivity());
                else if (DeviceIdentity.getInstance(fragment.getHostActivity()).isPhone())
                    PermissionHelper.requestWithCallback(fragment.getHostActivity(), null);
                else
                    PermissionHelper.showRationale(fragment.getHostActivity());
                return;
            }

            // Past the simulator and demo shortcut, reconnect runs the same readiness check and
            // remote test as the add button, so both buttons end in the same place.
            for (CameraDevice camera : fragment.cameras)
                if (!camera.checkReady(true))
                    return;

            if (AppConfig.isWifiRemote && Preferences.getRemoteState().equals("on") && fragment.cameras.size() == 1 && fragment.cameras.get(0).type == CameraDevice.CameraType.CAMERA_REMOTE) {
                // Handled by the Wi-Fi remote mode below
            } else {
                ConnectionFragment.show(true);
                return;
            }

        } else if (viewId == ViewIds.ll_hide) {
            fragment.hideLayout(false, false);
            return;

        } else if (viewId == ViewIds.img_wifi) {
            // Opens the system Wi-Fi settings screen so the user can join the camera's network
            // outside the app.
            fragment.startActivity(new Intent(Settings.ACTION_WIFI_SETTINGS));
            return;

        } else if (viewId == ViewIds.img_teach) {
            TeachingUtil.show(true);
            return;

        } else if (viewId == ViewIds.img_website) {
            // A null or empty link string opens nothing; any other value is parsed and handed to
            // an ACTION_VIEW intent.
            String link = fragment.getString(StringIds.fn_web_link);
            if (link != null && !link.equals("")) {
                fragment.startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse(link)));
            }
            return;

        } else if (viewId == ViewIds.img_live_stream_off_line) {
            // The helper is shown with no camera, unlike the online stream button, which passes
            // the single camera.
            LiveStreamHelper.show(null, false);
            return;

        } else if (viewId == ViewIds.img_action) {
            // hasRtmp covers the cameras up to the first running one, that one included, so a
            // streaming camera makes the press stop the streams. Cameras after that point are not
            // checked for readiness.
            boolean hasRtmp = false;
            // isRunning decides the direction for all cameras: one streaming or recording camera
            // turns the whole press into a stop.
            boolean isRunning = false;
            for (CameraDevice camera : fragment.cameras) {
                if (!camera.checkReady(true))
                    return;
                // The null check skips cameras whose settings have no rtmp_enable entry; once one
                // checked camera has it "on", hasRtmp stays true.
                if (!hasRtmp && camera.config.settings.get("rtmp_enable") != null && camera.config.settings.get("rtmp_enable").value.equals("on"))
                    hasRtmp = true;
                if (camera.isStreaming() || camera.isRecording()) {
                    isRunning = true;
                    break;
                }
            }
            // Example: camera A idle and camera B recording. The loop reaches B, sets isRunning
            // and breaks, so startRecording is false and both A and B get a stop task. With every
            // camera idle, all of them are checked and all get a start task.
            boolean startRecording = !isRunning;
            for (CameraDevice camera : fragment.cameras) {
                // One thread per camera, so a slow camera does not hold back the others; every
                // task gets the same hasRtmp and the same direction.
                new Thread(new RecordToggleTask(this, hasRtmp, camera, startRecording)).start();
            }
            return;

        } else if (viewId == ViewIds.img_folder) {
            // The file list opens only when the Wi-Fi remote mode is off; otherwise the branch
            // falls through to handleWifiRemoteMode.
            if (!AppConfig.isWifiRemote || !Preferences.getRemoteState().equals("on")) {
                // isPhone is true only for a single phone camera, and it turns off the multi-lens
                // streaming check below.
                boolean isPhone = fragment.cameras.size() == 1 && fragment.cameras.get(0).type == CameraDevice.CameraType.CAMERA_PHONE;
                for (CameraDevice camera : fragment.cameras) {
                    // Each camera must accept playback mode. On the first refusal the click ends,
                    // and cameras earlier in the list have already had prepare called.
                    if (!camera.prepare(true, CameraDevice.CaptureMode.MODE_PLAYBACK))
                        return;
                    if (AppConfig.isMultiLens && !isPhone && camera.isStreaming()) {
                        // In a multi-lens build, a streaming camera that is not the lone phone
                        // camera blocks the file list with error code -30.
                        ErrorReporter.report(-30, 0);
                        return;
                    }
                }
                // Reached only after every camera accepted playback and none failed the streaming
                // check.
                FileListLauncher.open(fragment.getHostActivity(), false, true);
                return;
            }

        } else if (viewId == ViewIds.img_mode) {
            if (AppConfig.isWifiRemote && Preferences.getRemoteState().equals("on")) {
                // Handled by the Wi-Fi remote mode below
            } else {
                // With no cameras, the action runs without one and no readiness check happens.
                if (!(fragment.cameras.size() > 0)) {
                    ActionHelper.run(null, false);
                    return;
                }
                boolean isPhone = fragment.cameras.size() == 1 && fragment.cameras.get(0).type == CameraDevice.CameraType.CAMERA_PHONE;
                // On real hardware the camera panel is toggled unless the layout is for tablets
                // and the cameras are not a single phone. Example: a tablet layout with two remote
                // cameras skips the panel and goes on to ActionHelper.
                if (!AppConfig.isSimulator && !AppConfig.isDemoMode && (!AppConfig.isTabletLayout || isPhone)) {
                    // The panel is hidden if it is shown; otherwise it opens with the current
                    // cameras and capture mode.
                    if (fragment.cameraPanel.isShown())
                        fragment.cameraPanel.hide();
                    else
                        fragment.cameraPanel.show(fragment.cameras, fragment.captureMode);
                    return;
                }
                // This readiness check covers only the ActionHelper path; toggling the panel above
                // checks nothing.
                for (CameraDevice camera : fragment.cameras) {
                    if (!camera.checkReady(true))
                        return;
                }
                // First remote camera, or null if there is none
                CameraDevice singleCam = null;
                // A list holding only phone cameras leaves singleCam null, so ActionHelper gets
                // the same argument as in the empty-list case.
                Iterator<CameraDevice> it = fragment.cameras.iterator();
                while (true) {
                    if (!it.hasNext()) break;
                    CameraDevice c = it.next();
                    if (c.type == CameraDevice.CameraType.CAMERA_REMOTE) {
                        singleCam = c;
                        break;
                    }
                }
                ActionHelper.run(singleCam, false);
                return;
            }

        } else if (viewId == ViewIds.img_map) {
            // Hidden maps are restored to the saved mode; any other mode hides the map. The saved
            // mode is an ordinal under live_map_mode that defaults to MAP_HALF on tablet layouts
            // and MAP_MINI otherwise.
            if (fragment.groupLayout.getMapViewMode() == LiveGroupLayout.MapViewMode.MAP_HIDE) {
                int savedMode = Preferences.getInt("live_map_mode", (AppConfig.isTabletLayout ? LiveGroupLayout.MapViewMode.MAP_HALF : LiveGroupLayout.MapViewMode.MAP_MINI).ordinal());
                // The stored int indexes values(), so it must be a valid MapViewMode ordinal. This
                // listener only reads live_map_mode and never writes it.
                fragment.groupLayout.setMapViewMode(LiveGroupLayout.MapViewMode.values()[savedMode]);
                // live_map_show records only whether the map is visible, in step with the mode set
                // just above.
                Preferences.putBoolean("live_map_show", true);
            } else {
                fragment.groupLayout.setMapViewMode(LiveGroupLayout.MapViewMode.MAP_HIDE);
                Preferences.putBoolean("live_map_show", false);
            }
            // Called after both paths so the map view matches the new mode.
            fragment.refreshMapView();
            return;

        } else if (viewId == ViewIds.img_thumb) {
            // A missing playback camera and a missing media file both report error code -102.
            if (fragment.playbackCamera != null) {
                MediaItem item = fragment.playbackCamera.getMedia();
                if (item.getFile().exists()) {
                    // If the camera refuses playback mode, no progress dialog appears and no error
                    // is reported here. The dialog is shown before the thread starts, and the task
                    // receives the media item.
                    if (fragment.playbackCamera.prepare(true, CameraDevice.CaptureMode.MODE_PLAYBACK)) {
                        LoadingUtil.showProgress(fragment.getHostActivity(), fragment.getString(StringIds.fn_title_progressdialog), fragment.getString(StringIds.fn_message_progressdialog));
                        new Thread(new FileListRefreshTask(this, item)).start();
                    }
                } else {
                    ErrorReporter.report(-102, 0);
                }
            } else {
                ErrorReporter.report(-102, 0);
            }
            return;

        } else if (viewId == ViewIds.img_live_stream_on_line) {
            // The online stream button acts only when there is exactly one camera; with more or
            // fewer, the click does nothing.
            boolean canStream = fragment.cameras.size() == 1;
            if (canStream) {
                CameraDevice camera = fragment.cameras.get(0);
                // Builds that are not Wi-Fi remote use a camera with an rtmp_enable setting and go
                // through streamManager. Wi-Fi remote builds need a wifi_mode setting and call
                // startLiveStream instead.
                if (camera != null && camera.config.settings.get("rtmp_enable") != null && !AppConfig.isWifiRemote) {
                    if (fragment.streamManager != null) {
                        String url = fragment.streamManager.getConfig().getUrl();
                        String key = fragment.streamManager.getConfig().getKey();
                        // The toast below appears when streamManager is null or the URL or key is
                        // missing. Once both exist, the click returns even if rtmp_status is
                        // absent, and no toast is shown.
                        if (url != null && key != null) {
                            if (camera.config.settings.get("rtmp_status") != null) {
                                // split takes a regex, so the pipe is escaped. For "a|disconnect",
                                // parts[1] is "disconnect". A status without a second field counts
                                // as disconnected.
                                String[] parts = camera.config.settings.get("rtmp_status").value.split("\\|");
                                // Example: a status of "x|live" shows the helper. A status of
                                // "x|disconnect" or just "x" starts a stream for YouTube or
                                // Facebook; any other service does nothing.
                                if (parts.length > 1 && !parts[1].equals("disconnect")) {
                                    LiveStreamHelper.show(camera, false);
                                } else if (fragment.streamManager.getService() == StreamTarget.StreamService.YOUTUBE_LIVE) {
                                    // Each service reads its stream id from its own setting key,
                                    // so the two branches differ only in that key.
                                    new RtmpStreamTask(fragment.getHostActivity(), camera.config.settings.get("rtmp_stream_id"), camera).execute();
                                } else if (fragment.streamManager.getService() == StreamTarget.StreamService.FACEBOOK_LIVE) {
                                    new RtmpStreamTask(fragment.getHostActivity(), camera.config.settings.get("rtmp_stream_id_facebook"), camera).execute();
                                }
                            }
                            return;
                        }
                    }
                    MainThreadUtil.showToast(fragment.getString(StringIds.fn_live_stream_toast_message_uncompleted_live_stream_setting), 2000);
                } else if (camera != null && camera.config.settings.get("wifi_mode") != null && AppConfig.isWifiRemote) {
                    fragment.startLiveStream(camera);
                }
            }
            return;

        } else if (viewId == ViewIds.img_snapshot) {
            // Each press plays the shutter sound once, whatever the number of cameras.
            fragment.shutterSoundPlayed = false;
            // The flag is cleared before the readiness checks, so a press aborted by a camera that
            // is not ready still leaves it cleared.
            for (CameraDevice camera : fragment.cameras)
                if (!camera.checkReady(true))
                    return;
            // Tasks start only after every camera passed, so no camera takes a snapshot alone when
            // another is not ready.
            for (CameraDevice camera : fragment.cameras)
                new Thread(new PlayShutterSoundTask(this, camera)).start();
            return;

        } else if (viewId == ViewIds.img_backlight) {
            // The backlight is turned off if it is on, and turned on otherwise.
            if (fragment.isBacklightOn()) {
                fragment.turnBacklightOff();
            } else {
                fragment.turnBacklightOn();
            }
            return;

        } else if (viewId == ViewIds.img_phone_rotate) {
            // Every phone camera whose camera_type setting offers more than one option is flipped.
            // checkReady is tested last in the condition, and a camera that fails is skipped while
            // the others still flip, unlike branches that abort the whole click.
            for (CameraDevice camera : fragment.cameras) {
                if (camera.type == CameraDevice.CameraType.CAMERA_PHONE) {
                    // Final copies let the anonymous Runnable capture this iteration's camera and
                    // setting.
                    final CameraDevice cam = camera;
                    final LensPair setting = camera.config.settings.get("camera_type");
                    if (setting != null && setting.options.size() > 1 && camera.checkReady(true)) {
                        new Thread(new Runnable() {
                            @Override
                            public void run() {
                                // SECOND becomes FIRST; any other value, FIRST included, becomes
                                // SECOND.
                                cam.applySetting(setting, setting.value.equals(RotateValues.SECOND) ? RotateValues.FIRST : RotateValues.SECOND, true, true);
                            }
                        }).start();
                    }
                }
            }
            return;

        } else if (viewId == ViewIds.img_camera_rotate) {
            // The same guard opens each single-camera branch below: exactly one camera, and it
            // must be remote.
            if (fragment.cameras.size() != 1) return;
            CameraDevice camera = fragment.cameras.get(0);
            if (camera.type != CameraDevice.CameraType.CAMERA_REMOTE) return;
            LensPair setting = camera.config.settings.get("pip_style");
            if (setting == null) return;
            // Multi-lens builds whose pip_style has exactly two options switch lens mode;
            // otherwise the flip setting chooses the rear-lens task. If neither applies, the
            // setting goes to RtmpStreamTask. Unlike mic or HDR, this branch never calls
            // checkReady.
            if (AppConfig.isMultiLens && setting.options.size() == 2) {
                new Thread(new LensModeSwitchTask(this, setting, camera)).start();
            } else if (AppConfig.isFlipEnabled) {
                new Thread(new RearLensSwitchTask(this, setting, camera)).start();
            } else {
                new RtmpStreamTask(fragment.getHostActivity(), setting, camera).execute();
            }
            return;

        } else if (viewId == ViewIds.img_mic) {
            if (fragment.cameras.size() != 1) return;
            final CameraDevice camera = fragment.cameras.get(0);
            if (camera.type != CameraDevice.CameraType.CAMERA_REMOTE) return;
            final LensPair setting = camera.config.settings.get("video_audio");
            if (setting != null && camera.checkReady(true)) {
                // Toggle settings are flipped directly on a thread; settings that are not toggles
                // go to RtmpStreamTask.
                if (setting.isToggle) {
                    new Thread(new Runnable() {
                        @Override
                        public void run() {
                            // Any value other than "on" becomes "on". SettingHelper.apply runs
                            // only when the camera reports success, so a failed change leaves the
                            // setting as it was.
                            if (camera.applySetting(setting, setting.value.equals("on") ? "off" : "on", true, true).success) {
                                SettingHelper.apply(setting);
                            }
                        }
                    }).start();
                } else {
                    new RtmpStreamTask(fragment.getHostActivity(), setting, camera).execute();
                }
            }
            return;

        } else if (viewId == ViewIds.img_hdr) {
            if (fragment.cameras.size() != 1) return;
            final CameraDevice camera = fragment.cameras.get(0);
            if (camera.type != CameraDevice.CameraType.CAMERA_REMOTE) return;
            final LensPair setting = camera.config.settings.get("video_hdr");
            if (setting != null && camera.checkReady(true)) {
                new Thread(new Runnable() {
                    @Override
                    public void run() {
                        // HDR always flips between "on" and "off" without checking isToggle first,
                        // using the same success rule as the mic.
                        if (camera.applySetting(setting, setting.value.equals("on") ? "off" : "on", true, true).success) {
                            SettingHelper.apply(setting);
                        }
                    }
                }).start();
            }
            return;

        } else if (viewId == ViewIds.img_sos) {
            if (fragment.cameras.size() != 1) return;
            final CameraDevice camera = fragment.cameras.get(0);
            if (camera.type != CameraDevice.CameraType.CAMERA_REMOTE) return;
            final LensPair setting = camera.config.settings.get("sos");
            if (setting != null && camera.checkReady(true)) {
                new Thread(new Runnable() {
                    @Override
                    public void run() {
                        // SOS uses the same on/off flip, with SettingHelper.apply only after the
                        // camera succeeds.
                        if (camera.applySetting(setting, setting.value.equals("on") ? "off" : "on", true, true).success) {
                            SettingHelper.apply(setting);
                        }
                    }
                }).start();
            }
            return;

        } else if (viewId == ViewIds.img_video_cycle) {
            if (fragment.cameras.size() != 1) return;
            CameraDevice camera = fragment.cameras.get(0);
            if (camera.type != CameraDevice.CameraType.CAMERA_REMOTE) return;
            LensPair setting = camera.config.settings.get("video_cyclic");
            if (setting != null && camera.checkReady(true)) {
                // Cyclic recording is never flipped here; the setting always goes to
                // RtmpStreamTask.
                new RtmpStreamTask(fragment.getHostActivity(), setting, camera).execute();
            }
            return;

        } else if (viewId == ViewIds.img_sensor_sensitivity) {
            // In multi-lens builds this button acts on file_protect for every remote camera, not
            // on sensor sensitivity. Other builds change sensor_sensitivity on a single remote
            // camera.
            if (AppConfig.isMultiLens) {
                for (CameraDevice camera : fragment.cameras) {
                    if (camera.type == CameraDevice.CameraType.CAMERA_REMOTE) {
                        final CameraDevice cam = camera;
                        LensPair deviceLensSetting = camera.config.settings.get("file_protect");
                        // A camera without file_protect, or one that is not ready, is skipped, and
                        // the remaining remote cameras still get a task.
                        if (deviceLensSetting != null && camera.checkReady(true)) {
                            new Thread(new FileProtectTask(this, cam)).start();
                        }
                    }
                }
            } else if (fragment.cameras.size() == 1) {
                CameraDevice camera = fragment.cameras.get(0);
                if (camera.type != CameraDevice.CameraType.CAMERA_REMOTE) return;
                LensPair setting = camera.config.settings.get("sensor_sensitivity");
                if (setting != null && camera.checkReady(true)) {
                    new RtmpStreamTask(fragment.getHostActivity(), setting, camera).execute();
                }
            }
            return;

        } else if (viewId == ViewIds.txt_resolution) {
            if (!AppConfig.isResolutionEnabled) return;
            // Video modes and the tablet layout both use video_resolution; the photo modes
            // otherwise use photo_resolution, and any other mode does nothing. Example: a phone
            // layout in MODE_PHOTO_TIMELAPSE uses photo_resolution, but a tablet layout in photo
            // mode uses video_resolution, since the layout test comes first.
            if (fragment.captureMode == CameraDevice.CaptureMode.MODE_VIDEO || fragment.captureMode == CameraDevice.CaptureMode.MODE_VIDEO_TIMELAPSE || AppConfig.isTabletLayout) {
                if (fragment.cameras.size() != 1) return;
                CameraDevice camera = fragment.cameras.get(0);
                if (camera.type != CameraDevice.CameraType.CAMERA_REMOTE) return;
                LensPair setting = camera.config.settings.get("video_resolution");
                if (setting == null) return;
                new RtmpStreamTask(fragment.getHostActivity(), setting, camera).execute();
            } else {
                if (fragment.captureMode != CameraDevice.CaptureMode.MODE_PHOTO && fragment.captureMode != CameraDevice.CaptureMode.MODE_PHOTO_TIMELAPSE && fragment.captureMode != CameraDevice.CaptureMode.MODE_PHOTO_SELFTIMER)
                    return;
                if (fragment.cameras.size() != 1) return;
                CameraDevice camera = fragment.cameras.get(0);
                if (camera.type != CameraDevice.CameraType.CAMERA_REMOTE) return;
                LensPair setting = camera.config.settings.get("photo_resolution");
                if (setting == null) return;
                new RtmpStreamTask(fragment.getHostActivity(), setting, camera).execute();
            }
            return;

        } else if (viewId == ViewIds.img_vr_mode) {
            if (fragment.cameras.size() != 1) return;
            CameraDevice camera = fragment.cameras.get(0);
            if (camera.type != CameraDevice.CameraType.CAMERA_REMOTE) return;
            // VR settings come from the VrConfig singleton, not the camera's config; the camera is
            // only passed to the task.
            LensPair mode = VrConfig.getInstance().settings.get("vr_fisheyes");
            if (mode == null) return;
            new RtmpStreamTask(fragment.getHostActivity(), mode, camera).execute();
            return;

        } else if (viewId == ViewIds.img_glass) {
            if (fragment.cameras.size() == 1) {
                CameraDevice camera = fragment.cameras.get(0);
                if (camera.type == CameraDevice.CameraType.CAMERA_REMOTE) {
                    // A stored value equal to the SETTINGS_VR ordinal becomes SETTINGS_NORMAL, and
                    // any other stored value becomes SETTINGS_VR.
                    int newMode = Preferences.getInt("vr_settings", 0) == Preferences.VrSettings.SETTINGS_VR.ordinal() ? Preferences.VrSettings.SETTINGS_NORMAL.ordinal() : Preferences.VrSettings.SETTINGS_VR.ordinal();
                    // The new mode is saved before the view changes, so it persists even if
                    // refreshVrView does not complete.
                    Preferences.putInt("vr_settings", newMode);
                    ((RemoteCameraView) camera.getView()).setDisplayMode(newMode);
                    fragment.refreshVrView();
                }
            }
            return;

        } else if (viewId == ViewIds.img_cam_direct) {
            if (fragment.cameras.size() != 1) return;
            CameraDevice camera = fragment.cameras.get(0);
            if (camera.type != CameraDevice.CameraType.CAMERA_REMOTE) return;
            // Direction works the same way as fisheye mode: the setting comes from VrConfig and
            // goes to RtmpStreamTask.
            LensPair mode = VrConfig.getInstance().settings.get("vr_direction");
            if (mode == null) return;
            new RtmpStreamTask(fragment.getHostActivity(), mode, camera).execute();
            return;

        } else if (viewId == ViewIds.img_vr_control) {
            if (fragment.cameras.size() != 1) return;
            CameraDevice camera = fragment.cameras.get(0);
            if (camera.type != CameraDevice.CameraType.CAMERA_REMOTE) return;
            // VR control follows the same VrConfig lookup, and a missing entry ends the click
            // silently.
            LensPair mode = VrConfig.getInstance().settings.get("vr_control");
            if (mode == null) return;
            new RtmpStreamTask(fragment.getHostActivity(), mode, camera).execute();
            return;

        } else if (viewId == ViewIds.img_back_light_bg) {
            // This control only turns the backlight on and never turns it off, unlike
            // img_backlight.
            fragment.turnBacklightOn();
            return;

        } else {
            // Unknown ids return here, so they never reach handleWifiRemoteMode.
            return;
        }

        // ── Wi-Fi remote mode, reached from add, reconnect, folder and mode ──
        fragment.handleWifiRemoteMode();
    }
}
