package nl.galtatia.mrtd;

import java.util.logging.Level;

/**
 * An {@link ExceptionLogger} that drops everything.
 */
public class ExceptionLoggerAdapter implements ExceptionLogger {

    @Override
    public void log(Level level, Throwable exception) {
    }
}
