package com.zenlavik.fnmulticam;

/**
 * Build settings. The defaults are the plain phone build; a build variant (or a test) sets them
 * before the app starts.
 */
public final class AppConfig {
    /** Wi-Fi remote build: the phone may act as the remote of one camera. */
    public static boolean isWifiRemote = false;
    public static boolean isSimulator = false;
    public static boolean isDemoMode = false;
    /** Cameras with several lenses (pip_style, file_protect). */
    public static boolean isMultiLens = false;
    public static boolean isTabletLayout = false;
    public static boolean isFlipEnabled = false;
    public static boolean isResolutionEnabled = true;
    /** In video modes the shutter takes a photo, unless the phone camera is the only camera. */
    public static boolean phoneShutterMode = false;
    /** Ten photos or ten videos in the media folder stop the next capture. */
    public static boolean countLimitEnabled = true;
    /** The live view goes through the fisheye/VR player. */
    public static boolean liveVr360 = false;
    public static boolean forceVr360Mode = false;
    public static boolean hideRecordingStatus = false;
    /** Retry a failed live view without end instead of giving up after two retries. */
    public static boolean retryLiveForever = false;
    public static boolean liveStreamMirror = false;

    private AppConfig() {
    }
}
