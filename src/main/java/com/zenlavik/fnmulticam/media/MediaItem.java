package com.zenlavik.fnmulticam.media;

import com.zenlavik.fnmulticam.MainThreadUtil;

import java.io.File;
import java.util.Locale;

/**
 * One photo or video, either a file on the phone or a file on a camera. A camera file's path is
 * the camera's own path, such as /DCIM/100MEDIA/VID_0001.MP4.
 */
public class MediaItem {

    public enum FileType {
        TYPE_PHOTO,
        TYPE_VIDEO,
        TYPE_OTHER
    }

    public String filePath;
    public FileType type;
    // Bytes as the camera listing reports them; phone files give their length
    public long size;
    private final boolean onPhone;

    public MediaItem(String filePath, long size, boolean onPhone) {
        this.filePath = filePath;
        this.type = getType(filePath);
        this.size = size;
        this.onPhone = onPhone;
    }

    public boolean isOnPhone() {
        return onPhone;
    }

    /**
     * The file on the phone; for a camera file its local copy, rootPath's CAMERA folder followed
     * by the camera path, which exists once the camera's last capture was fetched into it.
     */
    public File getFile() {
        return onPhone ? new File(filePath) : new File(MainThreadUtil.rootPath + "CAMERA" + filePath);
    }

    /**
     * The type comes from the extension alone, in any case: "A.JPG" is a photo, "b.mp4" a video,
     * and a name without a known extension is TYPE_OTHER.
     */
    public static FileType getType(String name) {
        int dot = name.lastIndexOf('.');
        String ext = dot < 0 ? "" : name.substring(dot + 1).toLowerCase(Locale.ENGLISH);
        if (ext.equals("jpg") || ext.equals("jpeg") || ext.equals("png")) {
            return FileType.TYPE_PHOTO;
        }
        if (ext.equals("mp4") || ext.equals("mov") || ext.equals("3gp") || ext.equals("ts")) {
            return FileType.TYPE_VIDEO;
        }
        return FileType.TYPE_OTHER;
    }
}
