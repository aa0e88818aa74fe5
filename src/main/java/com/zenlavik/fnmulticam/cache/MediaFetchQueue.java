/*
 * Queues thumbnail fetches for remote media and runs them one at a time on background threads,
 * with one queue of work shared by every instance. enqueue adds a task to the static pending list
 * and calls startNextFetch. startNextFetch claims the first unclaimed task through nextPendingTask
 * and, on a new thread, asks the owning queue's client for the file URL and loads the thumbnail
 * with ThumbnailLoader. notifyFetched passes the outcome to the owner's callback on the main
 * thread. The thread then removes the task and starts the next one. The pending list and the
 * active count are static state changed under the class lock.
 */
package com.zenlavik.fnmulticam.cache;

import android.graphics.Bitmap;

import app.camera.settings.CameraBaseClient;

import com.zenlavik.fnmulticam.MainThreadUtil;
import com.zenlavik.fnmulticam.media.MediaItem;
import com.zenlavik.fnmulticam.thumbnail.ThumbnailLoader;

import java.io.File;
import java.util.ArrayList;
import java.util.HashMap;

public class MediaFetchQueue {
    /**
     * Per-queue listener, read on the main thread when a result arrives, so results are dropped
     * while it is null.
     */
    private FetchCallback callback;
    private CameraBaseClient client;
    /**
     * Shared by all instances; a task stays here from enqueue until its fetch finishes or
     * cancelFetch removes it while it is still waiting.
     */
    private static final ArrayList<FetchTask> pendingTasks = new ArrayList<>();
    /**
     * Number of fetches running; nextPendingTask only raises it from 0, so it stays 0 or 1.
     */
    private static int activeCount = 0;

    public interface FetchCallback {
        void onFetched(boolean success, Object source, File file, String key, long length, long size, HashMap info);
    }

    public MediaFetchQueue(CameraBaseClient client) {
        this.client = client;
    }

    /**
     * Builds the callback arguments on the main thread. On success the info map holds "resolution"
     * as widthxheight (e.g. "320x240"), plus "duration" for video keys, and both size arguments
     * are the file's current length. On failure (null result) they are 0 and -1, with an empty
     * map.
     */
    private void notifyFetched(final FetchTask task, final ThumbnailLoader.Result result) {
        MainThreadUtil.runOnMainThread(new Runnable() {
            @Override
            public void run() {
                if (MediaFetchQueue.this.callback != null) {
                    HashMap hashMap;
                    FetchCallback fetchCallback;
                    boolean z;
                    Object source;
                    File file;
                    String key;
                    long length;
                    long length2;
                    if (result != null) {
                        hashMap = new HashMap<>();
                        if (MediaItem.getType(task.key) == MediaItem.FileType.TYPE_VIDEO) {
                            hashMap.put("duration", String.valueOf(result.duration));
                        }
                        hashMap.put("resolution", result.width + "x" + result.height);
                        fetchCallback = MediaFetchQueue.this.callback;
                        z = true;
                        FetchTask fetchTask = task;
                        source = fetchTask.source;
                        file = fetchTask.file;
                        key = fetchTask.key;
                        length = file.length();
                        length2 = task.file.length();
                    } else {
                        fetchCallback = MediaFetchQueue.this.callback;
                        z = false;
                        FetchTask fetchTask = task;
                        source = fetchTask.source;
                        file = fetchTask.file;
                        key = fetchTask.key;
                        length = 0L;
                        length2 = -1L;
                        hashMap = new HashMap<>();
                    }
                    fetchCallback.onFetched(z, source, file, key, length, length2, hashMap);
                }
            }
        });
    }

    // Only one fetch runs at a time across all queues
    private static synchronized FetchTask nextPendingTask() {
        // Returns the first waiting task in insertion order, or null if a fetch is active or
        // nothing waits. Marking and counting it before the lock is released stops a second caller
        // from claiming it.
        if (activeCount < 1 && pendingTasks.size() > 0) {
            for (int i = 0; i < pendingTasks.size(); i++) {
                FetchTask fetchTask = pendingTasks.get(i);
                if (!fetchTask.inProgress) {
                    activeCount++;
                    fetchTask.inProgress = true;
                    return fetchTask;
                }
            }
        }
        return null;
    }

    /**
     * True while a claimed fetch has not yet finished its cleanup.
     */
    public static boolean hasActiveFetch() {
        return activeCount > 0;
    }

