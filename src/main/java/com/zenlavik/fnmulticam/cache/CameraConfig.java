package com.zenlavik.fnmulticam.cache;

import android.content.Context;

import app.camera.callback.CameraListener;
import app.camera.callback.DownloadState;
import app.camera.settings.CameraBaseClient;
import app.camera.settings.CameraFactory;
import app.camera.settings.ControlConfig;

import com.zenlavik.fnmulticam.MainThreadUtil;
import com.zenlavik.fnmulticam.camera.CameraDevice;
import com.zenlavik.fnmulticam.camera.CameraView;
import com.zenlavik.fnmulticam.camera.OpResult;
import com.zenlavik.fnmulticam.fragment.live.LiveFragment;
import com.zenlavik.fnmulticam.fragment.live.RecordingStatusView;
import com.zenlavik.fnmulticam.fragment.livestream.view.LiveStreamStatusView;
import com.zenlavik.fnmulticam.media.MediaItem;
import com.zenlavik.fnmulticam.media.MediaLibrary;
import com.zenlavik.fnmulticam.setting.LensPair;

import java.io.File;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.concurrent.Callable;

/**
 * A remote camera, over the camera layer. Its settings come from the connect result and follow
 * the camera's events; every call blocks, so it runs off the main thread.
 */
public class CameraConfig extends CameraDevice implements CameraListener {

    /** The camera layer's session with this camera. */
    public CameraBaseClient client;
    /** Gets the download progress of this camera's files. */
    public CameraListener downloadListener;
    // The camera's media folder, as the connect result names it
    private String rootPath = "/";

    public CameraConfig(Context context) {
        super(CameraType.CAMERA_REMOTE);
        client = CameraFactory.create(context, new ControlConfig());
        client.setListener(this);
    }

    /**
     * Connects to "host" or "host:port" and reads the camera's settings and state. Returns the
     * camera layer's error code, 0 when connected.
     */
    public int connect(String address) {
        HashMap<String, Object> result = client.connect(address, null, false);
        int code = (Integer) result.get("errorCode");
        if (code != 0) {
            return code;
        }
        if (result.get("root_path") != null) {
            rootPath = result.get("root_path").toString();
        }
        for (Object entry : (ArrayList) result.get("settinginfos")) {
            HashMap info = (HashMap) entry;
            String options = info.get("options") == null ? "" : info.get("options").toString();
            // "a;b;" gives a and b
            ArrayList<String> list = new ArrayList<>();
            for (String option : options.split(";")) {
                if (!option.equals("")) {
                    list.add(option);
                }
            }
            String name = info.get("type").toString();
            LensPair setting = new LensPair(name, info.get("param") == null ? null : info.get("param").toString(), list);
            setting.permission = (String) info.get("permission");
            config.settings.put(name, setting);
        }
        // A camera that records already shows it from the start.
        if ("record".equals(value("status"))) {
            HashMap<String, Object> time = client.getRecordingTime();
            long seconds = time.get("errorCode").equals(0) ? Long.parseLong(time.get("param").toString()) : 0;
            recordingSince = System.currentTimeMillis() - seconds * 1000;
            recording = true;
        }
        connected = true;
        return 0;
    }

    @Override
    public CameraView createView(Context context, RecordingStatusView recordingStatusView, LiveStreamStatusView liveStreamStatusView) {
        view = new RemoteCameraView(context, this, recordingStatusView, liveStreamStatusView);
        return view;
    }

    /** The camera's live streams: "param" lists maps with the URL ("param") and "rtsp_transport". */
    public HashMap getLiveStreamUrl() {
        return client.getRtspStream();
    }

    /** The camera's media folder, ending with "/". */
    public String getRootPath() {
        return rootPath;
    }

    public String getRtspTransport() {
        return (String) client.getParameter("rtsp_transport").get("param");
    }

    public String getFisheyeMode() {
        return value("fisheye_mode");
    }

    /** The fisheye mode the camera streams its live view in. */
    public boolean hasLiveFisheyeMode() {
        return config.settings.containsKey("video_fisheye_mode");
    }

    public String getLiveFisheyeMode() {
        return value("video_fisheye_mode");
    }

    /** The fisheye mode of the camera's photos. */
    public boolean hasViewFisheyeMode() {
        return config.settings.containsKey("photo_fisheye_mode");
    }

    public String getViewFisheyeMode() {
        return value("photo_fisheye_mode");
    }

    private String value(String name) {
        LensPair setting = config.settings.get(name);
        return setting == null ? null : setting.value;
    }

    private void setValue(String name, String value) {
        LensPair setting = config.settings.get(name);
        if (setting != null) {
            setting.value = value;
        }
    }

    // The camera's stream state, "service|state", as the camera tells it now
    private void readStreamStatus() {
        HashMap<String, Object> status = client.getParameter("rtmp_status");
        if (code(status) == 0) {
            setValue("rtmp_status", (String) status.get("param"));
        }
    }

    private static int code(HashMap<String, Object> result) {
        return (Integer) result.get("errorCode");
    }

