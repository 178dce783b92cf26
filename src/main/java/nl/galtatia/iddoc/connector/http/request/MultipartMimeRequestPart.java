package nl.galtatia.iddoc.connector.http.request;

import androidx.annotation.NonNull;

import java.io.IOException;
import java.io.OutputStream;
import java.io.OutputStreamWriter;
import java.io.Writer;
import java.util.HashMap;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;
import java.util.UUID;

/**
 * MIME request part to hold multiple parts.
 *
 */
public class MultipartMimeRequestPart implements MimeRequestPart {
  /**
   * Fixed per instance, so the header from getHeaders and the delimiters from writeContent always
   * match. The value must never occur inside any part's content.
   */
  private final String boundary = UUID.randomUUID().toString();

  private final List<MimeRequestPart> parts = new LinkedList<>();

  /**
   * Append another MIME request part.
   *
   * @param mimeRequestPart The request part to append
   * @return the MultipartMimeRequestPart
   */
  public MultipartMimeRequestPart append(MimeRequestPart mimeRequestPart) {
    parts.add(mimeRequestPart);
    return this;
  }

  /**
   * Get MIME headers for the multipart.
   *
   * @return the headers for the MultipartMimeRequestPart
   */
  @NonNull
  @Override
  public Map<String, String> getHeaders() {
    Map<String, String> headers = new HashMap<>();
    headers.put("Content-Type", "multipart/mixed; boundary=" + boundary);

    return headers;
  }

  /**
   * Content is all other parts combined.
   *
   * @param outputStream the stream to write the content to
   * @throws IOException if thrown while serializing
   */
  @Override
  public void writeContent(@NonNull OutputStream outputStream) throws IOException {
    // Header text goes through this writer in the platform default charset. Part bodies are
    // written straight to the underlying stream.
    Writer writer = new OutputStreamWriter(outputStream);
    for (MimeRequestPart mimeRequestPart : parts) {
      writePart(writer, outputStream, mimeRequestPart);
    }

    // The closing delimiter is "\r\n--boundary--\r\n". With no parts appended, this delimiter is
    // the whole content.
    writer.write("\r\n");
    writer.write("--");
    writer.write(boundary);
    writer.write("--");
    writer.write("\r\n");

    writer.flush();
  }

  private void writePart(Writer writer, OutputStream outputStream, MimeRequestPart mimeRequestPart) throws IOException {
    writer.write("\r\n");
    writer.write("--");
    writer.write(boundary);
    writer.write("\r\n");

    for (Map.Entry<String, String> header : mimeRequestPart.getHeaders().entrySet()) {
      writer.write(header.getKey());
      writer.write(": ");
      writer.write(header.getValue());
      writer.write("\r\n");
    }

    writer.write("\r\n");
    // Flushing here is required because the body goes directly to outputStream. Without it,
    // buffered header text could land after the body bytes.
    writer.flush();
    mimeRequestPart.writeContent(outputStream);
  }
}
