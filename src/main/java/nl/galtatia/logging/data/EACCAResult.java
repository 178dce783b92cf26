package nl.galtatia.logging.data;

import java.io.Serializable;

import lombok.EqualsAndHashCode;
import lombok.Setter;
import lombok.ToString;

/**
 * EACCAResult
 *
 * The key and protocol used for EAC chip authentication.
 */
@Setter
@EqualsAndHashCode
@ToString
public class EACCAResult implements Serializable {

    private static final long serialVersionUID = 245870L;

    /**
     * Byte array representing the hash of the chip authentication key.
     */
    private byte[] keyHash;

    /**
     * String representing the identifier of the chip authentication key.
     */
    private String keyId;

    /**
     * String representing the OID of the chip authentication protocol.
     */
    private String OID;
}
