/*
 * Builds a yellow label from the camera's streaming flag and the mirror flag, and hides the view
 * when neither is set.
 */
package com.zenlavik.fnmulticam.fragment.livestream.view;

import android.content.Context;
import android.graphics.Color;
import android.widget.TextView;

import com.zenlavik.fnmulticam.StringIds;
import com.zenlavik.fnmulticam.camera.CameraDevice;

/**
 * Shows LIVE while a camera pushes its live stream, and whether the live view is mirrored.
 */
public class LiveStreamStatusView extends TextView {

    public LiveStreamStatusView(Context context) {
        super(context);
        setTextColor(Color.YELLOW);
        setVisibility(GONE);
    }

    public void updateStatus(CameraDevice camera, boolean mirror) {
        String text = "";
        if (camera.isStreaming()) {
            text = getContext().getString(StringIds.fn_live);
        }
        // With both flags set, the text is the live label, a space, then the mirror label; with
        // only mirror set, there is no leading space.
        if (mirror) {
            text += (text.equals("") ? "" : " ") + getContext().getString(StringIds.fn_mirror);
        }
        setText(text);
        setVisibility(text.equals("") ? GONE : VISIBLE);
    }
}
