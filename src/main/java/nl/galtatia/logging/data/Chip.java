package nl.galtatia.logging.data;

import java.io.Serializable;

import lombok.EqualsAndHashCode;
import lombok.Getter;
import lombok.Setter;
import lombok.ToString;

/**
 * Both status objects start as empty instances, so their getters return non-null until a setter
 * replaces them with null. The other fields have setters only.
 */
@Setter
@EqualsAndHashCode
@ToString
public class Chip implements Serializable {

    private static final long serialVersionUID = 469633L;

    /**
     * Indicates whether the chip has been read.
     */
    private Boolean chipRead;

    /**
     * Array of chip types.
     */
    private ChipType[] chipTypes;

    /**
     * VerificationStatus containing the verifications done on the data
     * read from the chip.
     */
    @Getter
    private VerificationStatus verificationStatus = new VerificationStatus();
    /**
     * AccessControlStatus containing the access control mechanisms which were
     * used to access the data on the chip and the related verdict.
     */
    @Getter
    private AccessControlStatus accessControlStatus = new AccessControlStatus();
    /**
     * Indicates whether extended length apdu's are supported
     */
    private Boolean extendedLengthAPDUSupported;
}