    @Override
    public OpResult applySetting(LensPair setting, String value, boolean report, boolean checkReady) {
        if (checkReady && !checkReady(report)) {
            return new OpResult(false);
        }
        busy = true;
        int code = code(client.setParameter(setting.name, value));
        busy = false;
        if (code == 0) {
            setting.value = value;
            // The stream switch changes the camera's stream state; where it restarts the camera's
            // network, notifyComplete reads the state once the camera is back.
            if (setting.name.equals("rtmp_enable")) {
                readStreamStatus();
            }
            LiveFragment live = LiveFragment.find();
            if (live != null) {
                // A stopped stream lets the next press of the action button stop streams again.
                if (setting.name.equals("rtmp_enable") && value.equals("off")) {
                    live.rtmpStopping = false;
                }
                live.updateControls();
            }
        }
        return result(code, report);
    }

    /**
     * Saves the frame that the live view shows; the view is read on the main thread.
     */
    @Override
    public OpResult captureStill(boolean report) {
        OpResult result = MainThreadUtil.callOnMain(new Callable<OpResult>() {
            @Override
            public OpResult call() {
                return ((RemoteCameraView) view).takeSnapshot();
            }
        });
        if (result == null || !result.success) {
            return result(-1, report);
        }
        media = new MediaItem(result.getPath(), new File(result.getPath()).length(), true);
        return result;
    }

    @Override
    public OpResult startRecording(boolean report) {
        int code = code(client.startRecording());
        if (code == 0) {
            recordingSince = System.currentTimeMillis();
            recording = true;
            setValue("status", "record");
        }
        return result(code, report);
    }

    @Override
    public OpResult stopRecording(boolean report) {
        int code = code(client.stopRecording());
        if (code == 0) {
            recording = false;
            setValue("status", "idle");
            findNewestMedia();
        }
        return result(code, report);
    }

    @Override
    public OpResult takePhoto(boolean report) {
        busy = true;
        int code = code(client.takePhoto());
        busy = false;
        if (code == 0) {
            findNewestMedia();
        }
        return result(code, report);
    }

    @Override
    public OpResult stopCapture(boolean report) {
        return result(code(client.stopRecording()), report);
    }

    // The newest file in the camera's media folder becomes the camera's media; its copy is
    // fetched to the phone (MediaItem.getFile), where the thumb button looks for it
    private void findNewestMedia() {
        ArrayList<MediaItem> items = MediaLibrary.getInstance().queryFiles(this, rootPath, null, false, false, true);
        if (items != null && items.size() > 0) {
            media = items.get(0);
            client.downloadFile(this, media.getFile(), media.filePath, false, 0, false);
        }
    }

    // Events of the camera, as the camera layer numbers them (CameraConfig.handleResponse)

    @Override
    public void send(int what, HashMap<String, Object> bundle) {
        if (what == 19) {
            // Recording; "param" holds the seconds recorded so far when the camera tells them.
            if (bundle.get("param") != null) {
                recordingSince = System.currentTimeMillis() - Long.parseLong(bundle.get("param").toString()) * 1000;
            } else if (!recording) {
                recordingSince = System.currentTimeMillis();
            }
            recording = true;
            setValue("status", "record");
        } else if (what == 20) {
            recording = false;
            setValue("status", "idle");
        } else if (what == 55) {
            setValue("battery_level", (String) bundle.get("param"));
        } else if (what == 34 || what == 59) {
            // The camera layer waits until the app has taken note of a coming mode or record
            // state change.
            client.acknowledgeEvent(what);
        }
        // The live screen follows a recording that the camera started or stopped on its own.
        LiveFragment live = LiveFragment.find();
        if (live != null && (what == 19 || what == 20)) {
            live.updateControls();
        }
    }

    /**
     * The camera restarts its network after a setting: the camera layer looks for it again.
     */
    @Override
    public void onDisconnected() {
        connected = false;
        client.setListener(this);
        client.reconnect();
    }

    @Override
    public void notifyComplete() {
        connected = true;
        readStreamStatus();
        MainThreadUtil.runOnMainThread(new Runnable() {
            @Override
            public void run() {
                view.restartPreview();
            }
        });
    }

    /**
     * The camera is gone for good and leaves the live screen.
     */
    @Override
    public void notifyFailed() {
        connected = false;
        MainThreadUtil.runOnMainThread(new Runnable() {
            @Override
            public void run() {
                LiveFragment live = LiveFragment.find();
                if (live != null) {
                    live.removeCamera(CameraConfig.this);
                }
            }
        });
    }

    @Override
    public void onFileProgress(Object tag, File file, String path, long current, long total, Object extra, DownloadState state) {
        if (downloadListener != null) {
            downloadListener.onFileProgress(tag, file, path, current, total, extra, state);
        }
    }

    @Override
    public void onThumbnailProgress(Object tag, File file, String path, long current, long total, Object extra, Object thumbnail, DownloadState state) {
        if (downloadListener != null) {
            downloadListener.onThumbnailProgress(tag, file, path, current, total, extra, thumbnail, state);
        }
    }
}
