/*
 * Runs the local checks on one read document and gathers their verdicts in a
 * VerificationStatusBuilder. verify compares the data group hashes, then checks the document
 * signer and CSCA chain, then Active Authentication and Chip Authentication, each step writing its
 * own verdict. The steps catch exceptions from their cryptographic work, report them through log
 * and record a PRESENT_FAILED verdict with a reason code, so a failing step does not stop the
 * later ones. The trusted stores and exception logger are fixed at construction. verifyPACECAM is
 * a separate entry point that verify does not call.
 */
package nl.galtatia.mrtd;

import java.io.ByteArrayInputStream;
import java.math.BigInteger;
import java.security.MessageDigest;
import java.security.PublicKey;
import java.security.Signature;
import java.security.cert.CertStore;
import java.security.cert.Certificate;
import java.security.cert.X509CertSelector;
import java.security.cert.X509Certificate;
import java.security.interfaces.ECPublicKey;
import java.security.interfaces.RSAPublicKey;
import java.security.spec.ECPoint;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.List;
import java.util.Map;
import java.util.TreeMap;
import java.util.logging.Level;
import java.util.logging.Logger;

import net.sf.scuba.smartcards.ResponseAPDU;
import net.sf.scuba.tlv.TLVInputStream;

import nl.galtatia.cert.CertUtil;
import nl.galtatia.cert.TrustedCertStore;
import nl.galtatia.mrtd.model.AAConfig;
import nl.galtatia.mrtd.model.ActiveAuthenticationResult;
import nl.galtatia.mrtd.model.CAResult;
import nl.galtatia.mrtd.model.DocumentType;
import nl.galtatia.mrtd.model.HashMatchResult;
import nl.galtatia.mrtd.model.VerificationStatus;
import nl.galtatia.nfcjmrtd.utils.CertStoreProvider;

import org.bouncycastle.asn1.ASN1Integer;
import org.bouncycastle.asn1.DERSequence;
import org.bouncycastle.crypto.Digest;
import org.bouncycastle.crypto.digests.SHA1Digest;
import org.bouncycastle.crypto.digests.SHA224Digest;
import org.bouncycastle.crypto.digests.SHA256Digest;
import org.bouncycastle.crypto.digests.SHA384Digest;
import org.bouncycastle.crypto.digests.SHA512Digest;
import org.bouncycastle.crypto.engines.RSAEngine;
import org.bouncycastle.crypto.params.RSAKeyParameters;
import org.bouncycastle.crypto.signers.ISO9796d2Signer;
import org.bouncycastle.jce.provider.BouncyCastleProvider;
import org.jmrtd.Util;
import org.jmrtd.lds.CardSecurityFile;
import org.jmrtd.lds.ChipAuthenticationPublicKeyInfo;
import org.jmrtd.lds.SODFile;
import org.jmrtd.lds.SecurityInfo;
import org.jmrtd.lds.SignedDataUtil;
import org.jmrtd.lds.icao.DG14File;
import org.jmrtd.protocol.PACECAMResult;
import org.jmrtd.protocol.PACEGMMappingResult;
import org.jmrtd.protocol.SecureMessagingWrapper;

/**
 * Checks a read document locally: passive authentication (data group hashes against the SOD, the
 * SOD signature with its document signer certificate, and that certificate against the CSCA
 * certificates of the trusted stores), the Active Authentication signature and the Chip
 * Authentication response (when this device holds the ephemeral private key).
 */
public class MRTDVerifier {

    private static final Logger LOGGER = Logger.getLogger("nl.galtatia.mrtd");

    private final Collection<TrustedCertStore> trustedCertStores;
    private final ExceptionLogger exceptionLogger;

    public MRTDVerifier(Collection<TrustedCertStore> trustedCertStores, ExceptionLogger exceptionLogger) {
        // The collection is copied, so later changes by the caller do not reach this verifier. A
        // null collection gives no trust anchors, so the CSCA lookup then always ends with
        // TRUST_ANCHOR_NOT_FOUND_FAILURE.
        this.trustedCertStores = trustedCertStores == null ? Collections.<TrustedCertStore>emptyList() : new ArrayList<>(trustedCertStores);
        // A null logger is replaced so that log can call it without a null check.
        this.exceptionLogger = exceptionLogger == null ? new ExceptionLoggerAdapter() : exceptionLogger;
    }

