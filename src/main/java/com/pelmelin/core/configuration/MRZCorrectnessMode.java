package com.pelmelin.core.configuration;

import androidx.annotation.Keep;

/**
 * Which MRZ fields must be read correctly before the scan is accepted.
 */
@Keep
public enum MRZCorrectnessMode {
    /** Any readable MRZ is accepted. */
    NONE,
    /** The fields needed for NFC access control. */
    ACCESS_CONTROL,
    /** The fields needed for advance passenger information. */
    ADVANCE_PASSENGER_INFORMATION,
    /** Every field. */
    ALL
}
