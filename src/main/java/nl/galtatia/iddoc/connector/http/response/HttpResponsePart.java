package nl.galtatia.iddoc.connector.http.response;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import java.io.IOException;
import java.io.InputStream;
import java.util.List;
import java.util.Map;

import nl.galtatia.iddoc.connector.http.util.LineReader;
import nl.galtatia.iddoc.connector.http.util.SizeLimitedInputStream;

public class HttpResponsePart extends MimeResponsePart {
  final int statusCode;
  String responseMessage;
  MimeResponsePart content;

  /**
   * Reads an embedded HTTP response: the status line, then headers up to a blank line, then a body
   * limited to Content-Length bytes. Content stays null when Content-Length is absent, zero or
   * negative.
   */
  public HttpResponsePart(@NonNull Map<String, List<String>> headers, @NonNull InputStream inputStream) throws IOException {
    super(headers);

    statusCode = parseStatusLine(inputStream);
    Map<String, List<String>> embeddedHeaders = readHeaders(inputStream);
    long expectedContentLength = getContentLengthFromHeaders(embeddedHeaders);

    if (expectedContentLength > 0) {
      content = partWithContentTypeFromStream(embeddedHeaders, new SizeLimitedInputStream(inputStream, expectedContentLength));
    }
  }

  public int getStatusCode() {
    return statusCode;
  }

  @Nullable
  public String getResponseMessage() {
    return responseMessage;
  }

  @Nullable
  public MimeResponsePart getContent() {
    return content;
  }

  /**
   * Reads the first line from an {@link InputStream}.
   * @param inputStream The partial inputStream to read from.
   * @return The response status from the HTTP response line.
   * @throws IOException if reading the line fails
   */
  private int parseStatusLine(@NonNull InputStream inputStream) throws IOException {
    String line = new LineReader(inputStream).readLine();
    // Only status lines starting with HTTP/1.1 are accepted. Any other version throws
    // IllegalArgumentException.
    if (!line.startsWith("HTTP/1.1")) {
      throw new IllegalArgumentException("Embedded HTTP response invalid");
    }

    // For example, "HTTP/1.1 404 Not Found" splits into four tokens, giving code 404 and message
    // "Not Found". A non-numeric code makes Integer.parseInt throw NumberFormatException.
    String[] parts = line.split(" ");
    if (parts.length < 2) {
      throw new IllegalArgumentException("Embedded HTTP response invalid");
    }

    String responseCode = parts[1];
    responseMessage = parseResponseMessage(parts);

    return Integer.parseInt(responseCode);
  }

  /**
   * Parse the response message from the response parts.
   * @param parts Parts making up status line of HTTP response
   * @return String representing "message" in HTTP response
   */
  @Nullable
  private String parseResponseMessage(@NonNull String[] parts) {
    if (parts.length < 3) {
      return null;
    }

    if (parts.length == 3) {
      return parts[2];
    }

    StringBuilder builder = new StringBuilder();
    // Rejoins the tokens from index 2 with single spaces. Runs of spaces survive as empty tokens,
    // but split drops any trailing spaces.
    for (int i=2; i < parts.length-1; ++i) {
      builder.append(parts[i]).append(" ");
    }

    builder.append(parts[parts.length-1]);

    return builder.toString();
  }
}
