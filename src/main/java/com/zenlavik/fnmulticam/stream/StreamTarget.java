package com.zenlavik.fnmulticam.stream;

import com.zenlavik.fnmulticam.setting.Preferences;

/**
 * Where a live stream goes: the service, its RTMP URL and stream key, kept in Preferences. An
 * empty URL or key reads as null, which marks the setting as not completed.
 */
public class StreamTarget {

    public enum StreamService {
        YOUTUBE_LIVE,
        FACEBOOK_LIVE,
        CUSTOM_RTMP
    }

    /** The URL and key of one stream. */
    public static class StreamConfig {
        private final String url;
        private final String key;

        public StreamConfig(String url, String key) {
            this.url = url;
            this.key = key;
        }

        public String getUrl() {
            return url;
        }

        public String getKey() {
            return key;
        }
    }

    /**
     * Ends a stream that the phone runs for a camera, given the stream's config. The fragment's
     * streamHandler stays null while the cameras stream on their own (rtmp_enable).
     */
    public interface StreamHandler {
        void start(StreamConfig config);
    }

    public StreamService getService() {
        int i = Preferences.getInt("live_stream_service", StreamService.YOUTUBE_LIVE.ordinal());
        // An out-of-range stored ordinal falls back to the first service.
        return i >= 0 && i < StreamService.values().length ? StreamService.values()[i] : StreamService.YOUTUBE_LIVE;
    }

    public StreamConfig getConfig() {
        return new StreamConfig(emptyToNull(Preferences.getString("live_stream_url", "")), emptyToNull(Preferences.getString("live_stream_key", "")));
    }

    public void save(StreamService service, String url, String key) {
        Preferences.putInt("live_stream_service", service.ordinal());
        Preferences.putString("live_stream_url", url.trim());
        Preferences.putString("live_stream_key", key.trim());
    }

    private static String emptyToNull(String s) {
        return s == null || s.equals("") ? null : s;
    }
}
