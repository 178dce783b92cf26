/*
 * Formats strings for display: abbreviate cuts text to a maximum length ending in a tail, and
 * stackTraceToString renders a throwable's trace and then abbreviates it. A single shared instance
 * is reached through get(), created when the holder class is first initialised.
 */
package nl.galtatia.mrtd.util;

import java.io.PrintWriter;
import java.io.StringWriter;

public class Utils {
    public static final int DEFAULT_ABBREVIATION_LENGTH = 255;
    public static final String DEFAULT_TAIL = "\u2026";

    public static Utils get() {
        return InstanceHolder.instance;
    }

    public String abbreviate(String source) {
        return abbreviate(source, DEFAULT_ABBREVIATION_LENGTH, DEFAULT_TAIL);
    }

    public String abbreviate(String source, int abbreviationLength) {
        return abbreviate(source, abbreviationLength, DEFAULT_TAIL);
    }

    public String abbreviate(String source, int abbreviationLength, String tail) {
        // Negative lengths count as zero, and null, empty or short-enough input is returned
        // unchanged. Example: abbreviate("abcdef", 4, DEFAULT_TAIL) keeps the first 3 characters
        // plus the one-character tail, giving "abc" followed by the ellipsis.
        int maxLength = Math.max(0, abbreviationLength);
        if (source == null) {
            return source;
        } else if (source.isEmpty()) {
            return source;
        } else if (source.length() <= maxLength) {
            return source;
        } else if (tail == null) {
            return source.substring(0, maxLength);
        } else if (tail.isEmpty()) {
            return source.substring(0, maxLength);
        } else if (maxLength <= tail.length()) {
            return tail.substring(0, maxLength);
        } else {
            return source.substring(0, maxLength - tail.length()) + tail;
        }
    }

    public String stackTraceToString(Throwable throwable, int abbreviationLength) {
        if (throwable == null) {
            return null;
        }
        StringWriter sw = new StringWriter();
        PrintWriter pw = null;
        try {
            pw = new PrintWriter(sw);
            throwable.printStackTrace(pw);
            pw.flush();
            return abbreviate(sw.toString(), abbreviationLength);
        } finally {
            if (pw != null) {
                try {
                    pw.close();
                } catch (Exception e) { }
            }
        }
    }

    private static class InstanceHolder {
        public static Utils instance = new Utils();
    }
}
