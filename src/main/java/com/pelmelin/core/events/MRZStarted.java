/*
 * Event whose constructor passes only its fixed name to ReadIDEvent.
 */
package com.pelmelin.core.events;

import androidx.annotation.Keep;

@Keep
public class MRZStarted extends ReadIDEvent {

    public static final String NAME = "mrz_started";

    public MRZStarted() {
        super(NAME);
    }
}
