package com.zenlavik.fnmulticam.fragment.preview;

import android.app.Activity;
import android.app.Fragment;
import android.graphics.BitmapFactory;
import android.graphics.Color;
import android.net.Uri;
import android.os.Bundle;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.MediaController;
import android.widget.TextView;
import android.widget.VideoView;

import app.camera.callback.CameraListener;
import app.camera.callback.DownloadState;

import com.zenlavik.fnmulticam.MainThreadUtil;
import com.zenlavik.fnmulticam.StringIds;
import com.zenlavik.fnmulticam.cache.CameraConfig;
import com.zenlavik.fnmulticam.camera.CameraDevice;
import com.zenlavik.fnmulticam.media.MediaItem;

import java.io.File;
import java.util.ArrayList;
import java.util.HashMap;

/**
 * Shows a photo or plays a video, with buttons to the item before and after it in its list. A
 * camera photo is downloaded through the camera layer first, its progress shown; a camera video
 * plays from its URL.
 */
public class PreviewFragment extends Fragment implements CameraListener {

    public static final String TAG = "preview";

    private ArrayList<MediaItem> items;
    private int index;
    private CameraDevice camera;
    private boolean download;
    ImageView imageView;
    VideoView videoView;
    TextView statusView;
    // The camera file being downloaded and its local copy, null when none is
    private String downloadName;
    private File downloadFile;

    /**
     * Opens over the running activity, from any thread; with no activity nothing opens. camera is
     * null for phone files. With download set, a camera video is downloaded before it plays too.
     * No caller passes extra, and it is not used.
     */
    public static void open(final MediaItem item, final ArrayList<MediaItem> items, final CameraDevice camera, Object extra, final boolean download) {
        MainThreadUtil.runOnMainThread(new Runnable() {
            @Override
            public void run() {
                Activity activity = MainThreadUtil.activity;
                if (activity == null) {
                    return;
                }
                PreviewFragment fragment = new PreviewFragment();
                fragment.items = items;
                fragment.camera = camera;
                fragment.download = download;
                // The item is found by path; one missing from the list is shown alone.
                fragment.index = -1;
                for (int i = 0; i < items.size(); i++) {
                    if (items.get(i).filePath.equals(item.filePath)) {
                        fragment.index = i;
                    }
                }
                if (fragment.index < 0) {
                    fragment.items = new ArrayList<>();
                    fragment.items.add(item);
                    fragment.index = 0;
                }
                activity.getFragmentManager().beginTransaction().add(android.R.id.content, fragment, TAG).addToBackStack(TAG).commit();
            }
        });
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        Activity activity = getActivity();
        FrameLayout root = new FrameLayout(activity);
        root.setBackgroundColor(Color.BLACK);
        // Touches stop here and do not reach the live screen below.
        root.setClickable(true);
        imageView = new ImageView(activity);
        root.addView(imageView, new FrameLayout.LayoutParams(-1, -1));
        videoView = new VideoView(activity);
        root.addView(videoView, new FrameLayout.LayoutParams(-1, -1, Gravity.CENTER));
        statusView = new TextView(activity);
        statusView.setTextColor(Color.WHITE);
        root.addView(statusView, new FrameLayout.LayoutParams(-2, -2, Gravity.CENTER));
        LinearLayout buttons = new LinearLayout(activity);
        buttons.addView(button("<", -1));
        buttons.addView(button(">", 1));
        root.addView(buttons, new FrameLayout.LayoutParams(-2, -2, Gravity.BOTTOM | Gravity.CENTER_HORIZONTAL));
        show();
        return root;
    }

    private Button button(String text, final int step) {
        Button button = new Button(getActivity());
        button.setText(text);
        button.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                int next = index + step;
                if (next >= 0 && next < items.size()) {
                    index = next;
                    show();
                }
            }
        });
        return button;
    }

    private void show() {
        stopDownload();
        videoView.stopPlayback();
        videoView.setVisibility(View.GONE);
        imageView.setImageDrawable(null);
        imageView.setVisibility(View.GONE);
        statusView.setText("");
        MediaItem item = items.get(index);
        if (item.isOnPhone()) {
            display(item.getFile());
            return;
        }
        CameraConfig remote = (CameraConfig) camera;
        if (item.type == MediaItem.FileType.TYPE_VIDEO && !download) {
            play(Uri.parse((String) remote.client.getFileUrl(item.filePath, null).get("param")));
            return;
        }
        downloadName = item.filePath;
        downloadFile = new File(getActivity().getCacheDir(), item.getFile().getName());
        remote.downloadListener = this;
        remote.client.downloadFile(this, downloadFile, downloadName, false, 0, false);
    }

    private void display(File file) {
        if (MediaItem.getType(file.getName()) == MediaItem.FileType.TYPE_VIDEO) {
            play(Uri.fromFile(file));
        } else {
            imageView.setImageBitmap(BitmapFactory.decodeFile(file.getPath()));
            imageView.setVisibility(View.VISIBLE);
        }
    }

    private void play(Uri uri) {
        videoView.setVisibility(View.VISIBLE);
        videoView.setMediaController(new MediaController(getActivity()));
        videoView.setVideoURI(uri);
        videoView.start();
    }

    // Aborts the running download, if any, and stops listening for it
    private void stopDownload() {
        if (downloadName != null) {
            CameraConfig remote = (CameraConfig) camera;
            remote.client.downloadFile(this, downloadFile, downloadName, true, 0, false);
            if (remote.downloadListener == this) {
                remote.downloadListener = null;
            }
            downloadName = null;
        }
    }

    @Override
    public void onDestroyView() {
        stopDownload();
        videoView.stopPlayback();
        super.onDestroyView();
    }

    /**
     * Progress comes on the main thread. Only this fragment's current download counts: a late
     * report of one it has left is dropped.
     */
    @Override
    public void onFileProgress(Object tag, File file, String path, long current, long total, Object extra, DownloadState state) {
        if (tag != this || !path.equals(downloadName)) {
            return;
        }
        if (state == DownloadState.DOWNLOADING) {
            statusView.setText(total > 0 ? (current * 100 / total) + "%" : current / 1024 + " KB");
            return;
        }
        downloadName = null;
        ((CameraConfig) camera).downloadListener = null;
        if (state == DownloadState.DOWNLOAD_COMPLETE) {
            statusView.setText("");
            display(file);
        } else {
            statusView.setText(getString(StringIds.fn_msg_download_fail));
        }
    }

    @Override
    public void onThumbnailProgress(Object tag, File file, String path, long current, long total, Object extra, Object thumbnail, DownloadState state) {
    }

    @Override
    public void send(int what, HashMap<String, Object> bundle) {
    }

    @Override
    public void onDisconnected() {
    }

    @Override
    public void notifyComplete() {
    }

    @Override
    public void notifyFailed() {
    }
}