    /**
     * Does nothing if another fetch is running; that fetch's thread calls this again when it is
     * done, so waiting tasks run in turn, each on its own new thread.
     */
    private void startNextFetch() {
        final FetchTask nextPendingTask = nextPendingTask();
        if (nextPendingTask != null) {
            new Thread(new Runnable() {
                @Override
                public void run() {
                    // The task's own queue fetches it from its camera and gets its result.
                    HashMap result = nextPendingTask.owner.client.getFileUrl(nextPendingTask.key, null);
                    // The client reports success as an errorCode of 0 with the URL in "param"; any
                    // other code is reported as a failed fetch with a null result.
                    if (result.get("errorCode").equals(0)) {
                        File file = nextPendingTask.file;
                        String url = result.get("param").toString();
                        FetchTask fetchTask = nextPendingTask;
                        nextPendingTask.owner.notifyFetched(nextPendingTask, ThumbnailLoader.load(file, url, fetchTask.length, fetchTask.width, fetchTask.height, fetchTask.format, fetchTask.quality));
                    } else {
                        nextPendingTask.owner.notifyFetched(nextPendingTask, null);
                    }
                    // The task is removed before the next start so nextPendingTask cannot pick it
                    // again. The shared list and count change under the class lock.
                    synchronized (MediaFetchQueue.class) {
                        nextPendingTask.inProgress = false;
                        MediaFetchQueue.pendingTasks.remove(nextPendingTask);
                        MediaFetchQueue.activeCount--;
                    }
                    // Chained from the finishing thread, so the queue keeps draining without
                    // further enqueue calls.
                    MediaFetchQueue.this.startNextFetch();
                }
            }).start();
        }
    }

    public void setCallback(FetchCallback fetchCallback) {
        this.callback = fetchCallback;
    }

    /**
     * Ignores a key this queue already has pending or running, so a repeated request gets a single
     * callback. The start attempt happens outside the lock; if a fetch is running, the new task
     * just waits.
     */
    public void enqueue(Object source, File file, String key, long length, int width, int height, Bitmap.CompressFormat format, int quality) {
        synchronized (MediaFetchQueue.class) {
            for (int index = 0; index < pendingTasks.size(); index++) {
                FetchTask next = pendingTasks.get(index);
                if (next.owner == this && next.key.equals(key)) {
                    return;
                }
            }
            FetchTask fetchTask = new FetchTask(this, source, file, key, length, width, height, format, quality);
            pendingTasks.add(fetchTask);
        }
        startNextFetch();
    }

    // Removes this queue's waiting task for the key, or all of them when the key is null
    public void cancelFetch(String key) {
        synchronized (MediaFetchQueue.class) {
            int i = 0;
            while (i < pendingTasks.size()) {
                FetchTask fetchTask = pendingTasks.get(i);
                // Running tasks are skipped, so a fetch already started still completes and
                // reports through the callback.
                if (fetchTask.owner == this && !fetchTask.inProgress) {
                    if (key == null) {
                        pendingTasks.remove(i);
                        // Steps back so the following i++ revisits the index the next task has
                        // shifted into.
                        i--;
                    } else if (key.equals(fetchTask.key)) {
                        pendingTasks.remove(i);
                        // enqueue keeps keys unique per queue, so one removal is enough.
                        return;
                    }
                }
                i++;
            }
        }
    }

    /**
     * One fetch request; owner routes the result back to the queue that enqueued it, and
     * inProgress marks a task claimed by nextPendingTask.
     */
    private class FetchTask {
        public boolean inProgress;
        public long length;
        public MediaFetchQueue owner;
        public int quality;
        public Object source;
        public File file = null;
        public String key = null;
        public int width = 0;
        public int height = 0;
        public Bitmap.CompressFormat format = null;

        public FetchTask(MediaFetchQueue mediaFetchQueue, Object obj, File file, String str, long j, int i, int i2, Bitmap.CompressFormat compressFormat, int i3) {
            this.inProgress = false;
            this.owner = null;
            this.owner = mediaFetchQueue;
            this.source = obj;
            this.file = file;
            this.key = str;
            this.length = j;
            this.width = i;
            this.height = i2;
            this.format = compressFormat;
            this.quality = i3;
            this.inProgress = false;
        }
    }
}
