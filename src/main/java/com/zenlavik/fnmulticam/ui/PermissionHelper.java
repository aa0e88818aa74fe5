package com.zenlavik.fnmulticam.ui;

import android.Manifest;
import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.pm.PackageManager;

import com.zenlavik.fnmulticam.StringIds;

import java.util.ArrayList;

/**
 * Asks for the permissions the phone camera works with: camera and microphone. MainActivity hands
 * the answer to onRequestPermissionsResult.
 */
public final class PermissionHelper {

    public interface Callback {
        void onResult(boolean granted);
    }

    public static final int REQUEST_CODE = 7;

    private static final String[] PERMISSIONS = {
            Manifest.permission.CAMERA,
            Manifest.permission.RECORD_AUDIO
    };

    // Told of the answer to the running request
    private static Callback pending;

    private PermissionHelper() {
    }

    public static void request(Activity activity) {
        requestWithCallback(activity, null);
    }

    /**
     * Asks for the permissions not yet granted. callback, which may be null, is told whether all
     * are granted: at once when none is missing, otherwise once the user answered.
     */
    public static void requestWithCallback(Activity activity, Callback callback) {
        ArrayList<String> missing = new ArrayList<>();
        for (String permission : PERMISSIONS) {
            if (activity.checkSelfPermission(permission) != PackageManager.PERMISSION_GRANTED) {
                missing.add(permission);
            }
        }
        if (missing.isEmpty()) {
            if (callback != null) {
                callback.onResult(true);
            }
            return;
        }
        pending = callback;
        activity.requestPermissions(missing.toArray(new String[0]), REQUEST_CODE);
    }

    /**
     * Tells why the app needs the permissions, then asks for them on OK.
     */
    public static void showRationale(final Activity activity) {
        new AlertDialog.Builder(activity)
                .setMessage(StringIds.fn_permission_rationale)
                .setPositiveButton(StringIds.fn_btn_ok, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        request(activity);
                    }
                })
                .setNegativeButton(StringIds.fn_btn_cancel, null)
                .show();
    }

    public static void onRequestPermissionsResult(int requestCode, int[] grantResults) {
        if (requestCode != REQUEST_CODE || pending == null) {
            return;
        }
        // An empty answer is a request the user broke off.
        boolean granted = grantResults.length > 0;
        for (int result : grantResults) {
            granted &= result == PackageManager.PERMISSION_GRANTED;
        }
        Callback callback = pending;
        pending = null;
        callback.onResult(granted);
    }
}
