package com.pelmelin.mrz.core;

/**
 * Expiry date of this build ("yyyy-MM-dd"); null means the OCR engine never expires.
 */
public final class MrzConstants {
    public static final String EXPIRATION_DATE = null;
}
