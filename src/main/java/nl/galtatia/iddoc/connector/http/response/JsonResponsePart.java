/*
 * Reads the whole body of a response part as text when constructed and parses it into a
 * JSONObject; a body that is not a JSON object makes the constructor throw JSONException.
 */
package nl.galtatia.iddoc.connector.http.response;

import androidx.annotation.NonNull;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.util.List;
import java.util.Map;

import org.json.JSONException;
import org.json.JSONObject;

public class JsonResponsePart extends MimeResponsePart {
  final JSONObject content;

  protected JsonResponsePart(@NonNull Map<String, List<String>> headers, @NonNull InputStream inputStream) throws IOException, JSONException {
    super(headers);

    BufferedReader reader = new BufferedReader(new InputStreamReader(inputStream));
    StringBuilder builder = new StringBuilder();

    String line;
    // readLine strips line breaks, so lines are joined directly, which parsing tolerates because
    // JSON needs no whitespace between tokens.
    while ((line = reader.readLine()) != null) {
      builder.append(line);
    }

    content = new JSONObject(builder.toString());
  }

  @NonNull
  public JSONObject getContent() {
    return content;
  }
}