    /**
     * @param dataGroups raw bytes per data group number
     * @return the verdicts of all checks
     */
    public VerificationStatus verify(DocumentType documentType, VerifierConfig config, Object com,
                                     Map<Integer, byte[]> dataGroups, SODFile sodFile,
                                     ActiveAuthenticationResult aaResult, CAResult caResult) {
        // A fresh builder is used on every call, so verdicts from earlier documents never carry
        // over.
        VerificationStatusBuilder builder = new VerificationStatusBuilder();
        // Without an SOD there are neither hashes nor a signer to check, so all three passive
        // checks are marked failed. AA and CA still run below because they do not use the SOD.
        if (sodFile == null) {
            builder.withHT(VerificationStatus.Verdict.PRESENT_FAILED, VerificationStatus.ReasonCode.READ_ERROR_CONFIGURATION_FAILURE, null)
                    .withDS(VerificationStatus.Verdict.PRESENT_FAILED, VerificationStatus.ReasonCode.READ_ERROR_CONFIGURATION_FAILURE)
                    .withCS(VerificationStatus.Verdict.PRESENT_FAILED, VerificationStatus.ReasonCode.READ_ERROR_CONFIGURATION_FAILURE, null);
        } else {
            verifyHT(sodFile, dataGroups, builder);
            // The config switches only the signer and CSCA checks; the hash comparison above
            // always runs when an SOD is present.
            if (config.isDSCSVerificationEnabled()) {
                verifyDSCS(sodFile, builder);
            } else {
                // Not checked by choice: UNKNOWN, which the result screens do not count as a failure
                builder.withDS(VerificationStatus.Verdict.UNKNOWN, VerificationStatus.ReasonCode.NOT_SUPPORTED)
                        .withCS(VerificationStatus.Verdict.UNKNOWN, VerificationStatus.ReasonCode.NOT_SUPPORTED, null);
            }
        }
        // These run in both branches, so AA and CA get a verdict even when the SOD is missing.
        verifyAA(documentType, config, dataGroups, aaResult, builder);
        verifyCA(config, dataGroups, caResult, builder);
        return builder.build();
    }

    /**
     * Checks PACE-CAM: the chip's mapping key must be its static chip authentication key (from
     * EF.CardSecurity) multiplied by the chip authentication data it returned.
     */
    public void verifyPACECAM(CardSecurityFile cardSecurityFile, PACECAMResult paceCAMResult, VerificationStatusBuilder builder) {
        try {
            // The casts assume a generic-mapping result with EC keys, and the first chip
            // authentication key info of EF.CardSecurity is taken. Another key type throws
            // ClassCastException, and an empty info set throws NoSuchElementException; both end in
            // the catch below as UNEXPECTED_EXCEPTION_FAILURE.
            ECPublicKey mappingKey = (ECPublicKey) ((PACEGMMappingResult) paceCAMResult.getMappingResult()).getPICCMappingPublicKey();
            ECPublicKey staticKey = (ECPublicKey) cardSecurityFile.getChipAuthenticationPublicKeyInfos().iterator().next().getSubjectPublicKey();
            BigInteger caData = Util.os2i(paceCAMResult.getChipAuthenticationData());
            // The static public point is multiplied by the chip authentication data as a
            // big-endian integer, on the static key's curve.
            ECPoint expected = Util.multiply(caData, staticKey.getW(), staticKey.getParams());
            // Both points pass through Util.normalize with the same curve parameters, so equals
            // compares them in one form.
            boolean match = Util.normalize(expected, staticKey.getParams()).equals(Util.normalize(mappingKey.getW(), staticKey.getParams()));
            builder.withEACCA(match ? VerificationStatus.Verdict.PRESENT_SUCCEEDED : VerificationStatus.Verdict.PRESENT_FAILED,
                    match ? VerificationStatus.ReasonCode.SUCCEEDED : VerificationStatus.ReasonCode.SIGNATURE_FAILURE, null);
        } catch (Exception e) {
            log(e);
            builder.withEACCA(VerificationStatus.Verdict.PRESENT_FAILED, VerificationStatus.ReasonCode.UNEXPECTED_EXCEPTION_FAILURE, null);
        }
    }

