package com.zenlavik.fnmulticam.media;

import android.media.MediaScannerConnection;

import com.zenlavik.fnmulticam.MainThreadUtil;
import com.zenlavik.fnmulticam.cache.CameraConfig;
import com.zenlavik.fnmulticam.camera.CameraDevice;

import java.io.File;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashMap;
import java.util.Locale;

/**
 * Lists the media of a phone folder or of a camera folder, and registers files the app writes.
 */
public class MediaLibrary {

    private static MediaLibrary instance;

    public static synchronized MediaLibrary getInstance() {
        if (instance == null) {
            instance = new MediaLibrary();
        }
        return instance;
    }

    /**
     * Hands a file the app has written to the system's media scanner, which indexes it when it
     * lies in shared storage. The library's own lists read the folders, so they show it at once.
     */
    public void addFile(File file) {
        if (MainThreadUtil.activity != null) {
            MediaScannerConnection.scanFile(MainThreadUtil.activity.getApplicationContext(), new String[]{file.getPath()}, null, null);
        }
    }

    /**
     * A null or phone camera lists the phone folder, and a missing phone folder gives an empty
     * list. A remote camera lists its folder through the camera's HTTP listing, and a failed
     * listing gives null. Names must end with filter (any case) when it is set; withOther keeps
     * files that are neither photo nor video, and folders; hidden keeps names starting with a
     * dot. The list is sorted by name, last first when descending is set.
     */
    public ArrayList<MediaItem> queryFiles(CameraDevice camera, String folder, String filter, boolean withOther, boolean hidden, boolean descending) {
        ArrayList<MediaItem> items = new ArrayList<>();
        if (camera == null || camera.type == CameraDevice.CameraType.CAMERA_PHONE) {
            File[] files = new File(folder).listFiles();
            if (files != null) {
                for (File file : files) {
                    if (accept(file.getName(), file.isDirectory(), filter, withOther, hidden)) {
                        items.add(new MediaItem(file.getPath(), file.length(), true));
                    }
                }
            }
        } else {
            // The listing appends each name to the folder as given, so the folder ends with "/".
            HashMap<String, Object> result = ((CameraConfig) camera).client.fetchFiles(folder.endsWith("/") ? folder : folder + "/");
            if (!result.get("errorCode").equals(0)) {
                return null;
            }
            for (Object entry : (ArrayList) result.get("param")) {
                HashMap info = (HashMap) entry;
                String name = (String) info.get("name");
                if (accept(name, name.endsWith("/"), filter, withOther, hidden)) {
                    items.add(new MediaItem((String) info.get("path"), Long.parseLong((String) info.get("size")), false));
                }
            }
        }
        final int order = descending ? -1 : 1;
        Collections.sort(items, new Comparator<MediaItem>() {
            @Override
            public int compare(MediaItem a, MediaItem b) {
                return order * a.getFile().getName().compareTo(b.getFile().getName());
            }
        });
        return items;
    }

    private static boolean accept(String name, boolean folder, String filter, boolean withOther, boolean hidden) {
        if (!hidden && name.startsWith(".")) {
            return false;
        }
        if (filter != null && !name.toLowerCase(Locale.ENGLISH).endsWith(filter.toLowerCase(Locale.ENGLISH))) {
            return false;
        }
        return withOther || (!folder && MediaItem.getType(name) != MediaItem.FileType.TYPE_OTHER);
    }
}
