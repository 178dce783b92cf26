/*
 * Turns a document-reading session into server requests and turns the server's replies back into
 * session objects. commit sends one multipart "$batch" request. Its first part is a POST of this
 * session's own JSON, written by getHeaders and writeContent, and any available front, back or MRZ
 * image streams follow as PUT parts. The reply's first part is then turned into either this
 * session or a fresh copy built by parseSession. The deprecated refresh reads the session back and
 * parses the single JSON reply the same way. commitStatus is the state shared across these calls:
 * it moves from UNCOMMITTED to SENDING, then to COMMITTED or back to UNCOMMITTED, and it decides
 * whether commit may run again and whether isExpired reports true.
 */
package nl.galtatia.iddoc.connector.model;

import android.content.Context;
import android.content.SharedPreferences;
import android.provider.Settings;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.io.OutputStreamWriter;
import java.io.Serializable;
import java.net.HttpURLConnection;
import java.net.MalformedURLException;
import java.net.URL;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.UUID;
import java.util.logging.Level;
import java.util.logging.Logger;

import nl.galtatia.iddoc.connector.api.Committable;
import nl.galtatia.iddoc.connector.api.CompletionHandler;
import nl.galtatia.iddoc.connector.api.ConnectorConfiguration;
import nl.galtatia.iddoc.connector.api.FacialCallback;
import nl.galtatia.iddoc.connector.data.VerifyToken;
import nl.galtatia.iddoc.connector.http.HttpException;
import nl.galtatia.iddoc.connector.http.HttpRequest;
import nl.galtatia.iddoc.connector.http.request.BinaryMimeRequestPart;
import nl.galtatia.iddoc.connector.http.request.HttpRequestPart;
import nl.galtatia.iddoc.connector.http.request.MimeRequestPart;
import nl.galtatia.iddoc.connector.http.request.MultipartMimeRequestPart;
import nl.galtatia.iddoc.connector.http.response.HttpResponsePart;
import nl.galtatia.iddoc.connector.http.response.JsonResponsePart;
import nl.galtatia.iddoc.connector.http.response.MimeResponsePart;
import nl.galtatia.iddoc.connector.http.response.MultipartMimeResponsePart;
import nl.galtatia.mrtd.model.App;
import nl.galtatia.mrtd.model.Chip;
import nl.galtatia.mrtd.model.ChipType;
import nl.galtatia.mrtd.model.DeviceInfo;
import nl.galtatia.mrtd.model.Dimension;
import nl.galtatia.mrtd.model.ExceptionLogItem;
import nl.galtatia.mrtd.model.Image;
import nl.galtatia.mrtd.model.Lib;
import nl.galtatia.mrtd.model.MRTDConfiguration;
import nl.galtatia.mrtd.model.NFC;
import nl.galtatia.mrtd.model.NFCPerformanceMetric;
import nl.galtatia.mrtd.model.NFCPerformanceMetrics;
import nl.galtatia.mrtd.model.NFCSession;
import nl.galtatia.mrtd.model.OCRConfiguration;
import nl.galtatia.mrtd.model.OCRSession;
import nl.galtatia.mrtd.model.ReadIDSession;
import nl.galtatia.mrtd.model.VIZSession;
import nl.galtatia.mrtd.util.ErrorHandler;
import nl.galtatia.mrtd.util.SuccessHandler;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * The class also implements MimeRequestPart and passes itself as the body of the "newSession"
 * part, so that part's content type and JSON come from getHeaders and writeContent below.
 */
public class ClientServerReadIDSession extends ReadIDSession implements Serializable, Committable, MimeRequestPart {

    /**
     * Receives the SEVERE entries for response-parsing failures, JSON serialization failures and
     * an unusable request URL.
     */
    private static final Logger logger = Logger.getLogger("nl.galtatia");

    /**
     * Written only by the constructors, commit and commit's two callbacks. It is inherited by
     * copies made in parseSession, so a copy parsed from a commit reply starts as COMMITTED.
     */
    private Committable.CommitStatus commitStatus;

    /**
     * Supplies the base URL that request paths resolve against. It also supplies the retry count
     * and wait period copied into the serialized MRTD configuration, and it is handed to the
     * verify-token poller and DocumentFactory.
     */
    private final ConnectorConfiguration connectorConfiguration;

