package app.camera.media;

import android.content.Context;
import android.os.Handler;

import app.camera.callback.DownloadState;
import app.camera.media.http.HttpFetcher;
import app.camera.util.Log;

import java.io.File;
import java.net.MalformedURLException;
import java.net.URL;
import java.util.ArrayList;

/**
 * The file channel to the camera: downloads and plain command URLs over HTTP. Each transfer runs
 * on its own thread; its progress and its end go to the ChannelCallback on the main thread.
 */
public class CameraConnection {
    public interface ChannelCallback {
        void onMediaProgress(CameraConnection connection, MediaTask task, long current, long total, DownloadState state);
    }

    private final Handler mainHandler;
    private final ChannelCallback callback;
    private final ArrayList<Transfer> running = new ArrayList<>();
    // Command URLs that the camera answered, kept by send(..., remember, ...).
    private final ArrayList<MediaTask> answered = new ArrayList<>();

    public CameraConnection(Context context, ChannelCallback callback) {
        this.mainHandler = new Handler(context.getMainLooper());
        this.callback = callback;
    }

    /**
     * Settles what the channel keeps for the transfers and answered commands that match tag, file
     * and name (null matches any): stop cancels the matching transfers, and unless remember is set
     * the matching answered commands are forgotten. close() passes (null, null, null, false, true).
     */
    public void configure(Object tag, File file, String name, boolean remember, boolean stop) {
        synchronized (running) {
            if (stop) {
                for (Transfer t : running) {
                    if (t.task.matches(tag, file, name)) {
                        t.fetcher.cancel();
                    }
                }
            }
            if (!remember) {
                for (int i = answered.size() - 1; i >= 0; i--) {
                    if (answered.get(i).matches(tag, file, name)) {
                        answered.remove(i);
                    }
                }
            }
        }
    }

    /**
     * Sends a command URL as an HTTP GET. The body goes into file when one is given, reported like a
     * download; with remember a command that the camera answered is kept for supports(). With
     * background the call returns at once, otherwise it returns when the camera has answered.
     */
    public void send(Object tag, File file, String url, boolean remember, boolean background) {
        MediaTask task = new MediaTask(MediaTask.MediaType.MEDIA_TYPE_FILE, tag, file, url);
        URL address;
        try {
            address = new URL(url);
        } catch (MalformedURLException e) {
            Log.d("CameraConnection", "bad command url: " + url);
            if (file != null) {
                report(task, 0, -1, DownloadState.DOWNLOAD_SOURCE_NOT_FOUND);
            }
            return;
        }
        // A command without a file is nobody's download: nothing is reported for it.
        start(new Transfer(task, new HttpFetcher(), address, 1, false, 0, 10000, remember, file != null), background);
    }

    /**
     * True when the camera answered a remembered command that matches.
     */
    public boolean supports(Object tag, File file, String url) {
        synchronized (running) {
            for (MediaTask task : answered) {
                if (task.matches(tag, file, url)) {
                    return true;
                }
            }
        }
        return false;
    }

    /**
     * Downloads url into file on a thread of its own, trying up to attempts times; resume continues
     * a partial file. With abort it instead stops the running download of that tag, file and name.
     */
    public void download(MediaTask.MediaType type, Object tag, File file, String name, boolean abort, int chunkSize, URL url, int attempts, boolean resume, int timeoutMs, HttpFetcher fetcher) {
        if (abort) {
            configure(tag, file, name, true, true);
            return;
        }
        MediaTask task = new MediaTask(type, tag, file, name);
        task.extra = url.toString();
        start(new Transfer(task, fetcher, url, attempts, resume, chunkSize, timeoutMs, false, true), true);
    }

    private void start(Transfer transfer, boolean background) {
        // Listed before it starts, so that an abort right after finds it.
        synchronized (running) {
            running.add(transfer);
        }
        if (background) {
            new Thread(transfer, "camera-transfer").start();
        } else {
            transfer.run();
        }
    }

    private void report(final MediaTask task, final long current, final long total, final DownloadState state) {
        mainHandler.post(new Runnable() {
            @Override
            public void run() {
                callback.onMediaProgress(CameraConnection.this, task, current, total, state);
            }
        });
    }

    private class Transfer implements Runnable, HttpFetcher.Progress {
        final MediaTask task;
        final HttpFetcher fetcher;
        final URL url;
        final int attempts;
        final boolean resume;
        final int chunkSize;
        final int timeoutMs;
        final boolean remember;
        final boolean reports;
        long current;
        long total = -1;

        Transfer(MediaTask task, HttpFetcher fetcher, URL url, int attempts, boolean resume, int chunkSize, int timeoutMs, boolean remember, boolean reports) {
            this.task = task;
            this.fetcher = fetcher;
            this.url = url;
            this.attempts = attempts;
            this.resume = resume;
            this.chunkSize = chunkSize;
            this.timeoutMs = timeoutMs;
            this.remember = remember;
            this.reports = reports;
        }

        @Override
        public void run() {
            DownloadState state = DownloadState.DOWNLOAD_FAIL;
            // Only a broken transfer is tried again; with resume a later try goes on from the bytes
            // already written.
            for (int i = 0; i < Math.max(1, attempts) && state == DownloadState.DOWNLOAD_FAIL; i++) {
                state = fetcher.fetch(url, task.file, resume, chunkSize, timeoutMs, this);
            }
            synchronized (running) {
                running.remove(this);
                if (remember && state == DownloadState.DOWNLOAD_COMPLETE) {
                    answered.add(task);
                }
            }
            if (state == DownloadState.DOWNLOAD_COMPLETE && total < 0) {
                total = current;
            }
            if (reports) {
                report(task, current, total, state);
            } else {
                Log.d("CameraConnection", task.path + ": " + state);
            }
        }

        @Override
        public void onProgress(long current, long total) {
            this.current = current;
            this.total = total;
            if (reports) {
                report(task, current, total, DownloadState.DOWNLOADING);
            }
        }
    }
}
