package nl.galtatia.logging.data.lds.datagroups.edl;

import java.io.Serializable;

import lombok.EqualsAndHashCode;
import lombok.Setter;
import lombok.ToString;

/**
 * EDLDG1
 *
 * Summary of the driving licence data: presence flags and counts, no names or numbers.
 */
@Setter
@EqualsAndHashCode
@ToString
public class EDLDG1 implements Serializable {

    private static final long serialVersionUID = 528301L;

    /**
     * Boolean indicating whether the place of birth is present.
     */
    private Boolean birthPlacePresent;

    /**
     * Integer representing the number of vehicle categories.
     */
    private Integer categoryCount;

    /**
     * Boolean indicating whether a chip identifier is present.
     */
    private Boolean chipIdentifierPresent;

    /**
     * String representing the date of expiry as stored.
     */
    private String dateOfExpiry;

    /**
     * Boolean indicating whether the date of issue is present.
     */
    private Boolean dateOfIssuePresent;

    /**
     * String representing the issuing country code.
     */
    private String issuingCountry;

    /**
     * Boolean indicating whether the issuing authority is present.
     */
    private Boolean issuingAuthorityPresent;
}
