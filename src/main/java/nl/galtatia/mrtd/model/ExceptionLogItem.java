/*
 * A mutable record of four strings, set through setters; the constructor passes
 * ExceptionLogItem.class to Timestamped.
 */
package nl.galtatia.mrtd.model;

/**
 * An exception recorded during a session.
 */
public class ExceptionLogItem extends Timestamped<ExceptionLogItem> {

    private static final long serialVersionUID = 1L;

    /**
     * Level and category are plain strings, not enums, so any value is accepted, including null.
     */
    private String level;
    private String category;
    private String message;
    private String stackTrace;

    public ExceptionLogItem() {
        super(ExceptionLogItem.class);
    }

    public String getLevel() {
        return level;
    }

    public void setLevel(String level) {
        this.level = level;
    }

    public String getCategory() {
        return category;
    }

    public void setCategory(String category) {
        this.category = category;
    }

    public String getMessage() {
        return message;
    }

    public void setMessage(String message) {
        this.message = message;
    }

    public String getStackTrace() {
        return stackTrace;
    }

    public void setStackTrace(String stackTrace) {
        this.stackTrace = stackTrace;
    }
}
