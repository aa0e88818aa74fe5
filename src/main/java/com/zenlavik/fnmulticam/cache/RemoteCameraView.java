/*
 * Shows a remote camera's live stream in a full-size player, with a loading spinner and a "no live
 * streaming" message layered above it. startPreview asks the camera config for the stream URL on a
 * background thread and plays the first entry. A main-looper handler drives recovery: an error, a
 * completion or a 10-second timeout schedules message 0, which requests the stream again, and
 * message 1 gives up and shows the message. onPrepared cancels the pending retry, hides the
 * spinner and applies VR and mirror settings. The remaining methods map config and preference
 * values onto the player's display modes, forward view controls to the player, and save snapshots
 * as JPEG files.
 */
package com.zenlavik.fnmulticam.cache;

import android.app.Activity;
import android.content.Context;
import android.graphics.Typeface;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;
import android.view.ViewGroup;
import android.view.animation.AnimationUtils;
import android.widget.FrameLayout;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.TextView;

import com.zenlavik.fnmulticam.AnimIds;
import com.zenlavik.fnmulticam.AppConfig;
import com.zenlavik.fnmulticam.ColorIds;
import com.zenlavik.fnmulticam.MainThreadUtil;
import com.zenlavik.fnmulticam.StringIds;
import com.zenlavik.fnmulticam.camera.CameraView;
import com.zenlavik.fnmulticam.camera.OpResult;
import com.zenlavik.fnmulticam.fragment.live.RecordingStatusView;
import com.zenlavik.fnmulticam.fragment.livestream.view.LiveStreamStatusView;
import com.zenlavik.fnmulticam.media.MediaLibrary;
import com.zenlavik.fnmulticam.player.FNPlayerView;
import com.zenlavik.fnmulticam.player.PlayerModes;
import com.zenlavik.fnmulticam.setting.LensPair;
import com.zenlavik.fnmulticam.setting.Preferences;

import app.camera.util.Log;
import core.vr.widget.gesture.GestureEvent;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;

public class RemoteCameraView extends CameraView implements FNPlayerView.OnPlayerListener {
    private LinearLayout loadingView;
    private TextView noLiveText;
    private FNPlayerView player = null;
    /**
     * Retries since the last fresh request or successful prepare; message 0 raises it and onError
     * compares it with 2.
     */
    private int retryCount;
    private CameraConfig config = null;
    // what 0: retry the stream request, what 1: give up and show the "no live streaming" text
    private Handler handler = new Handler(Looper.getMainLooper()) {
        @Override
        public void handleMessage(Message message) {
            int i = message.what;
            if (i != 0) {
                if (i != 1) {
                    return;
                }
                // Giving up clears the count, so a later retry chain starts from zero.
                RemoteCameraView.this.retryCount = 0;
                RemoteCameraView.this.noLiveText.setVisibility(0);
                // Visibility 8 is GONE and 0 is VISIBLE. The spinner fades out only when the
                // player is on screen; otherwise it is hidden without animation.
                if (RemoteCameraView.this.loadingView.getVisibility() != 8) {
                    if (RemoteCameraView.this.player != null && RemoteCameraView.this.player.isShown()) {
                        RemoteCameraView.this.loadingView.startAnimation(AnimationUtils.loadAnimation(RemoteCameraView.this.getContext(), AnimIds.mc_loading_alpha_out));
                    } else {
                        RemoteCameraView.this.loadingView.setAnimation(null);
                    }
                    RemoteCameraView.this.loadingView.setVisibility(8);
                }
            } else if (RemoteCameraView.this.player != null && RemoteCameraView.this.player.isShown()) {
                RemoteCameraView.this.retryCount++;
                Log.d("RemoteCameraView", "Retry " + RemoteCameraView.this.retryCount + "times");
                RemoteCameraView.this.requestStream(false);
            }
        }
    };

