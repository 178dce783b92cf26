/*
 * Event named nfc_animation_finished. It records a result and, optionally, how the animation
 * ended; ReadIDEvent defines VALUE_ANIMATION_METHOD_ constants for that method.
 */
package com.pelmelin.core.events;

import androidx.annotation.Keep;
import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

@Keep
public class NFCAnimationFinished extends ReadIDEvent {

    public static final String NAME = "nfc_animation_finished";

    public NFCAnimationFinished(@NonNull String result) {
        this(result, null);
    }

    public NFCAnimationFinished(@NonNull String result, @Nullable String method) {
        super(NAME);
        addAttribute(KEY_RESULT, result);
        // A null method leaves the key absent, so getMethod then returns null. The one-argument
        // constructor always takes this path.
        if (method != null) addAttribute(KEY_METHOD, method);
    }

    @NonNull
    public String getResult() {
        return getAttribute(KEY_RESULT);
    }

    @Nullable
    public String getMethod() {
        return getAttribute(KEY_METHOD);
    }
}