    /**
     * Builds a fresh, uncommitted session around a finished NFC session. The session id comes from
     * that NFC session, so both refer to the same id. The instance id persists per installation
     * and the client id is the app's package name. The device id is the Android ID, which may be
     * null.
     */
    ClientServerReadIDSession(@NonNull final Context context, @NonNull ConnectorConfiguration connectorConfiguration, @NonNull ClientServerNFCSession nfcSession) {
        this.connectorConfiguration = connectorConfiguration;
        this.commitStatus = Committable.CommitStatus.UNCOMMITTED;
        this.setSessionId(nfcSession.getSessionId());
        this.setInstanceId(loadInstanceId(context));
        this.setClientId(context.getApplicationContext().getPackageName());
        this.setDeviceId(readAndroidId(context));
        this.setNFCSession(nfcSession);
    }

    /**
     * Copies only the configuration and the commit status; every session data field keeps the
     * default from ReadIDSession until parseSession fills it from JSON.
     */
    private ClientServerReadIDSession(@NonNull ClientServerReadIDSession clientServerReadIDSession) {
        this.connectorConfiguration = clientServerReadIDSession.getConnectorConfiguration();
        this.commitStatus = clientServerReadIDSession.getCommitStatus();
    }

    @NonNull
    private ConnectorConfiguration getConnectorConfiguration() {
        return this.connectorConfiguration;
    }

    /**
     * A ClientServerReadIDSession is not expired only if:
     * 1. its NFC session is a ClientServerNFCSession; AND
     * 2. the session has not been committed; AND
     * 3. the challenge is an ActiveAuthenticationChallenge; AND
     * 4. the AA challenge has not expired.
     * <p>
     *
     * @return true if this ClientServerReadIDSession is expired.
     */
    public boolean isExpired() {
        // A null NFC session fails the instanceof test and falls through to return true. For
        // example, an UNCOMMITTED session whose challenge is an unexpired
        // ActiveAuthenticationChallengeImpl makes the inner conjunction true, so the method
        // returns false; the same session once COMMITTED returns true.
        NFCSession nfcSession = getNFCSession();
        if (nfcSession instanceof ClientServerNFCSession) {
            ClientServerNFCSession cssn = (ClientServerNFCSession) nfcSession;
            return !(this.commitStatus != Committable.CommitStatus.COMMITTED
                    && cssn.challenge instanceof ActiveAuthenticationChallengeImpl
                    && !((ActiveAuthenticationChallengeImpl) cssn.challenge).isExpired());
        }
        return true;
    }

    /**
     * Hands this session and the configuration to VerifyTokenPoller; the result is delivered only
     * through the callback, not returned.
     */
    public void retrieveVerifyToken(@NonNull final FacialCallback callback) {
        VerifyTokenPoller.startVerifyTokenPolling(callback, this, connectorConfiguration);
    }

    /**
     * Validation polling uses only the given token and the configuration; nothing from this
     * session is passed along.
     */
    public void validateVerifyToken(@NonNull final FacialCallback callback, @NonNull final VerifyToken verifyToken) {
        VerifyTokenPoller.startValidationPolling(callback, verifyToken, this.connectorConfiguration);
    }

    @Override
    public void commit(@NonNull final CompletionHandler handler, @NonNull final ErrorHandler errorHandler) {
        // SENDING is rejected as well as COMMITTED, so a second call while a request is in flight
        // throws at once. After a failure the status is back to UNCOMMITTED and commit may be
        // called again.
        if (this.commitStatus == Committable.CommitStatus.SENDING || this.commitStatus == Committable.CommitStatus.COMMITTED) {
            throw new IllegalStateException("Session has already been committed!");
        }
        // Set before the request is built, so that a failure inside createRequest or execute can
        // be rolled back by the handlers below.
        this.commitStatus = Committable.CommitStatus.SENDING;
        try {
            // "$batch" resolves against the base URL, and the multipart is assembled from the
            // session's state at this moment, so setters called later do not reach the server.
            final HttpRequest request = createRequest("$batch", createMultipartPart());
            request.execute()
                    .andThen(new SuccessHandler() {
                        @Override
                        public void onSuccess(Object result) {
                            // Casts the result to MimeResponsePart; a result of any other type
                            // throws ClassCastException inside the callback, before commitStatus
                            // changes.
                            handleResponse((MimeResponsePart) result);
                        }

                        public void handleResponse(MimeResponsePart responsePart) {
                            // Any reply marks the session COMMITTED before its content is checked,
                            // so even an error status in the first batch part blocks a further
                            // commit.
                            commitStatus = Committable.CommitStatus.COMMITTED;
                            handleMultipartResponse(responsePart, handler, errorHandler);
                        }
                    }, new ErrorHandler() {
                        @Override
                        public void onError(Throwable throwable) {
                            // Transport failures reset the status so the caller can retry the same
                            // session.
                            commitStatus = Committable.CommitStatus.UNCOMMITTED;
                            errorHandler.onError(throwable);
                        }
                    });
        } catch (IOException e) {
            // An IOException thrown while building the request also resets the status, then
            // reaches the same error handler as asynchronous failures.
            this.commitStatus = Committable.CommitStatus.UNCOMMITTED;
            errorHandler.onError(e);
        }

    }

