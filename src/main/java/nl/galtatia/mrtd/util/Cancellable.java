package nl.galtatia.mrtd.util;

/**
 * Something running that the caller can ask to stop.
 */
public interface Cancellable {

    void cancel();
}
