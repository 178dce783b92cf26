package com.pelmelin.mrz.core;

/**
 * Shared placeholder meaning "no value"; it is always null.
 */
public final class MrzConstants {
    public static final String DEFAULT_VALUE = null;
}