    /**
     * The context argument is ignored; this overload only forwards to the two-argument refresh.
     */
    @Deprecated
    public void refresh(@Nullable Context context, @NonNull final CompletionHandler handler, @NonNull final ErrorHandler errorHandler) {
        this.refresh(handler, errorHandler);
    }

    @SuppressWarnings("WeakerAccess")
    @Deprecated
    public void refresh(@NonNull final CompletionHandler handler, @NonNull final ErrorHandler errorHandler) {
        // The session id is inserted by plain text replacement, so id "abc" gives Sessions('abc').
        // A null id makes replace throw NullPointerException here, before the try block, and it
        // reaches the caller directly.
        String url = "Sessions('%sessionId%')".replace("%sessionId%", this.getSessionId());
        try {
            // No body part is passed. Unlike commit, failures go straight to errorHandler and
            // commitStatus is never touched.
            final HttpRequest request = createRequest(url, null);
            request.execute()
                    .andThen(new SuccessHandler() {
                        @Override
                        public void onSuccess(Object result) {
                            handleResponse((MimeResponsePart) result);
                        }

                        public void handleResponse(MimeResponsePart responsePart) {
                            handleJsonResponse(responsePart, handler, errorHandler);
                        }
                    }, errorHandler);
        } catch (IOException e) {
            errorHandler.onError(e);
        }
    }

    /**
     * Only the first batch part, the reply to the newSession POST, is inspected; replies to the
     * image PUTs are ignored. Each unexpected shape ends in exactly one errorHandler call, and a
     * usable reply ends in exactly one requestSucceeded call.
     */
    private void handleMultipartResponse(@NonNull MimeResponsePart responsePart, @NonNull CompletionHandler handler, @NonNull ErrorHandler errorHandler) {
        if (responsePart instanceof MultipartMimeResponsePart) {
            MultipartMimeResponsePart multipartResponse = (MultipartMimeResponsePart) responsePart;
            List<MimeResponsePart> content = multipartResponse.getContent();
            if (content.size() > 0) {
                MimeResponsePart part = content.get(0);
                if (part instanceof HttpResponsePart) {
                    HttpResponsePart httpContent = (HttpResponsePart) part;
                    MimeResponsePart mimeContent = httpContent.getContent();
                    // Status 201 with no body hands back this instance unchanged. Status 200 with
                    // no body is not JSON either, so it falls to the last branch and becomes
                    // HttpException(200, message).
                    if (mimeContent == null && httpContent.getStatusCode() == HttpURLConnection.HTTP_CREATED) {
                        handler.requestSucceeded(this);
                    } else if (mimeContent instanceof JsonResponsePart) {
                        JsonResponsePart jsonResponse = (JsonResponsePart) mimeContent;
                        try {
                            // The handler receives a new object from parseSession; this instance
                            // keeps its own data and only its commit status has changed.
                            handler.requestSucceeded(parseSession(jsonResponse.getContent()));
                        } catch (JSONException | IllegalArgumentException e) {
                            logger.log(Level.SEVERE, "Error parsing response: " + e.getMessage(), e);
                            errorHandler.onError(e);
                        }
                    } else {
                        errorHandler.onError(new HttpException(httpContent.getStatusCode(), httpContent.getResponseMessage()));
                    }
                } else {
                    errorHandler.onError(new IllegalArgumentException("Unexpected content in multipart response, expected wrapped HTTP response"));
                }
            } else {
                errorHandler.onError(new IllegalArgumentException("MultipartMimeResponsePart does not contain any MIME parts"));
            }
        } else {
            errorHandler.onError(new IllegalArgumentException("Response is not a MultipartMimeResponsePart"));
        }
    }

