package com.pelmelin.core.configuration;

import androidx.annotation.Keep;

/**
 * All internal MRZ scanner document types.
 *
 * <p><b>NOTE:</b> This is not meant to be used as a parameter by the user.
 * Refer to {@link com.pelmelin.core.configuration.DocumentType} for the "general" document types.
 */
@Keep
public enum InternalDocumentType {
    /**
     * Used inside the MRZ scanner; callers configure DocumentType instead.
     */
    PASSPORT,
    ID_CARD,
    VISA,
    DRIVERS_LICENSE,
    DRIVERS_LICENSE_FRA,
    CNIS,
    VEHICLE_REGISTRATION;
}
