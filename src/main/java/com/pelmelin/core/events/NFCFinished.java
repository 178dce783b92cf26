/*
 * Event named nfc_finished. It carries only a result string, stored under the result attribute.
 */
package com.pelmelin.core.events;

import androidx.annotation.Keep;
import androidx.annotation.NonNull;

@Keep
public class NFCFinished extends ReadIDEvent {

    public static final String NAME = "nfc_finished";

    public NFCFinished(@NonNull String result) {
        super(NAME);
        addAttribute(KEY_RESULT, result);
    }

    @NonNull
    public String getResult() {
        return getAttribute(KEY_RESULT);
    }
}
