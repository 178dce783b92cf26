/*
 * Builds the HTTP request that asks the server for blinded chip authentication parameters, and
 * turns the JSON reply into a challenge object. createHttpRequest sends the session id and the
 * Base64 DG14 contents as a JSON body. fromMimeResponsePart reads keyId, oid, the PCD public key
 * and the challenge from the response part, Base64-decoding each. The resulting object only holds
 * these four values for its getters.
 */
package nl.galtatia.iddoc.connector.model;

import android.util.Base64;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import java.io.IOException;
import java.io.OutputStream;
import java.io.OutputStreamWriter;
import java.math.BigInteger;
import java.net.MalformedURLException;
import java.net.URL;
import java.util.HashMap;
import java.util.Map;
import java.util.logging.Level;
import java.util.logging.Logger;

import nl.galtatia.iddoc.connector.api.ChipAuthenticationChallenge;
import nl.galtatia.iddoc.connector.api.ConnectorConfiguration;
import nl.galtatia.iddoc.connector.http.HttpRequest;
import nl.galtatia.iddoc.connector.http.request.MimeRequestPart;
import nl.galtatia.iddoc.connector.http.response.JsonResponsePart;
import nl.galtatia.iddoc.connector.http.response.MimeResponsePart;

import org.jmrtd.Util;
import org.json.JSONException;
import org.json.JSONObject;

public class ChipAuthenticationChallengeImpl implements ChipAuthenticationChallenge {
    private static final Logger logger = Logger.getLogger("nl.galtatia");

    /**
     * Null when the server reports keyless mode.
     */
    private BigInteger keyId;
    private String oid;
    private byte[] ephemeralPublicKey;
    private byte[] challenge;

    public ChipAuthenticationChallengeImpl(BigInteger keyId, String oid, byte[] ephemeralPublicKey, byte[] challenge) {
        this.keyId = keyId;
        this.oid = oid;
        this.ephemeralPublicKey = ephemeralPublicKey;
        this.challenge = challenge;
    }

    /**
     * @return the keyId
     */
    @Override
    public BigInteger getKeyId() {
        return keyId;
    }

    /**
     * @return the oid
     */
    @Override
    public String getOid() {
        return oid;
    }

    /**
     * @return the ephemeralPublicKey
     */
    @Override
    public byte[] getEphemeralPublicKey() {
        return ephemeralPublicKey;
    }

    /**
     * @return the challenge
     */
    @Override
    public byte[] getChallenge() {
        return challenge;
    }

    @Override
    public String toString() {
        return "Params [keyId: " + keyId + ", oid: " + oid + ", ephemeralPublicKey: "
                + ephemeralPublicKey + ", challenge: " + challenge + "]";
    }

    @NonNull
    public static HttpRequest createHttpRequest(@NonNull final ConnectorConfiguration configuration, final String sessionId,
                                                final byte[] dg14Contents) throws IOException {
        // The endpoint name is resolved relative to the base URL, so the base path must end with a
        // slash to keep its last segment. A base path of /api/ gives /api/getBlindedCAParameters,
        // while /api gives /getBlindedCAParameters.
        URL url = configuration.getBaseUrl();
        try {
            url = new URL(url, "getBlindedCAParameters");
        } catch (MalformedURLException e) {
            // If resolution fails, the request is still built, aimed at the unchanged base URL.
            logger.log(Level.SEVERE, "We should not be able to reach this point with a bad base URL", e);
        }

        MimeRequestPart requestPart = new MimeRequestPart() {
            @Override
            @NonNull
            public Map<String, String> getHeaders() {
                Map<String, String> headers = new HashMap<String, String>();
                headers.put("Content-Type", "application/json");
                return headers;
            }

            @Override
            public void writeContent(@NonNull OutputStream out) throws IOException {
                JSONObject request = null;
                try {
                    request = new JSONObject();
                    request.put("sessionId", sessionId);
                    // NO_WRAP keeps the Base64 text on one line, with no line breaks inside the
                    // JSON string.
                    request.put("dg14Contents", Base64.encodeToString(dg14Contents, Base64.NO_WRAP));

                    // The writer uses the platform default charset and is flushed but not closed,
                    // which leaves the output stream open for the caller that owns it.
                    OutputStreamWriter writer = new OutputStreamWriter(out);
                    writer.write(request.toString());
                    writer.flush();
                } catch (JSONException e) {
                    logger.log(Level.SEVERE, "Unable to serialize to JSON", e);
                    // Serialization failures are rethrown as IOException so they surface through
                    // the writeContent contract.
                    throw new IOException("Error writing JSON", e);
                }
            }
        };

        HttpRequest request = new HttpRequest(url, configuration, requestPart);
        return request;
    }

    @Nullable
    public static ChipAuthenticationChallengeImpl fromMimeResponsePart(MimeResponsePart part) {
        // The part must be a JsonResponsePart, because the cast throws for any other type. Only
        // JSONException is turned into a null result.
        JSONObject responseObj = ((JsonResponsePart) part).getContent();

        try {
            String keyId = responseObj.getString("keyId");
            if ("null".equals(keyId)) {
                keyId = null; // The server signals keyless mode with the string "null"
            }
            String oid = responseObj.getString("oid");
            String pcdPublicKeyBytes = responseObj.getString("pcdPublicKeyBytes");
            String encodedChallenge = responseObj.getString("challengeBytes");

            // A non-null keyId is Base64-decoded and its octet string is converted to a BigInteger
            // by os2i. A missing field throws JSONException above, which yields null.
            return new ChipAuthenticationChallengeImpl(
                    keyId != null ? Util.os2i(Base64.decode(keyId, Base64.DEFAULT)) : null,
                    oid,
                    Base64.decode(pcdPublicKeyBytes, Base64.DEFAULT),
                    Base64.decode(encodedChallenge, Base64.DEFAULT));
        } catch (JSONException e) {
            logger.log(Level.WARNING, "Invalid JSON received", e);
            return null;
        }

    }
}
