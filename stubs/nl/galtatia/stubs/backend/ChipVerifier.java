/*
 * Stand-in for the document verification of the verification backend: judges the chip files a
 * device posts (passive authentication against EF.SOD and the trusted CSCAs, active authentication
 * against DG15 and the session's challenge, chip authentication with server-held keys) and reads
 * the document content from them, using jmrtd.
 */
package nl.galtatia.stubs.backend;

import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;

import net.sf.scuba.data.Country;
import net.sf.scuba.smartcards.CommandAPDU;
import net.sf.scuba.smartcards.ResponseAPDU;
import net.sf.scuba.tlv.TLVInputStream;

import org.bouncycastle.asn1.ASN1Encodable;
import org.bouncycastle.asn1.ASN1Encoding;
import org.bouncycastle.asn1.ASN1OctetString;
import org.bouncycastle.asn1.ASN1Set;
import org.bouncycastle.asn1.cms.Attribute;
import org.bouncycastle.asn1.cms.CMSAttributes;
import org.bouncycastle.asn1.cms.SignedData;
import org.bouncycastle.asn1.cms.SignerInfo;
import org.jmrtd.Util;
import org.jmrtd.lds.AbstractImageInfo;
import org.jmrtd.lds.ActiveAuthenticationInfo;
import org.jmrtd.lds.ChipAuthenticationInfo;
import org.jmrtd.lds.ChipAuthenticationPublicKeyInfo;
import org.jmrtd.lds.DisplayedImageInfo;
import org.jmrtd.lds.SODFile;
import org.jmrtd.lds.SecurityInfo;
import org.jmrtd.lds.SignedDataUtil;
import org.jmrtd.lds.icao.COMFile;
import org.jmrtd.lds.icao.DG11File;
import org.jmrtd.lds.icao.DG14File;
import org.jmrtd.lds.icao.DG15File;
import org.jmrtd.lds.icao.DG1File;
import org.jmrtd.lds.icao.DG2File;
import org.jmrtd.lds.icao.DG7File;
import org.jmrtd.lds.icao.MRZInfo;
import org.jmrtd.lds.iso19794.FaceImageInfo;
import org.jmrtd.protocol.EACCAProtocol;
import org.jmrtd.protocol.SecureMessagingWrapper;

import java.io.ByteArrayInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.math.BigInteger;
import java.security.GeneralSecurityException;
import java.security.KeyPair;
import java.security.KeyPairGenerator;
import java.security.MessageDigest;
import java.security.Provider;
import java.security.PublicKey;
import java.security.Signature;
import java.security.cert.CertPath;
import java.security.cert.CertPathValidator;
import java.security.cert.CertificateFactory;
import java.security.cert.PKIXCertPathValidatorResult;
import java.security.cert.PKIXParameters;
import java.security.cert.TrustAnchor;
import java.security.cert.X509Certificate;
import java.security.interfaces.ECPublicKey;
import java.security.interfaces.RSAPublicKey;
import java.security.spec.AlgorithmParameterSpec;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Base64;
import java.util.Calendar;
import java.util.Collection;
import java.util.Collections;
import java.util.HashSet;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Set;
import java.util.TreeMap;

import javax.crypto.interfaces.DHPublicKey;

/**
 * Verdicts (VerificationStatus names) and document content for one posted nfcSession.
 */
final class ChipVerifier {
    static final String NOT_PRESENT = "NOT_PRESENT";
    static final String PRESENT_NOT_CHECKED = "PRESENT_NOT_CHECKED";
    static final String PRESENT_SUCCEEDED = "PRESENT_SUCCEEDED";
    static final String PRESENT_FAILED = "PRESENT_FAILED";
    private static final String UNKNOWN = "UNKNOWN";
    private static final String PRESENCE_DETECTED = "PRESENCE_DETECTED";

    /** Used when DG14 names a CA key but no CA protocol: ICAO's default 3DES variants. */
    private static final String ID_CA_ECDH_3DES_CBC_CBC = "0.4.0.127.0.7.2.2.3.2.1";
    private static final String ID_CA_DH_3DES_CBC_CBC = "0.4.0.127.0.7.2.2.3.1.1";

    private static final Provider BC = Util.getBouncyCastleProvider();

    private final Set<TrustAnchor> anchors = new HashSet<>();

