package app.camera.media;

import java.io.File;

/**
 * One transfer on the file channel: what is fetched (path on the camera), where it goes (file) and
 * the app's tag that comes back with every report.
 */
public class MediaTask {
    public enum MediaType {
        MEDIA_TYPE_FILE,
        MEDIA_TYPE_THUMB
    }

    public final MediaType type;
    public final Object tag;
    public final File file;
    public final String path;
    /**
     * The address the bytes come from, once the transfer has one.
     */
    public Object extra;
    /**
     * The picture of a thumbnail transfer, when the camera delivered one.
     */
    public Object thumbnail;

    public MediaTask(MediaType type, Object tag, File file, String path) {
        this.type = type;
        this.tag = tag;
        this.file = file;
        this.path = path;
    }

    /**
     * A null tag, file or path matches any.
     */
    boolean matches(Object tag, File file, String path) {
        return (tag == null || tag.equals(this.tag)) && (file == null || file.equals(this.file)) && (path == null || path.equals(this.path));
    }
}
