package nl.galtatia.logging;

import java.io.PrintWriter;
import java.io.StringWriter;
import java.util.ArrayList;
import java.util.List;
import java.util.logging.Level;

import nl.galtatia.logging.data.MRZOCR;
import nl.galtatia.mrtd.model.DocumentType;

/**
 * Null-safe conversions shared by the projectors and SemanticLogger. Methods that may have nothing
 * to return give an empty Optional instead of null.
 */
public class ProjectionSupport {

    /**
     * The shared instance, built once through the holder class like the projectors.
     */
    public static ProjectionSupport create() {
        return Holder.instance;
    }

    ProjectionSupport() {
    }

    /**
     * Empty when either value is null, so "unknown" stays apart from "different".
     */
    OptionalBoolean compareUnlessNull(String a, String b) {
        if (a == null || b == null) {
            return OptionalBoolean.empty();
        }
        return OptionalBoolean.of(a.equals(b));
    }

    boolean isNullOrEmptyString(String s) {
        return s == null || s.isEmpty();
    }

    /**
     * Metrics are counts and durations, so a negative value is rejected. The format holds one %s
     * for the value.
     */
    void checkMetricValue(int value, String format) {
        if (value < 0) {
            throw new IllegalArgumentException(String.format(format, value));
        }
    }

    /**
     * Pads on the left up to minLength, e.g. ("61", 4, '0') gives "0061". Longer text is kept as
     * it is.
     */
    String padStart(String s, int minLength, char pad) {
        StringBuilder padded = new StringBuilder();
        for (int i = s.length(); i < minLength; i++) {
            padded.append(pad);
        }
        return padded.append(s).toString();
    }

    /**
     * Empty when there is neither an exception nor a message. The message defaults to the one of
     * the exception.
     */
    Optional<nl.galtatia.logging.data.ExceptionLogItem> toExceptionLogItem(Throwable ex, String message, Level level) {
        if (ex == null && isNullOrEmptyString(message)) {
            return Optional.empty();
        }
        nl.galtatia.logging.data.ExceptionLogItem item = new nl.galtatia.logging.data.ExceptionLogItem();
        item.setLevel(level.getName());
        item.setCategory(ex == null ? null : ex.getClass().getName());
        item.setMessage(messageOf(ex, message));
        item.setStackTrace(stackTraceOf(ex));
        item.setTimestamp(System.currentTimeMillis());
        return Optional.of(item);
    }

    /**
     * The same as toExceptionLogItem, into the session's item.
     */
    Optional<nl.galtatia.mrtd.model.ExceptionLogItem> toSessionExceptionLogItem(Throwable ex, String message, Level level) {
        if (ex == null && isNullOrEmptyString(message)) {
            return Optional.empty();
        }
        nl.galtatia.mrtd.model.ExceptionLogItem item = new nl.galtatia.mrtd.model.ExceptionLogItem();
        item.setLevel(level.getName());
        item.setCategory(ex == null ? null : ex.getClass().getName());
        item.setMessage(messageOf(ex, message));
        item.setStackTrace(stackTraceOf(ex));
        item.setTimestamp(System.currentTimeMillis());
        return Optional.of(item);
    }

    private String messageOf(Throwable ex, String message) {
        if (isNullOrEmptyString(message) && ex != null) {
            return ex.getMessage();
        }
        return message;
    }

    private String stackTraceOf(Throwable ex) {
        if (ex == null) {
            return null;
        }
        StringWriter stackTrace = new StringWriter();
        ex.printStackTrace(new PrintWriter(stackTrace));
        return stackTrace.toString();
    }

    Optional<nl.galtatia.logging.data.ExceptionLogItem> convertExceptionLogItem(nl.galtatia.mrtd.model.ExceptionLogItem source) {
        if (source == null) {
            return Optional.empty();
        }
        nl.galtatia.logging.data.ExceptionLogItem item = new nl.galtatia.logging.data.ExceptionLogItem();
        item.setLevel(source.getLevel());
        item.setCategory(source.getCategory());
        item.setMessage(source.getMessage());
        item.setStackTrace(source.getStackTrace());
        item.setTimestamp(source.getTimestamp());
        return Optional.of(item);
    }

    /**
     * Marks on the scan where its MRZ came from: "OCR", "QR" or "MANUAL" (any case). Another source
     * leaves the scan as it is.
     */
    Optional<MRZOCR> from(String ocrSource, MRZOCR mrzOCR) {
        if (mrzOCR == null) {
            return Optional.empty();
        }
        if ("OCR".equalsIgnoreCase(ocrSource)) {
            mrzOCR.setOcrUsed(true);
        } else if ("QR".equalsIgnoreCase(ocrSource)) {
            mrzOCR.setQrUsed(true);
        } else if ("MANUAL".equalsIgnoreCase(ocrSource)) {
            mrzOCR.setManualkeyUsed(true);
        }
        return Optional.of(mrzOCR);
    }

    /**
     * Returns a new array with the time added at the end; null counts as empty.
     */
    long[] appendTimestamp(long timestamp, long[] timestamps) {
        if (timestamps == null) {
            return new long[]{timestamp};
        }
        long[] appended = java.util.Arrays.copyOf(timestamps, timestamps.length + 1);
        appended[timestamps.length] = timestamp;
        return appended;
    }

    /**
     * The text of each non-null item; empty when none is left.
     */
    Optional<List<String>> toStringList(Object[] items) {
        if (items == null) {
            return Optional.empty();
        }
        List<String> strings = new ArrayList<>();
        for (Object item : items) {
            if (item != null) {
                strings.add(item.toString());
            }
        }
        return strings.isEmpty() ? Optional.<List<String>>empty() : Optional.of(strings);
    }

    String[] toStringArray(List<String> strings) {
        List<String> nonNull = new ArrayList<>();
        for (String s : strings) {
            if (s != null) {
                nonNull.add(s);
            }
        }
        return nonNull.toArray(new String[0]);
    }

    long[] toLongArray(List<Long> longs) {
        List<Long> nonNull = new ArrayList<>();
        for (Long l : longs) {
            if (l != null) {
                nonNull.add(l);
            }
        }
        long[] result = new long[nonNull.size()];
        for (int i = 0; i < result.length; i++) {
            result[i] = nonNull.get(i);
        }
        return result;
    }

    /**
     * File identifiers are shorts; each is widened as is, so FIDs of 0x8000 and up come out
     * negative, the way they were stored. Empty on null or an empty list.
     */
    Optional<int[]> toIntArray(List<Short> fids) {
        if (fids == null || fids.isEmpty()) {
            return Optional.empty();
        }
        List<Short> nonNull = new ArrayList<>();
        for (Short fid : fids) {
            if (fid != null) {
                nonNull.add(fid);
            }
        }
        int[] result = new int[nonNull.size()];
        for (int i = 0; i < result.length; i++) {
            result[i] = nonNull.get(i);
        }
        return Optional.of(result);
    }

    String convertDocumentType(DocumentType documentType) {
        return documentType == null ? null : documentType.toString();
    }

    /**
     * The text of any value, e.g. a verdict, a principal or a BigInteger in decimal; null stays
     * null.
     */
    String toStringOrNull(Object o) {
        return o == null ? null : String.valueOf(o);
    }

    private static class Holder {
        static final ProjectionSupport instance = new ProjectionSupport();
    }
}
