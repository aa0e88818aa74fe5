/*
 * Copies view ids from the generated R class into int constants of the same names, for code that
 * looks views up by id.
 */
package com.zenlavik.fnmulticam;

/**
 * The ids of the live screen's and the connection screen's views.
 */
public final class ViewIds {
    /**
     * A constant here only says the id exists in the resources; findViewById still returns null
     * when the inflated layout lacks a view with that id.
     */
    public static final int live_group = R.id.live_group;
    public static final int txt_map = R.id.txt_map;
    public static final int ll_controls = R.id.ll_controls;
    public static final int ll_reconnect = R.id.ll_reconnect;
    public static final int ll_hide = R.id.ll_hide;
    public static final int img_add = R.id.img_add;
    public static final int img_wifi = R.id.img_wifi;
    public static final int img_teach = R.id.img_teach;
    public static final int img_website = R.id.img_website;
    public static final int img_live_stream_off_line = R.id.img_live_stream_off_line;
    public static final int img_live_stream_on_line = R.id.img_live_stream_on_line;
    public static final int img_map = R.id.img_map;
    public static final int img_glass = R.id.img_glass;
    public static final int img_vr_mode = R.id.img_vr_mode;
    public static final int img_cam_direct = R.id.img_cam_direct;
    public static final int img_vr_control = R.id.img_vr_control;
    public static final int img_backlight = R.id.img_backlight;
    public static final int img_folder = R.id.img_folder;
    public static final int img_thumb = R.id.img_thumb;
    public static final int img_mode = R.id.img_mode;
    public static final int img_action = R.id.img_action;
    public static final int img_snapshot = R.id.img_snapshot;
    public static final int img_phone_rotate = R.id.img_phone_rotate;
    public static final int img_camera_rotate = R.id.img_camera_rotate;
    public static final int img_mic = R.id.img_mic;
    public static final int img_hdr = R.id.img_hdr;
    public static final int img_sos = R.id.img_sos;
    public static final int img_video_cycle = R.id.img_video_cycle;
    public static final int img_sensor_sensitivity = R.id.img_sensor_sensitivity;
    public static final int txt_resolution = R.id.txt_resolution;
    public static final int img_back_light_bg = R.id.img_back_light_bg;
    /**
     * The et_ and btn_ entries come last, after the img_, txt_ and ll_ ones; the order of the
     * fields carries no meaning.
     */
    public static final int et_address = R.id.et_address;
    public static final int btn_connect = R.id.btn_connect;
    public static final int btn_add_phone_camera = R.id.btn_add_phone_camera;

    /**
     * Private, so the class is never instantiated; it only holds static constants.
     */
    private ViewIds() {
    }
}
