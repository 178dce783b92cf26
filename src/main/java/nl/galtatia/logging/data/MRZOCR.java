/*
 * Stores the outcome of one machine-readable-zone scan as a serializable value object. Lombok
 * generates a setter for every field, plus equals, hashCode and toString over all fields, but only
 * the camera has a getter.
 */
package nl.galtatia.logging.data;

import java.io.Serializable;

import lombok.EqualsAndHashCode;
import lombok.Getter;
import lombok.Setter;
import lombok.ToString;
import nl.galtatia.logging.data.mrzocr.Camera;

@Setter
@EqualsAndHashCode
@ToString
public class MRZOCR implements Serializable
{
    /**
     * Changing this number stops earlier serialized records from deserializing and raises
     * InvalidClassException.
     */
    private static final long serialVersionUID = 834141L;
    @Getter
    private Camera camera = new Camera();
    /**
     * Boxed types let an unset value stay null, distinct from zero or false, and equals and
     * toString treat that null as its own value.
     */
    private Integer checkDigitOptionalData;
    private Integer checkDigitsDOB;
    private Integer checkDigitsDocumentNumber;
    private Integer checkDigitsDOE;
    private Integer compositeCheckDigit;
    private Boolean dateOfBirthPresent;
    private String dateOfExpiry;
    private String documentCode;
    private String documentType;
    private Boolean genderPresent;
    private String issuingStateOrOrganization;
    private Boolean issuingStateOrOrganizationEqualsNationality;
    private Boolean manualkeyUsed;
    private Integer mrzLineCount;
    private Integer mrzLineLength;
    private Boolean nationalityPresent;
    private Boolean ocrUsed;
    private Boolean perspectiveCorrected;
    private String ocrVersion;
    private Boolean optionalData1Present;
    private Boolean optionalData2Present;
    private Integer primaryIdentifierCount;
    private Boolean primaryIdentifierPresent;
    private Boolean qrUsed;
    private Dimension screenResolution;
    private Integer secondaryIdentifierCount;
    private Boolean secondaryIdentifierPresent;
    private Long seenLettersScanTime;
    private String stopReason;
    private Long totalScanTime;
}
