package app.camera.util;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.net.Socket;

/**
 * The TCP link to the camera. A reader thread hands every chunk it reads to the DataListener;
 * chunks that arrive while no DataListener is set are kept and handed over when one is set, so
 * the frame that the camera pushes right after the connect is not lost.
 */
public class ConnectionManager {
    /**
     * Receives the bytes read from the link, in order, on the reader thread.
     */
    public interface DataListener {
        void onDataReceived(byte[] data, int offset, int length);
    }

    /**
     * Told when the camera ends the link or the link breaks; not after close.
     */
    public interface ResponseListener {
        void onConnectionLost();
    }

    private Socket socket;
    private OutputStream output;
    private int port = -1;
    private ResponseListener listener;
    // The reader hands over bytes under this lock, apart from the link state, so a slow listener
    // never blocks send or close.
    private final Object deliveryLock = new Object();
    private DataListener dataListener;
    private byte[] unread;
    private Socket unreadSocket;

    /**
     * Closes any earlier link and opens a new one. Returns false when the camera cannot be reached
     * within timeoutMs.
     */
    public boolean connect(String host, int port, int timeoutMs) {
        close();
        Socket s = new Socket();
        try {
            s.connect(new InetSocketAddress(host, port), timeoutMs);
            s.setTcpNoDelay(true);
            synchronized (this) {
                socket = s;
                output = s.getOutputStream();
                this.port = port;
            }
            startReader(s, s.getInputStream());
            return true;
        } catch (IOException | IllegalArgumentException e) {
            Log.d("ConnectionManager", "connect " + host + ":" + port + " failed: " + e);
            try {
                s.close();
            } catch (IOException ignored) {
            }
            return false;
        }
    }

    /**
     * The port of the open link, or -1 with none.
     */
    public synchronized int getPort() {
        return port;
    }

    public synchronized void setListener(ResponseListener listener) {
        this.listener = listener;
    }

    public void setDataListener(DataListener dataListener) {
        synchronized (deliveryLock) {
            this.dataListener = dataListener;
            if (dataListener != null && unread != null) {
                byte[] data = unread;
                unread = null;
                // Bytes kept from a link that is gone by now are dropped.
                if (isCurrent(unreadSocket)) {
                    dataListener.onDataReceived(data, 0, data.length);
                }
            }
        }
    }

    /**
     * Writes the bytes to the link; false with no link or when the write fails.
     */
    public boolean send(byte[] data) {
        OutputStream out;
        synchronized (this) {
            out = output;
        }
        if (out == null || data == null) {
            return false;
        }
        try {
            synchronized (out) {
                out.write(data);
                out.flush();
            }
            return true;
        } catch (IOException e) {
            Log.d("ConnectionManager", "send failed: " + e);
            return false;
        }
    }

    public void close() {
        Socket s;
        synchronized (this) {
            s = socket;
            socket = null;
            output = null;
            port = -1;
        }
        if (s != null) {
            try {
                s.close();
            } catch (IOException ignored) {
            }
        }
    }

    private void startReader(final Socket s, final InputStream input) {
        Thread reader = new Thread(new Runnable() {
            @Override
            public void run() {
                byte[] buffer = new byte[8192];
                try {
                    int count;
                    while ((count = input.read(buffer)) > 0) {
                        deliver(s, buffer, count);
                    }
                } catch (IOException | RuntimeException e) {
                    // A fault in the listener ends the link too, rather than leaving it unread.
                    Log.d("ConnectionManager", "read ended: " + e);
                }
                lost(s);
            }
        }, "camera-link-reader");
        reader.setDaemon(true);
        reader.start();
    }

    private void deliver(Socket s, byte[] buffer, int count) {
        synchronized (deliveryLock) {
            // A reader of a link that was already replaced drops what it read.
            if (!isCurrent(s)) {
                return;
            }
            if (dataListener != null) {
                dataListener.onDataReceived(buffer, 0, count);
            } else {
                int kept = unread == null || unreadSocket != s ? 0 : unread.length;
                byte[] joined = new byte[kept + count];
                if (kept > 0) {
                    System.arraycopy(unread, 0, joined, 0, kept);
                }
                System.arraycopy(buffer, 0, joined, kept, count);
                unread = joined;
                unreadSocket = s;
            }
        }
    }

    private synchronized boolean isCurrent(Socket s) {
        return s != null && s == socket;
    }

    private void lost(Socket s) {
        ResponseListener l;
        synchronized (this) {
            // close() already cleared the socket: the end was asked for, nobody is told.
            if (!isCurrent(s)) {
                return;
            }
            l = listener;
        }
        close();
        if (l != null) {
            l.onConnectionLost();
        }
    }
}
