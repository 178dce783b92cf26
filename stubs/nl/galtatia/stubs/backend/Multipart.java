/*
 * Stand-in for the OData $batch message handling of the verification backend: reads the
 * multipart/mixed request the connector posts (one embedded HTTP request per part) and writes the
 * multipart/mixed answer (one embedded HTTP response per part, in request order).
 */
package nl.galtatia.stubs.backend;

import java.io.ByteArrayOutputStream;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Map;
import java.util.TreeMap;

/**
 * multipart/mixed bodies with embedded application/http messages.
 */
final class Multipart {
    private static final byte[] CRLF = {'\r', '\n'};

    private Multipart() {
    }

    /** One HTTP request carried inside a batch part. */
    static final class EmbeddedRequest {
        final String method;
        final String path;
        final Map<String, String> headers;
        final byte[] body;

        EmbeddedRequest(String method, String path, Map<String, String> headers, byte[] body) {
            this.method = method;
            this.path = path;
            this.headers = headers;
            this.body = body;
        }
    }

    /** The boundary parameter of a multipart Content-Type, unquoted; null when there is none. */
    static String boundaryOf(String contentType) {
        if (contentType == null || !contentType.trim().toLowerCase().startsWith("multipart/mixed")) {
            return null;
        }
        for (String parameter : contentType.split(";")) {
            String p = parameter.trim();
            if (p.toLowerCase().startsWith("boundary=")) {
                String b = p.substring("boundary=".length()).trim();
                return b.startsWith("\"") && b.endsWith("\"") && b.length() > 1 ? b.substring(1, b.length() - 1) : b;
            }
        }
        return null;
    }

    /**
     * Splits a multipart body into the embedded requests of its parts. A part that is not
     * application/http, or whose request cannot be read, gives null at its place, so that answers
     * can still follow request order.
     */
    static List<EmbeddedRequest> parse(byte[] body, String boundary) {
        // A leading CRLF is optional before the first delimiter, so one is added to make every
        // delimiter read "CRLF--boundary".
        byte[] data = concat(CRLF, body);
        byte[] delimiter = ("\r\n--" + boundary).getBytes(StandardCharsets.US_ASCII);
        List<EmbeddedRequest> requests = new ArrayList<>();
        int at = indexOf(data, delimiter, 0);
        while (at >= 0) {
            int start = at + delimiter.length;
            if (start + 1 < data.length && data[start] == '-' && data[start + 1] == '-') {
                break; // close delimiter
            }
            start = indexOf(data, CRLF, start) + 2; // rest of the delimiter line (transport padding)
            int next = indexOf(data, delimiter, start);
            if (start < 2 || next < 0) {
                break; // no close delimiter: the body was cut off
            }
            requests.add(parsePart(Arrays.copyOfRange(data, start, next)));
            at = next;
        }
        return requests;
    }

    private static EmbeddedRequest parsePart(byte[] part) {
        int headerEnd = indexOf(part, "\r\n\r\n".getBytes(StandardCharsets.US_ASCII), 0);
        if (headerEnd < 0) {
            return null; // a part without headers has no Content-Type, so it is no HTTP message
        }
        String partHeaders = new String(part, 0, headerEnd, StandardCharsets.ISO_8859_1);
        String type = headers(partHeaders.split("\r\n"), 0).get("Content-Type");
        if (type == null || !type.trim().toLowerCase().startsWith("application/http")) {
            return null;
        }
        byte[] message = Arrays.copyOfRange(part, headerEnd + 4, part.length);
        int messageHeaderEnd = indexOf(message, "\r\n\r\n".getBytes(StandardCharsets.US_ASCII), 0);
        if (messageHeaderEnd < 0) {
            return null;
        }
        String[] lines = new String(message, 0, messageHeaderEnd, StandardCharsets.ISO_8859_1).split("\r\n");
        String[] requestLine = lines[0].split(" ");
        if (requestLine.length != 3 || !requestLine[2].startsWith("HTTP/")) {
            return null;
        }
        Map<String, String> headers = headers(lines, 1);
        int bodyStart = messageHeaderEnd + 4;
        int bodyEnd = message.length;
        String length = headers.get("Content-Length");
        if (length != null) {
            try {
                bodyEnd = Math.min(message.length, bodyStart + Integer.parseInt(length.trim()));
            } catch (NumberFormatException e) {
                return null;
            }
        }
        return new EmbeddedRequest(requestLine[0], requestLine[1], headers, Arrays.copyOfRange(message, bodyStart, bodyEnd));
    }

    /** Header lines from index first on, keyed case-insensitively. */
    static Map<String, String> headers(String[] lines, int first) {
        Map<String, String> headers = new TreeMap<>(String.CASE_INSENSITIVE_ORDER);
        for (int i = first; i < lines.length; i++) {
            int colon = lines[i].indexOf(':');
            if (colon > 0) {
                headers.put(lines[i].substring(0, colon).trim(), lines[i].substring(colon + 1).trim());
            }
        }
        return headers;
    }

    /**
     * Writes the answers as multipart/mixed. Header names keep the exact case the connector looks
     * up (Content-Type, Content-Length), and every embedded body has a Content-Length.
     */
    static byte[] write(List<BackendServer.Response> responses, String boundary) {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        for (BackendServer.Response response : responses) {
            StringBuilder head = new StringBuilder();
            head.append("--").append(boundary).append("\r\n")
                    .append("Content-Type: application/http\r\n")
                    .append("Content-Transfer-Encoding: binary\r\n\r\n")
                    .append("HTTP/1.1 ").append(response.status).append(' ').append(response.reason).append("\r\n");
            if (response.body != null) {
                head.append("Content-Type: ").append(response.contentType).append("\r\n")
                        .append("Content-Length: ").append(response.body.length).append("\r\n");
            }
            head.append("\r\n");
            out.writeBytes(head.toString().getBytes(StandardCharsets.US_ASCII));
            if (response.body != null) {
                out.writeBytes(response.body);
            }
            out.writeBytes(CRLF);
        }
        out.writeBytes(("--" + boundary + "--\r\n").getBytes(StandardCharsets.US_ASCII));
        return out.toByteArray();
    }

    static int indexOf(byte[] data, byte[] pattern, int from) {
        outer:
        for (int i = Math.max(0, from); i <= data.length - pattern.length; i++) {
            for (int j = 0; j < pattern.length; j++) {
                if (data[i + j] != pattern[j]) {
                    continue outer;
                }
            }
            return i;
        }
        return -1;
    }

    private static byte[] concat(byte[] a, byte[] b) {
        byte[] result = Arrays.copyOf(a, a.length + b.length);
        System.arraycopy(b, 0, result, a.length, b.length);
        return result;
    }
}
