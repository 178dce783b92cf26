package nl.galtatia.mrtd.model;

import java.io.Serializable;

/**
 * The challenge sent to the chip and its response; the configuration to check them may be null
 * (e.g. when the result came from the server).
 */
public class ActiveAuthenticationResult implements Serializable {

    private static final long serialVersionUID = 1L;

    private final AAConfig aaConfig;
    private final byte[] challenge;
    private final byte[] response;

    public ActiveAuthenticationResult(AAConfig aaConfig, byte[] challenge, byte[] response) {
        this.aaConfig = aaConfig;
        this.challenge = challenge;
        this.response = response;
    }

    public AAConfig getAAConfig() {
        return aaConfig;
    }

    public byte[] getChallenge() {
        return challenge;
    }

    public byte[] getResponse() {
        return response;
    }
}
