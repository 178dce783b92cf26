package nl.galtatia.mrtd;

import java.security.PrivateKey;
import java.security.cert.Certificate;

/**
 * A terminal's EAC-TA private key and its card verifiable certificate chain, in the order the chip
 * needs them (the certificate issued by the CVCA first, the terminal's own last).
 */
public class EACTACredentials {

    private final PrivateKey privateKey;
    private final Certificate[] chain;

    public EACTACredentials(PrivateKey privateKey, Certificate[] chain) {
        this.privateKey = privateKey;
        this.chain = chain;
    }

    public PrivateKey getPrivateKey() {
        return privateKey;
    }

    public Certificate[] getChain() {
        return chain;
    }
}