    /**
     * Pause, resume, seek and buffering callbacks need no action; only prepared, error and
     * completion drive the retry logic.
     */
    @Override
    public void onPaused() {
    }

    @Override
    public void onResumed() {
    }

    @Override
    public void onSeekComplete() {
    }

    @Override
    public void onBufferingStart() {
    }

    @Override
    public void onBufferingEnd() {
    }

    /**
     * This view does not record; isRecording reports false.
     */
    @Override
    public void startRecording() {
    }

    @Override
    public void stopRecording() {
    }

    /**
     * Restarts through reload, which cancels any pending retry and shows the spinner.
     */
    @Override
    public void restartPreview() {
        reload((FNPlayerView.ReloadListener) null);
    }

    @Override
    public void onStart() {
    }

    @Override
    public void onPlayStarted() {
    }

    @Override
    public void onProgressUpdate(long j, long j2) {
    }

    /**
     * setup needs the config before anything else, because getRtspTransport and initCapture read
     * it.
     */
    public RemoteCameraView(Context context, CameraConfig cameraConfig, RecordingStatusView recordingStatusView, LiveStreamStatusView liveStreamStatusView) {
        super(context, recordingStatusView, liveStreamStatusView);
        setup(cameraConfig);
    }

    public RemoteCameraView setup(CameraConfig cameraConfig) {
        this.config = cameraConfig;
        String rtspTransport = getRtspTransport();
        this.player = new FNPlayerView(getContext());
        this.player.setLayoutParams(new FrameLayout.LayoutParams(-1, -1));
        // The 360 player also gets the camera's fisheye mode, which is -1 when the camera has
        // none.
        if (AppConfig.liveVr360) {
            this.player.init(FNPlayerView.PlayerType.PLAYER_360_LIVE, resolveFisheyeMode(this.config.config.settings), rtspTransport);
        } else {
            this.player.init(FNPlayerView.PlayerType.PLAYER_IJK_LIVE, rtspTransport);
        }
        this.player.setOnPlayerListener(this);
        // Index 0 places the player underneath the message and the spinner, which are added after
        // it and cover the whole view (-1 is MATCH_PARENT).
        addView(this.player, 0);
        this.noLiveText = new TextView(getContext());
        this.noLiveText.setLayoutParams(new FrameLayout.LayoutParams(-1, -1));
        this.noLiveText.setText(StringIds.fn_msg_no_live_streaming);
        this.noLiveText.setTextColor(getResources().getColor(ColorIds.mc_live_no_live_streaming));
        this.noLiveText.setTypeface(Typeface.DEFAULT_BOLD);
        this.noLiveText.setBackgroundResource(android.R.drawable.screen_background_dark_transparent);
        // Gravity 17 is CENTER. Both overlays start GONE until a stream request or a failure shows
        // one of them.
        this.noLiveText.setGravity(17);
        this.noLiveText.setVisibility(8);
        addView(this.noLiveText);
        this.loadingView = new LinearLayout(getContext());
        this.loadingView.setLayoutParams(new FrameLayout.LayoutParams(-1, -1));
        this.loadingView.setBackgroundResource(ColorIds.black);
        this.loadingView.setGravity(17);
        this.loadingView.setVisibility(8);
        ProgressBar progressBar = new ProgressBar(getContext());
        progressBar.setLayoutParams(new ViewGroup.LayoutParams(-2, -2));
        this.loadingView.addView(progressBar);
        addView(this.loadingView);
        initCapture();
        return this;
    }

