/*
 * Immutable holder of a verify token together with its session id, risk profile and remaining
 * attempts. The constructor sets the fields once and does not check the strings, so any string
 * getter may return null.
 */
package nl.galtatia.iddoc.connector.data;

import java.io.Serializable;

/**
 * A facial verification token the server issued for a session.
 */
public class VerifyToken implements Serializable {
    private final String sessionId;
    private final String verifyToken;
    private final String riskProfile;
    private final int attemptsLeft;

    public VerifyToken(String sessionId, String verifyToken, String riskProfile, int attemptsLeft) {
        this.sessionId = sessionId;
        this.verifyToken = verifyToken;
        this.riskProfile = riskProfile;
        this.attemptsLeft = attemptsLeft;
    }

    public String getSessionId() {
        return sessionId;
    }

    public String getVerifyToken() {
        return verifyToken;
    }

    public String getRiskProfile() {
        return riskProfile;
    }

    public int getAttemptsLeft() {
        return attemptsLeft;
    }
}
