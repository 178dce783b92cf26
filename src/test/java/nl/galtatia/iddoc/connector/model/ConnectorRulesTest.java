package nl.galtatia.iddoc.connector.model;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import androidx.annotation.NonNull;

import java.io.BufferedInputStream;
import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.FilterInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.util.Collections;
import java.util.List;
import java.util.Map;

import nl.galtatia.iddoc.connector.MRTDConnectorConfiguration;
import nl.galtatia.iddoc.connector.http.request.BinaryMimeRequestPart;
import nl.galtatia.iddoc.connector.http.request.HttpRequestPart;
import nl.galtatia.iddoc.connector.http.request.MimeRequestPart;
import nl.galtatia.iddoc.connector.http.request.MultipartMimeRequestPart;
import nl.galtatia.iddoc.connector.http.response.BitmapResponsePart;
import nl.galtatia.iddoc.connector.http.response.HttpResponsePart;
import nl.galtatia.iddoc.connector.http.response.JsonResponsePart;
import nl.galtatia.iddoc.connector.http.response.MimeResponsePart;
import nl.galtatia.iddoc.connector.http.response.MultipartMimeResponsePart;
import nl.galtatia.mrtd.model.Lib;
import nl.galtatia.mrtd.model.MRTDConfiguration;
import nl.galtatia.mrtd.model.NFCSession;
import nl.galtatia.mrtd.model.OCRConfiguration;
import nl.galtatia.mrtd.model.VerificationStatus;

import org.json.JSONException;
import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/**
 * Rules of the connector that need no server: the batch formats, challenge expiry and the session
 * JSON.
 */
@RunWith(RobolectricTestRunner.class)
public class ConnectorRulesTest {

    @Test
    public void batchRequestEmbedsEachRequestWithItsLengthAndCanBeWrittenAgain() throws Exception {
        MultipartMimeRequestPart batch = new MultipartMimeRequestPart()
                .append(new HttpRequestPart("POST", "newSession", jsonPart("{\"session\":{}}")))
                .append(new HttpRequestPart("PUT", "Sessions('s1')/vizSession/frontImage/image",
                        new BinaryMimeRequestPart(new ByteArrayInputStream(new byte[]{1, 2, 3}))));
        String boundary = batch.getHeaders().get("Content-Type").replace("multipart/mixed; boundary=", "");

        String body = write(batch);

        String[] parts = body.split("\r\n--" + boundary + "(--)?\r\n", -1);
        assertEquals(4, parts.length);
        assertTrue(parts[1].contains("Content-Type: application/http\r\n"));
        assertTrue(parts[1].endsWith("\r\n\r\nPOST newSession HTTP/1.1\r\nContent-Type: application/json\r\n"
                + "Content-Length: 14\r\n\r\n{\"session\":{}}"));
        assertTrue(parts[2].endsWith("\r\n\r\nPUT Sessions('s1')/vizSession/frontImage/image HTTP/1.1\r\n"
                + "Content-Type: application/octet-stream\r\nContent-Length: 3\r\n\r\n\u0001\u0002\u0003"));
        assertTrue(body.endsWith("\r\n--" + boundary + "--\r\n"));
        // A retried commit writes the same batch again, image bytes included.
        assertEquals(body, write(batch));
    }

