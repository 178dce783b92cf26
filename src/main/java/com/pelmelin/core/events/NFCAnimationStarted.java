/*
 * Event whose constructor passes only its fixed name, nfc_animation_started, to ReadIDEvent.
 */
package com.pelmelin.core.events;

import androidx.annotation.Keep;

@Keep
public class NFCAnimationStarted extends ReadIDEvent {

    public static final String NAME = "nfc_animation_started";

    public NFCAnimationStarted() {
        super(NAME);
    }
}
