/*
 * Supplies raw bytes from an input stream as one part of a MIME request: it reports an
 * application/octet-stream content type and copies the stream to the given output in 10240-byte
 * chunks.
 */
package nl.galtatia.iddoc.connector.http.request;

import androidx.annotation.NonNull;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.HashMap;
import java.util.Map;

/**
 * A part of a MIME request representing binary data.
 *
 */
public class BinaryMimeRequestPart implements MimeRequestPart {
  private InputStream inputStream;

  public BinaryMimeRequestPart(InputStream inputStream) {
    this.inputStream = inputStream;
  }

  @NonNull
  @Override
  public Map<String, String> getHeaders() {
    Map<String, String> headers = new HashMap<>();
    headers.put("Content-Type", "application/octet-stream");
    return headers;
  }

  @Override
  public void writeContent(@NonNull OutputStream outputStream) throws IOException {
    byte[] bytes = new byte[10240];
    int read = inputStream.read(bytes);
    while (read > 0) {
      outputStream.write(bytes, 0, read);
      read = inputStream.read(bytes);
    }
    // Rewinds the stream so the same bytes can be written again on a later call, which needs a
    // stream that supports reset.
    inputStream.reset();
    outputStream.flush();
  }

  @Override
  protected void finalize() throws Throwable {
    super.finalize();
    inputStream.close();
  }
}
