package nl.galtatia.mrtd;

import java.math.BigInteger;
import java.util.Collection;
import java.util.List;

import org.jmrtd.lds.ChipAuthenticationInfo;
import org.jmrtd.lds.ChipAuthenticationPublicKeyInfo;
import org.jmrtd.lds.PACEInfo;
import org.jmrtd.lds.SecurityInfo;
import org.jmrtd.lds.TerminalAuthenticationInfo;

/**
 * Picks security infos (from EF.CardAccess or DG14) by the reader's preferences.
 */
public final class SecurityInfoUtil {

    /** The file id of EF.CVCA when the terminal authentication info names none. */
    private static final short DEFAULT_CVCA_FID = 0x011C;

    private SecurityInfoUtil() {
    }

    public static short getCVCAFID(Collection<SecurityInfo> securityInfos) {
        if (securityInfos != null) {
            for (SecurityInfo securityInfo : securityInfos) {
                if (securityInfo instanceof TerminalAuthenticationInfo) {
                    int fid = ((TerminalAuthenticationInfo) securityInfo).getFileId();
                    if (fid > 0) {
                        return (short) fid;
                    }
                }
            }
        }
        return DEFAULT_CVCA_FID;
    }

    /**
     * @return the PACE info ranked first by mapping type, then by key agreement, or null if none
     */
    public static PACEInfo getPreferredPACEInfo(Collection<SecurityInfo> securityInfos,
                                                ReaderConfig.PACEMappingPreferredOrder mappingOrder,
                                                ReaderConfig.AgreementTypePreferredOrder agreementTypeOrder) {
        PACEInfo best = null;
        int bestRank = Integer.MAX_VALUE;
        for (SecurityInfo securityInfo : securityInfos) {
            if (!(securityInfo instanceof PACEInfo)) {
                continue;
            }
            PACEInfo paceInfo = (PACEInfo) securityInfo;
            String oid = paceInfo.getObjectIdentifier();
            int rank = rank(mappingOrder.getOrder(), PACEInfo.toMappingType(oid)) * 100
                    + rank(agreementTypeOrder.getOrder(), PACEInfo.toKeyAgreementAlgorithm(oid));
            if (rank < bestRank) {
                best = paceInfo;
                bestRank = rank;
            }
        }
        return best;
    }

    /**
     * @return the chip authentication info ranked first by cipher, then by key agreement. A chip
     * that only has a public key info (allowed for CA version 1) gets the 3DES protocol of that
     * key. Null if the chip offers no chip authentication.
     */
    public static ChipAuthenticationInfo getPreferredChipAuthenticationInfo(Collection<SecurityInfo> securityInfos,
                                                                            ReaderConfig.SymmetricCipherPreferredOrder cipherOrder,
                                                                            ReaderConfig.AgreementTypePreferredOrder agreementTypeOrder) {
        ChipAuthenticationInfo best = null;
        int bestRank = Integer.MAX_VALUE;
        ChipAuthenticationPublicKeyInfo keyInfo = null;
        for (SecurityInfo securityInfo : securityInfos) {
            if (securityInfo instanceof ChipAuthenticationPublicKeyInfo && keyInfo == null) {
                keyInfo = (ChipAuthenticationPublicKeyInfo) securityInfo;
            }
            if (!(securityInfo instanceof ChipAuthenticationInfo)) {
                continue;
            }
            ChipAuthenticationInfo caInfo = (ChipAuthenticationInfo) securityInfo;
            String oid = caInfo.getObjectIdentifier();
            int rank = rank(cipherOrder.getOrder(), ChipAuthenticationInfo.toCipherAlgorithm(oid)) * 100
                    + rank(agreementTypeOrder.getOrder(), ChipAuthenticationInfo.toKeyAgreementAlgorithm(oid));
            if (rank < bestRank) {
                best = caInfo;
                bestRank = rank;
            }
        }
        if (best == null && keyInfo != null) {
            String oid = SecurityInfo.ID_PK_ECDH.equals(keyInfo.getObjectIdentifier())
                    ? SecurityInfo.ID_CA_ECDH_3DES_CBC_CBC : SecurityInfo.ID_CA_DH_3DES_CBC_CBC;
            best = keyInfo.getKeyId() == null ? new ChipAuthenticationInfo(oid, 1) : new ChipAuthenticationInfo(oid, 1, keyInfo.getKeyId());
        }
        return best;
    }

    /**
     * @return the public key info with this key id (any, when the key id is null), or null
     */
    public static ChipAuthenticationPublicKeyInfo getChipAuthenticationPublicKeyInfo(BigInteger keyId, Collection<SecurityInfo> securityInfos) {
        for (SecurityInfo securityInfo : securityInfos) {
            if (securityInfo instanceof ChipAuthenticationPublicKeyInfo) {
                ChipAuthenticationPublicKeyInfo keyInfo = (ChipAuthenticationPublicKeyInfo) securityInfo;
                if (keyId == null || keyInfo.getKeyId() == null || keyId.equals(keyInfo.getKeyId())) {
                    return keyInfo;
                }
            }
        }
        return null;
    }

    /** Position in the preference list; unknown values rank last. */
    private static int rank(List<?> order, Object value) {
        int index = order.indexOf(value);
        return index < 0 ? order.size() : index;
    }
}
