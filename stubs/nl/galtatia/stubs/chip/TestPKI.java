/*
 * Stand-in for an issuing state's document PKI (ICAO 9303-12): a test Country Signing CA (CSCA)
 * and a Document Signer under it, generated with BouncyCastle, that sign the security objects
 * (EF.SOD) of the stand-in chips. The CSCA certificate is what a reader is given as trust store.
 */
package nl.galtatia.stubs.chip;

import java.io.ByteArrayInputStream;
import java.io.IOException;
import java.math.BigInteger;
import java.security.GeneralSecurityException;
import java.security.KeyPair;
import java.security.KeyPairGenerator;
import java.security.KeyStore;
import java.security.MessageDigest;
import java.security.PrivateKey;
import java.security.PublicKey;
import java.security.Signature;
import java.security.cert.CertificateFactory;
import java.security.cert.X509Certificate;
import java.util.Date;
import java.util.Map;
import java.util.TreeMap;

import org.bouncycastle.asn1.ASN1EncodableVector;
import org.bouncycastle.asn1.ASN1Encoding;
import org.bouncycastle.asn1.ASN1Integer;
import org.bouncycastle.asn1.DERBitString;
import org.bouncycastle.asn1.DERNull;
import org.bouncycastle.asn1.DERSequence;
import org.bouncycastle.asn1.pkcs.PKCSObjectIdentifiers;
import org.bouncycastle.asn1.x500.X500Name;
import org.bouncycastle.asn1.x509.AlgorithmIdentifier;
import org.bouncycastle.asn1.x509.AuthorityKeyIdentifier;
import org.bouncycastle.asn1.x509.BasicConstraints;
import org.bouncycastle.asn1.x509.Certificate;
import org.bouncycastle.asn1.x509.Extension;
import org.bouncycastle.asn1.x509.ExtensionsGenerator;
import org.bouncycastle.asn1.x509.KeyUsage;
import org.bouncycastle.asn1.x509.SubjectKeyIdentifier;
import org.bouncycastle.asn1.x509.SubjectPublicKeyInfo;
import org.bouncycastle.asn1.x509.TBSCertificate;
import org.bouncycastle.asn1.x509.Time;
import org.bouncycastle.asn1.x509.V3TBSCertificateGenerator;
import org.bouncycastle.jce.provider.BouncyCastleProvider;
import org.jmrtd.lds.SODFile;

/**
 * A test CSCA with one document signer. Key generation takes a moment, so callers normally share
 * {@link #getDefault()}.
 */
public class TestPKI {

    private static final long DAY = 24L * 60 * 60 * 1000;
    private static TestPKI defaultInstance;

    private final X509Certificate cscaCertificate;
    private final PrivateKey documentSignerKey;
    private final X509Certificate documentSignerCertificate;

    /**
     * Generates a new CSCA (RSA 2048, valid ten years from a year ago) and a document signer it
     * certifies (RSA 2048, valid five years from a year ago).
     *
     * @param country two-letter country of the certificate subjects, e.g. "NL"
     */
    public TestPKI(String country) {
        try {
            KeyPairGenerator generator = KeyPairGenerator.getInstance("RSA");
            generator.initialize(2048);
            KeyPair csca = generator.generateKeyPair();
            KeyPair documentSigner = generator.generateKeyPair();
            X500Name cscaName = new X500Name("C=" + country + ",O=Stand-in issuer,CN=Stand-in CSCA");
            X500Name documentSignerName = new X500Name("C=" + country + ",O=Stand-in issuer,CN=Stand-in Document Signer");
            long now = System.currentTimeMillis();
            cscaCertificate = certify(cscaName, csca.getPublic(), cscaName, csca, 1, true,
                    new Date(now - 365 * DAY), new Date(now + 10 * 365 * DAY));
            documentSignerCertificate = certify(documentSignerName, documentSigner.getPublic(), cscaName, csca, 2, false,
                    new Date(now - 365 * DAY), new Date(now + 5 * 365 * DAY));
            documentSignerKey = documentSigner.getPrivate();
        } catch (GeneralSecurityException | IOException e) {
            throw new IllegalStateException("Cannot create test PKI", e);
        }
    }

    /** The shared test PKI (country "NL"), created on first use. */
    public static synchronized TestPKI getDefault() {
        if (defaultInstance == null) {
            defaultInstance = new TestPKI("NL");
        }
        return defaultInstance;
    }

