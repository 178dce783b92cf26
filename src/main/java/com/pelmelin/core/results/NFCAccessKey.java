/*
 * Abstract serializable base for NFC access keys; subclass constructors set documentType, which
 * getDocumentType returns.
 */
package com.pelmelin.core.results;

import androidx.annotation.Keep;
import androidx.annotation.NonNull;

import com.pelmelin.core.configuration.DocumentType;

import java.io.Serializable;

@Keep
public abstract class NFCAccessKey implements Serializable {

    /**
     * Never assigned here, so it stays null unless a subclass constructor sets it.
     */
    @NonNull
    protected DocumentType documentType;

    @NonNull
    public DocumentType getDocumentType() {
        return documentType;
    }

}