    @Test
    public void batchResponseYieldsEmbeddedResponsesInOrder() throws Exception {
        String json = "{\"sessionId\":\"s1\"}";
        String response = "--R\r\nContent-Type: application/http\r\nContent-Transfer-Encoding: binary\r\n\r\n"
                + "HTTP/1.1 201 Created\r\nContent-Type: application/json\r\nContent-Length: " + json.length() + "\r\n\r\n" + json
                + "\r\n--R\r\nContent-Type: application/http\r\n\r\nHTTP/1.1 400 Bad Request\r\n\r\n"
                + "\r\n--R\r\nContent-Type: image/x-wsq\r\n\r\nnot a fingerprint"
                + "\r\n--R--\r\n";
        Map<String, List<String>> headers = Collections.singletonMap("Content-Type",
                Collections.singletonList("multipart/mixed; boundary=R"));

        MimeResponsePart parsed = MimeResponsePart.partWithContentTypeFromStream(headers,
                new ByteArrayInputStream(response.getBytes(StandardCharsets.US_ASCII)));

        List<MimeResponsePart> parts = ((MultipartMimeResponsePart) parsed).getContent();
        assertEquals(3, parts.size());
        HttpResponsePart created = (HttpResponsePart) parts.get(0);
        assertEquals(201, created.getStatusCode());
        assertEquals("s1", ((JsonResponsePart) created.getContent()).getContent().getString("sessionId"));
        HttpResponsePart rejected = (HttpResponsePart) parts.get(1);
        assertEquals(400, rejected.getStatusCode());
        assertEquals("Bad Request", rejected.getResponseMessage());
        assertNull(rejected.getContent());
        // A WSQ part reaches its decoder; an undecodable one leaves no image instead of failing.
        assertNull(((BitmapResponsePart) parts.get(2)).getImage());
    }

    @Test
    public void batchResponseWithAQuotedBoundaryArrivingInPiecesKeepsItsParts() throws Exception {
        String response = "--R\r\nContent-Type: application/json\r\n\r\n{\"sessionId\":\"s1\"}"
                + "\r\n--R\r\nContent-Type: application/http\r\n\r\nHTTP/1.1 400 Bad Request\r\n\r\n"
                + "\r\n--R--\r\n";
        Map<String, List<String>> headers = Collections.singletonMap("Content-Type",
                Collections.singletonList("multipart/mixed; boundary=\"R\""));
        // The network hands the body over three bytes at a time, as the connection's buffered stream sees it.
        InputStream network = new FilterInputStream(new ByteArrayInputStream(response.getBytes(StandardCharsets.US_ASCII))) {
            @Override
            public int read(byte[] buffer, int offset, int length) throws IOException {
                return super.read(buffer, offset, Math.min(length, 3));
            }

            @Override
            public int available() {
                return 0;
            }
        };

        List<MimeResponsePart> parts = ((MultipartMimeResponsePart) MimeResponsePart.partWithContentTypeFromStream(headers,
                new BufferedInputStream(network))).getContent();

        assertEquals(2, parts.size());
        assertEquals("s1", ((JsonResponsePart) parts.get(0)).getContent().getString("sessionId"));
        assertEquals(400, ((HttpResponsePart) parts.get(1)).getStatusCode());
    }

    @Test
    public void sessionNamesUnknownToThisVersionAreReadAsUnknown() throws Exception {
        NFCSession nfcSession = DocumentFactory.createNfcSession(new JSONObject().put("verificationStatus",
                new JSONObject().put("HT", "PRESENT_SUCCEEDED").put("AA", "PRESENT_NEWER").put("AAReason", "NEWER_REASON")));
        assertEquals(VerificationStatus.Verdict.PRESENT_SUCCEEDED, nfcSession.getVerificationStatus().getHT());
        assertEquals(VerificationStatus.Verdict.UNKNOWN, nfcSession.getVerificationStatus().getAA());
        assertEquals(VerificationStatus.ReasonCode.UNKNOWN, nfcSession.getVerificationStatus().getAAReason());

        MRTDConnectorConfiguration configuration = new MRTDConnectorConfiguration().setBaseURL(new URL("https://localhost/"));
        // An OCR session of an unknown MRZ type is left out, as one without a type is.
        assertNull(DocumentFactory.createOcrSession(configuration, "s1", new JSONObject().put("mrz", "I<NLD").put("mrzType", "TD4")));
    }

    @Test
    public void challengeExpiresTwoMinutesBeforeServerExpiryOnTheServerClock() throws Exception {
        long now = System.currentTimeMillis();
        long skew = 300000; // the local clock runs five minutes ahead of the server
        JSONObject json = new JSONObject().put("sessionId", "s1").put("challenge", "AQIDBAUGBwg=");

        ActiveAuthenticationChallengeImpl soon = ActiveAuthenticationChallengeImpl.fromJSON(
                json.put("expiryTime", now - skew + 150000), skew);
        assertArrayEquals(new byte[]{1, 2, 3, 4, 5, 6, 7, 8}, soon.getChallenge());
        assertTrue(soon.isStale());
        assertFalse(soon.isExpired());
        assertTrue(ActiveAuthenticationChallengeImpl.fromJSON(json.put("expiryTime", now - skew + 100000), skew).isExpired());

        ActiveAuthenticationChallengeImpl fresh = ActiveAuthenticationChallengeImpl.fromJSON(json.put("expiryTime", now + 600000), 0);
        assertFalse(fresh.isStale());
        assertFalse(session(fresh).isExpired());
        assertTrue(session(ActiveAuthenticationChallengeImpl.fromJSON(json.put("expiryTime", now + 60000), 0)).isExpired());
    }