    /**
     * Expects the refresh reply to be a single JSON body rather than a multipart batch; a parse
     * failure is logged and reported, never thrown to the caller.
     */
    private void handleJsonResponse(@NonNull MimeResponsePart responsePart, @NonNull CompletionHandler handler, @NonNull ErrorHandler errorHandler) {
        if (responsePart instanceof JsonResponsePart) {
            JsonResponsePart jsonResponse = (JsonResponsePart) responsePart;
            try {
                JSONObject jsonSession = jsonResponse.getContent();
                handler.requestSucceeded(parseSession(jsonSession));
            } catch (JSONException | IllegalArgumentException e) {
                logger.log(Level.SEVERE, "Error parsing response: " + e.getMessage(), e);
                errorHandler.onError(e);
            }
        } else {
            errorHandler.onError(new IllegalArgumentException("Response is not a JsonResponsePart"));
        }
    }

    /**
     * Scalar ids are read through DocumentFactory.getString. Dates are set only when DateParser
     * returns non-null, so an absent date keeps the ReadIDSession default. Each nested object is
     * built only when optJSONObject finds a JSON object under its key; a missing key or a
     * non-object value leaves that part unset. A JSONException or IllegalArgumentException from
     * any step aborts the whole parse.
     */
    @NonNull
    private ClientServerReadIDSession parseSession(@NonNull JSONObject sessionJson) throws JSONException {
        ClientServerReadIDSession clientServerReadIDSession = new ClientServerReadIDSession(this);
        clientServerReadIDSession.setSessionId(DocumentFactory.getString(sessionJson, "sessionId"));
        clientServerReadIDSession.setInstanceId(DocumentFactory.getString(sessionJson, "instanceId"));
        clientServerReadIDSession.setClientId(DocumentFactory.getString(sessionJson, "clientId"));
        clientServerReadIDSession.setDeviceId(DocumentFactory.getString(sessionJson, "deviceId"));
        clientServerReadIDSession.setOpaqueId(DocumentFactory.getString(sessionJson, "opaqueId"));
        clientServerReadIDSession.setCustomerApplicationReference(DocumentFactory.getString(sessionJson, "customerApplicationReference"));

        Date creationDate = DateParser.parseDate(sessionJson, "creationDate");
        if (creationDate != null) {
            clientServerReadIDSession.setCreationDate(creationDate);
        }
        Date expiryDate = DateParser.parseDate(sessionJson, "expiryDate");
        if (expiryDate != null) {
            clientServerReadIDSession.setExpiryDate(expiryDate);
        }

        JSONObject documentContent = sessionJson.optJSONObject("documentContent");
        if (documentContent != null) {
            clientServerReadIDSession.setDocumentContent(DocumentFactory.createDocumentContent(this.getConnectorConfiguration(), documentContent));
        }
        JSONObject consolidatedIdentityData = sessionJson.optJSONObject("consolidatedIdentityData");
        if (consolidatedIdentityData != null) {
            clientServerReadIDSession.setConsolidatedIdentityData(DocumentFactory.createConsolidatedIdentityData(consolidatedIdentityData));
        }

        JSONObject vizSession = sessionJson.optJSONObject("vizSession");
        if (vizSession != null) {
            // The VIZ and OCR factories receive this instance's session id from getSessionId, not
            // the sessionId just read from sessionJson.
            clientServerReadIDSession.setVIZSession(DocumentFactory.createVizSession(this.getConnectorConfiguration(), this.getSessionId(), vizSession));
        }
        JSONObject ocrSession = sessionJson.optJSONObject("ocrSession");
        if (ocrSession != null) {
            clientServerReadIDSession.setOCRSession(DocumentFactory.createOcrSession(this.getConnectorConfiguration(), this.getSessionId(), ocrSession));
        }
        JSONObject nfcSession = sessionJson.optJSONObject("nfcSession");
        if (nfcSession != null) {
            clientServerReadIDSession.setNFCSession(DocumentFactory.createNfcSession(nfcSession));
        }

        JSONObject app = sessionJson.optJSONObject("app");
        if (app != null) {
            clientServerReadIDSession.setApp(DocumentFactory.createApp(app));
        }
        JSONObject chip = sessionJson.optJSONObject("chip");
        if (chip != null) {
            clientServerReadIDSession.setChip(DocumentFactory.createChip(chip));
        }
        JSONObject deviceInfo = sessionJson.optJSONObject("deviceInfo");
        if (deviceInfo != null) {
            clientServerReadIDSession.setDeviceInfo(DocumentFactory.createDeviceInfo(deviceInfo));
        }
        JSONObject lib = sessionJson.optJSONObject("lib");
        if (lib != null) {
            clientServerReadIDSession.setLib(DocumentFactory.createLib(lib));
        }

        return clientServerReadIDSession;
    }

