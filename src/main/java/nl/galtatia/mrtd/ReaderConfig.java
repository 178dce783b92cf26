/*
 * Holds the settings that a read uses: which access protocols may run, an optional fixed AA
 * challenge, which files may be read, transfer and progress sizes, and preference orders for PACE
 * and EAC-CA algorithm choices. Every field is final and set once by the package-private
 * constructor. The AA challenge is copied on the way in and out, and the file list is copied on
 * the way in, so later changes to the caller's array or list do not reach a built config. Each of
 * the three nested order classes wraps its varargs as an unmodifiable list whose first entry is
 * the most preferred.
 */
package nl.galtatia.mrtd;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;

import nl.galtatia.mrtd.model.DocumentType;

import org.jmrtd.lds.PACEInfo;

/**
 * Immutable reader configuration, built with {@link ReaderConfigBuilder}.
 */
public class ReaderConfig {

    /** Ordered preference of PACE mapping types; earlier entries are preferred. */
    public static class PACEMappingPreferredOrder {
        private final List<PACEInfo.MappingType> order;

        public PACEMappingPreferredOrder(PACEInfo.MappingType... order) {
            // Arrays.asList gives a fixed-size list over the varargs array, and the unmodifiable
            // view also blocks set(), so getOrder cannot be used to reorder preferences. An empty
            // argument list gives an empty order.
            this.order = Collections.unmodifiableList(Arrays.asList(order));
        }

        public List<PACEInfo.MappingType> getOrder() {
            return order;
        }
    }

    /** Ordered preference of key agreement algorithms ("ECDH", "DH"); earlier entries are preferred. */
    public static class AgreementTypePreferredOrder {
        private final List<String> order;

        public AgreementTypePreferredOrder(String... order) {
            // Same wrapping as in PACEMappingPreferredOrder: a fixed-size, unmodifiable view of
            // the given names, in the given order.
            this.order = Collections.unmodifiableList(Arrays.asList(order));
        }

        public List<String> getOrder() {
            return order;
        }
    }

    /** Ordered preference of EAC-CA symmetric ciphers ("AES", "DESede"); earlier entries are preferred. */
    public static class SymmetricCipherPreferredOrder {
        private final List<String> order;

        public SymmetricCipherPreferredOrder(String... order) {
            // Same wrapping again; the names are kept exactly as passed, with no check against a
            // known set.
            this.order = Collections.unmodifiableList(Arrays.asList(order));
        }

        public List<String> getOrder() {
            return order;
        }
    }

    private final DocumentType documentType;
    private final boolean paceEnabled;
    private final boolean bacEnabled;
    private final boolean bacByDefaultEnabled;
    private final boolean aaEnabled;
    /**
     * The array is private and is only ever handed out as a copy, so no holder of the config can
     * change the challenge.
     */
    private final byte[] aaChallenge;
    private final boolean eacCAEnabled;
    private final boolean earlyEACCA;
    private final boolean eacTAEnabled;
    private final boolean sfiEnabled;
    private final boolean checkMAC;
    private final boolean preferEACCAOverAAIfAARequiresExtendedLength;
    private final List<Short> allowedFileList;
    private final int maxTranceiveSize;
    private final int maxBufferBlockSize;
    private final int progressReportingChunkSize;
    private final PACEMappingPreferredOrder paceMappingPreferredOrder;
    private final AgreementTypePreferredOrder paceAgreementTypePreferredOrder;
    private final SymmetricCipherPreferredOrder eacCASymmetricCipherPreferredOrder;
    private final AgreementTypePreferredOrder eacCAAgreementTypePreferredOrder;

