package app.camera.media.http;

import app.camera.callback.DownloadState;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;

/**
 * Gets one URL over HTTP into a file, chunk by chunk, and can be stopped from another thread.
 */
public class HttpFetcher {
    /**
     * Told after every chunk, when one is given; total is -1 while the size is unknown.
     */
    public interface Progress {
        void onProgress(long current, long total);
    }

    private volatile boolean cancelled;
    private volatile HttpURLConnection active;

    /**
     * Stops a fetch that is running; it then ends with DOWNLOAD_CANCEL.
     */
    public void cancel() {
        cancelled = true;
        HttpURLConnection http = active;
        if (http != null) {
            // Breaks a read that waits for the camera.
            http.disconnect();
        }
    }

    /**
     * Writes the body of url into file (a null file reads the body and keeps nothing). With resume
     * an existing partial file is continued with a range request. Returns DOWNLOAD_COMPLETE or the
     * state that ended the fetch.
     */
    public DownloadState fetch(URL url, File file, boolean resume, int chunkSize, int timeoutMs, Progress progress) {
        long start = resume && file != null && file.exists() ? file.length() : 0;
        HttpURLConnection http = null;
        OutputStream out = null;
        try {
            http = (HttpURLConnection) url.openConnection();
            active = http;
            if (cancelled) {
                return DownloadState.DOWNLOAD_CANCEL;
            }
            http.setConnectTimeout(timeoutMs);
            http.setReadTimeout(timeoutMs);
            if (start > 0) {
                http.setRequestProperty("Range", "bytes=" + start + "-");
            }
            int code = http.getResponseCode();
            if (code == HttpURLConnection.HTTP_NOT_FOUND || code == HttpURLConnection.HTTP_GONE) {
                return DownloadState.DOWNLOAD_SOURCE_NOT_FOUND;
            }
            if (code != HttpURLConnection.HTTP_OK && code != HttpURLConnection.HTTP_PARTIAL) {
                return DownloadState.DOWNLOAD_FAIL;
            }
            // A server that ignores the range sends the whole file again.
            if (code == HttpURLConnection.HTTP_OK) {
                start = 0;
            }
            long length = http.getContentLengthLong();
            long total = length < 0 ? -1 : start + length;
            if (file != null) {
                try {
                    File dir = file.getParentFile();
                    if (dir != null) {
                        dir.mkdirs();
                    }
                    out = new FileOutputStream(file, start > 0);
                } catch (IOException e) {
                    return DownloadState.DOWNLOAD_FILE_CREATE_FAIL;
                }
            }
            InputStream in = http.getInputStream();
            byte[] buffer = new byte[chunkSize > 0 ? chunkSize : 8192];
            long current = start;
            int count;
            while ((count = in.read(buffer)) != -1) {
                if (cancelled) {
                    in.close();
                    return DownloadState.DOWNLOAD_CANCEL;
                }
                if (out != null) {
                    out.write(buffer, 0, count);
                }
                current += count;
                if (progress != null) {
                    progress.onProgress(current, total);
                }
            }
            in.close();
            if (total >= 0 && current < total) {
                return DownloadState.DOWNLOAD_FAIL;
            }
            return DownloadState.DOWNLOAD_COMPLETE;
        } catch (IOException | RuntimeException e) {
            return cancelled ? DownloadState.DOWNLOAD_CANCEL : DownloadState.DOWNLOAD_FAIL;
        } finally {
            if (out != null) {
                try {
                    out.close();
                } catch (IOException ignored) {
                }
            }
            if (http != null) {
                active = null;
                http.disconnect();
            }
        }
    }
}
