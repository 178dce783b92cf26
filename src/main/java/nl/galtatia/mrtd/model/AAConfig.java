package nl.galtatia.mrtd.model;

import java.io.Serializable;
import java.security.PublicKey;

/**
 * What is needed to check an Active Authentication response: the chip's public key (DG15, or DG13
 * for a driving licence) and the algorithms.
 */
public class AAConfig implements Serializable {

    private static final long serialVersionUID = 1L;

    private final PublicKey publicKey;
    private final String digestAlgorithm;
    private final String signatureAlgorithm;

    public AAConfig(PublicKey publicKey, String digestAlgorithm, String signatureAlgorithm) {
        this.publicKey = publicKey;
        this.digestAlgorithm = digestAlgorithm;
        this.signatureAlgorithm = signatureAlgorithm;
    }

    public PublicKey getPublicKey() {
        return publicKey;
    }

    public String getDigestAlgorithm() {
        return digestAlgorithm;
    }

    public String getSignatureAlgorithm() {
        return signatureAlgorithm;
    }
}
