/*
 * Event whose constructor passes only its fixed name, mrz_help_clicked, to ReadIDEvent.
 */
package com.pelmelin.core.events;

import androidx.annotation.Keep;

@Keep
public class MRZHelpClicked extends ReadIDEvent {

    public static final String NAME = "mrz_help_clicked";

    public MRZHelpClicked() {
        super(NAME);
    }
}