    ChipVerifier(Collection<X509Certificate> trustedCscas) {
        for (X509Certificate csca : trustedCscas) {
            anchors.add(new TrustAnchor(csca, null));
        }
    }

    /** What the server makes of one nfcSession. */
    static final class Result {
        final JsonObject nfcSession = new JsonObject();
        /** Null when no readable DG1 was posted. */
        JsonObject documentContent;
        /** Images to serve, keyed by their path relative to the service root. */
        final Map<String, byte[]> images = new TreeMap<>();
    }

    Result verify(JsonObject nfc, BackendServer.Session session) {
        boolean edl = "EU_EDL".equals(string(nfc, "documentType"));
        // ICAO files are 0x0101.. for DG1.., SOD 0x011D, COM 0x011E; eDL files are 1..14, 29, 30.
        int sodFid = edl ? 29 : 0x011D;
        int comFid = edl ? 30 : 0x011E;
        int dgBase = edl ? 0 : 0x0100;
        Map<Integer, byte[]> dataGroups = new TreeMap<>();
        byte[] sod = null;
        byte[] com = null;
        JsonElement data = nfc.get("data");
        if (data != null && data.isJsonArray()) {
            for (JsonElement file : data.getAsJsonArray()) {
                int fid = file.getAsJsonObject().get("fid").getAsInt();
                byte[] content = bytes(file.getAsJsonObject(), "data");
                if (fid == sodFid) {
                    sod = content;
                } else if (fid == comFid) {
                    com = content;
                } else if (fid - dgBase >= 1 && fid - dgBase <= 16) {
                    dataGroups.put(fid - dgBase, content);
                }
            }
        }

        JsonObject sent = object(nfc, "verificationStatus");
        JsonObject verification = new JsonObject();
        passiveAuthentication(sod, dataGroups, verification);
        activeAuthentication(dataGroups, edl ? 13 : 15, object(sent, "AAResult"), session.challenge, verification);
        chipAuthentication(dataGroups, object(sent, "CAResult"), session, verification);

        Result result = new Result();
        for (String key : new String[]{"documentType", "features", "accessControlStatus"}) {
            if (nfc.has(key)) {
                result.nfcSession.add(key, nfc.get(key));
            }
        }
        result.nfcSession.add("verificationStatus", verification);
        if (dataGroups.containsKey(1)) {
            try {
                result.documentContent = edl ? edlDocumentContent(dataGroups, session.id, result.images)
                        : documentContent(dataGroups, com, session.id, result.images);
            } catch (IOException | RuntimeException e) {
                result.documentContent = null; // unreadable DG1: the device gets the verdicts only
            }
        }
        return result;
    }

    /** HT (data-group hashes against EF.SOD), DS (the SOD's signature), CS (DS chained to a CSCA). */
    private void passiveAuthentication(byte[] sodBytes, Map<Integer, byte[]> dataGroups, JsonObject verification) {
        if (sodBytes == null) {
            for (String check : new String[]{"HT", "DS", "CS"}) {
                verdict(verification, check, NOT_PRESENT, UNKNOWN);
            }
            return;
        }
        SODFile sod;
        try {
            sod = new SODFile(new ByteArrayInputStream(sodBytes));
        } catch (IOException | RuntimeException e) {
            for (String check : new String[]{"HT", "DS", "CS"}) {
                verdict(verification, check, PRESENT_FAILED, UNKNOWN);
            }
            return;
        }

        Map<Integer, byte[]> stored = sod.getDataGroupHashes();
        JsonArray hashResults = new JsonArray();
        boolean hashesMatch = true;
        try {
            MessageDigest digest = MessageDigest.getInstance(sod.getDigestAlgorithm(), BC);
            for (Map.Entry<Integer, byte[]> dataGroup : dataGroups.entrySet()) {
                byte[] computed = digest.digest(dataGroup.getValue());
                byte[] expected = stored.get(dataGroup.getKey());
                // A data group the SOD does not list is unsigned, so it fails too.
                hashesMatch &= expected != null && MessageDigest.isEqual(expected, computed);
                JsonObject hashResult = new JsonObject();
                hashResult.addProperty("dataGroup", dataGroup.getKey());
                hashResult.addProperty("computedHash", base64(computed));
                if (expected != null) {
                    hashResult.addProperty("storedHash", base64(expected));
                }
                hashResults.add(hashResult);
            }
        } catch (GeneralSecurityException e) {
            hashesMatch = false;
        }
        verdict(verification, "HT", dataGroups.isEmpty() ? PRESENT_NOT_CHECKED : hashesMatch ? PRESENT_SUCCEEDED : PRESENT_FAILED,
                dataGroups.isEmpty() ? PRESENCE_DETECTED : UNKNOWN);
        verification.add("hashResults", hashResults);

        X509Certificate signer = sod.getDocSigningCertificate();
        verdict(verification, "DS", signer != null && signatureValid(sodBytes, sod, signer) ? PRESENT_SUCCEEDED : PRESENT_FAILED, UNKNOWN);

        JsonArray chain = new JsonArray();
        String chainVerdict;
        if (signer == null) {
            chainVerdict = PRESENT_FAILED;
        } else {
            chain.add(encoded(signer));
            if (anchors.isEmpty()) {
                chainVerdict = PRESENT_NOT_CHECKED; // started without a trust store
            } else {
                X509Certificate csca = chainToCsca(signer);
                chainVerdict = csca != null ? PRESENT_SUCCEEDED : PRESENT_FAILED;
                if (csca != null) {
                    chain.add(encoded(csca));
                }
            }
        }
        verdict(verification, "CS", chainVerdict, PRESENT_NOT_CHECKED.equals(chainVerdict) ? PRESENCE_DETECTED : UNKNOWN);
        verification.add("certificateChain", chain);
    }

