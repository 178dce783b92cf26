/*
 * Event whose constructor passes only its fixed name, mrz_help_started, to ReadIDEvent.
 */
package com.pelmelin.core.events;

import androidx.annotation.Keep;

@Keep
public class MRZHelpStarted extends ReadIDEvent {

    public static final String NAME = "mrz_help_started";

    public MRZHelpStarted() {
        super(NAME);
    }
}