    /**
     * Uses java.net.URL relative resolution. A base ending ".../api/" yields ".../api/$batch",
     * while a base ending ".../api" without the slash replaces the last segment and yields
     * ".../$batch".
     */
    @NonNull
    private HttpRequest createRequest(@NonNull String path, @Nullable MimeRequestPart multipartPart) throws IOException {
        URL requestUrl = this.getConnectorConfiguration().getBaseUrl();
        try {
            requestUrl = new URL(requestUrl, path);
        } catch (MalformedURLException e) {
            // On a malformed result the error is only logged, and requestUrl stays the bare base
            // URL, so the request still goes out to that address.
            logger.log(Level.SEVERE, "We should not be able to reach this point with a bad base URL", e);
        }
        // The HttpRequest constructor is what can throw the IOException declared here; both
        // callers catch it and report it through their error handler.
        return new HttpRequest(requestUrl, this.getConnectorConfiguration(), multipartPart);
    }

    @NonNull
    private MimeRequestPart createMultipartPart() {
        final MultipartMimeRequestPart multipart = new MultipartMimeRequestPart();
        multipart.append(new HttpRequestPart("POST", "newSession", this));

        VIZSession viz = this.getVIZSession();
        if (viz != null) {
            Image imageFront = viz.getFrontImage();
            if (imageFront != null) {
                InputStream is = imageFront.getImageData();
                if (is != null) {
                    // For session id "abc" this gives
                    // "Sessions('abc')/vizSession/frontImage/image".
                    String path = "Sessions('%sessionId%')/vizSession/frontImage/image".replace("%sessionId%", this.getSessionId());
                    multipart.append(new HttpRequestPart("PUT", path, new BinaryMimeRequestPart(is)));
                }
            }
            Image imageBack = viz.getBackImage();
            if (imageBack != null) {
                InputStream is = imageBack.getImageData();
                if (is != null) {
                    String path = "Sessions('%sessionId%')/vizSession/backImage/image".replace("%sessionId%", this.getSessionId());
                    multipart.append(new HttpRequestPart("PUT", path, new BinaryMimeRequestPart(is)));
                }
            }
        }

        OCRSession ocr = this.getOCRSession();
        if (ocr != null) {
            Image mrzImage = ocr.getMRZImage();
            if (mrzImage != null) {
                InputStream is = mrzImage.getImageData();
                if (is != null) {
                    String path = "Sessions('%sessionId%')/ocrSession/mrzImage/image".replace("%sessionId%", this.getSessionId());
                    multipart.append(new HttpRequestPart("PUT", path, new BinaryMimeRequestPart(is)));
                }
            }
        }

        return multipart;
    }

    @Nullable
    private static String readAndroidId(@NonNull Context context) {
        return Settings.Secure.getString(context.getContentResolver(),
                Settings.Secure.ANDROID_ID);
    }

    @Nullable
    private static String loadInstanceId(@NonNull Context applicationContext) {
        SharedPreferences preferences = applicationContext.getSharedPreferences("identifier", Context.MODE_PRIVATE);
        if (!preferences.contains("instanceId")) {
            SharedPreferences.Editor editor = preferences.edit();
            editor.putString("instanceId", UUID.randomUUID().toString());
            editor.apply();
        }
        return preferences.getString("instanceId", null);
    }

    @NonNull
    @Override
    public CommitStatus getCommitStatus() {
        return this.commitStatus;
    }

    ////
    // Implementation of MimeRequestPart
    ////

