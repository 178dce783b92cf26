/*
 * Event whose constructor passes only its fixed name, mrz_process_finished, to ReadIDEvent.
 */
package com.pelmelin.core.events;

import androidx.annotation.Keep;

@Keep
public class MRZProcessFinished extends ReadIDEvent {

    public static final String NAME = "mrz_process_finished";

    public MRZProcessFinished() {
        super(NAME);
    }
}
