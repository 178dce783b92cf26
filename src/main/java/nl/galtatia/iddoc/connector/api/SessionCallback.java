package nl.galtatia.iddoc.connector.api;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import nl.galtatia.mrtd.model.DocumentContent;

/**
 * The callback for posting the session
 */
public interface SessionCallback {
    /**
     * Invoked when posting the session was successful.
     *
     * @param sessionId the id generated for the session
     * @param data additional data generated while processing the session
     */
    void onDocumentPosted(@NonNull String sessionId, @Nullable DocumentContent data);

    /**
     * Invoked when posting the document failed.
     *
     * @param sessionId the id generated for the session
     * @param statusCode an HTTP status code
     * @param reason an HTTP reason
     */
    void onDocumentPostFailed(@NonNull String sessionId, int statusCode, @Nullable String reason);
}