    /**
     * Checks the CMS signer info of EF.SOD: the signed messageDigest attribute must be the hash of
     * the LDS security object, and the signature over the signed attributes must verify with the
     * document signer's key.
     */
    private static boolean signatureValid(byte[] sodBytes, SODFile sod, X509Certificate signer) {
        try {
            TLVInputStream tlv = new TLVInputStream(new ByteArrayInputStream(sodBytes));
            tlv.readTag();
            tlv.readLength();
            SignedData signedData = SignedDataUtil.readSignedData(tlv);
            SignerInfo signerInfo = SignerInfo.getInstance(signedData.getSignerInfos().getObjectAt(0));
            // The encapsulated LDS security object as signed (not SODFile.getEContent()).
            byte[] signedBytes = ASN1OctetString.getInstance(signedData.getEncapContentInfo().getContent()).getOctets();
            ASN1Set attributes = signerInfo.getAuthenticatedAttributes();
            if (attributes != null) {
                byte[] digest = MessageDigest.getInstance(sod.getSignerInfoDigestAlgorithm(), BC).digest(signedBytes);
                boolean digestMatches = false;
                for (ASN1Encodable encodable : attributes) {
                    Attribute attribute = Attribute.getInstance(encodable);
                    if (CMSAttributes.messageDigest.equals(attribute.getAttrType())) {
                        byte[] value = ASN1OctetString.getInstance(attribute.getAttrValues().getObjectAt(0)).getOctets();
                        digestMatches = MessageDigest.isEqual(digest, value);
                    }
                }
                if (!digestMatches) {
                    return false;
                }
                signedBytes = attributes.getEncoded(ASN1Encoding.DER);
            }
            Signature signature = Signature.getInstance(signatureAlgorithm(sod), BC);
            AlgorithmParameterSpec parameters = sod.getDigestEncryptionAlgorithmParams();
            if (parameters != null) {
                signature.setParameter(parameters);
            }
            signature.initVerify(signer.getPublicKey());
            signature.update(signedBytes);
            return signature.verify(sod.getEncryptedDigest());
        } catch (IOException | GeneralSecurityException | RuntimeException e) {
            return false;
        }
    }

    /** The SOD names either a full signature algorithm or only the key's (RSA, ECDSA, PSS). */
    private static String signatureAlgorithm(SODFile sod) {
        String algorithm = sod.getDigestEncryptionAlgorithm();
        if (algorithm.toUpperCase().contains("PSS")) {
            return "RSASSA-PSS";
        }
        if (algorithm.contains("with")) {
            return algorithm;
        }
        String digest = sod.getSignerInfoDigestAlgorithm().replace("-", "");
        return digest + "with" + (algorithm.toUpperCase().contains("EC") ? "ECDSA" : "RSA");
    }

