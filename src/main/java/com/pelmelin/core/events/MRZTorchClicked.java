/*
 * Event whose constructor passes only its fixed name, mrz_torch_clicked, to ReadIDEvent.
 */
package com.pelmelin.core.events;

import androidx.annotation.Keep;

@Keep
public class MRZTorchClicked extends ReadIDEvent {

    public static final String NAME = "mrz_torch_clicked";

    public MRZTorchClicked() {
        super(NAME);
    }
}
