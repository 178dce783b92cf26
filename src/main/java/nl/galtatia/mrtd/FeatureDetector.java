/*
 * Records which protocols a document appears to support, without running any of them, by setting
 * verdicts on the status builders it is given. detectAccessControlFeatures sets EAC-TA, while
 * detectVerificationFeatures sets HT, DS, CS, AA and EAC-CA. determineAAConfig reads the AA public
 * key and picks the digest and signature algorithms, and aaRequiresExtendedLength tells whether
 * that key's signature fits a short APDU response. Driving licences keep the AA key in DG13, other
 * documents in DG15.
 */
package nl.galtatia.mrtd;

import java.io.ByteArrayInputStream;
import java.io.IOException;
import java.security.PublicKey;
import java.security.interfaces.ECPublicKey;
import java.util.Collection;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.logging.Level;
import java.util.logging.Logger;

import nl.galtatia.mrtd.model.AAConfig;
import nl.galtatia.mrtd.model.AccessControlStatus;
import nl.galtatia.mrtd.model.DocumentType;
import nl.galtatia.mrtd.model.VerificationStatus;

import org.jmrtd.Util;
import org.jmrtd.lds.ActiveAuthenticationInfo;
import org.jmrtd.lds.ChipAuthenticationInfo;
import org.jmrtd.lds.ChipAuthenticationPublicKeyInfo;
import org.jmrtd.lds.SecurityInfo;
import org.jmrtd.lds.TerminalAuthenticationInfo;
import org.jmrtd.lds.icao.DG15File;

/**
 * Tells from the SOD's data group list and the security infos which protocols a document offers.
 */
public class FeatureDetector {

    private static final Logger LOGGER = Logger.getLogger("nl.galtatia.mrtd");

    /** Largest response that fits a short APDU. */
    private static final int MAX_SHORT_RESPONSE_LENGTH = 256;

    public void detectAccessControlFeatures(DocumentType documentType, List<Integer> sodDGs,
                                            List<SecurityInfo> securityInfos,
                                            AccessControlStatusBuilder accessControlStatusBuilder) {
        // EAC-TA counts as present when any security info is a TerminalAuthenticationInfo; the |=
        // keeps the flag set once one has been found.
        boolean taPresent = false;
        for (SecurityInfo securityInfo : securityInfos) {
            taPresent |= securityInfo instanceof TerminalAuthenticationInfo;
        }
        if (documentType == DocumentType.ICAO_MRTD) {
            // For ICAO documents, an SOD listing DG3 or DG4 also marks TA as present, as ICAO
            // guards those groups with EAC; for driving licences only the security infos count.
            taPresent |= sodDGs.contains(3) || sodDGs.contains(4);
        }
        if (taPresent) {
            accessControlStatusBuilder.withEACTA(AccessControlStatus.Verdict.PRESENT_NOT_PERFORMED, AccessControlStatus.ReasonCode.PRESENCE_DETECTED, null);
        } else {
            accessControlStatusBuilder.withEACTA(AccessControlStatus.Verdict.NOT_PRESENT, AccessControlStatus.ReasonCode.NOT_SUPPORTED, null);
        }
    }

