/*
 * Event named nfc_read_process_finished. It records a result and, optionally, a reason;
 * ReadIDEvent defines VALUE_NFC_REASON_ constants for such reasons.
 */
package com.pelmelin.core.events;

import androidx.annotation.Keep;
import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

@Keep
public class NFCReadProcessFinished extends ReadIDEvent {

    public static final String NAME = "nfc_read_process_finished";

    public NFCReadProcessFinished(@NonNull String result) {
        this(result, null);
    }

    public NFCReadProcessFinished(@NonNull String result, @Nullable String reason) {
        super(NAME);
        addAttribute(KEY_RESULT, result);
        // A null reason is not stored, so getReason then returns null. The one-argument
        // constructor always takes this path.
        if (reason != null) addAttribute(KEY_REASON, reason);
    }

    @NonNull
    public String getResult() {
        return getAttribute(KEY_RESULT);
    }

    @Nullable
    public String getReason() {
        return getAttribute(KEY_REASON);
    }
}