    /** Only the data groups that were read are compared; one mismatch fails the check. */
    private void verifyHT(SODFile sodFile, Map<Integer, byte[]> dataGroups, VerificationStatusBuilder builder) {
        try {
            // The digest algorithm is the one named by the SOD. The Bouncy Castle provider is
            // passed as an instance here, not looked up from the global provider list.
            MessageDigest digest = MessageDigest.getInstance(sodFile.getDigestAlgorithm(), new BouncyCastleProvider());
            Map<Integer, HashMatchResult> results = new TreeMap<>();
            boolean allMatch = true;
            // The loop walks the hashes listed in the SOD, not the groups that were read. For
            // example, if the SOD lists DG1, DG2 and DG15 but only DG1 and DG2 were read, two
            // hashes are compared and DG15 is skipped. A group that was read but is not listed is
            // never compared.
            for (Map.Entry<Integer, byte[]> entry : sodFile.getDataGroupHashes().entrySet()) {
                byte[] bytes = dataGroups.get(entry.getKey());
                if (bytes == null) {
                    continue;
                }
                // digest() also resets the MessageDigest, which lets one instance serve every
                // entry.
                HashMatchResult result = new HashMatchResult(entry.getValue(), digest.digest(bytes));
                results.put(entry.getKey(), result);
                allMatch &= result.isMatch();
            }
            // An empty result map fails. This happens when none of the SOD's groups were read, and
            // it is reported as HASH_MISMATCH_FAILURE with the empty map.
            if (allMatch && !results.isEmpty()) {
                builder.withHT(VerificationStatus.Verdict.PRESENT_SUCCEEDED, VerificationStatus.ReasonCode.SUCCEEDED, results);
            } else {
                builder.withHT(VerificationStatus.Verdict.PRESENT_FAILED, VerificationStatus.ReasonCode.HASH_MISMATCH_FAILURE, results);
            }
        } catch (Exception e) {
            log(e);
            builder.withHT(VerificationStatus.Verdict.PRESENT_FAILED, VerificationStatus.ReasonCode.UNEXPECTED_EXCEPTION_FAILURE, null);
        }
    }

    private void verifyDSCS(SODFile sodFile, VerificationStatusBuilder builder) {
        X509Certificate docSigner;
        try {
            // If the signer certificate cannot be read, the CSCA check below has nothing to work
            // with, so the catch fails both checks at once.
            docSigner = sodFile.getDocSigningCertificate();
            // The outer tag and length of the SOD encoding are stripped, and only the value is
            // parsed as signed data.
            TLVInputStream tlvIn = new TLVInputStream(new ByteArrayInputStream(sodFile.getEncoded()));
            tlvIn.readTag();
            tlvIn.readLength();
            // Only a thrown exception reaches the failure branch; a normal return from
            // checkSignature counts as success.
            CertUtil.checkSignature(SignedDataUtil.readSignedData(new ByteArrayInputStream(tlvIn.readValue())), docSigner.getPublicKey());
            builder.withDS(VerificationStatus.Verdict.PRESENT_SUCCEEDED, VerificationStatus.ReasonCode.SUCCEEDED);
        } catch (Exception e) {
            log(e);
            builder.withDS(VerificationStatus.Verdict.PRESENT_FAILED, VerificationStatus.ReasonCode.SIGNATURE_FAILURE)
                    .withCS(VerificationStatus.Verdict.PRESENT_FAILED, VerificationStatus.ReasonCode.SIGNATURE_FAILURE, null);
            // The return skips the CSCA search, which needs a verified signer and would otherwise
            // overwrite the CS verdict just set.
            return;
        }

        // Only certificates whose subject equals the signer's issuer name are tried as CSCA
        // candidates.
        X509CertSelector selector = new X509CertSelector();
        selector.setSubject(docSigner.getIssuerX500Principal());
        for (TrustedCertStore trustedCertStore : trustedCertStores) {
            try {
                CertStore certStore = CertStore.getInstance(CertStoreProvider.CERT_STORE_TYPE, trustedCertStore, new CertStoreProvider());
                for (Certificate csca : certStore.getCertificates(selector)) {
                    try {
                        // A candidate with a matching name but a different key throws here; it is
                        // logged at FINE only and the next candidate is tried.
                        docSigner.verify(csca.getPublicKey(), new BouncyCastleProvider());
                        List<Certificate> chain = new ArrayList<>();
                        chain.add(docSigner);
                        chain.add(csca);
                        // The first CSCA whose key verifies the signer wins, and the recorded
                        // chain is signer then CSCA.
                        builder.withCS(VerificationStatus.Verdict.PRESENT_SUCCEEDED, VerificationStatus.ReasonCode.SUCCEEDED, chain);
                        return;
                    } catch (Exception e) {
                        LOGGER.log(Level.FINE, "CSCA with matching name did not sign the document signer", e);
                    }
                }
            } catch (Exception e) {
                // A store that cannot be opened or searched is logged and skipped, and the
                // remaining stores are still tried.
                log(e);
            }
        }
        // This is reached only when no store held a CSCA that verified the signer, so the chain
        // holds the signer alone.
        builder.withCS(VerificationStatus.Verdict.PRESENT_FAILED, VerificationStatus.ReasonCode.TRUST_ANCHOR_NOT_FOUND_FAILURE,
                Collections.<Certificate>singletonList(docSigner));
    }

