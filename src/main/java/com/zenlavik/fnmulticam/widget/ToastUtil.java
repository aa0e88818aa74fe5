package com.zenlavik.fnmulticam.widget;

import android.content.Context;
import android.widget.Toast;

/**
 * Toasts with a duration in milliseconds: 2000 ms or more is a long toast, anything shorter a
 * short one.
 */
public final class ToastUtil {

    private ToastUtil() {
    }

    public static Toast makeText(Context context, String text, int duration) {
        return Toast.makeText(context, text, duration >= 2000 ? Toast.LENGTH_LONG : Toast.LENGTH_SHORT);
    }
}
