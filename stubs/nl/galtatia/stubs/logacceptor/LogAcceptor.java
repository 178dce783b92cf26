/*
 * Stand-in for the analytics log acceptor that nl.galtatia.logging.android.LogPoster posts to (the
 * URL set with LoggerConfiguration.setUrl). HTTPS on localhost with a self-signed certificate for
 * localhost made at start; the client trusts it through the platform's default trust, the only
 * trust LogPoster uses. It takes each POSTed LogMessage JSON, keeps the latest one per
 * "identifier" (the client posts the same message again as it grows) and answers 200, the only
 * status the client counts as success.
 */
package nl.galtatia.stubs.logacceptor;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.Closeable;
import java.io.IOException;
import java.io.InputStream;
import java.math.BigInteger;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.security.GeneralSecurityException;
import java.security.KeyPair;
import java.security.KeyPairGenerator;
import java.security.KeyStore;
import java.security.Signature;
import java.security.cert.Certificate;
import java.security.cert.CertificateFactory;
import java.security.cert.X509Certificate;
import java.util.Base64;
import java.util.Date;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.atomic.AtomicInteger;

import javax.net.ssl.KeyManagerFactory;
import javax.net.ssl.SSLContext;
import javax.net.ssl.SSLSocketFactory;
import javax.net.ssl.TrustManagerFactory;

import com.google.gson.JsonElement;
import com.google.gson.JsonParser;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpsConfigurator;
import com.sun.net.httpserver.HttpsServer;

import org.bouncycastle.asn1.ASN1EncodableVector;
import org.bouncycastle.asn1.ASN1Encoding;
import org.bouncycastle.asn1.ASN1Integer;
import org.bouncycastle.asn1.DERBitString;
import org.bouncycastle.asn1.DERNull;
import org.bouncycastle.asn1.DERSequence;
import org.bouncycastle.asn1.pkcs.PKCSObjectIdentifiers;
import org.bouncycastle.asn1.x500.X500Name;
import org.bouncycastle.asn1.x509.AlgorithmIdentifier;
import org.bouncycastle.asn1.x509.Extension;
import org.bouncycastle.asn1.x509.Extensions;
import org.bouncycastle.asn1.x509.GeneralName;
import org.bouncycastle.asn1.x509.GeneralNames;
import org.bouncycastle.asn1.x509.SubjectPublicKeyInfo;
import org.bouncycastle.asn1.x509.TBSCertificate;
import org.bouncycastle.asn1.x509.Time;
import org.bouncycastle.asn1.x509.V3TBSCertificateGenerator;

/**
 * Start with {@link #start(int)} (0 picks a free port) and post to {@link #getUrl()}; or run
 * {@link #main(String[])}, which prints the URL and the certificate to trust.
 */
public final class LogAcceptor implements Closeable {

    private final Map<String, String> latestByIdentifier = new ConcurrentHashMap<>();
    private final AtomicInteger postCount = new AtomicInteger();
    private final X509Certificate certificate;
    private final HttpsServer server;

    private LogAcceptor(int port) throws IOException, GeneralSecurityException {
        KeyPairGenerator generator = KeyPairGenerator.getInstance("RSA", "SunRsaSign");
        generator.initialize(2048);
        KeyPair keyPair = generator.generateKeyPair();
        certificate = selfSignedForLocalhost(keyPair);

        char[] password = new char[0];
        KeyStore keyStore = KeyStore.getInstance("PKCS12");
        keyStore.load(null, null);
        keyStore.setKeyEntry("localhost", keyPair.getPrivate(), password, new Certificate[]{certificate});
        // JDK's own provider, so the server does not depend on which TLS provider is installed first.
        KeyManagerFactory kmf = KeyManagerFactory.getInstance("SunX509", "SunJSSE");
        kmf.init(keyStore, password);
        SSLContext context = SSLContext.getInstance("TLS", "SunJSSE");
        context.init(kmf.getKeyManagers(), null, null);

        server = HttpsServer.create(new InetSocketAddress(InetAddress.getByName("localhost"), port), 0);
        server.setHttpsConfigurator(new HttpsConfigurator(context));
        server.createContext("/", this::handle);
        server.start();
    }

    public static LogAcceptor start(int port) throws IOException, GeneralSecurityException {
        return new LogAcceptor(port);
    }

    /** The https URL to give LoggerConfiguration.setUrl. */
    public String getUrl() {
        return "https://localhost:" + server.getAddress().getPort() + "/";
    }

    public X509Certificate getCertificate() {
        return certificate;
    }

