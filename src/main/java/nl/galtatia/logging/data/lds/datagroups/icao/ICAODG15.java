package nl.galtatia.logging.data.lds.datagroups.icao;

import java.io.Serializable;

import lombok.EqualsAndHashCode;
import lombok.Setter;
import lombok.ToString;

/**
 * ICAODG15
 *
 * The active authentication public key of the chip, which is public.
 */
@Setter
@EqualsAndHashCode
@ToString
public class ICAODG15 implements Serializable {

    private static final long serialVersionUID = 439026L;

    /**
     * String representing the algorithm of the public key.
     */
    private String publicKeyAlgorithm;

    /**
     * Byte array representing the file as read.
     */
    private byte[] rawData;
}
