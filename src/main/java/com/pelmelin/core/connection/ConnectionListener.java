package com.pelmelin.core.connection;

import androidx.annotation.Keep;
import androidx.annotation.Nullable;

import nl.galtatia.mrtd.model.ReadIDSession;

/**
 * What the screens hear from the backend connection. It names no connector type, so the core UI
 * compiles without the connector; ConnectionListenerWrapper adapts it to the connector callbacks.
 */
@Keep
public interface ConnectionListener {
    void factoryReady();

    void factoryUnavailable();

    void factoryError(@Nullable Throwable throwable);

    void requestSucceeded(@Nullable ReadIDSession session);

    void onError(@Nullable Throwable throwable);
}
