/*
 * Callback interface whose single method, trackEvent, accepts a ReadIDEvent.
 */
package com.pelmelin.core.events;

import androidx.annotation.Keep;
import androidx.annotation.NonNull;

@Keep
public interface ReadIDTracker {
    void trackEvent(@NonNull ReadIDEvent event);
}