    /**
     * A socket factory trusting this acceptor only, for a client to install as its default trust
     * (javax.net.ssl.HttpsURLConnection.setDefaultSSLSocketFactory).
     */
    public SSLSocketFactory trustingSocketFactory() throws GeneralSecurityException, IOException {
        KeyStore trustStore = KeyStore.getInstance("PKCS12");
        trustStore.load(null, null);
        trustStore.setCertificateEntry("logacceptor", certificate);
        TrustManagerFactory tmf = TrustManagerFactory.getInstance("PKIX", "SunJSSE");
        tmf.init(trustStore);
        SSLContext context = SSLContext.getInstance("TLS", "SunJSSE");
        context.init(null, tmf.getTrustManagers(), null);
        return context.getSocketFactory();
    }

    /** The latest JSON posted per identifier. */
    public Map<String, String> getMessages() {
        return latestByIdentifier;
    }

    /** Number of accepted posts, repeats included. */
    public int getPostCount() {
        return postCount.get();
    }

    @Override
    public void close() {
        server.stop(0);
    }

    /**
     * 405 for anything but POST, 400 for a body without an identifier, else 200 with no body.
     */
    private void handle(HttpExchange exchange) throws IOException {
        int status;
        if (!"POST".equals(exchange.getRequestMethod())) {
            status = 405;
        } else {
            String json = new String(readAll(exchange.getRequestBody()), StandardCharsets.UTF_8);
            String identifier = identifierOf(json);
            if (identifier == null) {
                status = 400;
            } else {
                latestByIdentifier.put(identifier, json);
                postCount.incrementAndGet();
                status = 200;
            }
        }
        exchange.sendResponseHeaders(status, -1);
        exchange.close();
    }

    private static String identifierOf(String json) {
        try {
            JsonElement identifier = JsonParser.parseString(json).getAsJsonObject().get("identifier");
            return identifier == null || identifier.isJsonNull() ? null : identifier.getAsString();
        } catch (RuntimeException e) {
            return null;
        }
    }

    private static byte[] readAll(InputStream in) throws IOException {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        byte[] buffer = new byte[8192];
        for (int n = in.read(buffer); n != -1; n = in.read(buffer)) {
            out.write(buffer, 0, n);
        }
        return out.toByteArray();
    }

    /**
     * CN=localhost with subject alternative name DNS:localhost (which hostname checks use), valid
     * from a minute ago for one day, signed with its own key.
     */
    private static X509Certificate selfSignedForLocalhost(KeyPair keyPair) throws IOException, GeneralSecurityException {
        long now = System.currentTimeMillis();
        X500Name name = new X500Name("CN=localhost");
        AlgorithmIdentifier signatureAlgorithm = new AlgorithmIdentifier(PKCSObjectIdentifiers.sha256WithRSAEncryption, DERNull.INSTANCE);
        V3TBSCertificateGenerator tbsGenerator = new V3TBSCertificateGenerator();
        tbsGenerator.setSerialNumber(new ASN1Integer(BigInteger.valueOf(now)));
        tbsGenerator.setIssuer(name);
        tbsGenerator.setSubject(name);
        tbsGenerator.setStartDate(new Time(new Date(now - 60_000L)));
        tbsGenerator.setEndDate(new Time(new Date(now + 86_400_000L)));
        tbsGenerator.setSubjectPublicKeyInfo(SubjectPublicKeyInfo.getInstance(keyPair.getPublic().getEncoded()));
        tbsGenerator.setSignature(signatureAlgorithm);
        tbsGenerator.setExtensions(new Extensions(new Extension(Extension.subjectAlternativeName, false,
                new GeneralNames(new GeneralName(GeneralName.dNSName, "localhost")).getEncoded(ASN1Encoding.DER))));
        TBSCertificate tbs = tbsGenerator.generateTBSCertificate();

        Signature signer = Signature.getInstance("SHA256withRSA", "SunRsaSign");
        signer.initSign(keyPair.getPrivate());
        signer.update(tbs.getEncoded(ASN1Encoding.DER));
        ASN1EncodableVector certificate = new ASN1EncodableVector();
        certificate.add(tbs);
        certificate.add(signatureAlgorithm);
        certificate.add(new DERBitString(signer.sign()));
        return (X509Certificate) CertificateFactory.getInstance("X.509")
                .generateCertificate(new ByteArrayInputStream(new DERSequence(certificate).getEncoded(ASN1Encoding.DER)));
    }

    /**
     * Usage: LogAcceptor [port]. Prints the URL and the PEM certificate the client must trust, then
     * serves until the process is stopped.
     */
    public static void main(String[] args) throws Exception {
        LogAcceptor acceptor = start(args.length > 0 ? Integer.parseInt(args[0]) : 0);
        System.out.println(acceptor.getUrl());
        System.out.println("-----BEGIN CERTIFICATE-----\n"
                + Base64.getMimeEncoder(64, "\n".getBytes(StandardCharsets.US_ASCII)).encodeToString(acceptor.getCertificate().getEncoded())
                + "\n-----END CERTIFICATE-----");
    }
}
