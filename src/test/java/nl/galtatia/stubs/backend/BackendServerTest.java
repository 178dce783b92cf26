package nl.galtatia.stubs.backend;

import static org.junit.Assert.assertEquals;

import androidx.annotation.NonNull;

import com.pelmelin.core.R;

import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.io.IOException;
import java.io.OutputStream;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.util.Collections;
import java.util.Map;

import nl.galtatia.iddoc.connector.MRTDConnectorConfiguration;
import nl.galtatia.iddoc.connector.http.HttpRequest;
import nl.galtatia.iddoc.connector.http.request.HttpRequestPart;
import nl.galtatia.iddoc.connector.http.request.MimeRequestPart;
import nl.galtatia.iddoc.connector.http.request.MultipartMimeRequestPart;
import nl.galtatia.iddoc.connector.http.response.HttpResponsePart;
import nl.galtatia.iddoc.connector.http.response.JsonResponsePart;
import nl.galtatia.iddoc.connector.http.response.MultipartMimeResponsePart;

@RunWith(RobolectricTestRunner.class)
public class BackendServerTest {

    /**
     * A server session is good until its absolute expiry time: a commit after it is refused with
     * 410 in its batch part. The connector itself never sends one (it drops challenges two minutes
     * before they expire), so this goes through its HTTP classes directly.
     */
    @Test
    public void commitAfterSessionExpiryIsGone() throws Exception {
        BackendServer server = new BackendServer("key", Collections.emptyList());
        server.setChallengeLifetime(0);
        try {
            MRTDConnectorConfiguration configuration = new MRTDConnectorConfiguration()
                    .setBaseURL(new URL(server.start(0))).setAccessKey("key");
            HttpRequest.setupPinning(RuntimeEnvironment.getApplication(), R.raw.readid_certificates);
            JSONObject challenges = ((JsonResponsePart) new HttpRequest(new URL(configuration.getBaseUrl(),
                    "getChallenges(number=1)"), configuration).execute().get()).getContent();
            String sessionId = challenges.getJSONArray("value").getJSONObject(0).getString("sessionId");
            final byte[] body = new JSONObject().put("session", new JSONObject().put("sessionId", sessionId))
                    .toString().getBytes(StandardCharsets.UTF_8);
            MimeRequestPart json = new MimeRequestPart() {
                @NonNull
                @Override
                public Map<String, String> getHeaders() {
                    return Collections.singletonMap("Content-Type", "application/json");
                }

                @Override
                public void writeContent(@NonNull OutputStream os) throws IOException {
                    os.write(body);
                }
            };
            MultipartMimeRequestPart batch = new MultipartMimeRequestPart().append(new HttpRequestPart("POST", "newSession", json));
            MultipartMimeResponsePart response = (MultipartMimeResponsePart) new HttpRequest(
                    new URL(configuration.getBaseUrl(), "$batch"), configuration, batch).execute().get();

            assertEquals(410, ((HttpResponsePart) response.getContent().get(0)).getStatusCode());
        } finally {
            server.stop();
        }
    }
}
