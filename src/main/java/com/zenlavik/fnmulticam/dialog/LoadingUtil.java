package com.zenlavik.fnmulticam.dialog;

import android.app.ProgressDialog;
import android.content.Context;

/**
 * The one progress dialog of the app. A new showProgress closes the one before it.
 */
public class LoadingUtil {

    private static ProgressDialog dialog;

    public static void showProgress(Context context, String title, String message) {
        dismiss();
        dialog = ProgressDialog.show(context, title, message, true, false);
    }

    // Safe from any thread: the dialog posts its own dismissal to the thread that showed it
    public static void dismiss() {
        if (dialog != null) {
            dialog.dismiss();
            dialog = null;
        }
    }
}
