/*
 * Builds, fills and shows a two-button MessageDialog in one call; a caller gives only the texts,
 * the message gravity and the two click listeners.
 */
package com.zenlavik.fnmulticam.dialog;

import android.app.Activity;

import com.zenlavik.fnmulticam.widget.MessageDialog;

/**
 * Shows a MessageDialog with an OK and a cancel button. Either button closes it.
 */
public class DialogUtil {

    /**
     * The title, message and gravity are set before show, so the dialog appears filled. The shown
     * dialog is returned so the caller can keep a reference to it.
     */
    public static MessageDialog showDialog(Activity activity, String title, String message, int gravity,
                                           String okText, MessageDialog.DialogClickListener okListener,
                                           String cancelText, MessageDialog.DialogClickListener cancelListener) {
        MessageDialog dialog = new MessageDialog(activity);
        dialog.setTitle(title);
        dialog.setMessage(message);
        dialog.setMessageGravity(gravity);
        dialog.setPositiveButton(okText, okListener, true);
        dialog.setNegativeButton(cancelText, cancelListener, true);
        dialog.show();
        return dialog;
    }
}
