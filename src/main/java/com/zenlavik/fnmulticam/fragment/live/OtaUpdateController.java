package com.zenlavik.fnmulticam.fragment.live;

import android.content.Context;

import com.zenlavik.fnmulticam.MainThreadUtil;
import com.zenlavik.fnmulticam.setting.Preferences;

import core.device.client.update.model.FileEntry;

import org.json.JSONObject;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.URL;

/**
 * Looks for a newer build of the app where the "ota_url" preference points: a small JSON
 * manifest such as {"version": 3, "apk": "app-3.apk", "message": "..."}, with "apk" relative to
 * the manifest's URL. A version above the app's versionCode is downloaded and
 * offered in OtaUpdateDialogTask. An unset preference looks nowhere.
 */
public class OtaUpdateController {

    final LiveFragment fragment;

    public OtaUpdateController(LiveFragment fragment) {
        this.fragment = fragment;
    }

    public void start() {
        final String url = Preferences.getString("ota_url", "");
        if (url.equals("")) {
            return;
        }
        final Context context = fragment.getAppContext();
        new Thread(new Runnable() {
            @Override
            public void run() {
                check(context, url);
            }
        }).start();
    }

    // Any failure (no manifest, no APK, bad JSON) ends the check quietly; the next start looks again.
    private void check(Context context, String url) {
        try {
            ByteArrayOutputStream text = new ByteArrayOutputStream();
            copy(new URL(url), text);
            JSONObject manifest = new JSONObject(text.toString("UTF-8"));
            int current = context.getPackageManager().getPackageInfo(context.getPackageName(), 0).versionCode;
            if (manifest.getInt("version") <= current) {
                return;
            }
            URL apkUrl = new URL(new URL(url), manifest.getString("apk"));
            File apk = new File(context.getCacheDir(), "update.apk");
            copy(apkUrl, new FileOutputStream(apk));
            MainThreadUtil.runOnMainThread(new OtaUpdateDialogTask(this, manifest.optString("message"), new FileEntry(apk.getPath())));
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    // Copies the body at the URL into out and closes it, also when the URL cannot be read
    private static void copy(URL url, OutputStream out) throws Exception {
        InputStream in = null;
        try {
            in = url.openStream();
            byte[] buffer = new byte[8192];
            int n;
            while ((n = in.read(buffer)) > 0) {
                out.write(buffer, 0, n);
            }
        } finally {
            if (in != null) {
                in.close();
            }
            out.close();
        }
    }
}
