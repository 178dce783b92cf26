/*
 * Thin pass-through around an MRTDSessionFactory. Each method calls the same method on the wrapped
 * factory with the same arguments and returns its result unchanged, adding no state or checks of
 * its own.
 */
package com.pelmelin.core.connection;

import android.content.Context;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import nl.galtatia.iddoc.connector.SessionFactoryStatusListener;
import nl.galtatia.iddoc.connector.model.ClientServerReadIDSession;
import nl.galtatia.iddoc.connector.model.MRTDSessionFactory;

public class SessionFactoryWrapper {

    private final MRTDSessionFactory sessionFactory;

    /**
     * The factory is fixed for the wrapper's lifetime and cannot be replaced.
     */
    public SessionFactoryWrapper(@NonNull MRTDSessionFactory sessionFactory) {
        this.sessionFactory = sessionFactory;
    }

    public void start() {
        sessionFactory.start();
    }

    public void shutdown() {
        sessionFactory.shutdown();
    }

    public void addListener(@NonNull SessionFactoryStatusListener listener) {
        sessionFactory.addListener(listener);
    }

    /**
     * Unlike addListener, this accepts null and hands it to the factory as given.
     */
    public void removeListener(@Nullable SessionFactoryStatusListener listener) {
        sessionFactory.removeListener(listener);
    }

    public boolean isSessionAvailable() {
        return sessionFactory.isSessionAvailable();
    }

    @NonNull
    public ClientServerReadIDSession newSession(@NonNull Context context) {
        return sessionFactory.newSession(context);
    }
}
