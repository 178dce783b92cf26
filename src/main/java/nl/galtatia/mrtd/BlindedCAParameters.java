package nl.galtatia.mrtd;

import java.math.BigInteger;
import java.security.GeneralSecurityException;
import java.security.KeyFactory;
import java.security.PublicKey;
import java.security.spec.X509EncodedKeySpec;

import org.bouncycastle.jce.provider.BouncyCastleProvider;

/**
 * What the key holder of an EAC Chip Authentication gives the reader: the chip key to use (key id
 * and protocol OID), the terminal's ephemeral public key and a command that only a chip holding
 * the matching private key can answer correctly, wrapped under the session keys that CA will set up.
 */
public class BlindedCAParameters {

    private final BigInteger keyId;
    private final String oid;
    private final PublicKey ephemeralPublicKey;
    private final byte[] challenge;

    /**
     * @param keyId the chip's key id, or null when the chip has one key
     * @param oid the chip authentication protocol OID
     * @param ephemeralPublicKey the terminal's ephemeral public key, X.509 (SubjectPublicKeyInfo) encoded
     * @param challenge the wrapped command APDU to send once CA has switched keys
     */
    public BlindedCAParameters(BigInteger keyId, String oid, byte[] ephemeralPublicKey, byte[] challenge) {
        this.keyId = keyId;
        this.oid = oid;
        this.ephemeralPublicKey = decodePublicKey(ephemeralPublicKey);
        this.challenge = challenge;
    }

    public BigInteger getKeyId() {
        return keyId;
    }

    public String getOid() {
        return oid;
    }

    public PublicKey getEphemeralPublicKey() {
        return ephemeralPublicKey;
    }

    public byte[] getChallenge() {
        return challenge;
    }

    private static PublicKey decodePublicKey(byte[] encoded) {
        X509EncodedKeySpec keySpec = new X509EncodedKeySpec(encoded);
        for (String algorithm : new String[] { "EC", "DH" }) {
            try {
                return KeyFactory.getInstance(algorithm, new BouncyCastleProvider()).generatePublic(keySpec);
            } catch (GeneralSecurityException e) {
                // Try the next key type
            }
        }
        throw new IllegalArgumentException("Could not decode ephemeral public key");
    }
}
