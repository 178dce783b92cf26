/*
 * Holds the chip reader settings of one session in nullable wrapper fields, so a missing value can
 * be told apart from false or zero. Callers either start from createMRTDConfiguration and override
 * single values, or build an empty instance and set only what they know. addAllowedFID grows the
 * file id list one entry at a time. The creation time comes from Timestamped.
 */
package nl.galtatia.mrtd.model;

import java.util.ArrayList;
import java.util.List;

/**
 * Chip reader settings as recorded in a session. Unset values are null; see
 * createMRTDConfiguration for the defaults.
 */
public class MRTDConfiguration extends Timestamped<MRTDConfiguration> {

    private static final long serialVersionUID = 1L;

    /**
     * The list given to setAllowedFIDs is stored by reference, so addAllowedFID appends to the
     * caller's own list. That list must then accept add, or add throws
     * UnsupportedOperationException.
     */
    private List<Short> allowedFIDs;
    /**
     * The Boolean and Integer fields throw NullPointerException when an unset value is unboxed
     * into a primitive, so check for null first. createMRTDConfiguration sets the flags but leaves
     * several Integer fields null.
     */
    private Boolean AAEnabled;
    private Boolean BACByDefaultEnabled;
    private String clientServerBaseUrl;
    /**
     * Retries and wait period are stored as given, and nothing here checks for negative values.
     */
    private Integer clientServerHttpRetries;
    private Integer clientServerHttpWaitPeriod;
    private Boolean debugModeEnabled;
    private DocumentType documentType;
    private Boolean DSCSEnabled;
    private Boolean EACCAEnabled;
    private Boolean extendedLengthAPDUEnabled;
    private Integer extendedLengthMaxBufferBlockSize;
    private Integer NFCForegroundDispatchMuteTime;
    private Integer NFCMinimalIsoDepTimeout;
    private Integer NFCReaderModePresenceCheckDelay;
    private Boolean PACEEnabled;
    private String CSCAKeyStoreType;

    public MRTDConfiguration() {
        super(MRTDConfiguration.class);
    }

    public List<Short> getAllowedFIDs() {
        return allowedFIDs;
    }

    public void setAllowedFIDs(List<Short> allowedFIDs) {
        this.allowedFIDs = allowedFIDs;
    }

    public Boolean getAAEnabled() {
        return AAEnabled;
    }

    public void setAAEnabled(Boolean AAEnabled) {
        this.AAEnabled = AAEnabled;
    }

    public Boolean getBACByDefaultEnabled() {
        return BACByDefaultEnabled;
    }

    public void setBACByDefaultEnabled(Boolean BACByDefaultEnabled) {
        this.BACByDefaultEnabled = BACByDefaultEnabled;
    }

    public String getClientServerBaseUrl() {
        return clientServerBaseUrl;
    }

    public void setClientServerBaseUrl(String clientServerBaseUrl) {
        this.clientServerBaseUrl = clientServerBaseUrl;
    }

    public Integer getClientServerHttpRetries() {
        return clientServerHttpRetries;
    }

    public void setClientServerHttpRetries(Integer clientServerHttpRetries) {
        this.clientServerHttpRetries = clientServerHttpRetries;
    }

    public Integer getClientServerHttpWaitPeriod() {
        return clientServerHttpWaitPeriod;
    }

    public void setClientServerHttpWaitPeriod(Integer clientServerHttpWaitPeriod) {
        this.clientServerHttpWaitPeriod = clientServerHttpWaitPeriod;
    }

    public Boolean getDebugModeEnabled() {
        return debugModeEnabled;
    }

    public void setDebugModeEnabled(Boolean debugModeEnabled) {
        this.debugModeEnabled = debugModeEnabled;
    }

    public DocumentType getDocumentType() {
        return documentType;
    }

    public void setDocumentType(DocumentType documentType) {
        this.documentType = documentType;
    }

    public Boolean getDSCSEnabled() {
        return DSCSEnabled;
    }

    public void setDSCSEnabled(Boolean DSCSEnabled) {
        this.DSCSEnabled = DSCSEnabled;
    }

    public Boolean getEACCAEnabled() {
        return EACCAEnabled;
    }

