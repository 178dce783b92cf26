package com.pelmelin.core.utils;

import androidx.annotation.Keep;
import androidx.annotation.NonNull;

import com.pelmelin.core.configuration.DocumentType;
import com.pelmelin.core.configuration.InternalDocumentType;

import java.util.ArrayList;
import java.util.List;

/**
 * A collection of functions for the {@link DocumentType} class.
 */
@Keep
public class DocumentTypeUtils {

    /**
     * Parse the values of one document type to the other.
     *
     * @param documentType value of which to be parsed
     * @return value of the parsed document type
     */
    @NonNull
    public static InternalDocumentType parse(@NonNull DocumentType documentType) {
        // The mapping goes by constant name, so both enums must declare the same names. A name
        // missing from the target enum makes valueOf throw IllegalArgumentException.
        return InternalDocumentType.valueOf(documentType.name());
    }

    /**
     * Parse the values of one document type to the other.
     *
     * @param documentTypes values of which to be parsed
     * @return values of the parsed document types
     */
    @NonNull
    public static List<InternalDocumentType> parse(@NonNull List<DocumentType> documentTypes) {
        // Returns a new list in input order. Duplicates are kept, and an empty input gives an
        // empty list.
        List<InternalDocumentType> internalDocumentTypes = new ArrayList<>();
        for (DocumentType documentType : documentTypes) {
            InternalDocumentType internalDocumentType = parse(documentType);
            internalDocumentTypes.add(internalDocumentType);
        }

        return internalDocumentTypes;
    }

    /**
     * Parse the values of one document type to the other.
     *
     * @param documentType value of which to be parsed
     * @return value of the parsed document type
     */
    @NonNull
    public static DocumentType parse(@NonNull InternalDocumentType documentType) {
        // This is the reverse mapping, with the same rule that the names must match.
        return DocumentType.valueOf(documentType.name());
    }

}
