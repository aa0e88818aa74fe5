/*
 * Shows a centred app-update download dialog with the given message and OK and Cancel buttons.
 * Pressing OK installs the APK found at the entry's path.
 */
package com.zenlavik.fnmulticam.fragment.live;

import android.view.Gravity;

import com.zenlavik.fnmulticam.StringIds;
import com.zenlavik.fnmulticam.dialog.DialogUtil;
import com.zenlavik.fnmulticam.util.SystemUtil;
import com.zenlavik.fnmulticam.widget.MessageDialog;

import core.device.client.update.model.FileEntry;

class OtaUpdateDialogTask implements Runnable {

    final OtaUpdateController controller;
    final String message;
    final FileEntry entry;

    OtaUpdateDialogTask(OtaUpdateController controller, String message, FileEntry entry) {
        this.controller = controller;
        this.message = message;
        this.entry = entry;
    }

    @Override
    public void run() {
        // The title and button texts come from the fragment's string resources, and the dialog is
        // attached to the host activity. Cancel is given a null listener.
        DialogUtil.showDialog(controller.fragment.getHostActivity(),
                controller.fragment.getString(StringIds.fn_titile_app_ota_update_dowload),
                message,
                Gravity.CENTER,
                controller.fragment.getString(StringIds.fn_btn_ok), new MessageDialog.DialogClickListener() {
                    @Override
                    public void onClick(MessageDialog messageDialog, int i) {
                        // When the path is null there is nothing to install, so OK does nothing
                        // further.
                        if (entry.path != null) {
                            SystemUtil.installApk(controller.fragment.getAppContext(), entry.path);
                        }
                    }
                },
                controller.fragment.getString(StringIds.fn_btn_cancel), null);
    }
}
