/*
 * Event named nfc_verification_process_started. It stores the verification method under the method
 * attribute, which getMethod reads back.
 */
package com.pelmelin.core.events;

import androidx.annotation.Keep;
import androidx.annotation.NonNull;

@Keep
public class NFCVerificationProcessStarted extends ReadIDEvent {

    public static final String NAME = "nfc_verification_process_started";

    public NFCVerificationProcessStarted(@NonNull String method) {
        super(NAME);
        addAttribute(KEY_METHOD, method);
    }

    @NonNull
    public String getMethod() {
        return getAttribute(KEY_METHOD);
    }
}
