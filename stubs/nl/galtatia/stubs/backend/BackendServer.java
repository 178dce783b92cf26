/*
 * Stand-in for the verification backend (the OData service the connector in
 * nl.galtatia.iddoc.connector talks to), see shared/gaps/iddoc.md section 7. HTTPS on localhost
 * only, with the certificate the app pins to (src/main/res/raw/readid_certificates). It issues
 * sessions with active-authentication challenges, hands out chip-authentication parameters, judges
 * committed sessions from their chip files and serves the images it stored.
 */
package nl.galtatia.stubs.backend;

import com.google.gson.JsonArray;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.google.gson.JsonSyntaxException;

import org.jmrtd.protocol.SecureMessagingWrapper;

import java.io.BufferedInputStream;
import java.io.BufferedOutputStream;
import java.io.ByteArrayOutputStream;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.Socket;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.security.GeneralSecurityException;
import java.security.KeyStore;
import java.security.SecureRandom;
import java.security.cert.Certificate;
import java.security.cert.CertificateFactory;
import java.security.cert.X509Certificate;
import java.time.Instant;
import java.time.ZoneOffset;
import java.time.format.DateTimeFormatter;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.List;
import java.util.Map;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import javax.net.ssl.SSLServerSocket;

/**
 * The stand-in backend. Start it with {@link #start(int)} (port 0 picks a free port) and give the
 * app {@link #getBaseUrl()} as its base URL setting; {@link #stop()} ends it. From a shell:
 * {@code java -cp <classes and dependencies> nl.galtatia.stubs.backend.BackendServer
 * [--port N] [--access-key KEY] [--csca FILE]} prints the base URL and serves until killed.
 */
public final class BackendServer {
    /** The service root below the host, as in the production base URL. */
    public static final String SERVICE_ROOT = "/odata/v1/ODataServlet/";

    private static final Pattern GET_CHALLENGES = Pattern.compile("getChallenges\\(number=(\\d+)\\)");
    private static final Pattern SESSION_PATH = Pattern.compile("Sessions\\('([^']+)'\\)(/.*)?");
    private static final int MAX_CHALLENGES = 20;
    private static final DateTimeFormatter ISO_UTC = DateTimeFormatter.ofPattern("yyyy-MM-dd'T'HH:mm:ss.SSSX").withZone(ZoneOffset.UTC);
    private static final DateTimeFormatter GALTATIA_DATE = DateTimeFormatter.ofPattern("yyyy-MM-dd'T'HH:mm:ss'Z'").withZone(ZoneOffset.UTC);

    private final String accessKey;
    private final ChipVerifier verifier;
    private final SecureRandom random = new SecureRandom();
    private final Map<String, Session> sessions = new ConcurrentHashMap<>();
    private volatile long challengeLifetime = 15 * 60 * 1000L;
    private SSLServerSocket serverSocket;
    private ExecutorService workers;
    private String baseUrl;

    /**
     * @param accessKey the value the X-Galtatia-Authorization header must carry
     * @param trustedCscas the country signing certificates document signers must chain to
     */
    public BackendServer(String accessKey, Collection<X509Certificate> trustedCscas) {
        this.accessKey = accessKey;
        this.verifier = new ChipVerifier(trustedCscas);
    }

    /** How long an issued session and its challenge stay valid; the default is 15 minutes. */
    public void setChallengeLifetime(long milliseconds) {
        this.challengeLifetime = milliseconds;
    }

