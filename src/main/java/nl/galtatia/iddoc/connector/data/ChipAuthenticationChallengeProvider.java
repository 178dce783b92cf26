package nl.galtatia.iddoc.connector.data;

import androidx.annotation.NonNull;

import nl.galtatia.iddoc.connector.api.ChipAuthenticationChallenge;

/**
 * Asynchronous callback for CA (Chip Authentication) challenge data.
 */
public interface ChipAuthenticationChallengeProvider {

    /**
     * Returns nothing; per the interface comment, the challenge data arrives asynchronously.
     */
    void requestCAChallenge(@NonNull byte[] dg14Contents);
    ChipAuthenticationChallenge getCAChallenge(@NonNull byte[] dg14Contents);

}
