package app.camera.transport;

import java.nio.charset.StandardCharsets;
import java.util.HashMap;

/**
 * A request to the camera or its reply. status is the result code (0 = ok) and the key/value pairs
 * go with it into toResult. Made from a URL it is an HTTP GET, which CommandSender.send(CommandBase,
 * int) carries out; the body of the reply is its toString().
 */
public class CommandBase {
    public int status;
    private final Object[] keyValues;
    final String url;
    byte[] body;

    public CommandBase(int code, Object... keyValues) {
        this.status = code;
        this.keyValues = keyValues;
        this.url = null;
    }

    public CommandBase(CommandBase other) {
        this.status = other.status;
        this.keyValues = other.keyValues;
        this.url = other.url;
        this.body = other.body;
    }

    public CommandBase(String url) {
        this.status = 0;
        this.keyValues = new Object[0];
        this.url = url;
    }

    /**
     * The bytes this object carries: the body of an HTTP reply, null for a bare result.
     */
    public byte[] toBytes() {
        return body;
    }

    /**
     * {"errorCode": status, key: value, ...}.
     */
    public HashMap<String, Object> toResult() {
        HashMap<String, Object> result = new HashMap<>();
        result.put("errorCode", status);
        for (int i = 0; i + 1 < keyValues.length; i += 2) {
            result.put((String) keyValues[i], keyValues[i + 1]);
        }
        return result;
    }

    @Override
    public String toString() {
        if (body != null) {
            return new String(body, StandardCharsets.UTF_8);
        }
        return toResult().toString();
    }
}
