package nl.galtatia.mrtd.model;

import java.io.Serializable;

/**
 * Base of the session parts that record when they were made. The timestamp starts at the time of
 * construction (millis since epoch) and can be overwritten, e.g. with a value from the server.
 *
 * @param <T> the concrete type
 */
public abstract class Timestamped<T> implements Serializable {

    private static final long serialVersionUID = 1L;

    private final Class<T> type;
    private long timestamp;

    protected Timestamped(Class<T> type) {
        this.type = type;
        this.timestamp = System.currentTimeMillis();
    }

    public long getTimestamp() {
        return timestamp;
    }

    public void setTimestamp(long timestamp) {
        this.timestamp = timestamp;
    }

    @Override
    public String toString() {
        return type.getSimpleName() + "@" + timestamp;
    }
}
