package nl.galtatia.logging.data;

import java.io.Serializable;

import lombok.EqualsAndHashCode;
import lombok.Setter;
import lombok.ToString;

/**
 * MRTDConfiguration
 *
 * The settings the NFC reader used. Boxed fields stay null when not recorded.
 */
@Setter
@EqualsAndHashCode
@ToString
public class MRTDConfiguration implements Serializable {

    private static final long serialVersionUID = 402817L;

    /**
     * Boolean indicating whether active authentication is enabled.
     */
    private Boolean AAEnabled;

    /**
     * Array of the file identifiers that may be read.
     */
    private int[] allowedFIDs;

    /**
     * Boolean indicating whether BAC is tried before PACE.
     */
    private Boolean BACByDefaultEnabled;

    /**
     * String representing the base URL of the client-server backend.
     */
    private String clientServerBaseUrl;

    /**
     * Integer representing the number of HTTP retries towards the backend.
     */
    private Integer clientServerHttpRetries;

    /**
     * Integer representing the wait period between HTTP retries.
     */
    private Integer clientServerHttpWaitPeriod;

    /**
     * String representing the type of the CSCA key store.
     */
    private String CSCAKeyStoreType;

    /**
     * Boolean indicating whether debug mode is enabled.
     */
    private Boolean debugModeEnabled;

    /**
     * String representing the document type that is read.
     */
    private String documentType;

    /**
     * Boolean indicating whether document signer and CSCA checks are enabled.
     */
    private Boolean DSCSEnabled;

    /**
     * Boolean indicating whether EAC chip authentication is enabled.
     */
    private Boolean EACCAEnabled;

    /**
     * Boolean indicating whether extended length APDUs are enabled.
     */
    private Boolean extendedLengthAPDUEnabled;

    /**
     * Integer representing the block size used when buffering with extended length APDUs.
     */
    private Integer extendedLengthMaxBufferBlockSize;

    /**
     * Integer representing the minimal IsoDep timeout.
     */
    private Integer NFCMinimalIsoDepTimeout;

    /**
     * Integer representing the presence check delay of the NFC reader mode.
     */
    private Integer NFCReaderModePresenceCheckDelay;

    /**
     * Boolean indicating whether PACE is enabled.
     */
    private Boolean PACEEnabled;
}
