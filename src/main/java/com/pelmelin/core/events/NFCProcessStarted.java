/*
 * Event whose constructor passes only its fixed name, nfc_process_started, to ReadIDEvent.
 */
package com.pelmelin.core.events;

import androidx.annotation.Keep;

@Keep
public class NFCProcessStarted extends ReadIDEvent {

    public static final String NAME = "nfc_process_started";

    public NFCProcessStarted() {
        super(NAME);
    }
}
