package nl.galtatia.logging.data;

import java.io.Serializable;

import lombok.EqualsAndHashCode;
import lombok.ToString;

/**
 * AAConfig
 *
 * Algorithms and public key of active authentication. There are no setters: values are fixed by
 * of().
 */
@EqualsAndHashCode
@ToString
public class AAConfig implements Serializable {

    private static final long serialVersionUID = 377106L;

    /**
     * String representing the digest algorithm.
     */
    private String digestAlgorithm;

    /**
     * Byte array representing the encoded public key.
     */
    private byte[] publicKey;

    /**
     * String representing the signature algorithm.
     */
    private String signatureAlgorithm;

    private AAConfig(final String digestAlgorithm, final byte[] publicKey, final String signatureAlgorithm) {
        this.digestAlgorithm = digestAlgorithm;
        this.publicKey = publicKey;
        this.signatureAlgorithm = signatureAlgorithm;
    }

    /**
     * Every argument is taken as is, null included.
     */
    public static AAConfig of(final String digestAlgorithm, final byte[] publicKey, final String signatureAlgorithm) {
        return new AAConfig(digestAlgorithm, publicKey, signatureAlgorithm);
    }
}
