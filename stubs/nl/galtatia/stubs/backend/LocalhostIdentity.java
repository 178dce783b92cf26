/*
 * Stand-in for the TLS identity (key and certificate) of the verification backend. The
 * certificate is the one shipped in src/main/res/raw/readid_certificates, the file the app pins its
 * TLS trust to, so the app trusts this stand-in and nothing else. Self-signed EC P-256, subject
 * alternative name DNS:localhost, valid 2000-2123. Made with:
 * keytool -genkeypair -keyalg EC -groupname secp256r1 -dname "CN=localhost, O=Stand-in backend"
 *   -startdate 2000/01/01 -validity 45000 -ext san=dns:localhost -ext eku=serverAuth
 */
package nl.galtatia.stubs.backend;

import java.io.ByteArrayInputStream;
import java.net.Socket;
import java.nio.charset.StandardCharsets;
import java.security.GeneralSecurityException;
import java.security.KeyFactory;
import java.security.Principal;
import java.security.PrivateKey;
import java.security.cert.CertificateFactory;
import java.security.cert.X509Certificate;
import java.security.spec.PKCS8EncodedKeySpec;
import java.util.Base64;

import javax.net.ssl.KeyManager;
import javax.net.ssl.SSLContext;
import javax.net.ssl.SSLEngine;
import javax.net.ssl.X509ExtendedKeyManager;

/**
 * Builds the server-side SSLContext of the stand-in backend from the built-in key and certificate.
 */
final class LocalhostIdentity {
    /** The same PEM as src/main/res/raw/readid_certificates. */
    static final String CERTIFICATE_PEM = "-----BEGIN CERTIFICATE-----\n"
            + "MIIBsTCCAVigAwIBAgIIJ2R68uX/4GQwCgYIKoZIzj0EAwIwLzEZMBcGA1UEChMQ\n"
            + "U3RhbmQtaW4gYmFja2VuZDESMBAGA1UEAxMJbG9jYWxob3N0MCAXDTAwMDEwMTE2\n"
            + "MzczMVoYDzIxMjMwMzE3MTYzNzMxWjAvMRkwFwYDVQQKExBTdGFuZC1pbiBiYWNr\n"
            + "ZW5kMRIwEAYDVQQDEwlsb2NhbGhvc3QwWTATBgcqhkjOPQIBBggqhkjOPQMBBwNC\n"
            + "AATK2MxFZivUxhA5U3tkVDVwFQEL/tYIFTWQmDQD6jlRn+vK05FQqKssdYcOFInN\n"
            + "9O4WcXYW3HrjhiyusYZLjODXo1wwWjAdBgNVHQ4EFgQUALQeuy8Bk3Z2kn1BbR1l\n"
            + "79VOgEkwDgYDVR0PAQH/BAQDAgeAMBQGA1UdEQQNMAuCCWxvY2FsaG9zdDATBgNV\n"
            + "HSUEDDAKBggrBgEFBQcDATAKBggqhkjOPQQDAgNHADBEAiAUinc03sDu/FspZ21G\n"
            + "ZgIW1b+GEKwB9euCZUDWKEOtegIgSuAr63bn9kpFm/NUmHvpOh3lLVZDmEEwbHFH\n"
            + "Rp7epK0=\n"
            + "-----END CERTIFICATE-----\n";

    /** PKCS#8 DER of the certificate's private key, base64. */
    private static final String PRIVATE_KEY = "MEECAQAwEwYHKoZIzj0CAQYIKoZIzj0DAQcEJzAlAgEBBCBCJe67OaeOJcYknH1zFuG9+fRUvDAxEmXtXc0SdqZUIQ==";

    private static final String ALIAS = "localhost";

    private LocalhostIdentity() {
    }

    /**
     * The default TLS provider (under Robolectric that is Conscrypt, as for the app's own side;
     * there the JDK's SunJSSE cannot start), with a key manager that offers the built-in EC key.
     */
    static SSLContext createServerContext() throws GeneralSecurityException {
        final X509Certificate certificate = (X509Certificate) CertificateFactory.getInstance("X.509")
                .generateCertificate(new ByteArrayInputStream(CERTIFICATE_PEM.getBytes(StandardCharsets.US_ASCII)));
        final PrivateKey key = KeyFactory.getInstance("EC")
                .generatePrivate(new PKCS8EncodedKeySpec(Base64.getDecoder().decode(PRIVATE_KEY)));
        X509ExtendedKeyManager keyManager = new X509ExtendedKeyManager() {
            @Override
            public String[] getClientAliases(String keyType, Principal[] issuers) {
                return null;
            }

            @Override
            public String chooseClientAlias(String[] keyType, Principal[] issuers, Socket socket) {
                return null;
            }

            @Override
            public String[] getServerAliases(String keyType, Principal[] issuers) {
                return keyType.contains("EC") ? new String[]{ALIAS} : null;
            }

            @Override
            public String chooseServerAlias(String keyType, Principal[] issuers, Socket socket) {
                return keyType.contains("EC") ? ALIAS : null;
            }

            @Override
            public String chooseEngineServerAlias(String keyType, Principal[] issuers, SSLEngine engine) {
                return chooseServerAlias(keyType, issuers, null);
            }

            @Override
            public X509Certificate[] getCertificateChain(String alias) {
                return new X509Certificate[]{certificate};
            }

            @Override
            public PrivateKey getPrivateKey(String alias) {
                return key;
            }
        };
        SSLContext context = SSLContext.getInstance("TLS");
        context.init(new KeyManager[]{keyManager}, null, null);
        return context;
    }
}
