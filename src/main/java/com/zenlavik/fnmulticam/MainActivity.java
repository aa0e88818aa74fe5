/*
 * Initialises the camera layer and preferences, records the folder paths and this activity in
 * MainThreadUtil's static fields, creates the MEDIA and SNAPSHOT folders and adds the live screen.
 */
package com.zenlavik.fnmulticam;

import android.app.Activity;
import android.os.Bundle;

import app.camera.settings.SdkState;

import com.zenlavik.fnmulticam.fragment.live.LiveFragment;
import com.zenlavik.fnmulticam.setting.Preferences;
import com.zenlavik.fnmulticam.ui.PermissionHelper;

import java.io.File;

/**
 * The start: sets up the camera layer, the settings and the app's folders, then shows the live
 * screen.
 */
public class MainActivity extends Activity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        SdkState.init(this);
        Preferences.init(this);
        // Ends with a slash so the next lines can append MEDIA and SNAPSHOT directly.
        MainThreadUtil.rootPath = getFilesDir().getPath() + "/";
        MainThreadUtil.mediaDirectory = MainThreadUtil.rootPath + "MEDIA";
        new File(MainThreadUtil.mediaDirectory).mkdirs();
        new File(MainThreadUtil.rootPath + "SNAPSHOT").mkdirs();
        MainThreadUtil.activity = this;
        // After recreation the restored fragment state brings the live screen back, so it is added
        // only on a fresh start.
        if (savedInstanceState == null) {
            getFragmentManager().beginTransaction().add(android.R.id.content, new LiveFragment(), LiveFragment.TAG).commit();
        }
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        PermissionHelper.onRequestPermissionsResult(requestCode, grantResults);
    }

    @Override
    protected void onDestroy() {
        // A newer instance may already have stored itself there, so only this instance's own entry
        // is cleared.
        if (MainThreadUtil.activity == this) {
            MainThreadUtil.activity = null;
        }
        super.onDestroy();
    }
}
