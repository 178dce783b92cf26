/*
 * Event whose constructor passes only its fixed name, nfc_result_started, to ReadIDEvent.
 */
package com.pelmelin.core.events;

import androidx.annotation.Keep;

@Keep
public class NFCResultStarted extends ReadIDEvent {

    public static final String NAME = "nfc_result_started";

    public NFCResultStarted() {
        super(NAME);
    }
}
