package nl.galtatia.logging.data;

import java.io.Serializable;

import lombok.EqualsAndHashCode;
import lombok.Setter;
import lombok.ToString;

/**
 * App
 *
 * Identifies the host application that runs the reader.
 */
@Setter
@EqualsAndHashCode
@ToString
public class App implements Serializable {

    private static final long serialVersionUID = 287406L;

    /**
     * String representing the version name of the application.
     */
    private String appVersion;

    /**
     * String representing the label of the application.
     */
    private String customerName;

    /**
     * String representing the package name of the application.
     */
    private String packageName;
}
