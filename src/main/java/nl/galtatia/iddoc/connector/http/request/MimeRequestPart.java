package nl.galtatia.iddoc.connector.http.request;

import androidx.annotation.NonNull;

import java.io.IOException;
import java.io.OutputStream;
import java.util.Map;

/**
 * Interface for parts of a MIME request (for example,
 *{@link MultipartMimeRequestPart#append(MimeRequestPart)}).
 *
 */
public interface MimeRequestPart {
  @NonNull
  Map<String, String> getHeaders();

  /**
   * Writes only the body bytes. The multipart writer emits this part's headers and the blank line
   * before calling it.
   */
  void writeContent(@NonNull OutputStream outputStream) throws IOException;
}
