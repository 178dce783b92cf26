/*
 * Event named mrz_finished. It records a result and, optionally, the document type.
 */
package com.pelmelin.core.events;

import androidx.annotation.Keep;
import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

@Keep
public class MRZFinished extends ReadIDEvent {

    public static final String NAME = "mrz_finished";

    public MRZFinished(@NonNull String result) {
        this(result, null);
    }

    public MRZFinished(@NonNull String result, @Nullable String documentType) {
        super(NAME);
        addAttribute(KEY_RESULT, result);
        // If the type is omitted the key stays absent, so getDocumentType returns null. The
        // one-argument constructor always takes this path.
        if (documentType != null) addAttribute(KEY_DOCUMENT_TYPE, documentType);
    }

    @NonNull
    public String getResult() {
        return getAttribute(KEY_RESULT);
    }

    @Nullable
    public String getDocumentType() {
        return getAttribute(KEY_DOCUMENT_TYPE);
    }

}
