/*
 * Event whose constructor passes only its fixed name, mrz_process_started, to ReadIDEvent.
 */
package com.pelmelin.core.events;

import androidx.annotation.Keep;

@Keep
public class MRZProcessStarted extends ReadIDEvent {

    public static final String NAME = "mrz_process_started";

    public MRZProcessStarted() {
        super(NAME);
    }
}
