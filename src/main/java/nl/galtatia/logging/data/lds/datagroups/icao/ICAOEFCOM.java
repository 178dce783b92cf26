package nl.galtatia.logging.data.lds.datagroups.icao;

import java.io.Serializable;

import lombok.EqualsAndHashCode;
import lombok.Setter;
import lombok.ToString;

/**
 * ICAOEFCOM
 *
 * The versions and the data group tags the ICAO EF.COM lists.
 */
@Setter
@EqualsAndHashCode
@ToString
public class ICAOEFCOM implements Serializable {

    private static final long serialVersionUID = 439027L;

    /**
     * String representing the LDS version.
     */
    private String ldsVersion;

    /**
     * Array of the data group tags.
     */
    private int[] tagList;

    /**
     * String representing the Unicode version.
     */
    private String unicodeVersion;
}
