/*
 * Shows one of two dialogs on the current activity, both built from the same titled builder with a
 * cancel button. With a camera, the dialog only asks whether to stop that camera's stream and
 * passes the answer to the live screen. Without a camera, it fills a form from the live screen's
 * streamManager and writes the three fields back to it when saved. Cancel, back or a tap outside
 * changes nothing.
 */
package com.zenlavik.fnmulticam.page.livestream;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.widget.ArrayAdapter;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.Spinner;

import com.zenlavik.fnmulticam.MainThreadUtil;
import com.zenlavik.fnmulticam.StringIds;
import com.zenlavik.fnmulticam.camera.CameraDevice;
import com.zenlavik.fnmulticam.fragment.live.LiveFragment;
import com.zenlavik.fnmulticam.stream.StreamTarget;

/**
 * The live-stream screen. Without a camera it edits the service, URL and key that the live
 * screen's streamManager keeps; with a camera whose stream runs it offers stopping that stream.
 */
public final class LiveStreamHelper {

    private LiveStreamHelper() {
    }

    /**
     * cancelable lets the back key and a tap outside close the dialog too. Nothing shows while no
     * live screen runs.
     */
    public static void show(final CameraDevice camera, boolean cancelable) {
        Activity activity = MainThreadUtil.activity;
        final LiveFragment live = LiveFragment.find();
        // Both are needed: the dialog needs an activity to attach to, and either branch acts on
        // the live screen, which the button listeners keep by reference.
        if (activity == null || live == null) {
            return;
        }
        AlertDialog.Builder builder = new AlertDialog.Builder(activity)
                .setTitle(StringIds.fn_live_stream_title)
                .setNegativeButton(StringIds.fn_btn_cancel, null)
                .setCancelable(cancelable);
        if (camera != null) {
            builder.setMessage(StringIds.fn_live_stream_running)
                    .setPositiveButton(StringIds.fn_btn_stop_live_stream, new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialog, int which) {
                            live.setLiveStream(camera, "off");
                        }
                    })
                    .show();
            // Returning here keeps the stream form from being built for a camera.
            return;
        }
        final StreamTarget target = live.streamManager;
        StreamTarget.StreamConfig config = target.getConfig();
        final Spinner service = new Spinner(activity);
        service.setAdapter(new ArrayAdapter<>(activity, android.R.layout.simple_spinner_dropdown_item, new String[]{
                activity.getString(StringIds.fn_live_stream_youtube),
                activity.getString(StringIds.fn_live_stream_facebook),
                activity.getString(StringIds.fn_live_stream_custom)}));
        // The spinner positions are read as StreamService ordinals here and at save, so the three
        // labels must stay in the order of that enum's constants.
        service.setSelection(target.getService().ordinal());
        final EditText url = new EditText(activity);
        url.setHint(StringIds.fn_live_stream_url);
        url.setText(config.getUrl());
        final EditText key = new EditText(activity);
        key.setHint(StringIds.fn_live_stream_key);
        key.setText(config.getKey());
        LinearLayout form = new LinearLayout(activity);
        form.setOrientation(LinearLayout.VERTICAL);
        form.addView(service);
        form.addView(url);
        form.addView(key);
        builder.setView(form)
                .setPositiveButton(StringIds.fn_btn_save, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        // The fields are read when Save is tapped, so what is stored is what the
                        // form shows then; service, URL and key are written in one call.
                        target.save(StreamTarget.StreamService.values()[service.getSelectedItemPosition()], url.getText().toString(), key.getText().toString());
                    }
                })
                .show();
    }
}