    public void setEACCAEnabled(Boolean EACCAEnabled) {
        this.EACCAEnabled = EACCAEnabled;
    }

    public Boolean getExtendedLengthAPDUEnabled() {
        return extendedLengthAPDUEnabled;
    }

    public void setExtendedLengthAPDUEnabled(Boolean extendedLengthAPDUEnabled) {
        this.extendedLengthAPDUEnabled = extendedLengthAPDUEnabled;
    }

    public Integer getExtendedLengthMaxBufferBlockSize() {
        return extendedLengthMaxBufferBlockSize;
    }

    public void setExtendedLengthMaxBufferBlockSize(Integer extendedLengthMaxBufferBlockSize) {
        this.extendedLengthMaxBufferBlockSize = extendedLengthMaxBufferBlockSize;
    }

    public Integer getNFCForegroundDispatchMuteTime() {
        return NFCForegroundDispatchMuteTime;
    }

    public void setNFCForegroundDispatchMuteTime(Integer NFCForegroundDispatchMuteTime) {
        this.NFCForegroundDispatchMuteTime = NFCForegroundDispatchMuteTime;
    }

    public Integer getNFCMinimalIsoDepTimeout() {
        return NFCMinimalIsoDepTimeout;
    }

    public void setNFCMinimalIsoDepTimeout(Integer NFCMinimalIsoDepTimeout) {
        this.NFCMinimalIsoDepTimeout = NFCMinimalIsoDepTimeout;
    }

    public Integer getNFCReaderModePresenceCheckDelay() {
        return NFCReaderModePresenceCheckDelay;
    }

    public void setNFCReaderModePresenceCheckDelay(Integer NFCReaderModePresenceCheckDelay) {
        this.NFCReaderModePresenceCheckDelay = NFCReaderModePresenceCheckDelay;
    }

    public Boolean getPACEEnabled() {
        return PACEEnabled;
    }

    public void setPACEEnabled(Boolean PACEEnabled) {
        this.PACEEnabled = PACEEnabled;
    }

    /**
     * The CSCA key store type is written as setCSCAKeyStoreType and read as
     * getCSCAKeyStoreTypeName; both name the same field.
     */
    public String getCSCAKeyStoreTypeName() {
        return CSCAKeyStoreType;
    }

    public void setCSCAKeyStoreType(String CSCAKeyStoreType) {
        this.CSCAKeyStoreType = CSCAKeyStoreType;
    }

    /**
     * Adds one file id to the allowed list, creating the list if there is none (null means all
     * files are allowed). Duplicates are not filtered.
     */
    public void addAllowedFID(short fid) {
        // The list is made lazily, so a configuration that never gets addAllowedFID keeps null
        // rather than an empty list. For example, addAllowedFID((short) 1) on a fresh instance
        // yields a one-element list.
        if (allowedFIDs == null) {
            allowedFIDs = new ArrayList<>();
        }
        // The short is autoboxed to a Short here, so lookups in the list go through Short.equals.
        allowedFIDs.add(fid);
    }

    /**
     * A configuration with the reader defaults: passive authentication (DS/CS), AA, EAC-CA and
     * BAC-by-default on, PACE and extended length APDUs off, ICAO document, every file allowed.
     */
    public static MRTDConfiguration createMRTDConfiguration() {
        // A fresh instance is used, so its timestamp is the time of this call.
        MRTDConfiguration configuration = new MRTDConfiguration();
        configuration.setAAEnabled(true);
        configuration.setBACByDefaultEnabled(true);
        // Debug mode is set to false explicitly rather than left null, so getDebugModeEnabled
        // returns a definite value.
        configuration.setDebugModeEnabled(false);
        configuration.setDSCSEnabled(true);
        configuration.setEACCAEnabled(true);
        configuration.setExtendedLengthAPDUEnabled(false);
        configuration.setPACEEnabled(false);
        configuration.setDocumentType(DocumentType.ICAO_MRTD);
        // These two NFC timings are the only numeric defaults. allowedFIDs, the client server URL,
        // its retry and wait values, the extended length block size, the foreground dispatch mute
        // time and the CSCA key store type all stay null.
        configuration.setNFCMinimalIsoDepTimeout(5000);
        configuration.setNFCReaderModePresenceCheckDelay(250);
        return configuration;
    }
}
