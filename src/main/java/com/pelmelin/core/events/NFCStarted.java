/*
 * Event whose constructor passes only its fixed name to ReadIDEvent.
 */
package com.pelmelin.core.events;

import androidx.annotation.Keep;

@Keep
public class NFCStarted extends ReadIDEvent {

    public static final String NAME = "nfc_started";

    public NFCStarted() {
        super(NAME);
    }
}