    @Override
    @NonNull
    public Map<String, String> getHeaders() {
        // A new map is built on every call, so callers may modify it; it carries no charset
        // parameter.
        Map<String, String> headers = new HashMap<>();
        headers.put("Content-Type", "application/json");
        return headers;
    }

    @Override
    public void writeContent(@NonNull OutputStream os) throws IOException {
        try {
            JSONObject sessionBody = new JSONObject();
            sessionBody.put("clientId", this.getClientId());
            sessionBody.put("deviceId", this.getDeviceId());
            sessionBody.put("instanceId", this.getInstanceId());
            sessionBody.put("sessionId", this.getSessionId());
            sessionBody.put("opaqueId", this.getOpaqueId());

            final NFCSession nfcSession = this.getNFCSession();
            // The NFC session writes its own fields through populateJSONObject; an NFC session of
            // any other type, or none, produces no "nfcSession" key.
            if (nfcSession instanceof ClientServerNFCSession) {
                JSONObject nfcSessionBody = new JSONObject();
                ((ClientServerNFCSession) nfcSession).populateJSONObject(nfcSessionBody);
                sessionBody.put("nfcSession", nfcSessionBody);
            }

            final OCRSession ocrSession = this.getOCRSession();
            if (ocrSession != null) {
                JSONObject ocrSessionBody = new JSONObject();
                ocrSessionBody.put("mrz", ocrSession.getMRZ());
                ocrSessionBody.put("mrzType", ocrSession.getMRZType().toString());
                sessionBody.put("ocrSession", ocrSessionBody);
            }

            final App app = this.getApp();
            if (app != null) {
                JSONObject appBody = new JSONObject();
                appBody.put("appVersion", app.getAppVersion());
                appBody.put("customerName", app.getCustomerName());
                appBody.put("packageName", app.getPackageName());
                appBody.put("timestamp", app.getTimestamp());
                sessionBody.put("app", appBody);
            }

            final Chip chip = this.getChip();
            if (chip != null) {
                JSONObject chipBody = new JSONObject();
                // With no chip type list the "chipTypes" key is omitted; null entries in the list
                // are skipped, so the array may be shorter than the list.
                if (chip.getChipTypes() != null) {
                    final JSONArray chipTypes = new JSONArray();
                    for (ChipType chipType : chip.getChipTypes()) {
                        if (chipType != null) {
                            chipTypes.put(chipType.toString());
                        }
                    }
                    chipBody.put("chipTypes", chipTypes);
                }
                chipBody.put("chipRead", chip.getChipRead());
                chipBody.put("timestamp", chip.getTimestamp());
                sessionBody.put("chip", chipBody);
            }

            final DeviceInfo deviceInfo = this.getDeviceInfo();
            if (deviceInfo != null) {
                JSONObject deviceInfoBody = new JSONObject();
                deviceInfoBody.put("brand", deviceInfo.getBrand());
                deviceInfoBody.put("extendedLengthApduSupported", deviceInfo.getExtendedLengthApduSupported());
                deviceInfoBody.put("manufacturer", deviceInfo.getManufacturer());
                deviceInfoBody.put("maxTransceiveLength", deviceInfo.getMaxTransceiveLength());
                deviceInfoBody.put("model", deviceInfo.getModel());
                deviceInfoBody.put("OSVersion", deviceInfo.getOSVersion());
                deviceInfoBody.put("platform", deviceInfo.getPlatform());
                deviceInfoBody.put("timestamp", deviceInfo.getTimestamp());
                sessionBody.put("deviceInfo", deviceInfoBody);
            }

            final Lib lib = this.getLib();
            if (lib != null) {
                JSONObject libBody = new JSONObject();
                libBody.put("coreVersion", lib.getCoreVersion());
                libBody.put("mobileCountryCode", lib.getMobileCountryCode());
                libBody.put("ocrVersion", lib.getOCRVersion());
                libBody.put("nfcVersion", lib.getNFCVersion());

                OCRConfiguration ocrConfiguration = lib.getOCRConfiguration();
                if (ocrConfiguration != null) {
                    JSONObject ocrConfigurationBody = new JSONObject();
                    ocrConfigurationBody.put("diligence", ocrConfiguration.getDiligence());
                    ocrConfigurationBody.put("focusMode", ocrConfiguration.getFocusMode());
                    ocrConfigurationBody.put("scaleMode", ocrConfiguration.getScaleMode());
                    ocrConfigurationBody.put("defaultCorrectnessCriterionUsed", ocrConfiguration.getDefaultCorrectnessCriterionUsed());
                    Set<Dimension> allowedSizes = ocrConfiguration.getAllowedSizes();
                    if (allowedSizes != null) {
                        JSONArray dimensions = new JSONArray();
                        for (Dimension d : allowedSizes) {
                            if (d != null) {
                                // Height comes first, so a size of height 1080 and width 1920 is
                                // sent as "1080x1920".
                                dimensions.put(d.getHeight() + "x" + d.getWidth());
                            }
                        }
                        ocrConfigurationBody.put("allowedSizes", dimensions);
                    }
                    ocrConfigurationBody.put("timestamp", ocrConfiguration.getTimestamp());
                    libBody.put("ocrConfiguration", ocrConfigurationBody);
                }

                MRTDConfiguration mrtdConfiguration = lib.getMRTDConfiguration();
                if (mrtdConfiguration != null) {
                    JSONObject mrtdConfigurationBody = new JSONObject();

                    if (mrtdConfiguration.getAllowedFIDs() != null) {
                        JSONArray allowedFIDs = new JSONArray();
                        // Each short file identifier is stored as a plain JSON number in iteration
                        // order.
                        for (short i : mrtdConfiguration.getAllowedFIDs()) {
                            allowedFIDs.put(i);
                        }
                        mrtdConfigurationBody.put("allowedFids", allowedFIDs);
                    }
                    mrtdConfigurationBody.put("AAEnabled", mrtdConfiguration.getAAEnabled());
                    mrtdConfigurationBody.put("BACByDefaultEnabled", mrtdConfiguration.getBACByDefaultEnabled());
                    // These three values come from the connector configuration rather than from
                    // mrtdConfiguration, so they describe where this request is sent.
                    mrtdConfigurationBody.put("clientServerBaseURL", this.getConnectorConfiguration().getBaseUrl());
                    mrtdConfigurationBody.put("clientServerHttpRetries", this.getConnectorConfiguration().getHttpRetries());
                    mrtdConfigurationBody.put("clientServerHttpWaitPeriod", this.getConnectorConfiguration().getHttpWaitPeriod());

                    mrtdConfigurationBody.put("CSCAKeyStoreTypeName", mrtdConfiguration.getCSCAKeyStoreTypeName());
                    mrtdConfigurationBody.put("debugModeEnabled", mrtdConfiguration.getDebugModeEnabled());
                    mrtdConfigurationBody.put("extendedLengthAPDUEnabled", mrtdConfiguration.getExtendedLengthAPDUEnabled());
                    mrtdConfigurationBody.put("DSCSEnabled", mrtdConfiguration.getDSCSEnabled());
                    mrtdConfigurationBody.put("EACCAEnabled", mrtdConfiguration.getEACCAEnabled());
                    // A null document type puts null, which removes the key, so the field is
                    // omitted rather than failing on toString.
                    mrtdConfigurationBody.put("documentType", mrtdConfiguration.getDocumentType() != null ? mrtdConfiguration.getDocumentType().toString() : null);
                    mrtdConfigurationBody.put("extendedLengthMaxBufferBlockSize", mrtdConfiguration.getExtendedLengthMaxBufferBlockSize());
                    mrtdConfigurationBody.put("NFCReaderModePresenceCheckDelay", mrtdConfiguration.getNFCReaderModePresenceCheckDelay());
                    mrtdConfigurationBody.put("PACEEnabled", mrtdConfiguration.getPACEEnabled());
                    mrtdConfigurationBody.put("NFCMinimalIsoDepTimeout", mrtdConfiguration.getNFCMinimalIsoDepTimeout());
                    mrtdConfigurationBody.put("timestamp", mrtdConfiguration.getTimestamp());
                    libBody.put("mrtdConfiguration", mrtdConfigurationBody);
                }
                libBody.put("timestamp", lib.getTimestamp());
                sessionBody.put("lib", libBody);
            }

            // NFC object
            sessionBody.put("NFC", toJSON(this.getNFC()));

            // Exceptions object
            sessionBody.put("exceptions", toJSON(this.getExceptions()));

            JSONObject request = new JSONObject();
            request.put("session", sessionBody);

            // Uses the platform default charset, UTF-8 on Android. The writer is flushed but not
            // closed, which leaves the underlying stream open for the multipart writer to
            // continue.
            OutputStreamWriter writer = new OutputStreamWriter(os);
            writer.write(request.toString());
            writer.flush();

        } catch (JSONException e) {
            logger.log(Level.SEVERE, "Unable to serialize to JSON", e);
            throw new IOException("Error writing JSON", e);
        }
    }

