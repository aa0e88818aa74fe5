package com.zenlavik.fnmulticam.fragment.live;

import android.content.Context;
import android.util.AttributeSet;
import android.view.View;
import android.widget.LinearLayout;

/**
 * The row of the live screen: the map pane (the first child) and the camera cells beside it, each
 * camera the same width.
 */
public class LiveGroupLayout extends LinearLayout {

    /** The map pane takes no room, a mini strip (a third of a camera) or half of the row. */
    public enum MapViewMode {
        MAP_HIDE,
        MAP_MINI,
        MAP_HALF
    }

    private MapViewMode mapViewMode = MapViewMode.MAP_HIDE;

    public LiveGroupLayout(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public MapViewMode getMapViewMode() {
        return mapViewMode;
    }

    public void setMapViewMode(MapViewMode mode) {
        mapViewMode = mode;
        View map = getChildAt(0);
        map.setVisibility(mode == MapViewMode.MAP_HIDE ? GONE : VISIBLE);
        // Cameras weigh 1 each, so half the row weighs as much as all of them.
        int cameras = Math.max(1, getChildCount() - 1);
        ((LayoutParams) map.getLayoutParams()).weight = mode == MapViewMode.MAP_HALF ? cameras : 1f / 3;
        requestLayout();
    }

    public void addCamera(View cell) {
        addView(cell, new LayoutParams(0, LayoutParams.MATCH_PARENT, 1));
        setMapViewMode(mapViewMode);
    }

    public void removeCamera(View cell) {
        removeView(cell);
        setMapViewMode(mapViewMode);
    }
}