    /** The trusted CSCA the document signer chains to (PKIX, no revocation lists), else null. */
    private X509Certificate chainToCsca(X509Certificate signer) {
        try {
            CertPath path = CertificateFactory.getInstance("X.509").generateCertPath(Collections.singletonList(signer));
            PKIXParameters parameters = new PKIXParameters(anchors);
            parameters.setRevocationEnabled(false);
            PKIXCertPathValidatorResult result = (PKIXCertPathValidatorResult) CertPathValidator.getInstance("PKIX").validate(path, parameters);
            return result.getTrustAnchor().getTrustedCert();
        } catch (GeneralSecurityException e) {
            return null;
        }
    }

    /** AA: the chip's signature over the session's challenge, checked with the DG15 key (DG13 on a driving licence). */
    private static void activeAuthentication(Map<Integer, byte[]> dataGroups, int keyGroup, JsonObject aaResult, byte[] challenge, JsonObject verification) {
        byte[] keyFile = dataGroups.get(keyGroup);
        byte[] response = bytes(aaResult, "response");
        if (keyFile == null) {
            verdict(verification, "AA", NOT_PRESENT, UNKNOWN);
            return;
        }
        if (response == null) {
            verdict(verification, "AA", PRESENT_NOT_CHECKED, PRESENCE_DETECTED);
            return;
        }
        boolean valid;
        try {
            PublicKey key = new DG15File(new ByteArrayInputStream(keyFile)).getPublicKey();
            valid = key instanceof RSAPublicKey
                    ? iso9796Valid((RSAPublicKey) key, challenge, response)
                    : ecdsaValid(key, dataGroups.get(14), challenge, response);
        } catch (IOException | GeneralSecurityException | RuntimeException e) {
            valid = false;
        }
        verdict(verification, "AA", valid ? PRESENT_SUCCEEDED : PRESENT_FAILED, UNKNOWN);
        JsonObject result = new JsonObject();
        result.addProperty("challenge", base64(challenge));
        result.addProperty("response", base64(response));
        verification.add("AAResult", result);
    }

    /**
     * ISO/IEC 9796-2 scheme 1 with partial message recovery (ICAO 9303-11): the recovered block is
     * header, M1, H(M1 || challenge), trailer.
     */
    private static boolean iso9796Valid(RSAPublicKey key, byte[] challenge, byte[] signature) throws GeneralSecurityException {
        BigInteger modulus = key.getModulus();
        BigInteger message = new BigInteger(1, signature).modPow(key.getPublicExponent(), modulus);
        if ((message.intValue() & 0x0F) != 0x0C) {
            message = modulus.subtract(message); // the signer may send n - s
        }
        byte[] block = Util.i2os(message);
        int trailerLength = 2;
        String digestAlgorithm;
        if ((block[block.length - 1] & 0xFF) == 0xBC) {
            trailerLength = 1;
            digestAlgorithm = "SHA-1";
        } else {
            switch (block[block.length - 2] & 0xFF) {
                case 0x33: digestAlgorithm = "SHA-1"; break;
                case 0x34: digestAlgorithm = "SHA-256"; break;
                case 0x35: digestAlgorithm = "SHA-512"; break;
                case 0x36: digestAlgorithm = "SHA-384"; break;
                case 0x38: digestAlgorithm = "SHA-224"; break;
                default: return false;
            }
        }
        MessageDigest digest = MessageDigest.getInstance(digestAlgorithm);
        int hashStart = block.length - trailerLength - digest.getDigestLength();
        if (hashStart < 1 || (block[0] & 0xC0) != 0x40) {
            return false;
        }
        // Header nibble, optional padding nibbles B, then the nibble A that ends the padding.
        int m1Start = 0;
        while (m1Start < hashStart && (block[m1Start] & 0x0F) != 0x0A) {
            m1Start++;
        }
        digest.update(block, m1Start + 1, hashStart - m1Start - 1);
        digest.update(challenge);
        return MessageDigest.isEqual(digest.digest(), Arrays.copyOfRange(block, hashStart, block.length - trailerLength));
    }

