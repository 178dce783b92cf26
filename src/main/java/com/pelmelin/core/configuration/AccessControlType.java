package com.pelmelin.core.configuration;

import androidx.annotation.Keep;

/**
 * Possible access control types to be used during the NFC chip interaction.
 */
@Keep
public enum AccessControlType {
    /**
     * Default for NFCConfiguration; no protocol is chosen up front.
     */
    AUTO,
    /** Basic Access Control protocol (BAC). */
    BAC,
    /** Password Authenticated Connection Establishment protocol (PACE). */
    PACE_BAC,
}
