package nl.galtatia.iddoc.connector.api;

import java.math.BigInteger;

/**
 * Blinded EAC Chip Authentication parameters computed by the server.
 */
public interface ChipAuthenticationChallenge {
    /**
     * @return the id of the chip's CA key, or null when the chip has a single key
     */
    BigInteger getKeyId();

    String getOid();

    byte[] getEphemeralPublicKey();

    byte[] getChallenge();
}