    // Maps the camera's fisheye mode to the player's mode, or -1 if the camera has none
    private int resolveFisheyeMode(HashMap<String, LensPair> hashMap) {
        String fisheyeMode;
        int i = -1;
        // The settings must contain a "fisheye_mode" entry and the config must report a mode.
        // Unknown names also leave -1, and "fisheye_ball" plays as a single fisheye.
        if (hashMap != null && hashMap.get("fisheye_mode") != null && (fisheyeMode = this.config.getFisheyeMode()) != null) {
            if (fisheyeMode.equals("single_fisheye") || fisheyeMode.equals("fisheye_ball")) {
                i = PlayerModes.SINGLE_FISHEYE;
            } else if (fisheyeMode.equals("dual_fisheye")) {
                i = PlayerModes.DUAL_FISHEYE;
            } else if (fisheyeMode.equals("half_dewarp")) {
                i = PlayerModes.HALF_DEWARP;
            } else if (fisheyeMode.equals("full_dewarp")) {
                i = PlayerModes.FULL_DEWARP;
            } else if (fisheyeMode.equals("normal")) {
                i = PlayerModes.NORMAL;
            }
        }
        return i;
    }

    /**
     * Null until a config is set.
     */
    public String getRtspTransport() {
        CameraConfig cameraConfig = this.config;
        if (cameraConfig != null) {
            return cameraConfig.getRtspTransport();
        }
        return null;
    }

    /**
     * The mode source is chosen in order: the config's live fisheye mode, then its view fisheye
     * mode, then the stored vr_display_mode preference. For a config mode, half_dewarp sets the VR
     * mode directly with the stored direction and vr setting, and full_dewarp goes through
     * applyVrMode. fisheye_ball uses ball mode with the default setting, single_fisheye shows
     * fisheye view 1, and any other name shows view 0.
     */
    public void applyVrSettings() {
        if (this.player == null) {
            return;
        }
        int displayMode = Preferences.getInt("vr_display_mode", 0);
        int vrSetting = Preferences.getInt("vr_settings", 0);
        int direction = Preferences.getInt("vr_direction", 0);
        int control = Preferences.getInt("vr_control", 0);
        String liveFisheyeMode = this.config.getLiveFisheyeMode();
        String viewFisheyeMode = this.config.getViewFisheyeMode();
        if (!this.config.hasLiveFisheyeMode() || liveFisheyeMode == null) {
            if (this.config.hasViewFisheyeMode() && viewFisheyeMode != null) {
                if (!viewFisheyeMode.equals("half_dewarp")) {
                    if (viewFisheyeMode.equals("full_dewarp")) {
                        applyVrMode(Preferences.DisplayMode.MODE_FULL_DEWARP.ordinal());
                    } else if (viewFisheyeMode.equals("single_fisheye")) {
                        this.player.setFisheyeView(1);
                    } else if (viewFisheyeMode.equals("fisheye_ball")) {
                        this.player.setBallMode(direction, Preferences.DisplayMode.MODE_BALL.ordinal());
                        this.player.setVrSetting(PlayerModes.VR_SETTING_DEFAULT);
                    } else {
                        this.player.setFisheyeView(0);
                    }
                } else {
                    this.player.setVrMode(direction, Preferences.DisplayMode.MODE_HALF_DEWARP.ordinal());
                    this.player.setVrSetting(vrSetting);
                }
            } else if (displayMode == Preferences.DisplayMode.MODE_SINGLE_FISHEYES.ordinal() || displayMode == Preferences.DisplayMode.MODE_HALF_DEWARP.ordinal() || displayMode == Preferences.DisplayMode.MODE_FULL_DEWARP.ordinal()) {
                applyVrMode(displayMode);
            } else {
                this.player.setFisheyeView(1);
            }
        } else if (!liveFisheyeMode.equals("half_dewarp")) {
            if (liveFisheyeMode.equals("full_dewarp")) {
                applyVrMode(Preferences.DisplayMode.MODE_FULL_DEWARP.ordinal());
            } else if (liveFisheyeMode.equals("single_fisheye")) {
                this.player.setFisheyeView(1);
            } else if (liveFisheyeMode.equals("fisheye_ball")) {
                this.player.setBallMode(direction, Preferences.DisplayMode.MODE_BALL.ordinal());
                this.player.setVrSetting(PlayerModes.VR_SETTING_DEFAULT);
            } else {
                this.player.setFisheyeView(0);
            }
        } else {
            this.player.setVrMode(direction, Preferences.DisplayMode.MODE_HALF_DEWARP.ordinal());
            this.player.setVrSetting(vrSetting);
        }
        // The stored control mode is used only when the player supports motion; otherwise touch
        // control is forced. The cast requires the view to be created with an Activity context.
        if (this.player.getMotionSupport()) {
            this.player.setControlMode((Activity) getContext(), control);
        } else {
            this.player.setControlMode((Activity) getContext(), Preferences.ControlMode.CONTROL_TOUCH.ordinal());
        }
    }

