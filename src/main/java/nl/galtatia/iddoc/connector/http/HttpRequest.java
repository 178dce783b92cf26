/*
 * Sends one HTTPS request per instance to the connector API and returns the response as a MIME
 * part. The constructor does all the setup: it opens the connection, sets timeouts, picks POST
 * when a body part is given and GET otherwise, then adds the authentication header chosen by the
 * configuration, Accept, fixed version headers and the part's own headers. execute then runs the
 * send on a shared thread pool, writes the body, and turns 200 or 201 into a MimeResponsePart and
 * any other status into HttpException. Static state is shared by all instances: the socket
 * factory, the pool and a process-wide cookie manager. setupPinning must run before requests are
 * constructed for them to use the pinned certificates.
 */
package nl.galtatia.iddoc.connector.http;

import android.content.Context;
import android.util.Base64;
import android.util.Log;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.annotation.RawRes;

import java.io.BufferedInputStream;
import java.io.BufferedOutputStream;
import java.io.ByteArrayInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.CookieHandler;
import java.net.CookieManager;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLConnection;
import java.nio.charset.StandardCharsets;
import java.security.KeyManagementException;
import java.security.KeyStore;
import java.security.KeyStoreException;
import java.security.NoSuchAlgorithmException;
import java.security.cert.Certificate;
import java.security.cert.CertificateException;
import java.security.cert.CertificateFactory;
import java.util.Collection;
import java.util.Map;
import java.util.concurrent.Callable;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

import javax.net.ssl.HttpsURLConnection;
import javax.net.ssl.SSLContext;
import javax.net.ssl.SSLSocketFactory;
import javax.net.ssl.TrustManagerFactory;

import nl.galtatia.iddoc.connector.api.ConnectorConfiguration;
import nl.galtatia.iddoc.connector.api.OAuthTokenFactory;
import nl.galtatia.iddoc.connector.http.request.MimeRequestPart;
import nl.galtatia.iddoc.connector.http.response.MimeResponsePart;
import nl.galtatia.iddoc.connector.http.util.CompletableFutureTask;

import org.json.JSONException;
import org.json.JSONObject;

public class HttpRequest {
    private static final String TAG = HttpRequest.class.getCanonicalName();
    /**
     * Read when each request is constructed, so replacing it in setupPinning affects only requests
     * built afterwards. If the static construction below fails, the error is only logged and the
     * field stays null.
     */
    private static SSLSocketFactory socketFactory;
    private static final ExecutorService executor;

    static {
        try {
            socketFactory = new TlsSocketFactory();
        } catch (KeyManagementException | NoSuchAlgorithmException e) {
            Log.e(TAG, "Exception setting up TLS socket factory", e);
        }
        // A cached pool reuses idle threads and starts new ones as needed, so concurrent execute
        // calls do not wait behind each other.
        executor = Executors.newCachedThreadPool();
        // Installs a process-wide cookie manager. Cookies set by a response are then stored and
        // sent again on later HttpURLConnection requests to the same host, including those made
        // elsewhere in the process.
        CookieHandler.setDefault(new CookieManager());
    }

