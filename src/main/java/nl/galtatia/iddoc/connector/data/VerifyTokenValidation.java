/*
 * Immutable result of validating a verify token: the token, the remaining attempts, whether a
 * frame is available, whether it passed, and a reason, all set once by the constructor. No field
 * has a setter, so a value handed to a FacialCallback cannot change afterwards.
 */
package nl.galtatia.iddoc.connector.data;

import java.io.Serializable;

/**
 * The server's outcome of the facial verification behind a verify token.
 */
public class VerifyTokenValidation implements Serializable {
    private final String verifyToken;
    private final int attemptsLeft;
    private final boolean frameAvailable;
    private final boolean passed;
    private final String reason;

    public VerifyTokenValidation(String verifyToken, int attemptsLeft, boolean frameAvailable, boolean passed, String reason) {
        this.verifyToken = verifyToken;
        this.attemptsLeft = attemptsLeft;
        this.frameAvailable = frameAvailable;
        this.passed = passed;
        this.reason = reason;
    }

    public String getVerifyToken() {
        return verifyToken;
    }

    public int getAttemptsLeft() {
        return attemptsLeft;
    }

    public boolean isFrameAvailable() {
        return frameAvailable;
    }

    public boolean isPassed() {
        return passed;
    }

    public String getReason() {
        return reason;
    }
}