    /**
     * mode is a DisplayMode ordinal. How it is applied depends on the stored fisheyes mode, which
     * defaults to 360 VR and which forceVr360Mode overrides. A stored value that matches none of
     * the listed modes changes nothing.
     */
    public void applyVrMode(int mode) {
        int ordinal;
        if (this.player == null) {
            return;
        }
        if (AppConfig.forceVr360Mode) {
            ordinal = Preferences.FisheyesMode.MODE_360_VR.ordinal();
        } else {
            ordinal = Preferences.getInt("vr_fisheyes_mode", Preferences.FisheyesMode.MODE_360_VR.ordinal());
        }
        int vrSetting = Preferences.getInt("vr_settings", 0);
        int direction = Preferences.getInt("vr_direction", 0);
        if (ordinal == Preferences.FisheyesMode.MODE_NORMAL.ordinal()) {
            this.player.setFisheyeView(1);
        } else if (ordinal == Preferences.FisheyesMode.MODE_360_VR.ordinal()) {
            this.player.setVrMode(direction, mode);
            this.player.setVrSetting(vrSetting);
        } else if (ordinal == Preferences.FisheyesMode.MODE_SEGMENTATION_4IN1.ordinal()) {
            this.player.setVrMode(direction, mode);
            this.player.setSegmentation4In1();
        } else if (ordinal == Preferences.FisheyesMode.MODE_BALL.ordinal()) {
            this.player.setBallMode(direction, mode);
            this.player.setVrSetting(PlayerModes.VR_SETTING_DEFAULT);
        } else if (ordinal == Preferences.FisheyesMode.MODE_ASTEROID.ordinal()) {
            this.player.setAsteroidMode(direction, mode);
            this.player.setVrSetting(PlayerModes.VR_SETTING_DEFAULT);
        } else if (ordinal == Preferences.FisheyesMode.MODE_SEGMENTATION_2IN1.ordinal()) {
            this.player.setVrMode(direction, mode);
            this.player.setSegmentation2In1();
        }
    }

    /**
     * This and the similar wrappers below return false when the player is null, as it is after
     * onDetachedFromWindow, and otherwise return the player's own result.
     */
    public boolean setMotionEnabled(boolean z) {
        FNPlayerView fNPlayerView = this.player;
        return fNPlayerView != null && fNPlayerView.setMirror(z);
    }

    public boolean moveViewX(int i, int i2) {
        FNPlayerView fNPlayerView = this.player;
        return fNPlayerView != null && fNPlayerView.setBallMode(i, i2);
    }

    public boolean moveViewY(Activity activity, int i, int i2) {
        FNPlayerView fNPlayerView = this.player;
        return fNPlayerView != null && fNPlayerView.setBallMode(activity, i, i2);
    }

    /**
     * Casts the context to Activity like applyVrSettings, so the same Activity-context requirement
     * holds.
     */
    public boolean rotateView(int i) {
        FNPlayerView fNPlayerView = this.player;
        return fNPlayerView != null && fNPlayerView.setControlMode((Activity) getContext(), i);
    }

    public boolean zoomView(int i, int i2) {
        FNPlayerView fNPlayerView = this.player;
        return fNPlayerView != null && fNPlayerView.setAsteroidMode(i, i2);
    }

