/*
 * Event whose constructor passes only its fixed name, mrz_result_started, to ReadIDEvent.
 */
package com.pelmelin.core.events;

import androidx.annotation.Keep;

@Keep
public class MRZResultStarted extends ReadIDEvent {

    public static final String NAME = "mrz_result_started";

    public MRZResultStarted() {
        super(NAME);
    }
}