    /**
     * Builds a keystore from every X.509 certificate in the stream, derives trust managers from
     * it, and wraps an SSL context using them in a new shared socket factory. For example, a PEM
     * bundle with two certificates gives entries "ca0" and "ca1". Each failure is rethrown as
     * CertificateException, and the shared factory is assigned only after all steps succeed, so a
     * failure leaves the earlier factory in effect.
     */
    public static final void setupPinning(@NonNull InputStream input) throws CertificateException {
        Collection<? extends Certificate> certificates;
        try {
            certificates = CertificateFactory.getInstance("X.509").generateCertificates(input);
        } finally {
            // A close failure is only logged.
            try {
                input.close();
            } catch (IOException e) {
                Log.w(TAG, "Unable to close certificate stream", e);
            }
        }
        // A trust store with no entries would match no server, so an empty input is rejected here.
        if (certificates.isEmpty()) {
            throw new CertificateException("Input does not contain any certificates");
        }
        KeyStore keyStore;
        String ksType = KeyStore.getDefaultType();
        try {
            keyStore = KeyStore.getInstance(ksType);
        } catch (KeyStoreException e) {
            Log.wtf(TAG, "Error getting instance of default keystore type, should never happen", e);
            throw new CertificateException("Error getting instance of default keystore type", e);
        }
        try {
            // Loading with null creates an empty keystore; a KeyStore must be loaded before
            // entries are added, or setCertificateEntry throws KeyStoreException.
            keyStore.load(null, null);
        } catch (NoSuchAlgorithmException | IOException e) {
            Log.wtf(TAG, "Error initializing keystore, should never happen", e);
            throw new CertificateException("Error initializing keystore", e);
        }

        int ix=0;
        for (Certificate cert : certificates) {
            try {
                // The post-increment gives each certificate a distinct alias starting at "ca0", so
                // no entry overwrites another.
                keyStore.setCertificateEntry("ca" + ix++, cert);
            } catch (KeyStoreException e) {
                Log.wtf(TAG, "Error initializing keystore, should never happen", e);
                throw new CertificateException("Error initializing keystore", e);
            }
        }

        String algorithm = TrustManagerFactory.getDefaultAlgorithm();
        TrustManagerFactory tmf;
        try {
            tmf = TrustManagerFactory.getInstance(algorithm);
        } catch (NoSuchAlgorithmException e) {
            Log.wtf(TAG, "Error initializing TrustManagerFactory with default algorithm, should never happen", e);
            throw new CertificateException("Error initializing TrustManagerFactory with default algorithm", e);
        }
        try {
            // The resulting trust managers accept only server chains that lead to a certificate in
            // this keystore, not to the platform's default trust anchors.
            tmf.init(keyStore);
        } catch (KeyStoreException e) {
            Log.e(TAG, "Error initializing TrustManagerFactory with keystore", e);
            throw new CertificateException("Error initializing TrustManagerFactory with keystore", e);
        }

        SSLContext context;
        try {
            context = SSLContext.getInstance("TLS");
        } catch (NoSuchAlgorithmException e) {
            Log.e(TAG, "Error acquiring SSL context", e);
            throw new CertificateException("Error acquiring SSL context", e);
        }

        try {
            // Null key managers mean no client certificate is offered, and a null random source
            // lets the platform pick its default.
            context.init(null, tmf.getTrustManagers(), null);
        } catch (KeyManagementException e) {
            Log.e(TAG, "Error initializing SSL context", e);
            throw new CertificateException("Error initializing SSL context", e);
        }

        try {
            // Wrapping the pinned context keeps the same protocol restriction that the default
            // factory applies.
            socketFactory = new TlsSocketFactory(context);
        } catch (KeyManagementException | NoSuchAlgorithmException e) {
            Log.e(TAG, "Error initializing SSL socket factory", e);
            throw new CertificateException("Error initializing SSL socket factory", e);
        }
    }

    public static final void setupPinning(@NonNull String pem) throws CertificateException {
        // getBytes uses the platform default charset; PEM text is ASCII, so the charset does not
        // change its bytes.
        setupPinning(new ByteArrayInputStream(pem.getBytes()));
    }

    public static final void setupPinning(@NonNull Context context, @RawRes int resource) throws CertificateException {
        // The stream overload closes the opened resource stream once it has parsed it.
        setupPinning(context.getResources().openRawResource(resource));
    }

    public static final String HTTP_METHOD_GET = "GET";
    public static final String HTTP_METHOD_POST = "POST";
    public static final String HTTP_METHOD_PUT = "PUT";
    public static final String HTTP_VERSION = "HTTP/1.1";
    public static final String HTTP_NEWLINE = "\r\n";
    public static final String HTTP_HEADER_CONTENT_TYPE = "Content-Type";
    public static final String HTTP_HEADER_CONTENT_LENGTH = "Content-Length";
    public static final String HTTP_HEADER_ACCEPT = "Accept";
    public static final String HTTP_HEADER_GALTATIA_DATE = "X-Galtatia-Date";

    public static final String CONTENT_TYPE_JSON = "application/json";
    public static final String CONTENT_TYPE_MULTIPART_MIXED = "multipart/mixed";
    public static final String CONTENT_TYPE_JPG = "image/jpeg";
    public static final String CONTENT_TYPE_JPEG2000 = "image/jp2";
    public static final String CONTENT_TYPE_JPEG2000_ALT = "image/jpeg2000";
    public static final String CONTENT_TYPE_PNG = "image/png";
    public static final String CONTENT_TYPE_BINARY = "application/octet-stream";

    public static final String CONTENT_TYPE_HTTP = "application/http";


    private final HttpURLConnection connection;
    private final MimeRequestPart part;

    public HttpRequest(@NonNull URL url, @NonNull ConnectorConfiguration configuration) throws IOException {
        this(url, configuration, (MimeRequestPart)null);
    }

    public HttpRequest(@NonNull URL url, @NonNull ConnectorConfiguration configuration, @Nullable MimeRequestPart part) throws IOException {
        this(url, configuration, part, null);
    }

