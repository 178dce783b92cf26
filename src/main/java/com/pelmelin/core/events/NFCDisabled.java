/*
 * Event whose constructor passes only its fixed name, nfc_disabled, to ReadIDEvent.
 */
package com.pelmelin.core.events;

import androidx.annotation.Keep;

@Keep
public class NFCDisabled extends ReadIDEvent {

    public static final String NAME = "nfc_disabled";

    public NFCDisabled() {
        super(NAME);
    }
}