    /**
     * Passive authentication is present with the SOD; AA when its public key data group (DG15, or
     * DG13 for a driving licence) is listed and could be opened; EAC-CA when DG14 has chip
     * authentication infos.
     */
    public void detectVerificationFeatures(DocumentType documentType, List<Integer> sodDGs, Set<Integer> openedDGs,
                                           List<SecurityInfo> securityInfos,
                                           VerificationStatusBuilder verificationStatusBuilder) {
        // HT, DS and CS get the same present-not-checked verdict on every call, whatever the
        // inputs.
        verificationStatusBuilder
                .withHT(VerificationStatus.Verdict.PRESENT_NOT_CHECKED, VerificationStatus.ReasonCode.PRESENCE_DETECTED, null)
                .withDS(VerificationStatus.Verdict.PRESENT_NOT_CHECKED, VerificationStatus.ReasonCode.PRESENCE_DETECTED)
                .withCS(VerificationStatus.Verdict.PRESENT_NOT_CHECKED, VerificationStatus.ReasonCode.PRESENCE_DETECTED, null);

        int aaDG = aaDataGroupNumber(documentType);
        // The AA group must be both listed in the SOD and among the opened groups; a group that is
        // listed but not opened, or opened but not listed, gives NOT_PRESENT.
        if (sodDGs.contains(aaDG) && openedDGs.contains(aaDG)) {
            verificationStatusBuilder.withAA(VerificationStatus.Verdict.PRESENT_NOT_CHECKED, VerificationStatus.ReasonCode.PRESENCE_DETECTED, null);
        } else {
            verificationStatusBuilder.withAA(VerificationStatus.Verdict.NOT_PRESENT, VerificationStatus.ReasonCode.NOT_SUPPORTED, null);
        }

        boolean caPresent = false;
        for (SecurityInfo securityInfo : securityInfos) {
            caPresent |= securityInfo instanceof ChipAuthenticationInfo || securityInfo instanceof ChipAuthenticationPublicKeyInfo;
        }
        if (caPresent) {
            verificationStatusBuilder.withEACCA(VerificationStatus.Verdict.PRESENT_NOT_CHECKED, VerificationStatus.ReasonCode.PRESENCE_DETECTED, null);
        } else {
            verificationStatusBuilder.withEACCA(VerificationStatus.Verdict.NOT_PRESENT, VerificationStatus.ReasonCode.NOT_SUPPORTED, null);
        }
    }

    /**
     * The AA key comes from DG15 (DG13 for a driving licence). RSA keys use ISO 9796-2 with SHA-1;
     * EC keys use the signature algorithm of the ActiveAuthenticationInfo, SHA-256 ECDSA without
     * one.
     *
     * @return the configuration, or null when the key is missing or unreadable
     */
    public AAConfig determineAAConfig(DocumentType documentType, Map<Integer, byte[]> dataGroups,
                                      Collection<SecurityInfo> securityInfos) {
        // When there is no entry for DG15 (DG13 for a driving licence), the result is null without
        // anything being logged.
        byte[] keyBytes = dataGroups.get(aaDataGroupNumber(documentType));
        if (keyBytes == null) {
            return null;
        }
        PublicKey publicKey;
        try {
            // The bytes are parsed with DG15File for both document types; any IOException or
            // runtime failure while parsing is logged and gives null.
            publicKey = new DG15File(new ByteArrayInputStream(keyBytes)).getPublicKey();
        } catch (IOException | RuntimeException e) {
            LOGGER.log(Level.WARNING, "Could not read AA public key", e);
            return null;
        }
        // Any key that is not EC, RSA included, gets the fixed SHA-1 and ISO 9796-2 pair.
        if (!(publicKey instanceof ECPublicKey)) {
            return new AAConfig(publicKey, "SHA-1", "SHA1WithRSA/ISO9796-2");
        }
        String signatureAlgorithm = "SHA256withECDSA";
        // When several ActiveAuthenticationInfos are present the last one decides, and an OID that
        // cannot be looked up returns null rather than falling back to the default.
        for (SecurityInfo securityInfo : securityInfos) {
            if (securityInfo instanceof ActiveAuthenticationInfo) {
                try {
                    signatureAlgorithm = ActiveAuthenticationInfo.lookupMnemonicByOID(((ActiveAuthenticationInfo) securityInfo).getSignatureAlgorithmOID());
                } catch (Exception e) {
                    LOGGER.log(Level.WARNING, "Unknown AA signature algorithm", e);
                    return null;
                }
            }
        }
        // The digest is inferred from the signature algorithm name, so SHA256withECDSA gives
        // SHA-256.
        return new AAConfig(publicKey, Util.inferDigestAlgorithmFromSignatureAlgorithm(signatureAlgorithm), signatureAlgorithm);
    }

    public boolean aaRequiresExtendedLength(AAConfig aaConfig) {
        // Compares the estimated signature size of the AA key with 256 bytes: an estimate of 384
        // gives true, while one of exactly 256 still fits and gives false.
        return Util.getApproximateSignatureSize(aaConfig.getPublicKey()) > MAX_SHORT_RESPONSE_LENGTH;
    }

    private static int aaDataGroupNumber(DocumentType documentType) {
        // DocumentType.EU_EDL maps to 13 and every other type maps to 15.
        return documentType == DocumentType.EU_EDL ? 13 : 15;
    }
}
