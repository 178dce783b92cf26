package com.pelmelin.core.configuration;

import androidx.annotation.Keep;

/**
 * All document types that can be offered or accepted by the MRZ phase.
 */
@Keep
public enum DocumentType {
    PASSPORT,
    ID_CARD,
    VISA,
    DRIVERS_LICENSE,
    VEHICLE_REGISTRATION
}
