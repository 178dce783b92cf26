package com.pelmelin.core.configuration;

import androidx.annotation.Keep;

/**
 * How thoroughly the MRZ scanner checks its reading. The order matches the OCR engine's levels.
 */
@Keep
public enum Diligence {
    LOW,
    MEDIUM,
    HIGH
}
