package com.pelmelin.core.results;

import androidx.annotation.Keep;
import androidx.annotation.Nullable;

import nl.galtatia.mrtd.model.ReadIDSession;

/**
 * This class contains the basis of the result properties.
 * <p>
 * Contains a reference to the {@link ReadIDSession} which contains all the information about the read document.
 */
@Keep
public abstract class BaseResult {

    /**
     * Null when the result was built without a session; subclasses pass it straight through and
     * the getter returns it unchanged, so callers must null-check it.
     */
    private ReadIDSession readIDSession;

    /**
     * This constructor will be used internally for creating a {@link BaseResult}
     *
     * @param readIDSession {@link ReadIDSession} containing information about the read document
     */
    protected BaseResult(@Nullable ReadIDSession readIDSession) {
        this.readIDSession = readIDSession;
    }

    /**
     * @return {@link ReadIDSession} The session containing the information about the read document, or null
     */
    @Nullable
    public ReadIDSession getReadIDSession() {
        return readIDSession;
    }
}
