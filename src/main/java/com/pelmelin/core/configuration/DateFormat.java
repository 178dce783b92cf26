package com.pelmelin.core.configuration;

import androidx.annotation.Keep;

/**
 * Order of year, month and day in the six-digit dates shown and typed in manual input.
 */
@Keep
public enum DateFormat {
    YYMMDD,
    MMDDYY,
    DDMMYY
}
