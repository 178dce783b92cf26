package nl.galtatia.logging.data.lds.datagroups.edl;

import java.io.Serializable;

import lombok.EqualsAndHashCode;
import lombok.Setter;
import lombok.ToString;

/**
 * EDLEFCOM
 *
 * The version and the data groups the driving licence EF.COM lists.
 */
@Setter
@EqualsAndHashCode
@ToString
public class EDLEFCOM implements Serializable {

    private static final long serialVersionUID = 528303L;

    /**
     * Array of the numbers of the data groups listed.
     */
    private int[] dataGroupNumbers;

    /**
     * String representing the version of the LDS.
     */
    private String version;
}