    @Nullable
    public static JSONObject toJSON(@Nullable NFC nfc) throws JSONException {
        if (nfc == null) {
            return null;
        }
        JSONObject nfcBody = new JSONObject();
        DateParser.putValue(nfcBody, "timestamp", nfc.getTimestamp());
        DateParser.putValue(nfcBody, "findTime", nfc.getFindTime());
        DateParser.putValue(nfcBody, "nfcPerformanceMetrics", toJSON(nfc.getNfcPerformanceMetrics()));
        DateParser.putValue(nfcBody, "NFCTypeA", nfc.getNFCTypeA());
        DateParser.putValue(nfcBody, "NFCTypeB", nfc.getNFCTypeB());
        DateParser.putValue(nfcBody, "readTime", nfc.getReadTime());
        DateParser.putValue(nfcBody, "tagLostTimestamps", DateParser.toJsonArray(nfc.getTagLostTimestamps()));
        DateParser.putValue(nfcBody, "tagFoundTimestamps", DateParser.toJsonArray(nfc.getTagFoundTimestamps()));
        DateParser.putValue(nfcBody, "tagTechnology", DateParser.toJsonArray(nfc.getTagTechnology()));

        return nfcBody;
    }

    @Nullable
    public static JSONObject toJSON(@Nullable NFCPerformanceMetrics nfcPerformanceMetrics) throws JSONException {
        if (nfcPerformanceMetrics == null) {
            return null;
        }
        JSONObject body = new JSONObject();
        DateParser.putValue(body, "accessControl", toJSON(nfcPerformanceMetrics.getAccessControl()));
        DateParser.putValue(body, "document", toJSON(nfcPerformanceMetrics.getDocument()));
        DateParser.putValue(body, "ldsBuffering", toJSON(nfcPerformanceMetrics.getLdsBuffering()));
        DateParser.putValue(body, "verification", toJSON(nfcPerformanceMetrics.getVerification()));
        return body;
    }

