package nl.galtatia.iddoc.connector.http.request;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.nio.charset.StandardCharsets;
import java.util.HashMap;
import java.util.Map;

import nl.galtatia.iddoc.connector.http.HttpRequest;

/**
 * One HTTP request embedded as a part of a multipart batch request. The path stays relative to the
 * service root, exactly as given.
 */
public class HttpRequestPart implements MimeRequestPart {
  private final String method;
  private final String path;
  private final MimeRequestPart content;

  public HttpRequestPart(@NonNull String method, @NonNull String path, @Nullable MimeRequestPart content) {
    this.method = method;
    this.path = path;
    this.content = content;
  }

  @NonNull
  @Override
  public Map<String, String> getHeaders() {
    Map<String, String> headers = new HashMap<>();
    headers.put(HttpRequest.HTTP_HEADER_CONTENT_TYPE, HttpRequest.CONTENT_TYPE_HTTP);
    headers.put("Content-Transfer-Encoding", "binary");
    return headers;
  }

  /**
   * Writes the request line, the content's headers, Content-Length, a blank line and the body. The
   * body is buffered first to learn its length. No newline follows it: the multipart writer starts
   * the next delimiter with one.
   */
  @Override
  public void writeContent(@NonNull OutputStream outputStream) throws IOException {
    ByteArrayOutputStream body = new ByteArrayOutputStream();
    StringBuilder head = new StringBuilder();
    head.append(method).append(' ').append(path).append(' ').append(HttpRequest.HTTP_VERSION).append(HttpRequest.HTTP_NEWLINE);
    if (content != null) {
      content.writeContent(body);
      for (Map.Entry<String, String> header : content.getHeaders().entrySet()) {
        head.append(header.getKey()).append(": ").append(header.getValue()).append(HttpRequest.HTTP_NEWLINE);
      }
    }
    head.append(HttpRequest.HTTP_HEADER_CONTENT_LENGTH).append(": ").append(body.size()).append(HttpRequest.HTTP_NEWLINE);
    head.append(HttpRequest.HTTP_NEWLINE);
    outputStream.write(head.toString().getBytes(StandardCharsets.US_ASCII));
    body.writeTo(outputStream);
    outputStream.flush();
  }
}