    /**
     * The constructor is package-private, so only code in this package, such as the builder, can
     * create a config.
     */
    ReaderConfig(DocumentType documentType, boolean paceEnabled, boolean bacEnabled, boolean bacByDefaultEnabled,
                 boolean aaEnabled, byte[] aaChallenge, boolean eacCAEnabled, boolean earlyEACCA,
                 boolean eacTAEnabled, boolean sfiEnabled, boolean checkMAC,
                 boolean preferEACCAOverAAIfAARequiresExtendedLength, List<Short> allowedFileList,
                 int maxTranceiveSize, int maxBufferBlockSize, int progressReportingChunkSize,
                 PACEMappingPreferredOrder paceMappingPreferredOrder,
                 AgreementTypePreferredOrder paceAgreementTypePreferredOrder,
                 SymmetricCipherPreferredOrder eacCASymmetricCipherPreferredOrder,
                 AgreementTypePreferredOrder eacCAAgreementTypePreferredOrder) {
        this.documentType = documentType;
        this.paceEnabled = paceEnabled;
        this.bacEnabled = bacEnabled;
        this.bacByDefaultEnabled = bacByDefaultEnabled;
        this.aaEnabled = aaEnabled;
        // The array is cloned so that a caller reusing its own array does not change the challenge
        // of an already built config; null stays null.
        this.aaChallenge = aaChallenge == null ? null : aaChallenge.clone();
        this.eacCAEnabled = eacCAEnabled;
        this.earlyEACCA = earlyEACCA;
        this.eacTAEnabled = eacTAEnabled;
        this.sfiEnabled = sfiEnabled;
        this.checkMAC = checkMAC;
        this.preferEACCAOverAAIfAARequiresExtendedLength = preferEACCAOverAAIfAARequiresExtendedLength;
        // The list is copied first and then wrapped, so it can be changed neither through the
        // caller's original list nor through the getter. Null is kept as null, which
        // getAllowedFileList treats as meaning all files.
        this.allowedFileList = allowedFileList == null ? null : Collections.unmodifiableList(new ArrayList<Short>(allowedFileList));
        // The sizes are stored as given, with no range check, so a zero or negative value passes
        // through unchanged to whatever uses it.
        this.maxTranceiveSize = maxTranceiveSize;
        this.maxBufferBlockSize = maxBufferBlockSize;
        this.progressReportingChunkSize = progressReportingChunkSize;
        // The order objects are stored by reference and may be null; they need no copying because
        // their lists cannot be modified.
        this.paceMappingPreferredOrder = paceMappingPreferredOrder;
        this.paceAgreementTypePreferredOrder = paceAgreementTypePreferredOrder;
        this.eacCASymmetricCipherPreferredOrder = eacCASymmetricCipherPreferredOrder;
        this.eacCAAgreementTypePreferredOrder = eacCAAgreementTypePreferredOrder;
    }

    public DocumentType getDocumentType() {
        return documentType;
    }

    public boolean isPACEEnabled() {
        return paceEnabled;
    }

    public boolean isBACEnabled() {
        return bacEnabled;
    }

    public boolean isBACByDefaultEnabled() {
        return bacByDefaultEnabled;
    }

    public boolean isAAEnabled() {
        return aaEnabled;
    }

    /** The AA challenge, or null to let the reader make a random one. */
    public byte[] getAAChallenge() {
        // Each call returns a new copy, so changing the returned array does not affect the next
        // call or the config.
        return aaChallenge == null ? null : aaChallenge.clone();
    }

    public boolean isEACCAEnabled() {
        return eacCAEnabled;
    }

    public boolean doEarlyEACCA() {
        return earlyEACCA;
    }

    public boolean isEACTAEnabled() {
        return eacTAEnabled;
    }

    public boolean isSFIEnabled() {
        return sfiEnabled;
    }

    public boolean shouldCheckMAC() {
        return checkMAC;
    }

    public boolean shouldPreferEACCAOverAAIfAARequiresExtendedLength() {
        return preferEACCAOverAAIfAARequiresExtendedLength;
    }

    /** The FIDs that may be read, or null for all. */
    public List<Short> getAllowedFileList() {
        // Each call returns the same unmodifiable list, or null; trying to modify it throws
        // UnsupportedOperationException.
        return allowedFileList;
    }

    public int getMaxTranceiveSize() {
        return maxTranceiveSize;
    }

    public int getMaxBufferBlockSize() {
        return maxBufferBlockSize;
    }

    public int getProgressReportingChunkSize() {
        return progressReportingChunkSize;
    }

    public PACEMappingPreferredOrder getPACEMappingPreferredOrder() {
        return paceMappingPreferredOrder;
    }

    public AgreementTypePreferredOrder getPACEAgreementTypePreferredOrder() {
        return paceAgreementTypePreferredOrder;
    }

    public SymmetricCipherPreferredOrder getEACCASymmetricCipherPreferredOrderOrder() {
        return eacCASymmetricCipherPreferredOrder;
    }

    public AgreementTypePreferredOrder getEACCAAgreementTypePreferredOrder() {
        return eacCAAgreementTypePreferredOrder;
    }
}
