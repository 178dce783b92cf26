/*
 * Lists the languages the SDK can use and maps each one to a Java Locale built from its two-letter
 * lowercase language code, creating a new Locale on every call.
 */
package com.pelmelin.core.configuration;

import androidx.annotation.Keep;
import androidx.annotation.NonNull;

import java.util.Locale;

/**
 * All possible languages that can be used within the SDK.
 */
@Keep
public enum Language {

    EN,
    NL,
    ES,
    FR;

    @NonNull
    public Locale getLocale() {
        switch (this) {
            case NL:
                return new Locale("nl");

            case FR:
                return new Locale("fr");

            case ES:
                return new Locale("es");

            // The default branch shares the English result, so any constant without its own case
            // also maps to English.
            case EN:
            default:
                return new Locale("en");
        }
    }
}
