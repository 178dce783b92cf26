package nl.galtatia.logging.data;

import java.io.Serializable;
import java.util.List;
import java.util.UUID;

import lombok.EqualsAndHashCode;
import lombok.Getter;
import lombok.Setter;
import lombok.ToString;
import nl.galtatia.logging.data.lds.datagroups.Document;

/**
 * LogMessage
 *
 * Everything logged about one read. The identifier is set at construction, so the message can be
 * stored and posted again under the same key each time it grows.
 */
@Getter
@Setter
@EqualsAndHashCode
@ToString
public class LogMessage implements Serializable {

    private static final long serialVersionUID = 170463L;

    /**
     * UUID identifying this message.
     */
    private UUID identifier = UUID.randomUUID();

    /**
     * App running the read.
     */
    private App app;

    /**
     * Chip that was read.
     */
    private Chip chip;

    /**
     * DeviceInfo of the phone.
     */
    private DeviceInfo deviceInfo;

    /**
     * Document holding the summaries of the files read.
     */
    private Document document;

    /**
     * List of the exceptions recorded.
     */
    private List<ExceptionLogItem> exceptionLogItems;

    /**
     * Lib holding the library versions and configurations.
     */
    private Lib lib;

    /**
     * MRZOCR holding the scan of the MRZ.
     */
    private MRZOCR MRZOCR;

    /**
     * NFC holding the NFC timings and traffic.
     */
    private NFC NFC;
}
