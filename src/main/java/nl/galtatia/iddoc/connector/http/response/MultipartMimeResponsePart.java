package nl.galtatia.iddoc.connector.http.response;

import androidx.annotation.NonNull;

import java.io.IOException;
import java.io.InputStream;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;

import nl.galtatia.iddoc.connector.http.util.BoundaryLimitedInputStream;
import nl.galtatia.iddoc.connector.http.util.LineReader;
import nl.galtatia.iddoc.connector.http.util.SizeLimitedInputStream;

public class MultipartMimeResponsePart extends MimeResponsePart {
  final List<MimeResponsePart> parts = new LinkedList<>();

  /**
   * Each part is a boundary line, then headers, then a body. The body is bounded by
   * Content-Length, or by the next boundary when Content-Length is missing. Parts are kept in
   * stream order.
   */
  public MultipartMimeResponsePart(@NonNull Map<String, List<String>> headers, @NonNull InputStream inputStream) throws IOException {
    super(headers);

    String boundary = readBoundary();
    // Lines are consumed up to and including the next boundary line, so readHeaders starts right
    // after it. Any preamble before the first boundary is skipped.
    while (!isFinalBoundary(inputStream, boundary)) {
      Map<String, List<String>> parsedHeaders = readHeaders(inputStream);
      long expectedContentLength = getContentLengthFromHeaders(parsedHeaders);

      //TODO - check that there is no parsing error for example in BoundaryLimitedInputStream
      InputStream in = (-1 == expectedContentLength) ? new BoundaryLimitedInputStream(inputStream, boundary) : new SizeLimitedInputStream(inputStream, expectedContentLength);
      parts.add(partWithContentTypeFromStream(parsedHeaders, in));
    }
  }

  /**
   * Returns the internal list itself, not a copy.
   */
  @NonNull
  public List<MimeResponsePart> getContent() {
    return parts;
  }

  @NonNull
  private String readBoundary() {
    // Parameters are kept so the boundary can be read. The multipart/mixed check is only a prefix
    // match.
    String contentType = getContentTypeFromHeaders(getHeaders(), true);
    if (null == contentType || !contentType.startsWith("multipart/mixed")) {
      throw new IllegalArgumentException("Not a multipart/mixed MIME part");
    }

    String[] parts = contentType.split(";");
    for (String part : parts) {
      part = part.trim();
      if (part.startsWith("boundary")) {
        // For example, "boundary=abc" or "boundary=\"abc\"" yields "abc". Only the first '='
        // separates the name from the value.
        String[] boundaryParts = part.split("=", 2);

        if (boundaryParts.length == 2) {
          String value = boundaryParts[1].trim();
          if (value.length() >= 2 && value.startsWith("\"") && value.endsWith("\"")) {
            value = value.substring(1, value.length() - 1);
          }
          return value;
        }
      }
    }

    throw new IllegalArgumentException("Unable to parse boundary from header: " + contentType);
  }

  /**
   * Check if the next line read from an InputSteam indicates the multipart end
   *
   * @param in the InputStream
   * @param boundary the MIME boundary
   * @return true if the boundary is the final boundary
   * @throws IOException if a read issue
   */
  private boolean isFinalBoundary(@NonNull InputStream in, @NonNull String boundary) throws IOException {
    LineReader reader = new LineReader(in);
    String line;
    String boundaryLine = "--" + boundary;
    String finalBoundaryLine = boundaryLine + "--";

    while ((line = reader.readLine()) != null) {
      System.out.println("Checking possible boundary line: " + line);
      if (line.equals(boundaryLine)) {
        return false;
      } else if (line.equals(finalBoundaryLine)) {
        return true;
      }
    }

    // Reached when the stream ends before the closing "--boundary--" line.
    throw new IllegalArgumentException("Malformed MIME content while searching for boundary");
  }
}
