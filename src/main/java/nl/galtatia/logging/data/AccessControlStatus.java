package nl.galtatia.logging.data;

import java.io.Serializable;

import lombok.EqualsAndHashCode;
import lombok.Setter;
import lombok.ToString;

/**
 * Only setters are generated, so values can be written but read back only through equals, hashCode
 * and toString. Every field may stay null.
 */
@Setter
@EqualsAndHashCode
@ToString
public class AccessControlStatus implements Serializable {

    private static final long serialVersionUID = 613157L;

    /**
     * String representing the BAC verdict.
     */
    private String BACVerdict;
    /**
     * String representing the PACE verdict.
     */
    private String PACEVerdict;
    /**
     * String representing the PACE algorithm OID.
     */
    private String usedPACEAlgorithmOID;
    /**
     * Integer representing the domain parameters ID used in PACE.
     */
    private Integer usedPACEDomainParametersID;
    /**
     * Array of strings representing the credential types used in PACE/BAC.
     */
    private String[] credentialTypesUsed;
}