    public HttpRequest(@NonNull URL url, @NonNull ConnectorConfiguration configuration, @Nullable String[] acceptTypes) throws IOException {
        this(url, configuration, null, acceptTypes);
    }

    /**
     * All configuration happens here and execute only sends; opening the URLConnection does not
     * contact the server yet.
     */
    private HttpRequest(@NonNull URL url, @NonNull ConnectorConfiguration configuration, @Nullable MimeRequestPart part, @Nullable String[] acceptTypes) throws IOException {
        this.part = part;
        URLConnection connection = url.openConnection();
        boolean https = connection instanceof HttpsURLConnection;
        if (!https) {
            // A non-HTTPS URL is refused here even if it did not pass through setBaseURL.
            throw new IllegalArgumentException("Only HTTPS allowed");
        }
        // Use our own socket factory, which restricts the enabled protocols to TLSv1.1 and TLSv1.2
        if (https) {
            ((HttpsURLConnection) connection).setSSLSocketFactory(socketFactory);
        }
        this.connection = (HttpURLConnection) connection;
        // Timeouts are 10 seconds to connect and 30 seconds per read; exceeding either raises an
        // IOException inside the request task.
        this.connection.setConnectTimeout(10000);
        this.connection.setReadTimeout(30000);
        // The method follows the presence of a body part; the part's own headers are applied last,
        // below.
        if (part != null) {
            this.connection.setRequestMethod(HTTP_METHOD_POST);
        } else {
            this.connection.setRequestMethod(HTTP_METHOD_GET);
        }
        // Switching on a null auth method throws NullPointerException; the default branch is
        // reached only for enum values not handled here.
        switch(configuration.getAuthMethod()) {
            case READY_TOKEN:
                this.connection.setRequestProperty("Galtatia-SaaS-Authorization", configuration.getReadyToken());
                break;
            case ACCESSKEY:
                this.connection.setRequestProperty("X-Galtatia-Authorization", configuration.getAccessKey());
                break;
            case BASIC:
                String[] credentials = configuration.getBasicAuthCredentials();
                // For example, username "a" and password "b" give "a:b", encoded as "YTpi" and
                // sent as "Basic YTpi". NO_WRAP keeps the value on one line, because a line break
                // inside a header value would corrupt the header.
                String basicAuthValue = Base64.encodeToString((credentials[0] + ":" + credentials[1]).getBytes(), Base64.NO_WRAP);
                this.connection.setRequestProperty("Authorization", "Basic " + basicAuthValue);
                break;
            case OAUTH:
                // With a factory configured, the current token is reused while it is an unexpired
                // JWT and renewed otherwise; without one, the stored token is always sent.
                OAuthTokenFactory tokenFactory = configuration.getOAuthTokenFactory();
                if (tokenFactory != null) {
                    String oauthToken = configuration.getOAuthToken();
                    // Keep using the current token while it is an unexpired JWT
                    if (isUnexpiredJwt(oauthToken)) {
                        this.connection.setRequestProperty("Authorization", "Bearer " + oauthToken);
                    } else {
                        // Locking the shared configuration means only one request at a time calls
                        // the factory and writes the token back.
                        synchronized(configuration) {
                            try {
                                // Renew the token through the factory
                                String newOauthToken = tokenFactory.getOAuthToken();
                                // Storing the renewed token lets later requests reuse it until it
                                // expires instead of asking the factory again.
                                configuration.setOAuthToken(newOauthToken);
                                this.connection.setRequestProperty("Authorization",  "Bearer " + newOauthToken);
                            } catch (Throwable t) {
                                Log.w(TAG, "Error requesting new OAuth token!", t);
                                // Request failed, throw an HTTP 401
                                throw new HttpException(HttpURLConnection.HTTP_UNAUTHORIZED, "Unauthorized");
                            }
                        }
                    }
                } else {
                    // No factory, just use the static token for everything
                    this.connection.setRequestProperty("Authorization",  "Bearer " + configuration.getOAuthToken());
                }
                break;
            default:
                throw new IOException("Unknown authorization method!");
        }
        // Without explicit types only JSON is accepted; otherwise the types are joined, so
        // {"image/jpeg", "image/png"} becomes "image/jpeg, image/png", and an empty array gives an
        // empty value.
        if (acceptTypes == null) {
            this.connection.setRequestProperty(HTTP_HEADER_ACCEPT, HttpRequest.CONTENT_TYPE_JSON);
        } else {
            StringBuilder sb = new StringBuilder();
            for (int i = 0; i < acceptTypes.length; i++) {
                sb.append(acceptTypes[i]);
                if (i != acceptTypes.length - 1) {
                    sb.append(", ");
                }
            }
            this.connection.setRequestProperty(HTTP_HEADER_ACCEPT, sb.toString());
        }
        // These two headers are sent with every request, whatever the auth method or body.
        this.connection.setRequestProperty("OData-Version", "4.0");
        this.connection.setRequestProperty("Connector-api-version", "2");
        if (this.part != null) {
            // setRequestProperty replaces an existing value, so a part header with the same name
            // as one set above, such as Accept, overrides it.
            for (Map.Entry<String, String> header : this.part.getHeaders().entrySet()) {
                this.connection.setRequestProperty(header.getKey(), header.getValue());
            }
        }
    }

