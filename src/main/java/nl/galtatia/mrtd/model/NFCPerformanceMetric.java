/*
 * Stores the APDU traffic figures of one reading phase in seven final fields, so an instance
 * cannot change once made. The private constructor forces creation through of, which passes its
 * arguments straight in without any range check.
 */
package nl.galtatia.mrtd.model;

import java.io.Serializable;

/**
 * The APDU traffic of one reading phase. Values are fixed by of().
 */
public class NFCPerformanceMetric implements Serializable {

    private static final long serialVersionUID = 1L;

    private final int apduEventCount;
    private final int bytesReceived;
    private final int bytesSent;
    /**
     * The duration and the sizes are plain ints with no unit conversion here, and negative or zero
     * values are kept as given.
     */
    private final int duration;
    private final int maxCommandAPDUSize;
    private final int maxResponseAPDUSize;
    /**
     * This is the only field that can be null, because of passes any String through unchanged and
     * the rest are primitives.
     */
    private final String readerStatus;

    private NFCPerformanceMetric(int apduEventCount, int bytesReceived, int bytesSent, int duration,
                                 int maxCommandAPDUSize, int maxResponseAPDUSize, String readerStatus) {
        this.apduEventCount = apduEventCount;
        this.bytesReceived = bytesReceived;
        this.bytesSent = bytesSent;
        this.duration = duration;
        this.maxCommandAPDUSize = maxCommandAPDUSize;
        this.maxResponseAPDUSize = maxResponseAPDUSize;
        this.readerStatus = readerStatus;
    }

    /**
     * The arguments are positional and six of them are int, so swapping bytesReceived and
     * bytesSent, for example, compiles without error.
     */
    public static NFCPerformanceMetric of(int apduEventCount, int bytesReceived, int bytesSent, int duration,
                                          int maxCommandAPDUSize, int maxResponseAPDUSize, String readerStatus) {
        return new NFCPerformanceMetric(apduEventCount, bytesReceived, bytesSent, duration, maxCommandAPDUSize, maxResponseAPDUSize, readerStatus);
    }

    public int getApduEventCount() {
        return apduEventCount;
    }

    public int getBytesReceived() {
        return bytesReceived;
    }

    public int getBytesSent() {
        return bytesSent;
    }

    public int getDuration() {
        return duration;
    }

    public int getMaxCommandAPDUSize() {
        return maxCommandAPDUSize;
    }

    public int getMaxResponseAPDUSize() {
        return maxResponseAPDUSize;
    }

    public String getReaderStatus() {
        return readerStatus;
    }
}
