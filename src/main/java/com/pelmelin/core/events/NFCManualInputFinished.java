/*
 * Event carrying the manual input result string, which the constructor stores under KEY_RESULT
 * through addAttribute and getResult reads back under that same key.
 */
package com.pelmelin.core.events;

import androidx.annotation.Keep;
import androidx.annotation.NonNull;

@Keep
public class NFCManualInputFinished extends ReadIDEvent {

    public static final String NAME = "nfc_manual_input_finished";

    public NFCManualInputFinished(@NonNull String result) {
        super(NAME);
        addAttribute(KEY_RESULT, result);
    }

    @NonNull
    public String getResult() {
        return getAttribute(KEY_RESULT);
    }
}
