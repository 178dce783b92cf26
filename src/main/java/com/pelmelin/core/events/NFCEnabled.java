/*
 * Event whose constructor passes only its fixed name to ReadIDEvent.
 */
package com.pelmelin.core.events;

import androidx.annotation.Keep;

@Keep
public class NFCEnabled extends ReadIDEvent {

    public static final String NAME = "nfc_enabled";

    public NFCEnabled() {
        super(NAME);
    }
}