    private void verifyAA(DocumentType documentType, VerifierConfig config, Map<Integer, byte[]> dataGroups,
                          ActiveAuthenticationResult aaResult, VerificationStatusBuilder builder) {
        if (aaResult == null) {
            // With no AA result, presence depends only on whether data group 13 (for EU_EDL) or 15
            // (otherwise) was read.
            boolean present = dataGroups.containsKey(documentType == DocumentType.EU_EDL ? 13 : 15);
            builder.withAA(present ? VerificationStatus.Verdict.PRESENT_NOT_CHECKED : VerificationStatus.Verdict.NOT_PRESENT,
                    present ? VerificationStatus.ReasonCode.PRESENCE_DETECTED : VerificationStatus.ReasonCode.NOT_SUPPORTED, null);
        } else if (aaResult.getResponse() == null || aaResult.getAAConfig() == null) {
            // An incomplete result fails even when AA checking is disabled, because this test
            // comes first.
            builder.withAA(VerificationStatus.Verdict.PRESENT_FAILED, VerificationStatus.ReasonCode.UNEXPECTED_EXCEPTION_FAILURE, aaResult);
        } else if (!config.isAAEnabled()) {
            // The result is kept in the verdict, but its signature is not checked.
            builder.withAA(VerificationStatus.Verdict.PRESENT_NOT_CHECKED, VerificationStatus.ReasonCode.PRESENCE_DETECTED, aaResult);
        } else {
            boolean valid;
            try {
                valid = checkAASignature(aaResult);
            } catch (Exception e) {
                log(e);
                valid = false;
            }
            builder.withAA(valid ? VerificationStatus.Verdict.PRESENT_SUCCEEDED : VerificationStatus.Verdict.PRESENT_FAILED,
                    valid ? VerificationStatus.ReasonCode.SUCCEEDED : VerificationStatus.ReasonCode.SIGNATURE_FAILURE, aaResult);
        }
    }

    /**
     * RSA keys sign with ISO/IEC 9796-2 scheme 1 (partial message recovery, the challenge being the
     * non-recoverable part); EC keys with ECDSA, the signature given as plain r||s.
     */
    private static boolean checkAASignature(ActiveAuthenticationResult aaResult) throws Exception {
        AAConfig aaConfig = aaResult.getAAConfig();
        PublicKey publicKey = aaConfig.getPublicKey();
        byte[] response = aaResult.getResponse();
        if (publicKey instanceof RSAPublicKey) {
            RSAPublicKey rsaKey = (RSAPublicKey) publicKey;
            // With implicit set to true, the signer uses the implicit trailer form, and the hash
            // comes from the configured digest (see toDigest).
            ISO9796d2Signer signer = new ISO9796d2Signer(new RSAEngine(), toDigest(aaConfig.getDigestAlgorithm()), true);
            signer.init(false, new RSAKeyParameters(false, rsaKey.getModulus(), rsaKey.getPublicExponent()));
            // The recoverable message part is taken from the signature itself. The challenge is
            // then fed as the non-recoverable part, and verifySignature checks the whole.
            signer.updateWithRecoveredMessage(response);
            signer.update(aaResult.getChallenge(), 0, aaResult.getChallenge().length);
            return signer.verifySignature(response);
        }
        // The plain signature is split in the middle; a 64-byte response gives r from bytes 0 to
        // 31 and s from bytes 32 to 63.
        int half = response.length / 2;
        // r and s are re-encoded as a DER SEQUENCE of two INTEGERs, the form that the JCA ECDSA
        // Signature.verify accepts.
        byte[] derSignature = new DERSequence(new ASN1Integer[] {
                new ASN1Integer(Util.os2i(response, 0, half)),
                new ASN1Integer(Util.os2i(response, half, half)) }).getEncoded();
        Signature signature = Signature.getInstance(aaConfig.getSignatureAlgorithm(), new BouncyCastleProvider());
        signature.initVerify(publicKey);
        signature.update(aaResult.getChallenge());
        return signature.verify(derSignature);
    }

