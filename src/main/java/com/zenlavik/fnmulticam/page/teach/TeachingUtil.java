package com.zenlavik.fnmulticam.page.teach;

import android.app.Activity;
import android.app.AlertDialog;

import com.zenlavik.fnmulticam.MainThreadUtil;
import com.zenlavik.fnmulticam.StringIds;

/**
 * The help screen: what the controls of the live screen do.
 */
public final class TeachingUtil {

    private TeachingUtil() {
    }

    /**
     * cancelable lets the back key and a tap outside close it too. Nothing shows while no activity
     * runs.
     */
    public static void show(boolean cancelable) {
        Activity activity = MainThreadUtil.activity;
        if (activity == null) {
            return;
        }
        new AlertDialog.Builder(activity)
                .setTitle(StringIds.fn_teach_title)
                .setMessage(StringIds.fn_teach_message)
                .setCancelable(cancelable)
                .setPositiveButton(StringIds.fn_btn_ok, null)
                .show();
    }
}
