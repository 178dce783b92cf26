/*
 * Receives the failure of a pending result; the cause may be null.
 */
package nl.galtatia.mrtd.util;

import androidx.annotation.Nullable;

public interface ErrorHandler {

    void onError(@Nullable Throwable t);
}