    /**
     * Listens on the loopback interface.
     *
     * @param port the port, 0 for a free one
     * @return the base URL, https://localhost:PORT/odata/v1/ODataServlet/
     */
    public synchronized String start(int port) throws IOException, GeneralSecurityException {
        if (serverSocket != null) {
            throw new IllegalStateException("Already started");
        }
        serverSocket = (SSLServerSocket) LocalhostIdentity.createServerContext().getServerSocketFactory()
                .createServerSocket(port, 50, InetAddress.getLoopbackAddress());
        workers = Executors.newCachedThreadPool(r -> {
            Thread thread = new Thread(r, "stand-in backend");
            thread.setDaemon(true);
            return thread;
        });
        final SSLServerSocket listening = serverSocket;
        final ExecutorService pool = workers;
        pool.execute(() -> {
            while (!listening.isClosed()) {
                try {
                    Socket socket = listening.accept();
                    pool.execute(() -> serve(socket));
                } catch (IOException | java.util.concurrent.RejectedExecutionException e) {
                    // closed by stop()
                }
            }
        });
        baseUrl = "https://localhost:" + serverSocket.getLocalPort() + SERVICE_ROOT;
        return baseUrl;
    }

    public synchronized String getBaseUrl() {
        return baseUrl;
    }

    public synchronized void stop() {
        if (serverSocket == null) {
            return;
        }
        try {
            serverSocket.close();
        } catch (IOException e) {
            // already closed
        }
        workers.shutdownNow();
        serverSocket = null;
        workers = null;
        baseUrl = null;
    }

    /** One server session, issued by getChallenges. */
    static final class Session {
        final String id;
        final byte[] challenge;
        final long created;
        final long expiryTime;
        final Map<String, byte[]> images = new ConcurrentHashMap<>();
        private SecureMessagingWrapper chipAuthenticationWrapper;
        private byte[] chipAuthenticationKey;
        volatile JsonObject committed;
        private String verifyToken;
        private int attemptsLeft = 3;

        Session(String id, byte[] challenge, long created, long expiryTime) {
            this.id = id;
            this.challenge = challenge;
            this.created = created;
            this.expiryTime = expiryTime;
        }

        boolean isExpired() {
            return System.currentTimeMillis() >= expiryTime;
        }

        synchronized void chipAuthenticated(SecureMessagingWrapper wrapper, byte[] pcdPublicKey) {
            chipAuthenticationWrapper = wrapper;
            chipAuthenticationKey = pcdPublicKey;
        }

        /** A copy, so that checking a retried commit starts from the same counter. */
        synchronized SecureMessagingWrapper chipAuthenticationWrapper() {
            return chipAuthenticationWrapper == null ? null : SecureMessagingWrapper.getInstance(chipAuthenticationWrapper);
        }

        synchronized byte[] chipAuthenticationKey() {
            return chipAuthenticationKey;
        }
    }

    /** A complete HTTP answer, also the answer to one part of a batch; body null for none. */
    static final class Response {
        final int status;
        final String reason;
        final String contentType;
        final byte[] body;

        Response(int status, String reason, String contentType, byte[] body) {
            this.status = status;
            this.reason = reason;
            this.contentType = contentType;
            this.body = body;
        }

        static Response json(int status, String reason, JsonObject json) {
            return new Response(status, reason, "application/json", json.toString().getBytes(StandardCharsets.UTF_8));
        }

        static Response error(int status, String reason) {
            return new Response(status, reason, null, null);
        }
    }

    /** One request per connection: the connection closes after the answer. */
    private void serve(Socket socket) {
        try (Socket s = socket) {
            s.setSoTimeout(30000);
            InputStream in = new BufferedInputStream(s.getInputStream());
            String requestLine = readLine(in);
            if (requestLine == null) {
                return;
            }
            List<String> headerLines = new ArrayList<>();
            for (String line = readLine(in); line != null && !line.isEmpty(); line = readLine(in)) {
                headerLines.add(line);
            }
            Map<String, String> headers = Multipart.headers(headerLines.toArray(new String[0]), 0);
            String length = headers.get("Content-Length");
            byte[] body = length == null ? new byte[0] : in.readNBytes(Integer.parseInt(length.trim()));
            String[] parts = requestLine.split(" ");
            Response response = parts.length == 3
                    ? handle(parts[0], parts[1], headers, body)
                    : Response.error(400, "Bad Request");
            write(s.getOutputStream(), response);
        } catch (IOException | RuntimeException e) {
            // the client went away or sent garbage; nothing to answer on
        }
    }

