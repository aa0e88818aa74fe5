package com.zenlavik.fnmulticam.fragment.live;

import android.content.Context;
import android.graphics.Color;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.zenlavik.fnmulticam.camera.CameraDevice;
import com.zenlavik.fnmulticam.page.mode.ActionHelper;

import java.util.List;

/**
 * The capture-mode panel of the live screen: one entry per mode, the current one marked. A tap
 * hides the panel and sets the mode on the cameras it was shown for.
 */
public class CameraPanel extends LinearLayout {

    public CameraPanel(Context context) {
        super(context);
        setBackgroundColor(0xCC000000);
        setVisibility(GONE);
    }

    public void show(final List<CameraDevice> cameras, CameraDevice.CaptureMode current) {
        removeAllViews();
        for (int i = 0; i < ActionHelper.MODES.length; i++) {
            final CameraDevice.CaptureMode mode = ActionHelper.MODES[i];
            TextView item = new TextView(getContext());
            item.setText(ActionHelper.LABELS[i]);
            item.setPadding(24, 24, 24, 24);
            item.setTextColor(mode == current ? Color.YELLOW : Color.WHITE);
            item.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    hide();
                    ActionHelper.setMode(cameras, mode);
                }
            });
            addView(item);
        }
        setVisibility(VISIBLE);
    }

    public void hide() {
        setVisibility(GONE);
    }
}
