/*
 * Collects the results of one NFC read of an identity document and turns them into JSON, within a
 * session tied to a server-issued active-authentication challenge. populateJSONObject builds the
 * upload body by calling the private builders for access control, verification and file data; each
 * builder Base64-encodes its byte fields without line breaks. The same object also obtains the
 * chip-authentication challenge. requestCAChallenge starts an HTTP request and keeps its future in
 * pendingCaRequest, and getCAChallenge waits a bounded time on that future. The challenge object
 * supplies both the session id and the active-authentication nonce.
 */
package nl.galtatia.iddoc.connector.model;

import android.util.Base64;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import java.io.IOException;
import java.util.concurrent.ExecutionException;
import java.util.concurrent.FutureTask;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.TimeoutException;
import java.util.logging.Level;
import java.util.logging.Logger;

import nl.galtatia.iddoc.connector.api.ActiveAuthenticationChallenge;
import nl.galtatia.iddoc.connector.api.ConnectorConfiguration;
import nl.galtatia.iddoc.connector.data.ActiveAuthenticationChallengeProvider;
import nl.galtatia.iddoc.connector.data.ChipAuthenticationChallengeProvider;
import nl.galtatia.iddoc.connector.http.response.MimeResponsePart;
import nl.galtatia.mrtd.model.AccessControlStatus;
import nl.galtatia.mrtd.model.ActiveAuthenticationResult;
import nl.galtatia.mrtd.model.CAResult;
import nl.galtatia.mrtd.model.NFCFile;
import nl.galtatia.mrtd.model.NFCSession;
import nl.galtatia.mrtd.model.VerificationStatus;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class ClientServerNFCSession extends NFCSession implements ActiveAuthenticationChallengeProvider, ChipAuthenticationChallengeProvider {
    private static final Logger LOG = Logger.getLogger("nl.galtatia");
    private final ConnectorConfiguration configuration;
    /**
     * Null until a request has been built. It is kept after completion so later calls reuse its
     * result, and it is replaced only when the earlier request ended with an exception.
     */
    private FutureTask<MimeResponsePart> pendingCaRequest = null;

    /**
     * The single source of both the session id and the AA challenge bytes, so both always belong
     * to the same server session.
     */
    ActiveAuthenticationChallenge challenge;


    protected ClientServerNFCSession(@NonNull ActiveAuthenticationChallenge challenge, ConnectorConfiguration configuration) {
        this.challenge = challenge;
        this.configuration = configuration;
        // Runs the inherited resetNFCSessionData only after both fields are stored.
        resetNFCSessionData();
    }

    @NonNull
    public String getSessionId() {
        return challenge.getSessionId();
    }

    @Override
    public byte[] getAAChallenge() {
        return this.challenge.getChallenge();
    }

    /**
     * Files with null content are skipped, so unread files are left out rather than sent as null.
     * Each entry is {fid, data}, and data for the bytes {1,2,3} becomes "AQID".
     */
    @NonNull
    private JSONArray filesJson() throws JSONException {
        JSONArray filesJson = new JSONArray();
        for (NFCFile nfcFile : getData()) {
            if (nfcFile.getContent() == null) continue;
            JSONObject fileJson = new JSONObject();
            // NO_WRAP keeps newlines out of the encoded string that goes into the JSON value.
            String data = Base64.encodeToString(nfcFile.getContent(), Base64.NO_WRAP);
            fileJson.put("fid", nfcFile.getFid());
            fileJson.put("data", data);
            filesJson.put(fileJson);
        }
        return filesJson;
    }

    /**
     * A key is written only when its value is non-null. A missing status, or a status whose fields
     * are all null, yields {}.
     */
    @NonNull
    private JSONObject accessControlJson() throws JSONException {
        JSONObject accessControlStatusJson = new JSONObject();
        AccessControlStatus accessControlStatus = getAccessControlStatus();

        if (accessControlStatus != null) {
            if (accessControlStatus.getBAC() != null) {
                accessControlStatusJson.put("BAC", accessControlStatus.getBAC().name());
            }

            if (accessControlStatus.getBACReason() != null) {
                accessControlStatusJson.put("BACReason", accessControlStatus.getBACReason().name());
            }

            if (accessControlStatus.getPACE() != null) {
                accessControlStatusJson.put("PACE", accessControlStatus.getPACE().name());
            }

            if (accessControlStatus.getPACEReason() != null) {
                accessControlStatusJson.put("PACEReason", accessControlStatus.getPACEReason().name());
            }

            if (accessControlStatus.getEACTA() != null) {
                accessControlStatusJson.put("EACTA", accessControlStatus.getEACTA().name());
            }

            if (accessControlStatus.getEACTAReason() != null) {
                accessControlStatusJson.put("EACTAReason", accessControlStatus.getEACTAReason().name());
            }
        }
        return accessControlStatusJson;
    }

    @NonNull
    private JSONObject verificationJson() throws JSONException {
        JSONObject verificationJson = new JSONObject();
        VerificationStatus verificationStatus = getVerificationStatus();

        if (verificationStatus != null) {
            verificationJson.put("AA", verificationStatus.getAA().name());
            verificationJson.put("AAReason", verificationStatus.getAAReason().name());
            verificationJson.put("DS", verificationStatus.getDS().name());
            verificationJson.put("DSReason", verificationStatus.getDSReason().name());
            verificationJson.put("CS", verificationStatus.getCS().name());
            verificationJson.put("CSReason", verificationStatus.getCSReason().name());
            verificationJson.put("HT", verificationStatus.getHT().name());
            verificationJson.put("HTReason", verificationStatus.getHTReason().name());
            verificationJson.put("AAResult", aaResultJson(verificationStatus));
            verificationJson.put("CAResult", caResultJson(verificationStatus));
        }
        return verificationJson;
    }

    @NonNull
    private JSONObject aaResultJson(@NonNull VerificationStatus verificationStatus) throws JSONException {
        JSONObject jsonObject = new JSONObject();
        ActiveAuthenticationResult result = verificationStatus.getAAResult();
        if (result != null && result.getResponse() != null) {
            String response = Base64.encodeToString(result.getResponse(), Base64.NO_WRAP);
            jsonObject.put("response", response);
        }
        return jsonObject;
    }

    @NonNull
    private JSONObject caResultJson(@NonNull VerificationStatus verificationStatus) throws JSONException {
        JSONObject jsonObject = new JSONObject();
        CAResult caResult = verificationStatus.getEACCAResult();
        if (caResult != null) {
            jsonObject.put("keyId",
                    caResult.getKeyId() == null
                            ? null
                            : Base64.encodeToString(caResult.getKeyId().toByteArray(), Base64.NO_WRAP));
            jsonObject.put("pcdPublicKeyBytes",
                    caResult.getPcdPublicKey() == null
                            ? null
                            : Base64.encodeToString(caResult.getPcdPublicKey().getEncoded(), Base64.NO_WRAP));
            jsonObject.put("oid", caResult.getOid());
            jsonObject.put("encryptedResponseBytes",
                    caResult.getEncryptedResponse() == null
                            ? null
                            : Base64.encodeToString(caResult.getEncryptedResponse().getBytes(), Base64.NO_WRAP));
        }
        return jsonObject;
    }

    /**
     * Writes the top-level keys documentType, accessControlStatus, verificationStatus, data and
     * features. documentType is written only for the two handled enum values, and features only
     * when the list is non-null.
     */
    protected void populateJSONObject(@NonNull JSONObject output) throws JSONException {
        if (getDocumentType() != null) {
            switch (getDocumentType()) {
                case ICAO_MRTD:
                    output.put("documentType", "ICAO_MRTD");
                    break;
                case EU_EDL:
                    output.put("documentType", "EU_EDL");
                    break;
            }
        }
        JSONObject accessControlJson = accessControlJson();
        output.put("accessControlStatus", accessControlJson);

        JSONObject verificationJson = verificationJson();
        output.put("verificationStatus", verificationJson);

        JSONArray filesJson = filesJson();
        output.put("data", filesJson);

        if (getFeatures() != null) {
            JSONArray featureArray = new JSONArray();
            for (String feature : getFeatures())
                featureArray.put(feature);
            output.put("features", featureArray);
        }
    }

    @Override
    public void requestCAChallenge(@NonNull byte[] dg14Contents) {
        if (pendingCaRequest != null) {
            boolean requestFailed = false;
            if (pendingCaRequest.isDone()) {
                try {
                    // On a finished future get returns at once, so this call only probes whether
                    // the request failed.
                    pendingCaRequest.get();
                } catch (ExecutionException e) {
                    requestFailed = true;
                } catch (InterruptedException e) {
                    // Don't care
                }
            }
            if (!requestFailed) {
                LOG.info("Ignoring request for EAC-CA parameters. Request is already pending.");
                return;
            }
        }
        try {
            // If building the request throws IOException, pendingCaRequest keeps its previous
            // value, which may be null or a failed future.
            pendingCaRequest = ChipAuthenticationChallengeImpl.createHttpRequest(configuration, getSessionId(), dg14Contents).execute();
        } catch (IOException e) {
            LOG.info("Ignoring request for EAC-CA parameters. Request could not be constructed!");
        }
    }

    @Override
    @Nullable
    public ChipAuthenticationChallengeImpl getCAChallenge(@NonNull byte[] dg14Contents) {
        if (pendingCaRequest == null) {
            requestCAChallenge(dg14Contents);
        }

        if (pendingCaRequest != null) {
            try {
                // The wait is capped at 2,000 ms. A completed future returns its stored value
                // again, so repeated calls parse the same response.
                MimeResponsePart result = pendingCaRequest.get(2_000L, TimeUnit.MILLISECONDS);
                return ChipAuthenticationChallengeImpl.fromMimeResponsePart(result);
            } catch (InterruptedException e) {
                LOG.log(Level.WARNING, "Request for BlindedCAParameters was interrupted!", e);
            } catch (TimeoutException e) {
                LOG.log(Level.WARNING, "Request for BlindedCAParameters timed out!", e);
            } catch (ExecutionException e) {
                LOG.log(Level.WARNING, "Request for BlindedCAParameters has thrown an exception!", e);
            }
        }

        return null;
    }
}
