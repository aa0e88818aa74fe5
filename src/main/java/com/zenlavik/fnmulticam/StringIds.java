/*
 * Copies string resource ids from the generated R class into int constants, each under its R
 * field's name, for code that takes a string resource id. Each line reads its R field directly, so
 * removing or renaming a string in the resources makes the matching line fail at build time until
 * it is changed here too.
 */
package com.zenlavik.fnmulticam;

/**
 * The app's string resources under the names the code uses.
 */
public final class StringIds {
    /**
     * Field names match the resource names exactly, so a search for one name finds both the
     * resource and its use through this class.
     */
    public static final int fn_btn_ok = R.string.fn_btn_ok;
    public static final int fn_btn_cancel = R.string.fn_btn_cancel;
    public static final int title_warning = R.string.title_warning;
    public static final int fn_title_progressdialog = R.string.fn_title_progressdialog;
    public static final int fn_message_progressdialog = R.string.fn_message_progressdialog;
    public static final int fn_web_link = R.string.fn_web_link;
    public static final int fn_msg_no_live_streaming = R.string.fn_msg_no_live_streaming;
    public static final int fn_msg_file_locked = R.string.fn_msg_file_locked;
    public static final int fn_msg_rear_lens_not_support = R.string.fn_msg_rear_lens_not_support;
    public static final int fn_over_video_file_count_limit = R.string.fn_over_video_file_count_limit;
    public static final int fn_over_photo_file_count_limit = R.string.fn_over_photo_file_count_limit;
    public static final int fn_live_stream_toast_message_uncompleted_live_stream_setting = R.string.fn_live_stream_toast_message_uncompleted_live_stream_setting;
    /**
     * This name must match its R.string field letter for letter; changing it only here does not
     * compile.
     */
    public static final int fn_titile_app_ota_update_dowload = R.string.fn_titile_app_ota_update_dowload;
    public static final int fn_rec = R.string.fn_rec;
    public static final int fn_live = R.string.fn_live;
    public static final int fn_mirror = R.string.fn_mirror;
    public static final int fn_connect_title = R.string.fn_connect_title;
    public static final int fn_msg_wifi_remote_mode = R.string.fn_msg_wifi_remote_mode;
    public static final int fn_msg_no_location = R.string.fn_msg_no_location;
    /**
     * The fn_error_ entries sit in one run; a new one in the resources is reachable through this
     * class only after a line is added here.
     */
    public static final int fn_error_not_supported = R.string.fn_error_not_supported;
    public static final int fn_error_timeout = R.string.fn_error_timeout;
    public static final int fn_error_invalid_value = R.string.fn_error_invalid_value;
    public static final int fn_error_bad_reply = R.string.fn_error_bad_reply;
    public static final int fn_error_not_initialized = R.string.fn_error_not_initialized;
    public static final int fn_error_busy = R.string.fn_error_busy;
    public static final int fn_error_no_card = R.string.fn_error_no_card;
    public static final int fn_error_disconnected = R.string.fn_error_disconnected;
    public static final int fn_error_streaming = R.string.fn_error_streaming;
    public static final int fn_error_file_not_found = R.string.fn_error_file_not_found;
    public static final int fn_error_general = R.string.fn_error_general;
    public static final int fn_teach_title = R.string.fn_teach_title;
    public static final int fn_teach_message = R.string.fn_teach_message;
    public static final int fn_permission_rationale = R.string.fn_permission_rationale;
    /**
     * The title fn_title_capture_mode comes first, then the five fn_mode_ entries.
     */
    public static final int fn_title_capture_mode = R.string.fn_title_capture_mode;
    public static final int fn_mode_video = R.string.fn_mode_video;
    public static final int fn_mode_video_timelapse = R.string.fn_mode_video_timelapse;
    public static final int fn_mode_photo = R.string.fn_mode_photo;
    public static final int fn_mode_photo_timelapse = R.string.fn_mode_photo_timelapse;
    public static final int fn_mode_photo_selftimer = R.string.fn_mode_photo_selftimer;
    /**
     * The fn_live_stream_ entries are kept in one run, with fn_btn_save and
     * fn_btn_stop_live_stream among them.
     */
    public static final int fn_live_stream_title = R.string.fn_live_stream_title;
    public static final int fn_live_stream_url = R.string.fn_live_stream_url;
    public static final int fn_live_stream_key = R.string.fn_live_stream_key;
    public static final int fn_live_stream_running = R.string.fn_live_stream_running;
    public static final int fn_btn_save = R.string.fn_btn_save;
    public static final int fn_btn_stop_live_stream = R.string.fn_btn_stop_live_stream;
    public static final int fn_live_stream_youtube = R.string.fn_live_stream_youtube;
    public static final int fn_live_stream_facebook = R.string.fn_live_stream_facebook;
    public static final int fn_live_stream_custom = R.string.fn_live_stream_custom;
    public static final int fn_msg_download_fail = R.string.fn_msg_download_fail;
    /**
     * fn_file_list_phone and fn_file_list_camera close the list; new entries can go anywhere,
     * since the order of the fields carries no meaning.
     */
    public static final int fn_file_list_phone = R.string.fn_file_list_phone;
    public static final int fn_file_list_camera = R.string.fn_file_list_camera;

    /**
     * Private, so no instance is ever made; every other member is a static constant.
     */
    private StringIds() {
    }
}