    @Nullable
    public static JSONObject toJSON(@Nullable NFCPerformanceMetric nfcPerformanceMetric) throws JSONException {
        if (nfcPerformanceMetric == null) {
            return null;
        }
        JSONObject body = new JSONObject();
        body.put("apduEventCount", nfcPerformanceMetric.getApduEventCount());
        body.put("bytesReceived", nfcPerformanceMetric.getBytesReceived());
        body.put("bytesSent", nfcPerformanceMetric.getBytesSent());
        body.put("duration", nfcPerformanceMetric.getDuration());
        body.put("maxCommandAPDUSize", nfcPerformanceMetric.getMaxCommandAPDUSize());
        body.put("maxResponseAPDUSize", nfcPerformanceMetric.getMaxResponseAPDUSize());
        DateParser.putValue(body, "readerStatus", nfcPerformanceMetric.getReaderStatus());
        return body;
    }

    @Nullable
    public static JSONArray toJSON(@Nullable List<ExceptionLogItem> exceptionLogItems) throws JSONException {
        if (exceptionLogItems == null || exceptionLogItems.isEmpty()) {
            return null;
        }
        final JSONArray exceptions = new JSONArray();
        for (ExceptionLogItem exceptionLogItem : exceptionLogItems) {
            JSONObject exceptionLogItemBody = new JSONObject();
            DateParser.putValue(exceptionLogItemBody, "level", exceptionLogItem.getLevel());
            DateParser.putValue(exceptionLogItemBody, "category", exceptionLogItem.getCategory());
            DateParser.putValue(exceptionLogItemBody, "message", exceptionLogItem.getMessage());
            DateParser.putValue(exceptionLogItemBody, "stackTrace", exceptionLogItem.getStackTrace());
            DateParser.putValue(exceptionLogItemBody, "timestamp", exceptionLogItem.getTimestamp());
            exceptions.put(exceptionLogItemBody);
        }
        return exceptions;
    }

}
