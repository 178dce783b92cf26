package nl.galtatia.logging.data.lds.datagroups.icao;

import java.io.Serializable;
import java.util.List;

import lombok.EqualsAndHashCode;
import lombok.Setter;
import lombok.ToString;

/**
 * ICAODG11
 *
 * Which additional personal details are present, without their values.
 */
@Setter
@EqualsAndHashCode
@ToString
public class ICAODG11 implements Serializable {

    private static final long serialVersionUID = 439024L;

    /**
     * Boolean indicating whether custody information is present.
     */
    private Boolean custodyInformationPresent;

    /**
     * Boolean indicating whether the full date of birth is present.
     */
    private Boolean fullDateOfBirthPresent;

    /**
     * Boolean indicating whether the full name of the holder is present.
     */
    private Boolean nameOfHolderPresent;

    /**
     * Boolean indicating whether other names are present.
     */
    private Boolean otherNamesPresent;

    /**
     * Boolean indicating whether other valid travel document numbers are present.
     */
    private Boolean otherValidTDNumbersPresent;

    /**
     * Boolean indicating whether the permanent address is present.
     */
    private Boolean permanentAddressPresent;

    /**
     * Boolean indicating whether the personal number equals the one in the MRZ; null without both.
     */
    private Boolean personalNumberEqualsMRZ;

    /**
     * Boolean indicating whether the personal number is present.
     */
    private Boolean personalNumberPresent;

    /**
     * Boolean indicating whether a personal summary is present.
     */
    private Boolean personalSummaryPresent;

    /**
     * Boolean indicating whether the place of birth is present.
     */
    private Boolean placeOfBirthPresent;

    /**
     * Boolean indicating whether the profession is present.
     */
    private Boolean professionPresent;

    /**
     * Boolean indicating whether a proof of citizenship image is present.
     */
    private Boolean proofOfCitizenshipPresent;

    /**
     * List of the tags the data group announces.
     */
    private List<Integer> tagPresenceList;

    /**
     * Boolean indicating whether a telephone number is present.
     */
    private Boolean telephonePresent;

    /**
     * Boolean indicating whether a title is present.
     */
    private Boolean titlePresent;
}
