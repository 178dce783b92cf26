/*
 * Event whose constructor passes only its fixed name, mrz_manual_input_clicked, to ReadIDEvent.
 */
package com.pelmelin.core.events;

import androidx.annotation.Keep;

@Keep
public class MRZManualInputClicked extends ReadIDEvent {

    public static final String NAME = "mrz_manual_input_clicked";

    public MRZManualInputClicked() {
        super(NAME);
    }
}