    /**
     * ECDSA AA: the signature algorithm comes from DG14's ActiveAuthenticationInfo; without one the
     * usual SHA-2/SHA-1 variants are tried. Plain (r||s) signatures as ICAO prescribes, DER too.
     */
    private static boolean ecdsaValid(PublicKey key, byte[] dg14, byte[] challenge, byte[] response) throws IOException, GeneralSecurityException {
        List<String> algorithms = new ArrayList<>();
        if (dg14 != null) {
            for (ActiveAuthenticationInfo info : securityInfos(new DG14File(new ByteArrayInputStream(dg14)), ActiveAuthenticationInfo.class)) {
                algorithms.add(ActiveAuthenticationInfo.lookupMnemonicByOID(info.getSignatureAlgorithmOID()));
            }
        }
        if (algorithms.isEmpty()) {
            algorithms.addAll(Arrays.asList("SHA256withECDSA", "SHA384withECDSA", "SHA512withECDSA", "SHA224withECDSA", "SHA1withECDSA"));
        }
        for (String algorithm : algorithms) {
            for (String variant : new String[]{algorithm.replace("withECDSA", "withPLAIN-ECDSA"), algorithm}) {
                Signature signature = Signature.getInstance(variant, BC);
                signature.initVerify(key);
                signature.update(challenge);
                try {
                    if (signature.verify(response)) {
                        return true;
                    }
                } catch (java.security.SignatureException e) {
                    // not in this encoding
                }
            }
        }
        return false;
    }

    /**
     * getBlindedCAParameters: an ephemeral key pair on the domain parameters of the chip's CA key
     * in DG14, the session keys derived from the shared secret kept in the session, and a GET
     * CHALLENGE command already protected with them for the device to pass to the chip after CA.
     * Only a genuine chip, holding the CA private key, can answer it under the same keys.
     */
    static JsonObject blindedCAParameters(byte[] dg14Bytes, BackendServer.Session session) throws IOException, GeneralSecurityException {
        DG14File dg14 = new DG14File(new ByteArrayInputStream(dg14Bytes));
        List<ChipAuthenticationPublicKeyInfo> keys = securityInfos(dg14, ChipAuthenticationPublicKeyInfo.class);
        if (keys.isEmpty()) {
            throw new GeneralSecurityException("DG14 holds no chip authentication key");
        }
        ChipAuthenticationPublicKeyInfo keyInfo = keys.get(0);
        PublicKey chipKey = keyInfo.getSubjectPublicKey();
        String oid = chipKey instanceof ECPublicKey ? ID_CA_ECDH_3DES_CBC_CBC : ID_CA_DH_3DES_CBC_CBC;
        for (ChipAuthenticationInfo info : securityInfos(dg14, ChipAuthenticationInfo.class)) {
            if (keyInfo.getKeyId() == null || info.getKeyId() == null || keyInfo.getKeyId().equals(info.getKeyId())) {
                oid = info.getObjectIdentifier();
                break;
            }
        }
        String agreement = ChipAuthenticationInfo.toKeyAgreementAlgorithm(oid);
        KeyPairGenerator generator = KeyPairGenerator.getInstance("ECDH".equals(agreement) ? "EC" : "DH", BC);
        generator.initialize(chipKey instanceof ECPublicKey ? ((ECPublicKey) chipKey).getParams() : ((DHPublicKey) chipKey).getParams());
        KeyPair pcdKeyPair = generator.generateKeyPair();
        byte[] sharedSecret = EACCAProtocol.computeSharedSecret(agreement, chipKey, pcdKeyPair.getPrivate());
        SecureMessagingWrapper wrapper = EACCAProtocol.restartSecureMessaging(oid, sharedSecret, 256, true);
        byte[] command = wrapper.wrap(new CommandAPDU(0x00, 0x84, 0x00, 0x00, 8)).getBytes();
        session.chipAuthenticated(wrapper, pcdKeyPair.getPublic().getEncoded());

        JsonObject parameters = new JsonObject();
        BigInteger keyId = keyInfo.getKeyId();
        parameters.addProperty("keyId", keyId == null ? "null" : base64(Util.i2os(keyId)));
        parameters.addProperty("oid", oid);
        parameters.addProperty("pcdPublicKeyBytes", base64(pcdKeyPair.getPublic().getEncoded()));
        parameters.addProperty("challengeBytes", base64(command));
        return parameters;
    }

