package nl.galtatia.iddoc.connector.api;

import androidx.annotation.Nullable;

import nl.galtatia.mrtd.model.ReadIDSession;

/**
 * Called on the main thread when a request to the server succeeded.
 */
public interface CompletionHandler {
    /**
     * @param session the session as the server returned it
     */
    void requestSucceeded(@Nullable ReadIDSession session);
}
