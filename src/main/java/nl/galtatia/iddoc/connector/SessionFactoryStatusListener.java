package nl.galtatia.iddoc.connector;

import androidx.annotation.Keep;
import androidx.annotation.Nullable;

/**
 * Hears the state of an MRTDSessionFactory's session pool. ReadID looks this interface up by name
 * to tell whether the connector is present, so its name must not change.
 */
@Keep
public interface SessionFactoryStatusListener {
    /**
     * The pool received its first sessions; newSession can be called.
     */
    void factoryReady();

    /**
     * The pool ran empty; no session can be handed out until the factory is ready again.
     */
    void factoryUnavailable();

    /**
     * The server refused the credentials (HTTP 401), the retries were used up, or no request could
     * be built.
     */
    void factoryError(@Nullable Throwable throwable);
}