    private Response handle(String method, String target, Map<String, String> headers, byte[] body) {
        if (!accessKey.equals(headers.get("X-Galtatia-Authorization"))) {
            return Response.error(401, "Unauthorized");
        }
        String path = URLDecoder.decode(target, StandardCharsets.UTF_8);
        if (!path.startsWith(SERVICE_ROOT)) {
            return Response.error(404, "Not Found");
        }
        path = path.substring(SERVICE_ROOT.length());
        Matcher challenges = GET_CHALLENGES.matcher(path);
        Matcher session = SESSION_PATH.matcher(path);
        try {
            if ("GET".equals(method) && challenges.matches()) {
                return getChallenges(Integer.parseInt(challenges.group(1)));
            } else if ("POST".equals(method) && path.equals("getBlindedCAParameters")) {
                return getBlindedCAParameters(JsonParser.parseString(new String(body, StandardCharsets.UTF_8)).getAsJsonObject());
            } else if ("POST".equals(method) && path.equals("$batch")) {
                return batch(headers.get("Content-Type"), body);
            } else if ("POST".equals(method) && path.equals("verifyToken")) {
                return verifyToken(JsonParser.parseString(new String(body, StandardCharsets.UTF_8)).getAsJsonObject());
            } else if ("POST".equals(method) && path.equals("validateVerifyToken")) {
                return validateVerifyToken(JsonParser.parseString(new String(body, StandardCharsets.UTF_8)).getAsJsonObject());
            } else if ("GET".equals(method) && session.matches()) {
                return getSessionResource(session.group(1), session.group(2));
            }
            return Response.error(404, "Not Found");
        } catch (JsonSyntaxException | IllegalStateException | NumberFormatException e) {
            return Response.error(400, "Bad Request");
        }
    }

    /** 7.1: N new sessions, each with its own 8-byte challenge and absolute expiry (epoch ms). */
    private Response getChallenges(int number) {
        if (number < 1 || number > MAX_CHALLENGES) {
            return Response.error(400, "Bad Request");
        }
        // Expired sessions nobody committed are dropped; later calls on them get 404 instead of 410.
        sessions.values().removeIf(s -> s.isExpired() && s.committed == null);
        long now = System.currentTimeMillis();
        JsonArray value = new JsonArray();
        for (int i = 0; i < number; i++) {
            byte[] challenge = new byte[8];
            random.nextBytes(challenge);
            Session session = new Session(UUID.randomUUID().toString(), challenge, now, now + challengeLifetime);
            sessions.put(session.id, session);
            JsonObject entry = new JsonObject();
            entry.addProperty("sessionId", session.id);
            entry.addProperty("challenge", ChipVerifier.base64(challenge));
            entry.addProperty("expiryTime", session.expiryTime);
            value.add(entry);
        }
        JsonObject json = new JsonObject();
        json.add("value", value);
        return Response.json(200, "OK", json);
    }

    /** 7.2 */
    private Response getBlindedCAParameters(JsonObject request) {
        Session session = sessions.get(String.valueOf(ChipVerifier.string(request, "sessionId")));
        byte[] dg14 = ChipVerifier.bytes(request, "dg14Contents");
        if (session == null) {
            return Response.error(404, "Not Found");
        } else if (session.isExpired()) {
            return Response.error(410, "Gone");
        } else if (dg14 == null) {
            return Response.error(400, "Bad Request");
        }
        try {
            return Response.json(200, "OK", ChipVerifier.blindedCAParameters(dg14, session));
        } catch (IOException | GeneralSecurityException | RuntimeException e) {
            return Response.error(422, "Unprocessable Entity");
        }
    }

