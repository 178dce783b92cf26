package nl.galtatia.mrtd.model;

/**
 * A LIGHT session keeps no raw data group bytes; STANDARD keeps everything.
 */
public enum SessionType {
    STANDARD,
    LIGHT
}
