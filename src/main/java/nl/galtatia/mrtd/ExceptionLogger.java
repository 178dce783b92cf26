package nl.galtatia.mrtd;

import java.util.logging.Level;

/**
 * Receives the exceptions that the reader and verifier survive.
 */
public interface ExceptionLogger {

    void log(Level level, Throwable exception);
}
