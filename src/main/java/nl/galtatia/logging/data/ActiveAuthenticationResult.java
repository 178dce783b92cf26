package nl.galtatia.logging.data;

import java.io.Serializable;

import lombok.EqualsAndHashCode;
import lombok.Setter;
import lombok.ToString;

/**
 * ActiveAuthenticationResult
 *
 * The exchange done for active authentication.
 */
@Setter
@EqualsAndHashCode
@ToString
public class ActiveAuthenticationResult implements Serializable {

    private static final long serialVersionUID = 377105L;

    /**
     * AAConfig representing the algorithms and public key used.
     */
    private AAConfig AAConfig;

    /**
     * Byte array representing the challenge sent to the chip.
     */
    private byte[] challenge;

    /**
     * Byte array representing the response of the chip.
     */
    private byte[] response;
}
