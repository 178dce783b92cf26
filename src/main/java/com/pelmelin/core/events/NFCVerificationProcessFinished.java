/*
 * Event named nfc_verification_process_finished. Both a result and a verification method are
 * required and always stored. ReadIDEvent defines local and remote VALUE_VERIFICATION_METHOD_
 * constants.
 */
package com.pelmelin.core.events;

import androidx.annotation.Keep;
import androidx.annotation.NonNull;

@Keep
public class NFCVerificationProcessFinished extends ReadIDEvent {

    public static final String NAME = "nfc_verification_process_finished";

    public NFCVerificationProcessFinished(@NonNull String result, @NonNull String method) {
        super(NAME);
        addAttribute(KEY_RESULT, result);
        addAttribute(KEY_METHOD, method);
    }

    @NonNull
    public String getResult() {
        return getAttribute(KEY_RESULT);
    }

    @NonNull
    public String getMethod() {
        return getAttribute(KEY_METHOD);
    }
}