    public boolean panView(Activity activity, int i, int i2) {
        FNPlayerView fNPlayerView = this.player;
        return fNPlayerView != null && fNPlayerView.setAsteroidMode(activity, i, i2);
    }

    public boolean touchView(GestureEvent gestureEvent) {
        FNPlayerView fNPlayerView = this.player;
        return fNPlayerView != null && fNPlayerView.handleGesture(gestureEvent);
    }

    public boolean setDisplayMode(int i) {
        FNPlayerView fNPlayerView = this.player;
        return fNPlayerView != null && fNPlayerView.setVrSetting(i);
    }

    public boolean setDewarpParams(int i, int i2) {
        FNPlayerView fNPlayerView = this.player;
        return fNPlayerView != null && fNPlayerView.setVrMode(i, i2);
    }

    public boolean setDewarpPan(Activity activity, int i, int i2) {
        FNPlayerView fNPlayerView = this.player;
        return fNPlayerView != null && fNPlayerView.setVrMode(activity, i, i2);
    }

    public boolean setSegment(int i) {
        FNPlayerView fNPlayerView = this.player;
        return fNPlayerView != null && fNPlayerView.setFisheyeView(i);
    }

    public boolean getMotionSupport() {
        FNPlayerView fNPlayerView = this.player;
        return fNPlayerView != null && fNPlayerView.getMotionSupport();
    }

    /**
     * Null when there is no player.
     */
    public FNPlayerView.PlayerType getPlayerType() {
        FNPlayerView fNPlayerView = this.player;
        if (fNPlayerView != null) {
            return fNPlayerView.getPlayerType();
        }
        return null;
    }

    @Override
    public String getPlayPath() {
        return null;
    }

    public boolean resetView() {
        FNPlayerView fNPlayerView = this.player;
        return fNPlayerView != null && fNPlayerView.resetView();
    }

    public boolean recenterView() {
        FNPlayerView fNPlayerView = this.player;
        return fNPlayerView != null && fNPlayerView.recenterView();
    }

    /**
     * Called at the end of setup, after config is assigned, because the status view is attached
     * with that config.
     */
    public void initCapture() {
        if (AppConfig.hideRecordingStatus) {
            return;
        }
        recordingStatusView.attachCamera(this.config);
    }

    public void releaseCapture() {
        recordingStatusView.detachCamera();
    }

    public boolean setSegmentation2In1() {
        FNPlayerView fNPlayerView = this.player;
        return fNPlayerView != null && fNPlayerView.setSegmentation2In1();
    }

    public boolean setSegmentation4In1() {
        FNPlayerView fNPlayerView = this.player;
        return fNPlayerView != null && fNPlayerView.setSegmentation4In1();
    }

    /**
     * Cancels a pending retry first so it cannot fire during the reload. The spinner is then shown
     * on the main thread unless it is already visible, fading in only when the player is on
     * screen.
     */
    public void reload(FNPlayerView.ReloadListener reloadListener) {
        if (this.player == null) {
            return;
        }
        this.handler.removeMessages(0);
        this.player.reload(reloadListener);
        MainThreadUtil.runOnMainThread(new Runnable() {
            @Override
            public void run() {
                if (RemoteCameraView.this.player == null || RemoteCameraView.this.loadingView.getVisibility() == 0) {
                    return;
                }
                if (RemoteCameraView.this.player.isShown()) {
                    RemoteCameraView.this.loadingView.startAnimation(AnimationUtils.loadAnimation(RemoteCameraView.this.getContext(), AnimIds.mc_loading_alpha_in));
                } else {
                    RemoteCameraView.this.loadingView.setAnimation(null);
                }
                RemoteCameraView.this.loadingView.setVisibility(0);
            }
        });
    }

