/*
 * Event whose constructor passes only its fixed name, mrz_manual_input_started, to ReadIDEvent.
 */
package com.pelmelin.core.events;

import androidx.annotation.Keep;

@Keep
public class MRZManualInputStarted extends ReadIDEvent {

    public static final String NAME = "mrz_manual_input_started";

    public MRZManualInputStarted() {
        super(NAME);
    }
}
