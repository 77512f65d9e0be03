/*
 * Replacement of the maker's network library (hmi.network): an HTTP/1.1 request or response.
 */
package hmi.network.http;

import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.nio.charset.StandardCharsets;
import java.util.LinkedHashMap;
import java.util.Locale;
import java.util.Map;

public class HttpMessage {

    public enum Method {
        GET, POST
    }

    public enum StatusCode {
        ST_SUCCESS_OK(200), ST_CLIENT_ERROR_BAD_REQUEST(400), ST_CLIENT_ERROR_UNAUTHORIZED(401),
        ST_CLIENT_ERROR_FORBIDDEN(403), ST_CLIENT_ERROR_NOT_FOUND(404), ST_SERVER_ERROR_INTERNAL(500), ST_OTHER(0);

        private final int code;

        StatusCode(int code) {
            this.code = code;
        }

        static StatusCode valueOf(int code) {
            for (StatusCode s : values()) {
                if (s.code == code) {
                    return s;
                }
            }
            return ST_OTHER;
        }
    }

    private final String startLine;
    private final Map<String, String> headers = new LinkedHashMap<>();
    private byte[] content = new byte[0];

    private HttpMessage(String startLine) {
        this.startLine = startLine;
    }

    public static HttpMessage buildRequestMessage(Method method, String path) {
        return new HttpMessage(method + " " + path + " HTTP/1.1");
    }

    /**
     * Reads one message: start line, header lines and the content of the given content-length.
     */
    public static HttpMessage read(InputStream in) throws IOException {
        HttpMessage msg = new HttpMessage(readLine(in));
        for (String line = readLine(in); !line.isEmpty(); line = readLine(in)) {
            int i = line.indexOf(':');
            msg.setRequestProperty(line.substring(0, i).trim(), line.substring(i + 1).trim());
        }
        String length = msg.headers.get("content-length");
        msg.content = new byte[length == null ? 0 : Integer.parseInt(length)];
        new DataInputStream(in).readFully(msg.content);
        return msg;
    }

    private static String readLine(InputStream in) throws IOException {
        ByteArrayOutputStream line = new ByteArrayOutputStream();
        for (int c = in.read(); c != '\n'; c = in.read()) {
            if (c < 0) {
                throw new IOException("Connection closed");
            }
            if (c != '\r') {
                line.write(c);
            }
        }
        return line.toString(StandardCharsets.ISO_8859_1);
    }

    public void setRequestProperty(String key, String value) {
        headers.put(key.toLowerCase(Locale.ROOT), value);
    }

    public void setContent(byte[] content) {
        this.content = content.clone();
    }

    public byte[] getCompleteMsg() {
        headers.put("content-length", Integer.toString(content.length));
        StringBuilder b = new StringBuilder(startLine).append("\r\n");
        headers.forEach((k, v) -> b.append(k).append(": ").append(v).append("\r\n"));
        byte[] head = b.append("\r\n").toString().getBytes(StandardCharsets.ISO_8859_1);
        byte[] msg = new byte[head.length + content.length];
        System.arraycopy(head, 0, msg, 0, head.length);
        System.arraycopy(content, 0, msg, head.length, content.length);
        return msg;
    }

    /**
     * @return the status of a response
     */
    public StatusCode getStatusCode() {
        return StatusCode.valueOf(Integer.parseInt(startLine.split(" ")[1]));
    }
}
