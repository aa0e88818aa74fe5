package com.zenlavik.fnmulticam.ui;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.widget.EditText;

import com.zenlavik.fnmulticam.StringIds;
import com.zenlavik.fnmulticam.cache.RemoteCameraView;
import com.zenlavik.fnmulticam.camera.CameraDevice;
import com.zenlavik.fnmulticam.core.VrConfig;
import com.zenlavik.fnmulticam.fragment.live.LiveFragment;
import com.zenlavik.fnmulticam.page.SettingHelper;
import com.zenlavik.fnmulticam.setting.LensPair;

/**
 * The setting chooser: a dialog of the setting's options, the current one checked, or a text
 * field for a setting without options. A camera setting goes to the camera off the main thread,
 * and the screen is updated once the camera took it. VrConfig's settings are the phone's: they
 * are stored and applied to the camera's RemoteCameraView instead.
 */
public class RtmpStreamTask {

    private final Activity activity;
    private final LensPair setting;
    private final CameraDevice camera;

    public RtmpStreamTask(Activity activity, LensPair setting, CameraDevice camera) {
        this.activity = activity;
        this.setting = setting;
        this.camera = camera;
    }

    public void execute() {
        // A camera without the setting offers nothing.
        if (setting == null) {
            return;
        }
        AlertDialog.Builder builder = new AlertDialog.Builder(activity)
                .setTitle(setting.name)
                .setNegativeButton(StringIds.fn_btn_cancel, null);
        if (setting.options.isEmpty()) {
            // A setting without options takes a typed value. An empty stream id starts from the
            // stream key of the live-stream setup.
            final EditText input = new EditText(activity);
            LiveFragment live = LiveFragment.find();
            boolean emptyStreamId = setting.name.startsWith("rtmp_stream_id") && (setting.value == null || setting.value.equals(""));
            input.setText(emptyStreamId && live != null ? live.streamManager.getConfig().getKey() : setting.value);
            builder.setView(input).setPositiveButton(StringIds.fn_btn_ok, new DialogInterface.OnClickListener() {
                @Override
                public void onClick(DialogInterface dialog, int which) {
                    choose(input.getText().toString());
                }
            });
        } else {
            final String[] options = setting.options.toArray(new String[0]);
            builder.setSingleChoiceItems(options, setting.options.indexOf(setting.value), new DialogInterface.OnClickListener() {
                @Override
                public void onClick(DialogInterface dialog, int which) {
                    dialog.dismiss();
                    choose(options[which]);
                }
            });
        }
        builder.show();
    }

    private void choose(final String value) {
        // A stream id goes live once the camera took it, the same id too; any other current value
        // changes nothing.
        final boolean streamId = setting.name.startsWith("rtmp_stream_id");
        if (value.equals(setting.value) && !streamId) {
            return;
        }
        if (VrConfig.getInstance().set(setting, value)) {
            ((RemoteCameraView) camera.getView()).applyVrSettings();
            SettingHelper.apply(setting);
            return;
        }
        new Thread(new Runnable() {
            @Override
            public void run() {
                // A failure is told to the user by applySetting.
                if (camera.applySetting(setting, value, true, true).success) {
                    SettingHelper.apply(setting);
                    LiveFragment live = LiveFragment.find();
                    if (streamId && live != null) {
                        live.setLiveStream(camera, "on");
                    }
                }
            }
        }).start();
    }
}
