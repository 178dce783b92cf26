package nl.galtatia.iddoc.connector.api;

import androidx.annotation.NonNull;

/**
 * An Active Authentication challenge issued by the server, together with the id of the server
 * session it belongs to.
 */
public interface ActiveAuthenticationChallenge {
    @NonNull
    String getSessionId();

    @NonNull
    byte[] getChallenge();
}
