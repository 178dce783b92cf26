/*
 * Event carrying a result string, which the constructor stores under KEY_RESULT through
 * addAttribute and getResult reads back under that same key.
 */
package com.pelmelin.core.events;

import androidx.annotation.Keep;
import androidx.annotation.NonNull;

@Keep
public class MRZResultFinished extends ReadIDEvent {

    public static final String NAME = "mrz_result_finished";

    public MRZResultFinished(@NonNull String result) {
        super(NAME);
        addAttribute(KEY_RESULT, result);
    }

    @NonNull
    public String getResult() {
        return getAttribute(KEY_RESULT);
    }
}