    /**
     * Fails when there is no visible player or the captured frame is empty. The file goes under
     * rootPath + "SNAPSHOT" and is named SNAPSHOT_ plus a yyyyMMddHHmmss timestamp, with a "(n)"
     * suffix if the name is taken.
     */
    public OpResult takeSnapshot() {
        FNPlayerView fNPlayerView = this.player;
        if (fNPlayerView != null && fNPlayerView.isShown()) {
            byte[] data = this.player.captureFrame();
            if (data.length > 0) {
                File createUniqueFile = createUniqueFile(MainThreadUtil.rootPath + "SNAPSHOT", "SNAPSHOT_" + new SimpleDateFormat("yyyyMMddHHmmss").format(new Date()), "jpg");
                if (createUniqueFile != null) {
                    try {
                        FileOutputStream fileOutputStream = new FileOutputStream(createUniqueFile);
                        try {
                            fileOutputStream.write(data, 0, data.length);
                        } finally {
                            // Closed in finally, so a failed write still releases the stream.
                            fileOutputStream.close();
                        }
                        // Only a fully written file is added to the media library and has its
                        // absolute path returned.
                        MediaLibrary.getInstance().addFile(createUniqueFile);
                        OpResult opResult = new OpResult(true);
                        opResult.setPath(createUniqueFile.getAbsolutePath());
                        return opResult;
                    } catch (IOException e) {
                        e.printStackTrace();
                        // A write failure deletes the created file, so no empty or truncated
                        // snapshot remains.
                        createUniqueFile.delete();
                    }
                }
                return new OpResult(false);
            }
            return new OpResult(false);
        }
        return new OpResult(false);
    }

    // Creates a new empty file, appending "(n)" to the name while the name is taken
    private File createUniqueFile(String str, String str2, String str3) {
        // A missing directory is created with its parents; if that fails, null is returned and the
        // snapshot fails.
        File file = new File(str);
        if (!file.exists() || !file.isDirectory()) {
            if (!file.mkdirs()) {
                return null;
            }
        }
        File file2 = new File(str, str2 + "." + str3);
        int i = 1;
        // Example: with base.jpg and base(1).jpg present, the loop ends at base(2).jpg and i is
        // then 3.
        while (file2.exists()) {
            file2 = new File(str, str2 + "(" + i + ")." + str3);
            i++;
        }
        try {
            // createNewFile returns false if the name was taken after the check, giving null.
            if (file2.createNewFile()) {
                return file2;
            }
            return null;
        } catch (IOException e) {
            e.printStackTrace();
            return null;
        }
    }

    /**
     * z true starts a fresh attempt with the count reset, as from startPreview; message 0 retries
     * pass false, so the count carries over.
     */
    private void requestStream(boolean z) {
        if (z) {
            this.retryCount = 0;
        }
        // Removing a queued retry first keeps at most one retry pending.
        this.handler.removeMessages(0);
        MainThreadUtil.runOnMainThread(new Runnable() {
            @Override
            public void run() {
                // The message is hidden even when the spinner is already visible; the spinner
                // itself is only shown once.
                RemoteCameraView.this.noLiveText.setVisibility(8);
                if (RemoteCameraView.this.player == null || RemoteCameraView.this.loadingView.getVisibility() == 0) {
                    return;
                }
                if (RemoteCameraView.this.player.isShown()) {
                    RemoteCameraView.this.loadingView.startAnimation(AnimationUtils.loadAnimation(RemoteCameraView.this.getContext(), AnimIds.mc_loading_alpha_in));
                } else {
                    RemoteCameraView.this.loadingView.setAnimation(null);
                }
                RemoteCameraView.this.loadingView.setVisibility(0);
            }
        });
        new Thread(new Runnable() {
            @Override
            public void run() {
                // Runs off the main thread because the config call fetches the URL from the
                // camera. A result with errorCode 0 holds a list in "param", and only its first
                // entry's "param" URL and "rtsp_transport" are used.
                HashMap result = RemoteCameraView.this.config.getLiveStreamUrl();
                if (result.get("errorCode").equals(0)) {
                    ArrayList arrayList = (ArrayList) result.get("param");
                    if (arrayList != null && arrayList.size() > 0) {
                        HashMap hashMap = (HashMap) arrayList.get(0);
                        String url = (String) hashMap.get("param");
                        String transport = (String) hashMap.get("rtsp_transport");
                        // If the view was detached in the meantime, nothing is played and no
                        // message is queued. The player is read once, as the main thread may
                        // clear it meanwhile.
                        FNPlayerView fNPlayerView = RemoteCameraView.this.player;
                        if (fNPlayerView != null) {
                            // Retry if playback has not started within 10 seconds
                            RemoteCameraView.this.handler.sendEmptyMessageDelayed(0, 10000L);
                            fNPlayerView.play(url, transport);
                            return;
                        }
                        return;
                    }
                }
                // An error code or an empty or missing list gives up at once, without retrying.
                RemoteCameraView.this.handler.sendEmptyMessage(1);
            }
        }).start();
    }

