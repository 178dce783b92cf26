/*
 * Event named document_selection_clicked. It stores the chosen document type under the
 * document_type attribute, which getDocumentType reads back.
 */
package com.pelmelin.core.events;

import androidx.annotation.Keep;
import androidx.annotation.NonNull;

@Keep
public class DocumentSelectionClicked extends ReadIDEvent {

    public static final String NAME = "document_selection_clicked";

    public DocumentSelectionClicked(@NonNull String documentType) {
        super(NAME);
        addAttribute(KEY_DOCUMENT_TYPE, documentType);
    }

    @NonNull
    public String getDocumentType() {
        return getAttribute(KEY_DOCUMENT_TYPE);
    }
}
