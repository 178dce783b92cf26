package nl.galtatia.logging.data;

import java.io.Serializable;

import lombok.EqualsAndHashCode;
import lombok.Setter;
import lombok.ToString;

/**
 * ExceptionLogItem
 *
 * An exception or message recorded during the read.
 */
@Setter
@EqualsAndHashCode
@ToString
public class ExceptionLogItem implements Serializable {

    private static final long serialVersionUID = 308921L;

    /**
     * String representing the class name of the exception.
     */
    private String category;

    /**
     * String representing the name of the log level.
     */
    private String level;

    /**
     * String representing the message.
     */
    private String message;

    /**
     * String representing the stack trace.
     */
    private String stackTrace;

    /**
     * Long representing the time of recording in milliseconds since the epoch.
     */
    private Long timestamp;
}