    @Override
    public void onError() {
        // Retries after 500 ms while fewer than 2 retries have run, or without limit when
        // retryLiveForever is set. Trace: the first error sees 0 and retries, and message 0 makes
        // the count 1. The second error sees 1 and retries, making 2. The third sees 2 and sends
        // message 1. Timeout retries count toward the limit too.
        if (AppConfig.retryLiveForever || this.retryCount < 2) {
            this.handler.removeMessages(0);
            this.handler.sendEmptyMessageDelayed(0, 500L);
            return;
        }
        this.handler.sendEmptyMessage(1);
    }

    @Override
    public void startPreview() {
        requestStream(true);
    }

    @Override
    public void onCompletion() {
        // A stream that ends is retried after 1 second through message 0, which counts toward the
        // limit onError checks.
        Log.d("RemoteCameraView", "Complete");
        this.handler.removeMessages(0);
        this.handler.sendEmptyMessageDelayed(0, 1000L);
    }

    @Override
    public void onPrepared() {
        // Playback started, so the timeout retry is cancelled and the retry count cleared.
        this.handler.removeMessages(0);
        this.retryCount = 0;
        // VR and mirror settings are applied only while the spinner is still showing, that is, on
        // the first prepare after a request or reload.
        if (this.loadingView.getVisibility() != 8) {
            FNPlayerView fNPlayerView = this.player;
            if (fNPlayerView != null && fNPlayerView.isShown()) {
                this.loadingView.startAnimation(AnimationUtils.loadAnimation(getContext(), AnimIds.mc_loading_alpha_out));
            } else {
                this.loadingView.setAnimation(null);
            }
            this.loadingView.setVisibility(8);
            if (AppConfig.liveVr360) {
                applyVrSettings();
            }
            if (AppConfig.liveStreamMirror) {
                // Mirror follows the live_stream_mirror preference, which defaults to "on".
                this.player.setMirror(Preferences.getString("live_stream_mirror", "on").equals("on"));
            }
        }
    }

    @Override
    public boolean isRecording() {
        return false;
    }

    @Override
    protected void onLayout(boolean z, int i, int i2, int i3, int i4) {
        super.onLayout(z, i, i2, i3, i4);
        if (z) {
            // Text size is in pixels (unit 0) and is a tenth of the width by integer division: a
            // 1080-pixel-wide view gives 108.
            this.noLiveText.setTextSize(0, getWidth() / 10);
        }
    }

    @Override
    protected void onDetachedFromWindow() {
        // Releasing and clearing the player stops later handler messages and the stream thread
        // from using it, and makes the wrapper methods return false.
        FNPlayerView fNPlayerView = this.player;
        if (fNPlayerView != null) {
            fNPlayerView.release();
            this.player = null;
        }
        super.onDetachedFromWindow();
    }

    @Override
    public void onMirrorChanged(boolean z) {
        // Passes the new mirror state and this camera's config to the live stream status display.
        liveStreamStatusView.updateStatus(this.config, z);
    }
}
