package app.camera.transport;

import app.camera.util.CommandTimer;
import app.camera.util.ConnectionManager;
import app.camera.util.Log;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.ArrayList;

/**
 * Sends requests and hands each reply to the request that waits for it. A reply is matched by its
 * key "type,commandId"; requests with the same key get their replies in the order they were sent.
 * Result codes of its own: -3 no reply in time, -6 the request could not be sent (or the HTTP GET
 * failed), -26 the session was closed meanwhile.
 */
public class CommandSender {
    private final ArrayList<Pending> pending = new ArrayList<>();

    private static class Pending {
        final String key;
        final CommandTimer timer = new CommandTimer();
        CommandBase reply;

        Pending(String key) {
            this.key = key;
        }
    }

    /**
     * Writes the request on the link and waits up to timeoutMs for the reply with this key. Returns
     * the reply itself, or a CommandBase with the error code.
     */
    public CommandBase send(ConnectionManager connection, CommandBase request, int timeoutMs, String key) {
        Pending p = new Pending(key);
        // Registered before the write, so that a quick reply finds it.
        synchronized (pending) {
            pending.add(p);
        }
        try {
            if (!connection.send(request.toBytes())) {
                return new CommandBase(-6);
            }
            p.timer.waitFor(timeoutMs);
        } finally {
            synchronized (pending) {
                pending.remove(p);
            }
        }
        if (p.timer.isSuccess()) {
            return p.reply;
        }
        if (p.timer.isTimedOut()) {
            return new CommandBase(-3);
        }
        Integer code = p.timer.getResult();
        return new CommandBase(code != null ? code : -6);
    }

    /**
     * Gets the URL of an HTTP request made with new CommandBase(url). Status 0 with the body, or -6.
     */
    public CommandBase send(CommandBase request, int timeoutMs) {
        HttpURLConnection http = null;
        try {
            http = (HttpURLConnection) new URL(request.url).openConnection();
            http.setConnectTimeout(timeoutMs);
            http.setReadTimeout(timeoutMs);
            int code = http.getResponseCode();
            if (code != HttpURLConnection.HTTP_OK) {
                Log.d("CommandSender", "GET " + request.url + ": HTTP " + code);
                return new CommandBase(-6);
            }
            InputStream in = http.getInputStream();
            ByteArrayOutputStream body = new ByteArrayOutputStream();
            byte[] buffer = new byte[8192];
            int count;
            while ((count = in.read(buffer)) != -1) {
                body.write(buffer, 0, count);
            }
            in.close();
            CommandBase reply = new CommandBase(0);
            reply.body = body.toByteArray();
            return reply;
        } catch (IOException | RuntimeException e) {
            Log.d("CommandSender", "GET " + request.url + " failed: " + e);
            return new CommandBase(-6);
        } finally {
            if (http != null) {
                http.disconnect();
            }
        }
    }

    /**
     * Hands a reply read from the link to the oldest request waiting for its key; a reply nobody
     * waits for is dropped.
     */
    public void dispatch(String key, CommandBase reply) {
        synchronized (pending) {
            for (Pending p : pending) {
                if (p.key.equals(key) && p.reply == null) {
                    p.reply = reply;
                    p.timer.succeed();
                    return;
                }
            }
        }
        Log.d("CommandSender", "no request waits for " + key);
    }

    /**
     * The session is closed: every waiting request ends with -26.
     */
    public void cancel() {
        endAll(-26);
    }

    /**
     * The link is being opened anew: requests still waiting on the old one end with -6.
     */
    public void flush() {
        endAll(-6);
    }

    private void endAll(int code) {
        synchronized (pending) {
            for (Pending p : pending) {
                p.timer.setResult(code);
                p.timer.fail();
            }
            pending.clear();
        }
    }
}
