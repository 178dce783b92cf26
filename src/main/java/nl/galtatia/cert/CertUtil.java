package nl.galtatia.cert;

import androidx.annotation.Keep;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.security.GeneralSecurityException;
import java.security.KeyStore;
import java.security.KeyStoreException;
import java.security.MessageDigest;
import java.security.PublicKey;
import java.security.Signature;
import java.security.SignatureException;
import java.security.cert.Certificate;
import java.security.cert.CertificateFactory;
import java.security.cert.X509Certificate;
import java.security.spec.AlgorithmParameterSpec;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.Enumeration;
import java.util.List;
import java.util.logging.Level;
import java.util.logging.Logger;
import java.util.zip.ZipEntry;
import java.util.zip.ZipInputStream;

import org.bouncycastle.asn1.ASN1Encodable;
import org.bouncycastle.asn1.ASN1Encoding;
import org.bouncycastle.asn1.ASN1OctetString;
import org.bouncycastle.asn1.ASN1Sequence;
import org.bouncycastle.asn1.ASN1Set;
import org.bouncycastle.asn1.cms.Attribute;
import org.bouncycastle.asn1.cms.SignedData;
import org.bouncycastle.asn1.cms.SignerInfo;
import org.bouncycastle.jce.provider.BouncyCastleProvider;
import org.jmrtd.lds.SignedDataUtil;

/**
 * Builds {@link TrustedCertStore}s from key stores, ICAO CSCA master lists and zip files, and
 * checks CMS signatures (SOD, master list). The core library finds this class and
 * getTrustedCertStoreFromMasterList by name (reflection), hence {@code @Keep}.
 */
@Keep
public final class CertUtil {

    private static final Logger LOGGER = Logger.getLogger("nl.galtatia.cert");

    private CertUtil() {
    }

    /**
     * All X.509 certificates in the key store (trusted certificate entries and the certificates of
     * key entries).
     */
    public static TrustedCertStore getAsTrustedCertStore(String name, KeyStore keyStore) throws GeneralSecurityException {
        if (keyStore == null) {
            throw new KeyStoreException("No key store");
        }
        List<X509Certificate> certificates = new ArrayList<>();
        Enumeration<String> aliases = keyStore.aliases();
        while (aliases.hasMoreElements()) {
            Certificate certificate = keyStore.getCertificate(aliases.nextElement());
            if (certificate instanceof X509Certificate) {
                certificates.add((X509Certificate) certificate);
            }
        }
        return new TrustedCertStore(name, certificates);
    }

    /**
     * Reads an ICAO CSCA master list (CMS signed CscaMasterList) after checking its signature with
     * the given master list signer certificate.
     *
     * @throws SignatureException when the signature does not hold or the list cannot be read
     */
    public static TrustedCertStore getTrustedCertStoreFromMasterList(String name, InputStream masterList, InputStream signerCert) throws SignatureException {
        try {
            X509Certificate signer = (X509Certificate) CertificateFactory.getInstance("X.509").generateCertificate(signerCert);
            SignedData signedData = SignedDataUtil.readSignedData(masterList);
            checkSignature(signedData, signer.getPublicKey());
            ASN1Sequence cscaMasterList = ASN1Sequence.getInstance(SignedDataUtil.getEContent(signedData));
            ASN1Set certSet = ASN1Set.getInstance(cscaMasterList.getObjectAt(1));
            CertificateFactory factory = CertificateFactory.getInstance("X.509");
            List<X509Certificate> certificates = new ArrayList<>();
            for (ASN1Encodable entry : certSet) {
                certificates.add((X509Certificate) factory.generateCertificate(
                        new ByteArrayInputStream(entry.toASN1Primitive().getEncoded(ASN1Encoding.DER))));
            }
            return new TrustedCertStore(name, certificates);
        } catch (SignatureException e) {
            throw e;
        } catch (Exception e) {
            throw new SignatureException("Could not read master list", e);
        }
    }

