/*
 * Serializable record of presence flags, personalisation details, a tag list and a year of issue.
 * Lombok generates setters for every field, plus value-based equals, hashCode and toString.
 */
package nl.galtatia.logging.data.lds.datagroups.icao;

import java.io.Serializable;
import java.util.List;

import lombok.EqualsAndHashCode;
import lombok.Getter;
import lombok.Setter;
import lombok.ToString;

@Setter
@EqualsAndHashCode
@ToString
public class ICAODG12 implements Serializable {
    private static final long serialVersionUID = 555299L;

    /**
     * Only this field gets a getter, so the others can be set but not read through the class
     * itself.
     */
    @Getter
    private Boolean dateOfIssuePresent;
    private Boolean endorsementsObservationsPresent;
    private Boolean imageOfBackPresent;
    private Boolean imageOfFrontPresent;
    private Boolean issuingAuthorityPresent;
    private Boolean otherPersonDetailsPresent;
    private String personalisationTime;
    private String personalizationDeviceSerialNumber;
    private List<Integer> tagPresenceList;
    private Boolean taxExitRequirementsPresent;
    private Integer yearOfIssue;
}