    private static <T> List<T> securityInfos(DG14File dg14, Class<T> type) {
        List<T> infos = new ArrayList<>();
        for (SecurityInfo info : dg14.getSecurityInfos()) {
            if (type.isInstance(info)) {
                infos.add(type.cast(info));
            }
        }
        return infos;
    }

    /** EACCA: the chip's protected answer to the command from blindedCAParameters. */
    private static void chipAuthentication(Map<Integer, byte[]> dataGroups, JsonObject caResult, BackendServer.Session session, JsonObject verification) {
        boolean present;
        try {
            present = dataGroups.containsKey(14)
                    && !securityInfos(new DG14File(new ByteArrayInputStream(dataGroups.get(14))), ChipAuthenticationPublicKeyInfo.class).isEmpty();
        } catch (IOException | RuntimeException e) {
            present = false;
        }
        byte[] response = bytes(caResult, "encryptedResponseBytes");
        SecureMessagingWrapper wrapper = session.chipAuthenticationWrapper();
        if (!present) {
            verdict(verification, "EACCA", NOT_PRESENT, UNKNOWN);
        } else if (response == null || wrapper == null) {
            verdict(verification, "EACCA", PRESENT_NOT_CHECKED, PRESENCE_DETECTED);
        } else {
            boolean valid;
            try {
                byte[] pcdKey = bytes(caResult, "pcdPublicKeyBytes");
                ResponseAPDU answer = wrapper.unwrap(new ResponseAPDU(response));
                valid = (pcdKey == null || Arrays.equals(pcdKey, session.chipAuthenticationKey()))
                        && answer.getSW() == 0x9000 && answer.getData().length == 8;
            } catch (RuntimeException e) {
                valid = false; // wrong MAC or not a protected answer
            }
            verdict(verification, "EACCA", valid ? PRESENT_SUCCEEDED : PRESENT_FAILED, UNKNOWN);
        }
        if (caResult != null && (caResult.has("keyId") || caResult.has("oid"))) {
            JsonObject result = new JsonObject();
            for (String key : new String[]{"keyId", "oid"}) {
                if (caResult.has(key)) {
                    result.add(key, caResult.get(key));
                }
            }
            verification.add("CAResult", result);
        }
    }

