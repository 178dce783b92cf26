/*
 * Event named document_selection_finished. It stores a result string under the result attribute;
 * ReadIDEvent defines VALUE_RESULT_ constants for such results.
 */
package com.pelmelin.core.events;

import androidx.annotation.Keep;
import androidx.annotation.NonNull;

@Keep
public class DocumentSelectionFinished extends ReadIDEvent {

    public static final String NAME = "document_selection_finished";

    public DocumentSelectionFinished(@NonNull String result) {
        super(NAME);
        addAttribute(KEY_RESULT, result);
    }

    @NonNull
    public String getResult() {
        return getAttribute(KEY_RESULT);
    }
}
