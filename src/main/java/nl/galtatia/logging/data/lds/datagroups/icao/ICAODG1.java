package nl.galtatia.logging.data.lds.datagroups.icao;

import java.io.Serializable;

import lombok.EqualsAndHashCode;
import lombok.Setter;
import lombok.ToString;

/**
 * ICAODG1
 *
 * Summary of the MRZ read from the chip: presence flags and lengths, no names or numbers.
 */
@Setter
@EqualsAndHashCode
@ToString
public class ICAODG1 implements Serializable {

    private static final long serialVersionUID = 439021L;

    /**
     * String representing the date of expiry (YYMMDD).
     */
    private String dateOfExpiry;

    /**
     * String representing the document code.
     */
    private String documentCode;

    /**
     * String representing the MRZ format (TD1, TD2 or TD3).
     */
    private String documentType;

    /**
     * Boolean indicating whether a gender is given.
     */
    private Boolean genderPresent;

    /**
     * String representing the issuing state or organization.
     */
    private String issuingStateOrOrganization;

    /**
     * Boolean indicating whether the issuing state equals the nationality.
     */
    private Boolean issuingStateOrOrganizationEqualsNationality;

    /**
     * Boolean indicating whether the MRZ on the chip equals the scanned MRZ; null when nothing was scanned.
     */
    private Boolean mrzEqualsOCR;

    /**
     * Boolean indicating whether a nationality is given.
     */
    private Boolean nationalityPresent;

    /**
     * Boolean indicating whether the first optional data field is filled.
     */
    private Boolean optionalData1Present;

    /**
     * Boolean indicating whether the second optional data field is filled.
     */
    private Boolean optionalData2Present;

    /**
     * Integer representing the length of the primary identifier.
     */
    private Integer primaryIdentifierCount;

    /**
     * Integer representing the length of the secondary identifier.
     */
    private Integer secondaryIdentifierCount;
}
