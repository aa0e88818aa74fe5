package com.zenlavik.fnmulticam.fragment.live;

import android.app.Activity;
import android.app.Fragment;
import android.content.Context;
import android.graphics.BitmapFactory;
import android.media.AudioAttributes;
import android.media.SoundPool;
import android.os.Bundle;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.view.animation.AnimationUtils;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.zenlavik.fnmulticam.AnimIds;
import com.zenlavik.fnmulticam.AppConfig;
import com.zenlavik.fnmulticam.MainThreadUtil;
import com.zenlavik.fnmulticam.R;
import com.zenlavik.fnmulticam.StringIds;
import com.zenlavik.fnmulticam.ViewIds;
import com.zenlavik.fnmulticam.cache.CameraConfig;
import com.zenlavik.fnmulticam.cache.RemoteCameraView;
import com.zenlavik.fnmulticam.camera.CameraDevice;
import com.zenlavik.fnmulticam.camera.CameraView;
import com.zenlavik.fnmulticam.fragment.livestream.view.LiveStreamStatusView;
import com.zenlavik.fnmulticam.media.MediaItem;
import com.zenlavik.fnmulticam.media.MediaLibrary;
import com.zenlavik.fnmulticam.setting.LensPair;
import com.zenlavik.fnmulticam.setting.Preferences;
import com.zenlavik.fnmulticam.stream.StreamTarget;
import com.zenlavik.fnmulticam.widget.MessageDialog;

import java.util.ArrayList;
import java.util.HashMap;

/**
 * The live screen: the connected cameras side by side, each with its recording and live-stream
 * status, and the controls over them. Every control's click goes to one
 * LiveFragmentClickListener. Its map pane is a stand-in for a map service (see refreshMapView).
 */
public class LiveFragment extends Fragment {

    public static final String TAG = "live";

    // The views whose clicks go to the listener
    private static final int[] CONTROLS = {ViewIds.img_add, ViewIds.ll_reconnect, ViewIds.ll_hide, ViewIds.img_wifi,
            ViewIds.img_teach, ViewIds.img_website, ViewIds.img_live_stream_off_line, ViewIds.img_live_stream_on_line,
            ViewIds.img_action, ViewIds.img_folder, ViewIds.img_mode, ViewIds.img_map, ViewIds.img_thumb,
            ViewIds.img_snapshot, ViewIds.img_backlight, ViewIds.img_back_light_bg, ViewIds.img_phone_rotate,
            ViewIds.img_camera_rotate, ViewIds.img_mic, ViewIds.img_hdr, ViewIds.img_sos, ViewIds.img_video_cycle,
            ViewIds.img_sensor_sensitivity, ViewIds.txt_resolution, ViewIds.img_vr_mode, ViewIds.img_glass,
            ViewIds.img_cam_direct, ViewIds.img_vr_control};

    public final ArrayList<CameraDevice> cameras = new ArrayList<>();
    public CameraDevice.CaptureMode captureMode = CameraDevice.CaptureMode.MODE_VIDEO;
    public SoundPool soundPool;
    public final HashMap<String, Integer> soundIds = new HashMap<>();
    public final MediaLibrary mediaManager = MediaLibrary.getInstance();
    public final StreamTarget streamManager = new StreamTarget();
    /** Set while the phone runs a stream for a camera; null while the cameras stream on their own. */
    public StreamTarget.StreamHandler streamHandler;
    public StreamTarget.StreamConfig streamConfig;
    public CameraPanel cameraPanel;
    public LiveGroupLayout groupLayout;
    /** The camera whose last capture the thumbnail shows. */
    public CameraDevice playbackCamera;
    /** The camera whose files the preview lists. */
    public CameraDevice activeCamera;
    public volatile boolean rtmpStopping;
    public volatile boolean shutterSoundPlayed;
    OtaUpdateController otaUpdateController;
    private View root;
    private View controls;
    private TextView mapView;
    private boolean backlightOn = true;

