/*
 * Event whose constructor passes only its fixed name, nfc_read_process_started, to ReadIDEvent.
 */
package com.pelmelin.core.events;

import androidx.annotation.Keep;

@Keep
public class NFCReadProcessStarted extends ReadIDEvent {

    public static final String NAME = "nfc_read_process_started";

    public NFCReadProcessStarted() {
        super(NAME);
    }
}
