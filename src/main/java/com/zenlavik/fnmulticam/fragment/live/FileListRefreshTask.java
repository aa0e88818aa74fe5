/*
 * Lists the media in the folder that holds the given item, then opens the preview on that item
 * with the whole list, so the preview gets the item together with its neighbours.
 */
package com.zenlavik.fnmulticam.fragment.live;

import com.zenlavik.fnmulticam.camera.CameraDevice;
import com.zenlavik.fnmulticam.dialog.LoadingUtil;
import com.zenlavik.fnmulticam.media.MediaItem;
import com.zenlavik.fnmulticam.fragment.preview.PreviewFragment;

import java.io.File;
import java.util.ArrayList;

class FileListRefreshTask implements Runnable {

    final LiveFragmentClickListener listener;
    final MediaItem item;

    FileListRefreshTask(LiveFragmentClickListener listener, MediaItem item) {
        this.listener = listener;
        this.item = item;
    }

    @Override
    public void run() {
        File file = new File(item.filePath);
        // Items stored on the phone pass a null camera to both the query and the preview; other
        // items use the fragment's active camera.
        CameraDevice camera = item.isOnPhone() ? null : listener.fragment.activeCamera;
        ArrayList<MediaItem> mediaItems = listener.fragment.mediaManager.queryFiles(camera, file.getParent(), null, false, false, true);

        // The indicator is dismissed before the null check, so it closes even when the query
        // returns null and no preview opens.
        LoadingUtil.dismiss();

        if (mediaItems != null) {
            PreviewFragment.open(item, mediaItems, camera, null, false);
        }
    }
}
