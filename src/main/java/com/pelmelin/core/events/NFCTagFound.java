/*
 * Event whose constructor passes only its fixed name, nfc_tag_found, to ReadIDEvent.
 */
package com.pelmelin.core.events;

import androidx.annotation.Keep;

@Keep
public class NFCTagFound extends ReadIDEvent {

    public static final String NAME = "nfc_tag_found";

    public NFCTagFound() {
        super(NAME);
    }
}