    public X509Certificate getCSCACertificate() {
        return cscaCertificate;
    }

    public X509Certificate getDocumentSignerCertificate() {
        return documentSignerCertificate;
    }

    /**
     * A BKS key store (password "") holding the CSCA certificate as trusted entry "csca", the form
     * the reader's CSCA trust stores take.
     */
    public KeyStore getCSCAKeyStore() {
        try {
            KeyStore keyStore = KeyStore.getInstance("BKS", new BouncyCastleProvider());
            keyStore.load(null, "".toCharArray());
            keyStore.setCertificateEntry("csca", cscaCertificate);
            return keyStore;
        } catch (GeneralSecurityException | IOException e) {
            throw new IllegalStateException("Cannot create CSCA key store", e);
        }
    }

    /**
     * Builds the security object over the given data groups: SHA-256 hashes of their encoded
     * contents, signed SHA256withRSA by the document signer, its certificate included.
     *
     * @param dataGroups encoded data groups by number
     * @return the EF.SOD
     */
    public SODFile sign(Map<Integer, byte[]> dataGroups) {
        try {
            MessageDigest digest = MessageDigest.getInstance("SHA-256");
            Map<Integer, byte[]> hashes = new TreeMap<>();
            for (Map.Entry<Integer, byte[]> dataGroup : dataGroups.entrySet()) {
                hashes.put(dataGroup.getKey(), digest.digest(dataGroup.getValue()));
            }
            return new SODFile("SHA-256", "SHA256withRSA", hashes, documentSignerKey, documentSignerCertificate);
        } catch (GeneralSecurityException e) {
            throw new IllegalStateException("Cannot sign security object", e);
        }
    }

    private static X509Certificate certify(X500Name subject, PublicKey subjectKey, X500Name issuer, KeyPair issuerKeys,
                                           long serialNumber, boolean ca, Date notBefore, Date notAfter)
            throws GeneralSecurityException, IOException {
        AlgorithmIdentifier signatureAlgorithm = new AlgorithmIdentifier(PKCSObjectIdentifiers.sha256WithRSAEncryption, DERNull.INSTANCE);
        V3TBSCertificateGenerator generator = new V3TBSCertificateGenerator();
        generator.setSerialNumber(new ASN1Integer(BigInteger.valueOf(serialNumber)));
        generator.setIssuer(issuer);
        generator.setSubject(subject);
        generator.setStartDate(new Time(notBefore));
        generator.setEndDate(new Time(notAfter));
        generator.setSubjectPublicKeyInfo(SubjectPublicKeyInfo.getInstance(subjectKey.getEncoded()));
        generator.setSignature(signatureAlgorithm);
        ExtensionsGenerator extensions = new ExtensionsGenerator();
        extensions.addExtension(Extension.basicConstraints, true, ca ? new BasicConstraints(0) : new BasicConstraints(false));
        extensions.addExtension(Extension.keyUsage, true,
                new KeyUsage(ca ? KeyUsage.keyCertSign | KeyUsage.cRLSign : KeyUsage.digitalSignature));
        extensions.addExtension(Extension.subjectKeyIdentifier, false, new SubjectKeyIdentifier(keyIdentifier(subjectKey)));
        extensions.addExtension(Extension.authorityKeyIdentifier, false, new AuthorityKeyIdentifier(keyIdentifier(issuerKeys.getPublic())));
        generator.setExtensions(extensions.generate());
        TBSCertificate tbsCertificate = generator.generateTBSCertificate();

        Signature signature = Signature.getInstance("SHA256withRSA");
        signature.initSign(issuerKeys.getPrivate());
        signature.update(tbsCertificate.getEncoded(ASN1Encoding.DER));
        ASN1EncodableVector certificate = new ASN1EncodableVector();
        certificate.add(tbsCertificate);
        certificate.add(signatureAlgorithm);
        certificate.add(new DERBitString(signature.sign()));
        byte[] encoded = Certificate.getInstance(new DERSequence(certificate)).getEncoded(ASN1Encoding.DER);
        return (X509Certificate) CertificateFactory.getInstance("X.509").generateCertificate(new ByteArrayInputStream(encoded));
    }

    private static byte[] keyIdentifier(PublicKey key) throws GeneralSecurityException {
        return MessageDigest.getInstance("SHA-1").digest(SubjectPublicKeyInfo.getInstance(key.getEncoded()).getPublicKeyData().getBytes());
    }
}
