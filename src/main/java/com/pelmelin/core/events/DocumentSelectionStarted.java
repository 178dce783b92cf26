/*
 * Event whose constructor passes only its fixed name, document_selection_started, to ReadIDEvent.
 */
package com.pelmelin.core.events;

import androidx.annotation.Keep;

@Keep
public class DocumentSelectionStarted extends ReadIDEvent {

    public static final String NAME = "document_selection_started";

    public DocumentSelectionStarted() {
        super(NAME);
    }
}
