package com.pelmelin.core.configuration;

import androidx.annotation.Keep;

/**
 * All possible date separator characters for use in scan results on the confirmation screen.
 */
@Keep
public enum DateSeparator {
    /**
     * Date separator character is a hyphen(s), eg.19-06-1997.
     */
    HYPHENS,
    /**
     * Date separator character is a stroke(s), eg.19/06/1997.
     */
    STROKES,
    /**
     * Date separator character is a dot(s), eg.19.06.1997.
     */
    DOTS,
    /**
     * Date separator character is a space(s), eg.19 06 1997
     */
    SPACES;

    /**
     * Returns specific date separator string based on defined date separator.
     *
     * @return Specific date separator string based on defined date separator.
     */
    @Override
    public String toString() {
        // HYPHENS and any constant without its own case both map to "-". DOTS, for example,
        // renders 19.06.1997.
        switch (this) {
            case STROKES:
                return "/";
            case DOTS:
                return ".";
            case SPACES:
                return " ";
            case HYPHENS:
            default: {
                return "-";
            }
        }
    }
}
