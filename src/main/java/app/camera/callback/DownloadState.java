package app.camera.callback;

/**
 * Where a file or thumbnail transfer stands, as reported to CameraListener.
 */
public enum DownloadState {
    /** Bytes are arriving; current and total tell how far. */
    DOWNLOADING,
    /** The whole file is written. */
    DOWNLOAD_COMPLETE,
    /** Stopped on request before the end. */
    DOWNLOAD_CANCEL,
    /** The link or the camera failed during the transfer. */
    DOWNLOAD_FAIL,
    /** The local file cannot be created or written. */
    DOWNLOAD_FILE_CREATE_FAIL,
    /** The camera has no such file, or the address is not valid. */
    DOWNLOAD_SOURCE_NOT_FOUND,
    /** This camera does not offer the transfer at all. */
    DOWNLOAD_NOT_SUPPORT
}
