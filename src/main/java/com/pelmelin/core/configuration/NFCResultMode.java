package com.pelmelin.core.configuration;

import androidx.annotation.Keep;

/**
 * How much the NFC result screen shows.
 */
@Keep
public enum NFCResultMode {
    /** The result screen is skipped and the flow finishes after the read. */
    NONE,
    SIMPLE,
    ALL
}
