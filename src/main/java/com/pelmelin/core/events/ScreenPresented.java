/*
 * Event named screen_presented. It records which screen was shown, using the VALUE_SCREEN_
 * constants of ReadIDEvent, and optionally a document type.
 */
package com.pelmelin.core.events;

import androidx.annotation.Keep;
import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

@Keep
public class ScreenPresented extends ReadIDEvent {

    public static final String NAME = "screen_presented";

    public ScreenPresented(@NonNull String screen, @Nullable String documentType) {
        super(NAME);
        addAttribute(KEY_SCREEN, screen);
        // A null document type leaves the key absent, so getDocumentType then returns null.
        if (documentType != null) addAttribute(KEY_DOCUMENT_TYPE, documentType);
    }

    @NonNull
    public String getScreen() {
        return getAttribute(KEY_SCREEN);
    }

    @Nullable
    public String getDocumentType() {
        return getAttribute(KEY_DOCUMENT_TYPE);
    }

}