    /**
     * 7.3: the parts are answered in request order. Image PUTs are stored first, so the session
     * answer can describe them; the newSession part gets the judged session back.
     */
    private Response batch(String contentType, byte[] body) {
        String boundary = Multipart.boundaryOf(contentType);
        if (boundary == null) {
            return Response.error(400, "Bad Request");
        }
        List<Multipart.EmbeddedRequest> requests = Multipart.parse(body, boundary);
        List<Response> responses = new ArrayList<>(Collections.nCopies(requests.size(), null));
        for (int i = 0; i < requests.size(); i++) {
            Multipart.EmbeddedRequest request = requests.get(i);
            Matcher image = request == null ? null : SESSION_PATH.matcher(request.path);
            if (request != null && "PUT".equals(request.method) && image.matches() && image.group(2) != null
                    && image.group(2).matches("/(vizSession/(front|back)Image|ocrSession/mrzImage)/image")) {
                Session session = sessions.get(image.group(1));
                if (session == null || session.isExpired()) {
                    responses.set(i, Response.error(404, "Not Found"));
                } else {
                    session.images.put(request.path, request.body);
                    responses.set(i, new Response(204, "No Content", null, null));
                }
            }
        }
        for (int i = 0; i < requests.size(); i++) {
            Multipart.EmbeddedRequest request = requests.get(i);
            if (responses.get(i) != null) {
                continue;
            }
            if (request == null) {
                responses.set(i, Response.error(400, "Bad Request"));
            } else if ("POST".equals(request.method) && "newSession".equals(request.path)) {
                responses.set(i, newSession(request.body));
            } else {
                responses.set(i, Response.error(404, "Not Found"));
            }
        }
        String answerBoundary = "batchresponse_" + UUID.randomUUID().toString().replace("-", "");
        return new Response(200, "OK", "multipart/mixed; boundary=" + answerBoundary, Multipart.write(responses, answerBoundary));
    }

    private Response newSession(byte[] body) {
        JsonObject sent;
        try {
            sent = ChipVerifier.object(JsonParser.parseString(new String(body, StandardCharsets.UTF_8)).getAsJsonObject(), "session");
        } catch (JsonSyntaxException | IllegalStateException e) {
            sent = null;
        }
        Session session = sessions.get(String.valueOf(ChipVerifier.string(sent, "sessionId")));
        if (sent == null) {
            return Response.error(400, "Bad Request");
        } else if (session == null) {
            return Response.error(404, "Not Found");
        } else if (session.isExpired()) {
            return Response.error(410, "Gone");
        }

        JsonObject result = new JsonObject();
        result.addProperty("sessionId", session.id);
        for (String key : new String[]{"clientId", "deviceId", "instanceId", "opaqueId"}) {
            if (ChipVerifier.string(sent, key) != null) {
                result.addProperty(key, ChipVerifier.string(sent, key));
            }
        }
        result.addProperty("creationDate", ISO_UTC.format(Instant.ofEpochMilli(session.created)));
        result.addProperty("expiryDate", ISO_UTC.format(Instant.ofEpochMilli(session.expiryTime)));

        JsonObject nfc = ChipVerifier.object(sent, "nfcSession");
        if (nfc != null) {
            ChipVerifier.Result verdicts = verifier.verify(nfc, session);
            result.add("nfcSession", verdicts.nfcSession);
            if (verdicts.documentContent != null) {
                result.add("documentContent", verdicts.documentContent);
            }
            session.images.putAll(verdicts.images);
        }
        JsonObject ocr = ChipVerifier.object(sent, "ocrSession");
        if (ocr != null) {
            JsonObject ocrResult = ocr.deepCopy();
            describeImage(ocrResult, "mrzImage", session, "ocrSession/mrzImage/image");
            result.add("ocrSession", ocrResult);
        }
        JsonObject viz = new JsonObject();
        describeImage(viz, "frontImage", session, "vizSession/frontImage/image");
        describeImage(viz, "backImage", session, "vizSession/backImage/image");
        if (viz.size() > 0) {
            result.add("vizSession", viz);
        }
        for (String key : new String[]{"app", "chip", "deviceInfo", "lib"}) {
            if (ChipVerifier.object(sent, key) != null) {
                result.add(key, sent.get(key));
            }
        }
        session.committed = result;
        return Response.json(201, "Created", result);
    }

