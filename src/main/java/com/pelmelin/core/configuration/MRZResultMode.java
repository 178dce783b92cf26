package com.pelmelin.core.configuration;

import androidx.annotation.Keep;

/**
 * Which MRZ fields the result screen shows.
 */
@Keep
public enum MRZResultMode {
    /** The result screen is skipped. */
    NONE,
    ACCESS_CONTROL,
    ADVANCE_PASSENGER_INFORMATION,
    ALL
}
