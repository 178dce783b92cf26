/*
 * Event whose constructor passes only its fixed name, mrz_animation_started, to ReadIDEvent.
 */
package com.pelmelin.core.events;

import androidx.annotation.Keep;

@Keep
public class MRZAnimationStarted extends ReadIDEvent {

    public static final String NAME = "mrz_animation_started";

    public MRZAnimationStarted() {
        super(NAME);
    }
}