    /** ICAO document content from DG1 (MRZ), COM, DG11 (personal details), DG2 (face), DG7 (signature). */
    private static JsonObject documentContent(Map<Integer, byte[]> dataGroups, byte[] com, String sessionId, Map<String, byte[]> images) throws IOException {
        MRZInfo mrz = new DG1File(new ByteArrayInputStream(dataGroups.get(1))).getMRZInfo();
        JsonObject content = new JsonObject();
        content.addProperty("@odata.type", "#nl.galtatia.mrtd.model.ICAODocumentContent");
        content.addProperty("documentCode", mrz.getDocumentCode());
        content.addProperty("documentNumber", mrz.getDocumentNumber());
        content.addProperty("issuingCountry", mrz.getIssuingState());
        content.addProperty("interpretedIssuingCountry", countryName(mrz.getIssuingState()));
        content.addProperty("nationality", mrz.getNationality());
        content.addProperty("interpretedNationality", countryName(mrz.getNationality()));
        String primary = readable(mrz.getPrimaryIdentifier());
        String secondary = readable(mrz.getSecondaryIdentifier());
        content.addProperty("primaryIdentifier", primary);
        content.addProperty("secondaryIdentifier", secondary);
        content.addProperty("nameOfHolder", (secondary + " " + primary).trim());
        content.addProperty("mrzPrimaryIdentifier", mrz.getPrimaryIdentifier().replace(' ', '<'));
        content.addProperty("mrzSecondaryIdentifier", mrz.getSecondaryIdentifier().replace(' ', '<'));
        content.addProperty("gender", mrz.getGender().name());
        content.addProperty("dateOfBirth", mrz.getDateOfBirth());
        content.addProperty("dateOfExpiry", mrz.getDateOfExpiry());
        String[] birth = interpretDate(mrz.getDateOfBirth(), false);
        String[] expiry = interpretDate(mrz.getDateOfExpiry(), true);
        if (birth != null) {
            content.addProperty("interpretedDateOfBirth", birth[0]);
            content.addProperty("fullDateOfBirth", birth[1]);
        }
        if (expiry != null) {
            content.addProperty("interpretedDateOfExpiry", expiry[0]);
        }
        String personalNumber = readable(mrz.getPersonalNumber());
        if (!personalNumber.isEmpty()) {
            content.addProperty("personalNumber", personalNumber);
        }
        content.addProperty("MRZString", mrz.toString().trim());
        if (com != null) {
            try {
                COMFile comFile = new COMFile(new ByteArrayInputStream(com));
                content.addProperty("ldsVersion", comFile.getLDSVersion());
                content.addProperty("unicodeVersion", comFile.getUnicodeVersion());
            } catch (IOException | RuntimeException e) {
                // no versions then
            }
        }
        JsonArray numbers = new JsonArray();
        dataGroups.keySet().forEach(numbers::add);
        content.add("datagroupNumbers", numbers);

        if (dataGroups.containsKey(11)) {
            DG11File dg11 = new DG11File(new ByteArrayInputStream(dataGroups.get(11)));
            content.add("placeOfBirthList", strings(dg11.getPlaceOfBirth()));
            content.add("permanentAddress", strings(dg11.getPermanentAddress()));
            content.add("otherNames", strings(dg11.getOtherNames()));
            addIfPresent(content, "profession", dg11.getProfession());
            addIfPresent(content, "telephone", dg11.getTelephone());
            addIfPresent(content, "title", dg11.getTitle());
            addIfPresent(content, "custodian", dg11.getCustodyInformation());
            addIfPresent(content, "personalNumber", dg11.getPersonalNumber());
            String full = dg11.getFullDateOfBirth();
            if (full != null && full.matches("\\d{8}")) {
                content.addProperty("fullDateOfBirth", full.substring(0, 4) + "-" + full.substring(4, 6) + "-" + full.substring(6));
            }
        }
        if (dataGroups.containsKey(2)) {
            content.add("faceImages", faceImages(dataGroups.get(2), sessionId, images));
        }
        if (dataGroups.containsKey(7)) {
            List<DisplayedImageInfo> signatures = new DG7File(new ByteArrayInputStream(dataGroups.get(7))).getImages();
            content.add("signatureImages", images(signatures, "Sessions('" + sessionId + "')/documentContent/signatureImages(%d)/original", images));
        }
        return content;
    }

    /** eDL document content from DG1 (licence data and categories) and DG6 (face, laid out as ICAO DG2). */
    private static JsonObject edlDocumentContent(Map<Integer, byte[]> dataGroups, String sessionId, Map<String, byte[]> images) throws IOException {
        nl.galtatia.euedl.lds.DG1File dg1 = new nl.galtatia.euedl.lds.DG1File(new ByteArrayInputStream(dataGroups.get(1)));
        nl.galtatia.euedl.lds.DocumentInfo info = dg1.getDocumentInfo();
        JsonObject content = new JsonObject();
        content.addProperty("@odata.type", "#nl.galtatia.mrtd.model.EDLDocumentContent");
        content.addProperty("documentNumber", info.getDocumentNumber());
        content.addProperty("issuingCountry", info.getCountryCode());
        content.addProperty("interpretedIssuingCountry", countryName(info.getCountryCode()));
        content.addProperty("primaryIdentifier", info.getLastName());
        content.addProperty("secondaryIdentifier", info.getGivenNames());
        content.addProperty("nameOfHolder", (info.getGivenNames() + " " + info.getLastName()).trim());
        content.addProperty("placeOfBirth", info.getBirthPlace());
        content.addProperty("issuingAuthority", info.getIssuer());
        content.addProperty("dateOfIssue", info.getDOI());
        content.addProperty("dateOfExpiry", info.getDOE());
        if (info.getBirthDate() != null) {
            content.addProperty("dateOfBirth", new SimpleDateFormat("ddMMyyyy", Locale.US).format(info.getBirthDate()));
            content.addProperty("fullDateOfBirth", new SimpleDateFormat("yyyy-MM-dd", Locale.US).format(info.getBirthDate()));
        }
        JsonArray categories = new JsonArray();
        for (nl.galtatia.euedl.lds.CategoryInfo category : dg1.getCategories()) {
            JsonObject entry = new JsonObject();
            entry.addProperty("drivingCategory", category.getCategory());
            entry.addProperty("dateOfIssuance", category.getDateOfIssue());
            entry.addProperty("dateOfExpiry", category.getDateOfExpiry());
            categories.add(entry);
        }
        content.add("licenseCategories", categories);
        JsonArray numbers = new JsonArray();
        dataGroups.keySet().forEach(numbers::add);
        content.add("datagroupNumbers", numbers);
        if (dataGroups.containsKey(6)) {
            content.add("faceImages", faceImages(dataGroups.get(6), sessionId, images));
        }
        return content;
    }

