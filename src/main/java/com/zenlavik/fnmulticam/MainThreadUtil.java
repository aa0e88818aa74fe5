package com.zenlavik.fnmulticam;

import android.app.Activity;
import android.os.Handler;
import android.os.Looper;

import com.zenlavik.fnmulticam.widget.ToastUtil;

import java.util.concurrent.Callable;
import java.util.concurrent.FutureTask;

/**
 * The app's folders and the way back to the main thread. MainActivity sets the fields at start.
 */
public final class MainThreadUtil {

    /** The app's folder, ending with "/"; snapshots go to its SNAPSHOT folder. */
    public static String rootPath;
    /** Where recordings and photos of the phone camera go. */
    public static String mediaDirectory;
    /** The running activity, for the screens and dialogs that static calls open; null when none runs. */
    public static Activity activity;

    private static final Handler handler = new Handler(Looper.getMainLooper());

    private MainThreadUtil() {
    }

    /**
     * Runs the task at once when called on the main thread, otherwise posts it there.
     */
    public static void runOnMainThread(Runnable task) {
        if (Looper.myLooper() == Looper.getMainLooper()) {
            task.run();
        } else {
            handler.post(task);
        }
    }

    public static void runOnMain(Runnable task) {
        runOnMainThread(task);
    }

    /**
     * Always posts, so the task runs after the current main-thread work.
     */
    public static void postOnMain(Runnable task) {
        handler.post(task);
    }

    /**
     * Runs the task on the main thread and waits for its result; an exception in the task gives
     * null.
     */
    public static <T> T callOnMain(Callable<T> task) {
        FutureTask<T> future = new FutureTask<>(task);
        runOnMainThread(future);
        try {
            return future.get();
        } catch (Exception e) {
            e.printStackTrace();
            return null;
        }
    }

    /**
     * Shows text for ms milliseconds, as ToastUtil reads them. Nothing shows while no activity
     * runs.
     */
    public static void showToast(final String text, final int ms) {
        runOnMainThread(new Runnable() {
            @Override
            public void run() {
                if (activity != null) {
                    ToastUtil.makeText(activity.getApplicationContext(), text, ms).show();
                }
            }
        });
    }
}
