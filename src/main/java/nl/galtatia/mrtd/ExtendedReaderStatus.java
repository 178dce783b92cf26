/*
 * Holds the reader status together with the APDU event count, byte totals, phase duration, largest
 * command and response sizes and per-status-word counts of one reading phase, all fixed at
 * construction. Only code in this package can create it, and it offers getters only.
 */
package nl.galtatia.mrtd;

import java.util.Collections;
import java.util.List;

/**
 * Snapshot of the reader state and the APDU traffic of one reading phase, built by
 * {@link StepTracker}.
 */
public class ExtendedReaderStatus {

    private final ReaderStatus readerStatus;
    private final int apduEventCount;
    private final long bytesReceived;
    private final long bytesSent;
    private final long duration;
    private final int maxCommandAPDUSize;
    private final int maxResponseAPDUSize;
    private final List<StatusWordCountEntry> statusWordCounts;

    ExtendedReaderStatus(ReaderStatus readerStatus, int apduEventCount, long bytesReceived, long bytesSent,
                         long duration, int maxCommandAPDUSize, int maxResponseAPDUSize,
                         List<StatusWordCountEntry> statusWordCounts) {
        this.readerStatus = readerStatus;
        this.apduEventCount = apduEventCount;
        this.bytesReceived = bytesReceived;
        this.bytesSent = bytesSent;
        this.duration = duration;
        this.maxCommandAPDUSize = maxCommandAPDUSize;
        this.maxResponseAPDUSize = maxResponseAPDUSize;
        // The list is wrapped in a read-only view rather than copied, so any change the creator
        // makes to the passed list later still shows through.
        this.statusWordCounts = Collections.unmodifiableList(statusWordCounts);
    }

    public ReaderStatus getReaderStatus() {
        return readerStatus;
    }

    public int getAPDUEventCount() {
        return apduEventCount;
    }

    public long getBytesReceived() {
        return bytesReceived;
    }

    public long getBytesSent() {
        return bytesSent;
    }

    /** Milliseconds from the start of the phase until the snapshot. */
    public long getDuration() {
        return duration;
    }

    public int getMaxCommandAPDUSize() {
        return maxCommandAPDUSize;
    }

    public int getMaxResponseAPDUSize() {
        return maxResponseAPDUSize;
    }

    /** Counts per status word, in the order the status words were first seen. */
    public List<StatusWordCountEntry> getStatusWordCounts() {
        return statusWordCounts;
    }

    public static class StatusWordCountEntry {
        /**
         * Stored as a signed short, so 0x9000 reads as -28672; statusWord & 0xFFFF gives 36864
         * (0x9000) back.
         */
        private final short statusWord;
        private final int count;

        StatusWordCountEntry(short statusWord, int count) {
            this.statusWord = statusWord;
            this.count = count;
        }

        public short getStatusWord() {
            return statusWord;
        }

        public int getCount() {
            return count;
        }
    }
}