    /** The faces of ICAO DG2 (an eDL's DG6 has its layout). */
    private static JsonArray faceImages(byte[] faceGroup, String sessionId, Map<String, byte[]> images) throws IOException {
        List<FaceImageInfo> faces = new ArrayList<>();
        new DG2File(new ByteArrayInputStream(faceGroup)).getFaceInfos().forEach(f -> faces.addAll(f.getFaceImageInfos()));
        return images(faces, "Sessions('" + sessionId + "')/documentContent/faceImages(%d)/original", images);
    }

    private static JsonArray images(List<? extends AbstractImageInfo> infos, String pathFormat, Map<String, byte[]> images) throws IOException {
        JsonArray array = new JsonArray();
        for (int i = 0; i < infos.size(); i++) {
            AbstractImageInfo info = infos.get(i);
            String path = String.format(pathFormat, i);
            try (InputStream in = info.getImageInputStream()) {
                images.put(path, in.readAllBytes());
            }
            JsonObject image = new JsonObject();
            image.addProperty("mimeType", info.getMimeType());
            image.addProperty("width", info.getWidth());
            image.addProperty("height", info.getHeight());
            image.addProperty("original", path);
            array.add(image);
        }
        return array;
    }

    /**
     * YYMMDD as {dd.MM.yyyy, yyyy-MM-dd}; null with unknown digits. Birth dates lie in the past;
     * expiry dates are taken this century unless that is over 50 years ahead.
     */
    private static String[] interpretDate(String yymmdd, boolean expiry) {
        if (yymmdd == null || !yymmdd.matches("\\d{6}")) {
            return null;
        }
        int thisYear = Calendar.getInstance().get(Calendar.YEAR);
        int year = 2000 + Integer.parseInt(yymmdd.substring(0, 2));
        if (expiry ? year > thisYear + 50 : year > thisYear) {
            year -= 100;
        }
        String month = yymmdd.substring(2, 4);
        String day = yymmdd.substring(4, 6);
        return new String[]{day + "." + month + "." + year, year + "-" + month + "-" + day};
    }

    private static String countryName(String code) {
        try {
            return Country.getInstance(code.replace("<", "")).getName();
        } catch (RuntimeException e) {
            return code;
        }
    }

    private static String readable(String mrzText) {
        return mrzText == null ? "" : mrzText.replace('<', ' ').trim().replaceAll(" +", " ");
    }

    private static JsonArray strings(List<String> values) {
        JsonArray array = new JsonArray();
        if (values != null) {
            values.forEach(array::add);
        }
        return array;
    }

    private static void addIfPresent(JsonObject object, String key, String value) {
        if (value != null && !value.trim().isEmpty()) {
            object.addProperty(key, value.trim());
        }
    }

    private static void verdict(JsonObject verification, String check, String verdict, String reason) {
        verification.addProperty(check, verdict);
        verification.addProperty(check + "Reason", reason);
    }

    static JsonObject object(JsonObject parent, String key) {
        JsonElement element = parent == null ? null : parent.get(key);
        return element != null && element.isJsonObject() ? element.getAsJsonObject() : null;
    }

    static String string(JsonObject parent, String key) {
        JsonElement element = parent == null ? null : parent.get(key);
        return element != null && element.isJsonPrimitive() ? element.getAsString() : null;
    }

    /** A base64 member (the connector writes Android's NO_WRAP); null when absent. */
    static byte[] bytes(JsonObject parent, String key) {
        String value = string(parent, key);
        return value == null ? null : Base64.getMimeDecoder().decode(value);
    }

    static String base64(byte[] data) {
        return Base64.getEncoder().encodeToString(data);
    }

    private static String encoded(X509Certificate certificate) {
        try {
            return base64(certificate.getEncoded());
        } catch (java.security.cert.CertificateEncodingException e) {
            throw new IllegalStateException(e);
        }
    }
}