    private static void describeImage(JsonObject parent, String key, Session session, String subPath) {
        byte[] image = session.images.get("Sessions('" + session.id + "')/" + subPath);
        if (image == null) {
            return;
        }
        JsonObject description = new JsonObject();
        description.addProperty("mimeType", mimeType(image));
        try {
            java.awt.image.BufferedImage decoded = javax.imageio.ImageIO.read(new java.io.ByteArrayInputStream(image));
            if (decoded != null) {
                description.addProperty("width", decoded.getWidth());
                description.addProperty("height", decoded.getHeight());
            }
        } catch (IOException | RuntimeException e) {
            // size unknown
        }
        parent.add(key, description);
    }

    /** 7.4 and 7.5: a stored image, or the committed session. */
    private Response getSessionResource(String sessionId, String subPath) {
        Session session = sessions.get(sessionId);
        if (session == null) {
            return Response.error(404, "Not Found");
        }
        if (subPath == null) {
            return session.committed == null ? Response.error(404, "Not Found") : Response.json(200, "OK", session.committed);
        }
        byte[] image = session.images.get("Sessions('" + sessionId + "')" + subPath);
        if (image == null) {
            return Response.error(404, "Not Found");
        }
        String type = mimeType(image);
        return type == null ? Response.error(415, "Unsupported Media Type") : new Response(200, "OK", type, image);
    }

    /** The image types the connector accepts, told by their signatures. */
    static String mimeType(byte[] image) {
        if (image.length > 3 && (image[0] & 0xFF) == 0xFF && (image[1] & 0xFF) == 0xD8) {
            return "image/jpeg";
        } else if (image.length > 8 && (image[0] & 0xFF) == 0x89 && image[1] == 'P' && image[2] == 'N' && image[3] == 'G') {
            return "image/png";
        } else if (image.length > 12 && (image[4] == 'j' && image[5] == 'P' || (image[0] & 0xFF) == 0xFF && (image[1] & 0xFF) == 0x4F)) {
            return "image/jp2"; // JP2 box or raw J2K codestream
        }
        return null;
    }

    /**
     * 7.6: the facial verification for a committed session whose chip gave a face image. The token
     * is ready once the session is committed; until then it is empty ("not ready").
     */
    private Response verifyToken(JsonObject request) {
        Session session = sessions.get(String.valueOf(ChipVerifier.string(request, "sessionID")));
        if (session == null) {
            return Response.error(404, "Not Found");
        }
        JsonObject json = new JsonObject();
        synchronized (session) {
            if (session.committed != null && session.verifyToken == null) {
                byte[] token = new byte[16];
                random.nextBytes(token);
                session.verifyToken = java.util.HexFormat.of().formatHex(token);
            }
            json.addProperty("verifyToken", session.verifyToken == null ? "" : session.verifyToken);
            json.addProperty("riskProfile", "DEFAULT");
            json.addProperty("attemptsLeft", session.attemptsLeft);
        }
        return Response.json(200, "OK", json);
    }

    private Response validateVerifyToken(JsonObject request) {
        Session session = sessions.get(String.valueOf(ChipVerifier.string(request, "sessionID")));
        String token = ChipVerifier.string(request, "verifyToken");
        if (session == null) {
            return Response.error(404, "Not Found");
        }
        JsonObject json = new JsonObject();
        synchronized (session) {
            boolean tokenValid = session.verifyToken != null && session.verifyToken.equals(token) && session.attemptsLeft > 0;
            boolean frameAvailable = session.images.keySet().stream().anyMatch(p -> p.contains("/faceImages("));
            if (tokenValid) {
                session.attemptsLeft--;
            }
            json.addProperty("checked", true);
            json.addProperty("verifyToken", token);
            json.addProperty("attemptsLeft", session.attemptsLeft);
            json.addProperty("frameAvailable", frameAvailable);
            json.addProperty("passed", tokenValid && frameAvailable);
            json.addProperty("reason", !tokenValid ? "INVALID_TOKEN" : frameAvailable ? "OK" : "NO_FACE_IMAGE");
        }
        return Response.json(200, "OK", json);
    }