    private static Digest toDigest(String digestAlgorithm) {
        // Hyphens are removed and the case is upper-cased, so "sha-384" becomes "SHA384". Any name
        // that is not listed, including "SHA-1", falls to SHA-1.
        switch (digestAlgorithm.replace("-", "").toUpperCase()) {
            case "SHA224":
                return new SHA224Digest();
            case "SHA256":
                return new SHA256Digest();
            case "SHA384":
                return new SHA384Digest();
            case "SHA512":
                return new SHA512Digest();
            default:
                return new SHA1Digest();
        }
    }

    /**
     * A CA response can only be checked here when this device made the ephemeral key pair; the
     * answer must then unwrap (MAC included) under the session keys to status 9000.
     */
    private void verifyCA(VerifierConfig config, Map<Integer, byte[]> dataGroups, CAResult caResult, VerificationStatusBuilder builder) {
        // With no CA result, CA counts as present when DG14 was read and contains a chip
        // authentication public key info. A parse failure is logged and leaves the flag false.
        if (caResult == null) {
            boolean present = false;
            try {
                byte[] dg14 = dataGroups.get(14);
                present = dg14 != null && SecurityInfoUtil.getChipAuthenticationPublicKeyInfo(null,
                        new DG14File(new ByteArrayInputStream(dg14)).getSecurityInfos()) != null;
            } catch (Exception e) {
                log(e);
            }
            builder.withEACCA(present ? VerificationStatus.Verdict.PRESENT_NOT_CHECKED : VerificationStatus.Verdict.NOT_PRESENT,
                    present ? VerificationStatus.ReasonCode.PRESENCE_DETECTED : VerificationStatus.ReasonCode.NOT_SUPPORTED, null);
        } else if (caResult.getEncryptedResponse() == null) {
            builder.withEACCA(VerificationStatus.Verdict.PRESENT_FAILED, VerificationStatus.ReasonCode.UNEXPECTED_EXCEPTION_FAILURE, caResult);
        } else if (caResult.getPcdPrivateKey() == null || !config.isEACCAEnabled()) {
            builder.withEACCA(VerificationStatus.Verdict.PRESENT_NOT_CHECKED, VerificationStatus.ReasonCode.PRESENCE_DETECTED, caResult);
        } else {
            boolean valid;
            try {
                // If DG14 was not read, the stream gets a null array and throws; the catch then
                // records SIGNATURE_FAILURE.
                Collection<SecurityInfo> securityInfos = new DG14File(new ByteArrayInputStream(dataGroups.get(14))).getSecurityInfos();
                // The key id from the CA result picks which chip authentication key info of DG14
                // to use.
                ChipAuthenticationPublicKeyInfo keyInfo = SecurityInfoUtil.getChipAuthenticationPublicKeyInfo(caResult.getKeyId(), securityInfos);
                // The wrapper is built from the chip's public key and the local private key, so it
                // holds the same session keys as the chip.
                SecureMessagingWrapper wrapper = BlindedCAProtocol.createWrapper(caResult.getOid(), keyInfo.getSubjectPublicKey(), caResult.getPcdPrivateKey());
                // Wrapping the challenge again brings the send sequence counter to where the chip's answer follows it.
                wrapper.wrap(BlindedCAProtocol.LOCAL_CHALLENGE_COMMAND);
                // A MAC or decryption failure throws and is recorded as SIGNATURE_FAILURE. A
                // response that unwraps is valid only with status word 9000, the ISO 7816 success
                // code.
                ResponseAPDU response = wrapper.unwrap(caResult.getEncryptedResponse());
                valid = response.getSW() == 0x9000;
            } catch (Exception e) {
                log(e);
                valid = false;
            }
            builder.withEACCA(valid ? VerificationStatus.Verdict.PRESENT_SUCCEEDED : VerificationStatus.Verdict.PRESENT_FAILED,
                    valid ? VerificationStatus.ReasonCode.SUCCEEDED : VerificationStatus.ReasonCode.SIGNATURE_FAILURE, caResult);
        }
    }

    /**
     * Each failure is sent to both the package logger and the injected ExceptionLogger.
     */
    private void log(Exception e) {
        LOGGER.log(Level.WARNING, "Verification step failed", e);
        exceptionLogger.log(Level.WARNING, e);
    }
}
