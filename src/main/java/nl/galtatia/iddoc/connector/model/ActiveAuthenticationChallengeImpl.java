package nl.galtatia.iddoc.connector.model;

import android.util.Base64;

import androidx.annotation.NonNull;

import java.io.Serializable;

import nl.galtatia.iddoc.connector.api.ActiveAuthenticationChallenge;

import org.json.JSONObject;

public class ActiveAuthenticationChallengeImpl implements Serializable, ActiveAuthenticationChallenge {
    private String sessionId;
    private byte[] challenge;
    private long issuedAt;
    private long receivedAt;

    private ActiveAuthenticationChallengeImpl(@NonNull String sessionId, @NonNull byte[] challenge, long expiryTime, long clockSkew) {
        this.sessionId = sessionId;
        this.challenge = challenge;
        this.issuedAt = expiryTime;
        this.receivedAt = clockSkew;
    }

    @Override
    @NonNull
    public String getSessionId() {
        return sessionId;
    }

    @Override
    @NonNull
    public byte[] getChallenge() {
        return challenge;
    }

    /**
     * issuedAt holds the JSON "expiryTime", an absolute server time in epoch milliseconds, and
     * receivedAt holds the clock skew, so local time minus receivedAt is server time. The challenge
     * expires 120000 ms before the server's expiry time.
     */
    public long getExpiryTime() {
        return issuedAt - 120000;
    }

    public boolean isExpired() {
        return System.currentTimeMillis() - receivedAt >= getExpiryTime();
    }

    /**
     * This threshold is 60000 ms earlier than expiry, so a challenge turns stale before it
     * expires.
     */
    public long getStaleTime() {
        return issuedAt - 180000;
    }

    public boolean isStale() {
        return System.currentTimeMillis() - receivedAt >= getStaleTime();
    }

    public static ActiveAuthenticationChallengeImpl fromJSON(@NonNull JSONObject object, long clockSkew) {
        byte[] challenge = Base64.decode(object.optString("challenge"), Base64.DEFAULT);
        // A missing field gives 0, which makes both thresholds negative, so the challenge counts
        // as expired and stale at once.
        long expiryTime = object.optLong("expiryTime", 0);
        String sessionId = object.optString("sessionId");

        return new ActiveAuthenticationChallengeImpl(sessionId, challenge, expiryTime, clockSkew);
    }
}