    /**
     * The live screen of the running activity, or null.
     */
    public static LiveFragment find() {
        Activity activity = MainThreadUtil.activity;
        return activity == null ? null : (LiveFragment) activity.getFragmentManager().findFragmentByTag(TAG);
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        soundPool = new SoundPool.Builder().setMaxStreams(3).setAudioAttributes(new AudioAttributes.Builder().setUsage(AudioAttributes.USAGE_MEDIA).build()).build();
        soundIds.put("rec_start", soundPool.load(getActivity(), R.raw.rec_start, 1));
        soundIds.put("rec_stop", soundPool.load(getActivity(), R.raw.rec_stop, 1));
        soundIds.put("shutter", soundPool.load(getActivity(), R.raw.shutter, 1));
        otaUpdateController = new OtaUpdateController(this);
        otaUpdateController.start();
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        root = inflater.inflate(R.layout.fragment_live, container, false);
        LiveFragmentClickListener listener = new LiveFragmentClickListener(this);
        for (int id : CONTROLS) {
            root.findViewById(id).setOnClickListener(listener);
        }
        controls = root.findViewById(ViewIds.ll_controls);
        mapView = (TextView) root.findViewById(ViewIds.txt_map);
        groupLayout = (LiveGroupLayout) root.findViewById(ViewIds.live_group);
        // A tap on the cameras brings hidden controls back.
        groupLayout.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                hideLayout(true, true);
            }
        });
        cameraPanel = new CameraPanel(getActivity());
        // Over the controls, under the backlight cover (the last child)
        ((ViewGroup) root).addView(cameraPanel, ((ViewGroup) root).getChildCount() - 1, new FrameLayout.LayoutParams(-2, -2, Gravity.CENTER));
        if (Preferences.getBoolean("live_map_show", false)) {
            int saved = Preferences.getInt("live_map_mode", (AppConfig.isTabletLayout ? LiveGroupLayout.MapViewMode.MAP_HALF : LiveGroupLayout.MapViewMode.MAP_MINI).ordinal());
            groupLayout.setMapViewMode(LiveGroupLayout.MapViewMode.values()[saved]);
        }
        refreshMapView();
        updateControls();
        return root;
    }

    @Override
    public void onDestroy() {
        soundPool.release();
        // The sessions with the cameras end with the screen.
        for (final CameraDevice camera : cameras) {
            if (camera instanceof CameraConfig) {
                new Thread(new Runnable() {
                    @Override
                    public void run() {
                        ((CameraConfig) camera).client.close();
                    }
                }).start();
            }
        }
        super.onDestroy();
    }

    /**
     * Shows a connected camera in its own cell, with its status views, and starts its preview.
     */
    public void addCamera(CameraDevice camera) {
        Context context = getActivity();
        RecordingStatusView recordingStatusView = new RecordingStatusView(context);
        LiveStreamStatusView liveStreamStatusView = new LiveStreamStatusView(context);
        CameraView view = camera.createView(context, recordingStatusView, liveStreamStatusView);
        // A remote camera's view starts in the saved VR or normal view, as img_glass sets it.
        if (view instanceof RemoteCameraView) {
            ((RemoteCameraView) view).setDisplayMode(Preferences.getInt("vr_settings", 0));
        }
        FrameLayout cell = new FrameLayout(context);
        cell.addView(view, new FrameLayout.LayoutParams(-1, -1));
        LinearLayout status = new LinearLayout(context);
        status.addView(recordingStatusView);
        status.addView(liveStreamStatusView);
        cell.addView(status, new FrameLayout.LayoutParams(-2, -2));
        groupLayout.addCamera(cell);
        cameras.add(camera);
        view.startPreview();
        updateControls();
    }

    public void removeCamera(CameraDevice camera) {
        cameras.remove(camera);
        groupLayout.removeCamera((View) camera.getView().getParent());
        if (playbackCamera == camera) {
            playbackCamera = null;
        }
        if (activeCamera == camera) {
            activeCamera = null;
        }
        updateControls();
    }

    public Activity getHostActivity() {
        return getActivity();
    }

    public Context getAppContext() {
        return getActivity().getApplicationContext();
    }

    /**
     * Shows or hides the controls over the cameras; a tap on the cameras shows them again.
     */
    public void hideLayout(boolean show, boolean animate) {
        if ((controls.getVisibility() == View.VISIBLE) == show) {
            return;
        }
        if (animate) {
            controls.startAnimation(AnimationUtils.loadAnimation(getActivity(), show ? AnimIds.mc_loading_alpha_in : AnimIds.mc_loading_alpha_out));
        }
        controls.setVisibility(show ? View.VISIBLE : View.GONE);
    }

    public boolean isBacklightOn() {
        return backlightOn;
    }

    /**
     * Darkens the screen and covers it; the cameras keep running and the screen stays on.
     */
    public void turnBacklightOff() {
        setBrightness(WindowManager.LayoutParams.BRIGHTNESS_OVERRIDE_OFF);
        root.findViewById(ViewIds.img_back_light_bg).setVisibility(View.VISIBLE);
        backlightOn = false;
        keepScreenOn();
    }

    public void turnBacklightOn() {
        setBrightness(WindowManager.LayoutParams.BRIGHTNESS_OVERRIDE_NONE);
        root.findViewById(ViewIds.img_back_light_bg).setVisibility(View.GONE);
        backlightOn = true;
        keepScreenOn();
    }

    private void setBrightness(float brightness) {
        WindowManager.LayoutParams attributes = getActivity().getWindow().getAttributes();
        attributes.screenBrightness = brightness;
        getActivity().getWindow().setAttributes(attributes);
    }

    // The screen stays on while it is dark or a camera records; a closed screen has nothing to keep.
    private void keepScreenOn() {
        if (getActivity() == null) {
            return;
        }
        boolean on = !backlightOn;
        for (CameraDevice camera : cameras) {
            on |= camera.isRecording();
        }
        if (on) {
            getActivity().getWindow().addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
        } else {
            getActivity().getWindow().clearFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
        }
    }

    /**
     * Map stand-in: there is no map service here, so the map pane lists the cameras it would
     * place, by their Wi-Fi names.
     */
    public void refreshMapView() {
        StringBuilder text = new StringBuilder();
        for (CameraDevice camera : cameras) {
            LensPair name = camera.config.settings.get("wifi_ssid");
            if (name != null && name.value != null && !name.value.equals("")) {
                text.append(text.length() > 0 ? "\n" : "").append(name.value);
            }
        }
        mapView.setText(text.length() > 0 ? text.toString() : getString(StringIds.fn_msg_no_location));
    }

    /**
     * The VR controls show while the VR view is on for a single remote camera.
     */
    public void refreshVrView() {
        boolean vr = Preferences.getInt("vr_settings", 0) == Preferences.VrSettings.SETTINGS_VR.ordinal();
        boolean single = cameras.size() == 1 && cameras.get(0).type == CameraDevice.CameraType.CAMERA_REMOTE;
        root.findViewById(ViewIds.img_glass).setVisibility(single ? View.VISIBLE : View.GONE);
        root.findViewById(ViewIds.img_glass).setSelected(vr);
        for (int id : new int[]{ViewIds.img_vr_mode, ViewIds.img_cam_direct, ViewIds.img_vr_control}) {
            root.findViewById(id).setVisibility(single && vr ? View.VISIBLE : View.GONE);
        }
    }

    /**
     * Each capture plays its shutter sound once, whatever the number of cameras.
     */
    public void prepareCapture() {
        shutterSoundPlayed = false;
    }

    public void onRecordingStarted() {
        MainThreadUtil.runOnMainThread(new Runnable() {
            @Override
            public void run() {
                keepScreenOn();
            }
        });
    }

    /**
     * The thumbnail now shows the recording of a camera that has one.
     */
    public void onRecordingStopped() {
        MainThreadUtil.runOnMainThread(new Runnable() {
            @Override
            public void run() {
                keepScreenOn();
                for (CameraDevice camera : cameras) {
                    if (camera.getMedia() != null) {
                        playbackCamera = camera;
                        activeCamera = camera;
                    }
                }
            }
        });
    }

    public void onPhotoCaptured(CameraDevice camera) {
        // The thumbnail follows a camera only once it has a file to show.
        if (camera.getMedia() != null) {
            playbackCamera = camera;
            activeCamera = camera;
        }
        if (!shutterSoundPlayed) {
            shutterSoundPlayed = true;
            soundPool.play(soundIds.get("shutter"), 1, 1, 0, 0, 1);
        }
        updateControls();
    }

    /**
     * Wi-Fi remote builds: the camera starts its live stream.
     */
    public void startLiveStream(CameraDevice camera) {
        setLiveStream(camera, "on");
    }

    /**
     * Switches the camera's own stream (rtmp_enable) "on" or "off" off the main thread; the camera
     * brings the controls up to date once it took the setting.
     */
    public void setLiveStream(final CameraDevice camera, final String value) {
        final LensPair rtmp = camera.config.settings.get("rtmp_enable");
        if (rtmp == null) {
            return;
        }
        new Thread(new Runnable() {
            @Override
            public void run() {
                camera.applySetting(rtmp, value, true, true);
            }
        }).start();
    }

    /**
     * In Wi-Fi remote mode the connection, file and mode controls stay off; the user may leave
     * the mode.
     */
    public void handleWifiRemoteMode() {
        MessageDialog dialog = new MessageDialog(getActivity());
        dialog.setMessage(getString(StringIds.fn_msg_wifi_remote_mode));
        dialog.setPositiveButton(getString(StringIds.fn_btn_ok), new MessageDialog.DialogClickListener() {
            @Override
            public void onClick(MessageDialog messageDialog, int which) {
                Preferences.putString("remote_state", "off");
            }
        }, true);
        dialog.setNegativeButton(getString(StringIds.fn_btn_cancel), null, true);
        dialog.show();
    }

    /**
     * Shows the cameras' state on the controls; callable from any thread.
     */
    public void updateControls() {
        MainThreadUtil.runOnMainThread(new Runnable() {
            @Override
            public void run() {
                if (root == null || getActivity() == null) {
                    return;
                }
                boolean running = false;
                boolean phone = false;
                boolean mirror = AppConfig.liveStreamMirror && Preferences.getString("live_stream_mirror", "on").equals("on");
                for (CameraDevice camera : cameras) {
                    running |= camera.isRecording() || camera.isStreaming();
                    phone |= camera.type == CameraDevice.CameraType.CAMERA_PHONE;
                    camera.getView().liveStreamStatusView.updateStatus(camera, mirror);
                }
                root.findViewById(ViewIds.img_action).setSelected(running);
                root.findViewById(ViewIds.ll_reconnect).setVisibility(cameras.isEmpty() ? View.VISIBLE : View.GONE);
                root.findViewById(ViewIds.img_phone_rotate).setVisibility(phone ? View.VISIBLE : View.GONE);
                // The setting controls act on a single remote camera that has the setting.
                CameraDevice single = cameras.size() == 1 && cameras.get(0).type == CameraDevice.CameraType.CAMERA_REMOTE ? cameras.get(0) : null;
                showSetting(ViewIds.img_mic, single, "video_audio");
                showSetting(ViewIds.img_hdr, single, "video_hdr");
                showSetting(ViewIds.img_sos, single, "sos");
                showSetting(ViewIds.img_video_cycle, single, "video_cyclic");
                showSetting(ViewIds.img_sensor_sensitivity, single, AppConfig.isMultiLens ? "file_protect" : "sensor_sensitivity");
                showSetting(ViewIds.img_camera_rotate, single, "pip_style");
                showSetting(ViewIds.img_live_stream_on_line, single, AppConfig.isWifiRemote ? "wifi_mode" : "rtmp_enable");
                boolean photo = captureMode == CameraDevice.CaptureMode.MODE_PHOTO || captureMode == CameraDevice.CaptureMode.MODE_PHOTO_TIMELAPSE || captureMode == CameraDevice.CaptureMode.MODE_PHOTO_SELFTIMER;
                TextView resolution = (TextView) root.findViewById(ViewIds.txt_resolution);
                showSetting(ViewIds.txt_resolution, AppConfig.isResolutionEnabled ? single : null, photo && !AppConfig.isTabletLayout ? "photo_resolution" : "video_resolution");
                if (resolution.getVisibility() == View.VISIBLE) {
                    resolution.setText(single.config.settings.get(photo && !AppConfig.isTabletLayout ? "photo_resolution" : "video_resolution").value);
                }
                MediaItem media = playbackCamera == null ? null : playbackCamera.getMedia();
                ImageView thumb = (ImageView) root.findViewById(ViewIds.img_thumb);
                if (media != null && media.isOnPhone() && media.type == MediaItem.FileType.TYPE_PHOTO) {
                    BitmapFactory.Options options = new BitmapFactory.Options();
                    options.inSampleSize = 8;
                    thumb.setImageBitmap(BitmapFactory.decodeFile(media.filePath, options));
                } else {
                    thumb.setImageResource(R.drawable.thumb_placeholder);
                }
                refreshVrView();
                refreshMapView();
            }
        });
    }

    // A control shows when the camera has the setting, selected while the setting is "on"
    private void showSetting(int viewId, CameraDevice camera, String name) {
        LensPair setting = camera == null ? null : camera.config.settings.get(name);
        View view = root.findViewById(viewId);
        view.setVisibility(setting != null ? View.VISIBLE : View.GONE);
        view.setSelected(setting != null && "on".equals(setting.value));
    }
}
