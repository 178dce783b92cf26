package nl.galtatia.logging.data;

import java.io.Serializable;

import lombok.EqualsAndHashCode;
import lombok.ToString;

/**
 * NFCPerformanceMetric
 *
 * The APDU traffic of one reading phase. There are no setters: values are fixed by of().
 */
@EqualsAndHashCode
@ToString
public class NFCPerformanceMetric implements Serializable {

    private static final long serialVersionUID = 650273L;

    /**
     * Integer representing the number of APDUs exchanged.
     */
    private Integer apduEventCount;

    /**
     * Integer representing the number of bytes received from the chip.
     */
    private Integer bytesReceived;

    /**
     * Integer representing the number of bytes sent to the chip.
     */
    private Integer bytesSent;

    /**
     * Integer representing the duration of the phase.
     */
    private Integer duration;

    /**
     * Integer representing the largest command APDU sent.
     */
    private Integer maxCommandAPDUSize;

    /**
     * Integer representing the largest response APDU received.
     */
    private Integer maxResponseAPDUSize;

    /**
     * String representing the reader status at the end of the phase.
     */
    private String readerStatus;

    private NFCPerformanceMetric(
            final Integer apduEventCount,
            final Integer bytesReceived,
            final Integer bytesSent,
            final Integer duration,
            final Integer maxCommandAPDUSize,
            final Integer maxResponseAPDUSize,
            final String readerStatus
    ) {
        this.apduEventCount = apduEventCount;
        this.bytesReceived = bytesReceived;
        this.bytesSent = bytesSent;
        this.duration = duration;
        this.maxCommandAPDUSize = maxCommandAPDUSize;
        this.maxResponseAPDUSize = maxResponseAPDUSize;
        this.readerStatus = readerStatus;
    }

    /**
     * Every argument is taken as is.
     */
    public static NFCPerformanceMetric of(
            final int apduEventCount,
            final int bytesReceived,
            final int bytesSent,
            final int duration,
            final int maxCommandAPDUSize,
            final int maxResponseAPDUSize,
            final String readerStatus
    ) {
        return new NFCPerformanceMetric(apduEventCount, bytesReceived, bytesSent, duration, maxCommandAPDUSize, maxResponseAPDUSize, readerStatus);
    }
}
