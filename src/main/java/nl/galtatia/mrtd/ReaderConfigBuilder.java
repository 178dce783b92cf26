/*
 * Collects reader settings through chainable setters and turns them into a ReaderConfig in
 * build(). Each with-method overwrites one field and returns the builder, so calls can come in any
 * order and a later call for the same setting wins. build() passes the collected values along with
 * fixed values the builder does not expose: several flags, a 1024 size, and preference orders for
 * PACE mapping, key agreement and symmetric cipher.
 */
package nl.galtatia.mrtd;

import java.util.List;

import nl.galtatia.mrtd.model.DocumentType;

import org.jmrtd.lds.PACEInfo;

/**
 * Builder for {@link ReaderConfig}. Settings not given keep the defaults below: BAC on (and done
 * without probing), MAC checked, PACE, AA, EAC-CA and EAC-TA off, short APDUs.
 */
public class ReaderConfigBuilder {

    private DocumentType documentType = DocumentType.ICAO_MRTD;
    private boolean paceEnabled = false;
    private boolean bacByDefaultEnabled = true;
    private boolean aaEnabled = false;
    private byte[] aaChallenge = null;
    private boolean eacCAEnabled = false;
    private boolean earlyEACCA = false;
    private boolean sfiEnabled = false;
    /**
     * Stays null unless withAllowedFileList is called; the list is kept by reference, so later
     * changes to the caller's list reach build().
     */
    private List<Short> allowedFileList = null;
    /**
     * Neither size is range-checked here, so zero or negative values pass straight through to
     * ReaderConfig.
     */
    private int maxTranceiveSize = 256;
    private int maxBufferBlockSize = 223;

    public ReaderConfigBuilder withDocumentType(DocumentType documentType) {
        this.documentType = documentType;
        return this;
    }

    public ReaderConfigBuilder withPACEEnabled(boolean paceEnabled) {
        this.paceEnabled = paceEnabled;
        return this;
    }

    public ReaderConfigBuilder withBACByDefaultEnabled(boolean bacByDefaultEnabled) {
        this.bacByDefaultEnabled = bacByDefaultEnabled;
        return this;
    }

    public ReaderConfigBuilder withAllowedFileList(List<Short> allowedFileList) {
        this.allowedFileList = allowedFileList;
        return this;
    }

    public ReaderConfigBuilder withAAEnabled(boolean aaEnabled) {
        this.aaEnabled = aaEnabled;
        return this;
    }

    public ReaderConfigBuilder withAAChallenge(byte[] aaChallenge) {
        // The array is stored as given, not copied, so changing it afterwards changes what build()
        // passes on.
        this.aaChallenge = aaChallenge;
        return this;
    }

    public ReaderConfigBuilder withEACCAEnabled(boolean eacCAEnabled) {
        this.eacCAEnabled = eacCAEnabled;
        return this;
    }

    public ReaderConfigBuilder withEarlyEACCA(boolean earlyEACCA) {
        this.earlyEACCA = earlyEACCA;
        return this;
    }

    public ReaderConfigBuilder withSFIEnabled(boolean sfiEnabled) {
        this.sfiEnabled = sfiEnabled;
        return this;
    }

    public ReaderConfigBuilder withMaxTranceiveSize(int maxTranceiveSize) {
        this.maxTranceiveSize = maxTranceiveSize;
        return this;
    }

    public ReaderConfigBuilder withMaxBufferBlockSize(int maxBufferBlockSize) {
        this.maxBufferBlockSize = maxBufferBlockSize;
        return this;
    }

    public ReaderConfig build() {
        // The arguments are positional and must match ReaderConfig's constructor order. The fixed
        // flags and preference orders cannot be changed through this builder. The key agreement
        // order ECDH before DH is passed in both agreement-order positions.
        return new ReaderConfig(documentType, paceEnabled, true, bacByDefaultEnabled,
                aaEnabled, aaChallenge, eacCAEnabled, earlyEACCA, false, sfiEnabled, true, true,
                allowedFileList, maxTranceiveSize, maxBufferBlockSize, 1024,
                new ReaderConfig.PACEMappingPreferredOrder(PACEInfo.MappingType.CAM, PACEInfo.MappingType.GM, PACEInfo.MappingType.IM),
                new ReaderConfig.AgreementTypePreferredOrder("ECDH", "DH"),
                new ReaderConfig.SymmetricCipherPreferredOrder("AES", "DESede"),
                new ReaderConfig.AgreementTypePreferredOrder("ECDH", "DH"));
    }
}
