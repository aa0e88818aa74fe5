package com.zenlavik.fnmulticam.thumbnail;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.media.MediaMetadataRetriever;
import android.media.ThumbnailUtils;

import com.zenlavik.fnmulticam.media.MediaItem;

import java.io.File;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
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
            fetch(url, media);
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

    // Copies the body of a GET into the file
    private static void fetch(String url, File file) throws Exception {
        HttpURLConnection connection = (HttpURLConnection) new URL(url).openConnection();
        connection.setConnectTimeout(10000);
        connection.setReadTimeout(10000);
        try {
            if (connection.getResponseCode() != 200) {
                throw new Exception("HTTP " + connection.getResponseCode() + " for " + url);
            }
            InputStream in = connection.getInputStream();
            OutputStream out = new FileOutputStream(file);
            try {
                byte[] buffer = new byte[8192];
                int n;
                while ((n = in.read(buffer)) > 0) {
                    out.write(buffer, 0, n);
                }
            } finally {
                out.close();
                in.close();
            }
        } finally {
            connection.disconnect();
        }
    }
}