    @Test
    public void sessionJsonKeepsNestedConfigurationAndDates() throws Exception {
        ClientServerReadIDSession session = session(ActiveAuthenticationChallengeImpl.fromJSON(
                new JSONObject().put("sessionId", "s1").put("expiryTime", System.currentTimeMillis() + 600000), 0));
        Lib lib = new Lib();
        OCRConfiguration ocrConfiguration = new OCRConfiguration();
        ocrConfiguration.setDiligence(3);
        ocrConfiguration.setFocusMode("MACRO");
        lib.setOCRConfiguration(ocrConfiguration);
        MRTDConfiguration mrtdConfiguration = new MRTDConfiguration();
        mrtdConfiguration.setAAEnabled(false);
        mrtdConfiguration.setBACByDefaultEnabled(true);
        mrtdConfiguration.setNFCMinimalIsoDepTimeout(800);
        lib.setMRTDConfiguration(mrtdConfiguration);
        session.setLib(lib);

        ByteArrayOutputStream out = new ByteArrayOutputStream();
        session.writeContent(out);
        JSONObject sent = new JSONObject(out.toString("UTF-8")).getJSONObject("session");
        Lib echoed = DocumentFactory.createLib(sent.getJSONObject("lib"));

        assertEquals("s1", sent.getString("sessionId"));
        assertEquals(Integer.valueOf(3), echoed.getOCRConfiguration().getDiligence());
        assertEquals("MACRO", echoed.getOCRConfiguration().getFocusMode());
        assertEquals(Boolean.FALSE, echoed.getMRTDConfiguration().getAAEnabled());
        assertEquals(Boolean.TRUE, echoed.getMRTDConfiguration().getBACByDefaultEnabled());
        assertEquals(Integer.valueOf(800), echoed.getMRTDConfiguration().getNFCMinimalIsoDepTimeout());

        JSONObject dates = new JSONObject().put("offset", "2026-12-17T17:30:00.5+01:00").put("bad", "17-12-2026");
        assertEquals(1797525000500L, DateParser.parseDate(dates, "offset").getTime());
        assertNull(DateParser.parseDate(dates, "bad"));
        assertNull(DateParser.parseFullDate(dates, "missing"));
        try {
            DateParser.parseFullDate(dates, "bad");
            fail();
        } catch (JSONException expected) {
            // DocumentFactory skips the licence category on this
        }
    }

    @NonNull
    private static ClientServerReadIDSession session(@NonNull ActiveAuthenticationChallengeImpl challenge) throws Exception {
        MRTDConnectorConfiguration configuration = new MRTDConnectorConfiguration()
                .setBaseURL(new URL("https://localhost/odata/v1/ODataServlet/")).setAccessKey("key");
        return new ClientServerReadIDSession(RuntimeEnvironment.getApplication(), configuration,
                new ClientServerNFCSession(challenge, configuration));
    }

    @NonNull
    private static String write(@NonNull MimeRequestPart part) throws Exception {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        part.writeContent(out);
        return new String(out.toByteArray(), StandardCharsets.ISO_8859_1);
    }

    @NonNull
    private static MimeRequestPart jsonPart(@NonNull final String json) {
        return new MimeRequestPart() {
            @NonNull
            @Override
            public Map<String, String> getHeaders() {
                return Collections.singletonMap("Content-Type", "application/json");
            }

            @Override
            public void writeContent(@NonNull OutputStream outputStream) throws java.io.IOException {
                outputStream.write(json.getBytes(StandardCharsets.UTF_8));
            }
        };
    }
}
