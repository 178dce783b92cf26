/*
 * Event whose constructor passes only its fixed name, nfc_manual_input_started, to ReadIDEvent.
 */
package com.pelmelin.core.events;

import androidx.annotation.Keep;

@Keep
public class NFCManualInputStarted extends ReadIDEvent {

    public static final String NAME = "nfc_manual_input_started";

    public NFCManualInputStarted() {
        super(NAME);
    }
}
