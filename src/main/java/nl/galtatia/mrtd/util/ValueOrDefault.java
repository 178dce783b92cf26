package nl.galtatia.mrtd.util;

/**
 * Unboxes optional settings: an unset (null) value reads as false or 0.
 */
public final class ValueOrDefault {

    private ValueOrDefault() {
    }

    public static boolean valueOrDefault(Boolean value) {
        return value != null ? value : false;
    }

    public static int valueOrDefault(Integer value) {
        return value != null ? value : 0;
    }
}