    /**
     * One store per file in the zip, named after the file, holding the certificates (DER or PEM,
     * one or more) in it. Files without certificates are skipped.
     */
    public static Collection<TrustedCertStore> getTrustedCertStoresFromZip(InputStream zip) throws IOException {
        List<TrustedCertStore> result = new ArrayList<>();
        ZipInputStream zipInputStream = new ZipInputStream(zip);
        ZipEntry entry;
        while ((entry = zipInputStream.getNextEntry()) != null) {
            if (entry.isDirectory()) {
                continue;
            }
            byte[] content = readAll(zipInputStream);
            try {
                List<X509Certificate> certificates = new ArrayList<>();
                for (Certificate certificate : CertificateFactory.getInstance("X.509").generateCertificates(new ByteArrayInputStream(content))) {
                    certificates.add((X509Certificate) certificate);
                }
                if (!certificates.isEmpty()) {
                    result.add(new TrustedCertStore(entry.getName(), certificates));
                }
            } catch (GeneralSecurityException e) {
                LOGGER.log(Level.WARNING, "Skipping " + entry.getName() + ", no certificates", e);
            }
        }
        return result;
    }

    /**
     * Checks the (first) signer's signature of CMS signed data with the given key: the message
     * digest attribute must match the content, and the signature must hold over the signed
     * attributes (over the content itself when there are none).
     *
     * @throws SignatureException when it does not hold
     */
    public static void checkSignature(SignedData signedData, PublicKey publicKey) throws SignatureException {
        try {
            SignerInfo signerInfo = SignedDataUtil.getSignerInfo(signedData);
            byte[] eContent = ((ASN1OctetString) signedData.getEncapContentInfo().getContent()).getOctets();
            String digestAlgorithm = SignedDataUtil.getSignerInfoDigestAlgorithm(signedData);
            byte[] signedBytes = eContent;
            ASN1Set signedAttributes = signerInfo.getAuthenticatedAttributes();
            if (signedAttributes != null) {
                byte[] digest = MessageDigest.getInstance(digestAlgorithm, new BouncyCastleProvider()).digest(eContent);
                byte[] storedDigest = null;
                for (ASN1Encodable encodable : signedAttributes) {
                    Attribute attribute = Attribute.getInstance(encodable);
                    if (SignedDataUtil.RFC_3369_MESSAGE_DIGEST_OID.equals(attribute.getAttrType().getId())) {
                        storedDigest = ASN1OctetString.getInstance(attribute.getAttrValues().getObjectAt(0)).getOctets();
                    }
                }
                if (!Arrays.equals(digest, storedDigest)) {
                    throw new SignatureException("Message digest attribute does not match content");
                }
                signedBytes = signedAttributes.getEncoded(ASN1Encoding.DER);
            }
            String signatureAlgorithm = SignedDataUtil.getDigestEncryptionAlgorithm(signedData);
            if (!signatureAlgorithm.toLowerCase().contains("with")) {
                signatureAlgorithm = digestAlgorithm.replace("-", "") + "with" + signatureAlgorithm;
            }
            Signature signature = Signature.getInstance(signatureAlgorithm, new BouncyCastleProvider());
            AlgorithmParameterSpec params = SignedDataUtil.getDigestEncryptionAlgorithmParams(signedData);
            if (params != null) {
                signature.setParameter(params);
            }
            signature.initVerify(publicKey);
            signature.update(signedBytes);
            if (!signature.verify(signerInfo.getEncryptedDigest().getOctets())) {
                throw new SignatureException("Signature does not hold");
            }
        } catch (SignatureException e) {
            throw e;
        } catch (Exception e) {
            throw new SignatureException("Could not check signature", e);
        }
    }

    private static byte[] readAll(InputStream in) throws IOException {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        byte[] buffer = new byte[4096];
        int length;
        while ((length = in.read(buffer)) != -1) {
            out.write(buffer, 0, length);
        }
        return out.toByteArray();
    }
}