    /**
     * Header names go out in exactly this case: the connector looks Content-Type and
     * Content-Length up case-sensitively.
     */
    private static void write(OutputStream socketOut, Response response) throws IOException {
        StringBuilder head = new StringBuilder();
        head.append("HTTP/1.1 ").append(response.status).append(' ').append(response.reason).append("\r\n")
                .append("X-Galtatia-Date: ").append(GALTATIA_DATE.format(Instant.now())).append("\r\n");
        if (response.body != null) {
            head.append("Content-Type: ").append(response.contentType).append("\r\n");
        }
        head.append("Content-Length: ").append(response.body == null ? 0 : response.body.length).append("\r\n")
                .append("Connection: close\r\n\r\n");
        OutputStream out = new BufferedOutputStream(socketOut);
        out.write(head.toString().getBytes(StandardCharsets.US_ASCII));
        if (response.body != null) {
            out.write(response.body);
        }
        out.flush();
    }

    private static String readLine(InputStream in) throws IOException {
        ByteArrayOutputStream line = new ByteArrayOutputStream();
        int c;
        while ((c = in.read()) != -1 && c != '\n') {
            line.write(c);
        }
        if (c == -1 && line.size() == 0) {
            return null;
        }
        String text = line.toString(StandardCharsets.ISO_8859_1);
        return text.endsWith("\r") ? text.substring(0, text.length() - 1) : text;
    }

    /**
     * Certificates from a PEM/DER/PKCS#7 file, or the trusted entries of a PKCS12 or JKS keystore
     * (password from the system property backend.cscaPassword, default empty).
     */
    static List<X509Certificate> loadCertificates(String file) throws IOException, GeneralSecurityException {
        List<X509Certificate> certificates = new ArrayList<>();
        try (InputStream in = new FileInputStream(file)) {
            for (Certificate c : CertificateFactory.getInstance("X.509").generateCertificates(in)) {
                certificates.add((X509Certificate) c);
            }
            return certificates;
        } catch (java.security.cert.CertificateException e) {
            // not a certificate file: try it as a keystore
        }
        char[] password = System.getProperty("backend.cscaPassword", "").toCharArray();
        for (String type : new String[]{"PKCS12", "JKS"}) {
            try (InputStream in = new FileInputStream(file)) {
                KeyStore store = KeyStore.getInstance(type);
                store.load(in, password);
                for (String alias : Collections.list(store.aliases())) {
                    if (store.getCertificate(alias) instanceof X509Certificate) {
                        certificates.add((X509Certificate) store.getCertificate(alias));
                    }
                }
                return certificates;
            } catch (IOException | GeneralSecurityException e) {
                // try the next type
            }
        }
        throw new GeneralSecurityException("No certificates or keystore in " + file);
    }

    /** Usage: [--port N] [--access-key KEY] [--csca FILE]; defaults 0, "access-key", none. */
    public static void main(String[] args) throws Exception {
        int port = 0;
        String key = "access-key";
        List<X509Certificate> cscas = new ArrayList<>();
        for (int i = 0; i + 1 < args.length; i += 2) {
            switch (args[i]) {
                case "--port": port = Integer.parseInt(args[i + 1]); break;
                case "--access-key": key = args[i + 1]; break;
                case "--csca": cscas.addAll(loadCertificates(args[i + 1])); break;
                default: throw new IllegalArgumentException("Unknown option " + args[i]);
            }
        }
        BackendServer server = new BackendServer(key, cscas);
        System.out.println(server.start(port));
        Runtime.getRuntime().addShutdownHook(new Thread(server::stop));
        Thread.currentThread().join();
    }
}