    /**
     * Treats the token as header.payload.signature and checks only the payload's "exp" claim; the
     * signature is not checked. split drops trailing empty strings, so "h.p." yields two parts and
     * is rejected. The payload is base64url without padding, and "exp" is in epoch seconds. An
     * "exp" equal to the current second still counts as unexpired, because only a strictly smaller
     * value is expired.
     */
    static boolean isUnexpiredJwt(@Nullable String jwt) {
        if (jwt == null) {
            return false;
        }
        String splitted[] = jwt.split("\\.");
        if (splitted.length != 3) {
            return false;
        }
        byte[] decoded;
        JSONObject data;
        try {
            // Android's Base64 throws IllegalArgumentException on malformed input, which the first
            // catch turns into false.
            decoded = Base64.decode(splitted[1], Base64.NO_WRAP | Base64.NO_PADDING | Base64.URL_SAFE);
            data = new JSONObject(new String(decoded, StandardCharsets.UTF_8));
        } catch(IllegalArgumentException ex) {
            Log.w(TAG, "Unable to decode token: no base64", ex);
            return false;
        } catch (JSONException ex) {
            Log.w(TAG, "Unable to decode token: no json", ex);
            return false;
        }
        if (!data.has("exp")) {
            Log.w(TAG, "Refusing jwt without expiry field");
            return false;
        }
        long expiry;
        try {
            expiry = data.getLong("exp");
        } catch (JSONException ex) {
            Log.w(TAG, "Expiry field in JWT is not a timestamp", ex);
            return false;
        }
        // Converts milliseconds to seconds so it matches the unit of the "exp" claim.
        long now = System.currentTimeMillis() / 1000L;
        if (expiry < now) {
            Log.i(TAG, "JWT Token is expired");
            return false;
        }
        return true;
    }

    /**
     * Returns at once; the request runs on the shared pool, and its result or exception is
     * delivered through the returned task.
     */
    public CompletableFutureTask<MimeResponsePart> execute() {
        CompletableFutureTask<MimeResponsePart> task = new CompletableFutureTask<>(new RequestTask());
        executor.execute(task);
        return task;
    }

    private class RequestTask implements Callable {
        @Override
        public Object call() throws Exception {
            return performRequest();
        }

        public MimeResponsePart performRequest() throws IOException {
            OutputStream os = null;
            BufferedOutputStream bos = null;
            try {
                if (part != null) {
                    // setDoOutput must be true before getOutputStream, or HttpURLConnection throws
                    // ProtocolException.
                    connection.setDoOutput(true);
                    os = connection.getOutputStream();
                    bos = new BufferedOutputStream(os);
                    part.writeContent(bos);
                    // Flushing pushes the buffered body into the connection before the response
                    // code is requested.
                    bos.flush();
                    os.flush();
                }
                // Sends the request if it has not been sent yet and waits for the status line; the
                // connect and read timeouts apply here.
                int responseCode = connection.getResponseCode();
                // Only 200 and 201 count as success; any other status, including other 2xx codes
                // such as 204, becomes an HttpException carrying the code and reason.
                if (responseCode == HttpURLConnection.HTTP_OK || responseCode == HttpURLConnection.HTTP_CREATED) {
                    return MimeResponsePart.partWithContentTypeFromStream(connection.getHeaderFields(), new BufferedInputStream(connection.getInputStream()));
                } else {
                    throw new HttpException(responseCode, connection.getResponseMessage());
                }
            } finally {
                // Runs after success and failure alike; close errors are only logged so they do
                // not replace the result or the original exception.
                try {
                    if (bos != null) {
                        bos.close();
                    }
                } catch (IOException e) {
                    Log.w(TAG, "Unable to close buffered request stream", e);
                }
                try {
                    if (os != null) {
                        os.close();
                    }
                } catch (IOException e) {
                    Log.w(TAG, "Unable to close request stream", e);
                }
                if (connection != null) {
                    // Disconnecting after each request frees the connection whether the request
                    // succeeded or threw.
                    connection.disconnect();
                }
            }
        }
    }


}
