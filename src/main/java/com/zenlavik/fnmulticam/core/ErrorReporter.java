package com.zenlavik.fnmulticam.core;

import android.app.Activity;

import com.zenlavik.fnmulticam.MainThreadUtil;
import com.zenlavik.fnmulticam.StringIds;

/**
 * Tells the user an error code of the camera layer or the app as a toast. Codes without a text of
 * their own show the general text with the code.
 */
public final class ErrorReporter {

    private ErrorReporter() {
    }

    /**
     * duration is the toast's time in milliseconds; 0 gives a short toast. Nothing shows while no
     * activity runs.
     */
    public static void report(int code, int duration) {
        Activity activity = MainThreadUtil.activity;
        if (activity == null) {
            return;
        }
        MainThreadUtil.showToast(activity.getString(textOf(code), code), duration);
    }

    // The string for a code; each takes the code as an optional format argument
    private static int textOf(int code) {
        switch (code) {
            case -2:
                return StringIds.fn_error_not_supported;
            case -3:
            case -4:
                return StringIds.fn_error_timeout;
            case -5:
                return StringIds.fn_error_invalid_value;
            case -6:
                return StringIds.fn_error_bad_reply;
            case -7:
                return StringIds.fn_error_not_initialized;
            case -13:
                return StringIds.fn_error_busy;
            case -15:
                return StringIds.fn_error_no_card;
            case -26:
                return StringIds.fn_error_disconnected;
            case -30:
                return StringIds.fn_error_streaming;
            case -102:
                return StringIds.fn_error_file_not_found;
            default:
                return StringIds.fn_error_general;
        }
    }
}
