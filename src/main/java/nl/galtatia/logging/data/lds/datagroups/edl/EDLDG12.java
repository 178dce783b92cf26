package nl.galtatia.logging.data.lds.datagroups.edl;

import java.io.Serializable;

import lombok.EqualsAndHashCode;
import lombok.Setter;
import lombok.ToString;

/**
 * EDLDG12
 *
 * The scanning area identifier (SAI) used for access control.
 */
@Setter
@EqualsAndHashCode
@ToString
public class EDLDG12 implements Serializable {

    private static final long serialVersionUID = 528305L;

    /**
     * String representing the source and method of the SAI.
     */
    private String method;

    /**
     * Boolean indicating whether a direct SAI equals the scanned MRZ; null when either is missing.
     */
    private Boolean saiEqualsMRZ;

    /**
     * String representing the SAI type (Direct or Reference).
     */
    private String saiType;
}
