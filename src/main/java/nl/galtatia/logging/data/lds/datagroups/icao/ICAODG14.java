package nl.galtatia.logging.data.lds.datagroups.icao;

import java.io.Serializable;

import lombok.EqualsAndHashCode;
import lombok.Setter;
import lombok.ToString;

/**
 * ICAODG14
 *
 * The security infos of the chip, which are public.
 */
@Setter
@EqualsAndHashCode
@ToString
public class ICAODG14 implements Serializable {

    private static final long serialVersionUID = 439025L;

    /**
     * Byte array representing the file as read.
     */
    private byte[] rawData;

    /**
     * Array of the OIDs of the security infos.
     */
    private String[] securityInfoOIDs;
}
