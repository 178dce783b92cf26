package nl.galtatia.iddoc.connector.http.response;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import java.io.IOException;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import nl.galtatia.iddoc.connector.http.util.LineReader;

import org.json.JSONException;

/**
 * Base of the parsed response parts. partWithContentTypeFromStream chooses the subclass from the
 * Content-Type header.
 */
public abstract class MimeResponsePart {
  final Map<String, List<String>> headers;

  protected MimeResponsePart(@NonNull Map<String, List<String>> headers) {
    this.headers = headers;
  }

  @NonNull
  public Map<String, List<String>> getHeaders() {
    return headers;
  }

  /**
   * Get the content type in the headers, without any parameters.
   *
   * @return the Content-Type from headers (without any parameters)
   */
  @Nullable
  public String getContentType() {
    return getContentTypeFromHeaders(headers, false);
  }

  /**
   * Get the content type from a set of headers.
   * @param headers headers to parse for the content type.
   * @param keepParameters pass true if parameters should be kept, false to discard them.
   * @return The content type found in the headers, or null if not found.
   */
  @Nullable
  protected static String getContentTypeFromHeaders(@NonNull Map<String, List<String>> headers, boolean keepParameters) {
    // The key lookup is case-sensitive against the keys as readHeaders stored them, so
    // "content-type" does not match. Only the first value is used.
    if (!headers.containsKey("Content-Type")) {
      return null;
    }

    String contentType = headers.get("Content-Type").get(0);
    if (!keepParameters && contentType.contains(";")) {
      // For example, "multipart/mixed; boundary=abc" yields "multipart/mixed". The text before the
      // first ';' is returned untrimmed.
      return contentType.split(";")[0];
    }

    return contentType;
  }

  @NonNull
  public static MimeResponsePart partWithContentTypeFromStream(@NonNull Map<String, List<String>> headers, @NonNull InputStream inputStream) throws IOException {
    String contentType = getContentTypeFromHeaders(headers, false);

    if (contentType == null) {
      throw new IllegalArgumentException("No Content-Type header, unable to determine type of MIME part");
    }

    // Matching here is exact and case-sensitive, while BitmapResponsePart compares ignoring case.
    // Multipart types match by prefix, so parameters do not matter.
    if ("application/http".equals(contentType)) {
      return new HttpResponsePart(headers, inputStream);
    } else if ("application/json".equals(contentType)) {
      try {
        return new JsonResponsePart(headers, inputStream);
      } catch (JSONException e) {
        throw new IOException("Unable to parse JSON response", e);
      }
    } else if (BitmapResponsePart.JPEG_MIME_TYPE.equals(contentType)
            || "image/png".equals(contentType)
            || BitmapResponsePart.JPEG2000_MIME_TYPE.equals(contentType)
            || BitmapResponsePart.JPEG2000_ALT_MIME_TYPE.equals(contentType)
            || BitmapResponsePart.WSQ_MIME_TYPE.equals(contentType)) {
      return new BitmapResponsePart(headers, inputStream);
    } else if (contentType.startsWith("multipart/mixed")) {
      return new MultipartMimeResponsePart(headers, inputStream);
    } else {
      throw new IllegalArgumentException("Unknown content type: " + contentType);
    }
  }

  /**
   * Reads MIME headers up to and including the empty line that ends them.
   * @param inputStream the InputStream to read headers from
   * @return a Map<String, List<String>> containing the headers from the MIME part.
   * @throws IOException if reading from the InputStream fails.
   */
  @NonNull
  protected static Map<String, List<String>> readHeaders(@NonNull InputStream inputStream) throws IOException {
    // Only lines with exactly one colon are kept. A value containing ':' or a line without one is
    // skipped silently. Repeated keys collect their values in arrival order.
    Map<String, List<String>> headers = new HashMap<>();
    LineReader headerReader = new LineReader(inputStream);
    String line;

    while ((line = headerReader.readLine()) != null) {
      if (line.isEmpty()) {
        break;
      } else {
        String[] keyValue = line.split(":");
        if (keyValue.length == 2) {
          String key = keyValue[0].trim();
          String value = keyValue[1].trim();

          List<String> values = headers.get(key);
          if (null == values) {
            values = new ArrayList<>(1);
            headers.put(key, values);
          }

          values.add(value);
        }
      }
    }

    // A null line means the stream ended before the blank line that closes the headers.
    if (null == line) {
      throw new IllegalArgumentException("Malformed MIME content while parsing headers");
    }

    return headers;
  }


  /**
   * Returns -1 when the header is absent, and the last value wins when it repeats. Long.parseLong
   * throws NumberFormatException on non-numeric text.
   */
  protected static long getContentLengthFromHeaders(@NonNull Map<String, List<String>> headers) {
    long contentLength = -1;
    if (headers.containsKey("Content-Length")) {
      List<String> contentLengthList = headers.get("Content-Length");
      if (contentLengthList.size() > 0) {
        String value = contentLengthList.get(contentLengthList.size() - 1);
        if (value != null) {
          contentLength = Long.parseLong(value);
        }
      }
    }

    return contentLength;
  }
}
