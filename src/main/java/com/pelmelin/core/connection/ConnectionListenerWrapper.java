/*
 * Adapts one ConnectionListener to the three callback types that the session factory library uses:
 * factory status, request success and error. The constructor builds an anonymous
 * SessionFactoryStatusListener, CompletionHandler and ErrorHandler. Each passes every call
 * straight on to the same listener, and the getters hand out those instances.
 */
package com.pelmelin.core.connection;

import androidx.annotation.Keep;
import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import nl.galtatia.iddoc.connector.SessionFactoryStatusListener;
import nl.galtatia.iddoc.connector.api.CompletionHandler;
import nl.galtatia.mrtd.model.ReadIDSession;
import nl.galtatia.mrtd.util.ErrorHandler;

@Keep
public class ConnectionListenerWrapper {

    private final SessionFactoryStatusListener sessionFactoryStatusListener;
    private final CompletionHandler completionHandler;
    private final ErrorHandler errorHandler;

    /**
     * The three adapters are created once here, so each getter returns the same instance on every
     * call.
     */
    public ConnectionListenerWrapper(@NonNull ConnectionListener listener) {
        this.sessionFactoryStatusListener = new SessionFactoryStatusListener() {
            @Override
            public void factoryReady() {
                listener.factoryReady();
            }

            @Override
            public void factoryUnavailable() {
                listener.factoryUnavailable();
            }

            @Override
            public void factoryError(@Nullable Throwable throwable) {
                // Null throwables and sessions are passed on to the listener as they are, with no
                // check.
                listener.factoryError(throwable);
            }
        };

        this.completionHandler = new CompletionHandler() {
            @Override
            public void requestSucceeded(@Nullable ReadIDSession readIDSession) {
                listener.requestSucceeded(readIDSession);
            }
        };

        this.errorHandler = new ErrorHandler() {
            @Override
            public void onError(@Nullable Throwable throwable) {
                listener.onError(throwable);
            }
        };
    }

    @NonNull
    public SessionFactoryStatusListener getSessionFactoryStatusListener() {
        return sessionFactoryStatusListener;
    }

    @NonNull
    public CompletionHandler getCompletionHandler() {
        return completionHandler;
    }

    @NonNull
    public ErrorHandler getErrorHandler() {
        return errorHandler;
    }
}
