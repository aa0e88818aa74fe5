package com.zenlavik.fnmulticam.thumbnail;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.media.MediaMetadataRetriever;
import android.media.ThumbnailUtils;

import app.camera.callback.DownloadState;
import app.camera.media.http.HttpFetcher;

import com.zenlavik.fnmulticam.media.MediaItem;

import java.io.File;
import java.io.FileOutputStream;
import java.io.OutputStream;
import java.net.URL;

/**
 * Fetches a media file from its URL and writes a thumbnail of it into a local file.
 */
public class ThumbnailLoader {

    public static class Result {
        public int width;
        public int height;
        // Milliseconds, 0 for a photo
        public long duration;
    }

    /**
     * The media is fetched into a temporary file beside the thumbnail file and deleted afterwards.
     * The length is the camera listing's rounded size, so it is not checked against the fetched
     * bytes. Any failure returns null and leaves no thumbnail file.
     */
    public static Result load(File file, String url, long length, int width, int height, Bitmap.CompressFormat format, int quality) {
        File media = new File(file.getPath() + ".part");
        Bitmap frame = null;
        try {
            if (new HttpFetcher().fetch(new URL(url), media, false, 0, 10000, null) != DownloadState.DOWNLOAD_COMPLETE) {
                file.delete();
                return null;
            }
            Result result = new Result();
            if (MediaItem.getType(url) == MediaItem.FileType.TYPE_VIDEO) {
                MediaMetadataRetriever retriever = new MediaMetadataRetriever();
                try {
                    retriever.setDataSource(media.getPath());
                    String videoWidth = retriever.extractMetadata(MediaMetadataRetriever.METADATA_KEY_VIDEO_WIDTH);
                    String videoHeight = retriever.extractMetadata(MediaMetadataRetriever.METADATA_KEY_VIDEO_HEIGHT);
                    String duration = retriever.extractMetadata(MediaMetadataRetriever.METADATA_KEY_DURATION);
                    // A video the retriever cannot read gives no values, and no frame.
                    if (videoWidth != null && videoHeight != null && duration != null) {
                        result.width = Integer.parseInt(videoWidth);
                        result.height = Integer.parseInt(videoHeight);
                        result.duration = Long.parseLong(duration);
                        frame = retriever.getFrameAtTime();
                    }
                } finally {
                    retriever.release();
                }
            } else {
                BitmapFactory.Options options = new BitmapFactory.Options();
                options.inJustDecodeBounds = true;
                BitmapFactory.decodeFile(media.getPath(), options);
                result.width = options.outWidth;
                result.height = options.outHeight;
                frame = BitmapFactory.decodeFile(media.getPath());
            }
            if (frame == null) {
                file.delete();
                return null;
            }
            Bitmap thumb = ThumbnailUtils.extractThumbnail(frame, width, height);
            OutputStream out = new FileOutputStream(file);
            try {
                thumb.compress(format, quality, out);
            } finally {
                out.close();
            }
            return result;
        } catch (Exception e) {
            e.printStackTrace();
            file.delete();
            return null;
        } finally {
            media.delete();
        }
    }
}
