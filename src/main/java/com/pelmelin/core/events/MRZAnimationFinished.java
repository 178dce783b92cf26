/*
 * Event named mrz_animation_finished. It records a result and, optionally, how the animation
 * ended; ReadIDEvent defines VALUE_ANIMATION_METHOD_ constants for that method.
 */
package com.pelmelin.core.events;

import androidx.annotation.Keep;
import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

@Keep
public class MRZAnimationFinished extends ReadIDEvent {

    public static final String NAME = "mrz_animation_finished";

    public MRZAnimationFinished(@NonNull String result) {
        this(result, null);
    }

    public MRZAnimationFinished(@NonNull String result, @Nullable String method) {
        super(NAME);
        addAttribute(KEY_RESULT, result);
        // A null method is simply not stored, so getMethod then returns null. The one-argument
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
