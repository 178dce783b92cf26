package nl.galtatia.mrtd;

import java.util.Map;
import java.util.TreeMap;

/**
 * Helpers for maps of {@link InterpretedBytes}.
 */
public final class InterpreterUtil {

    private InterpreterUtil() {
    }

    /**
     * The raw bytes per data group number, in ascending order; entries without bytes are left out.
     */
    public static Map<Integer, byte[]> toDataGroupBytes(Map<Integer, InterpretedBytes<Object>> dataGroups) {
        Map<Integer, byte[]> result = new TreeMap<>();
        for (Map.Entry<Integer, InterpretedBytes<Object>> entry : dataGroups.entrySet()) {
            if (entry.getValue() != null && entry.getValue().getRawBytes() != null) {
                result.put(entry.getKey(), entry.getValue().getRawBytes());
            }
        }
        return result;
    }
}
