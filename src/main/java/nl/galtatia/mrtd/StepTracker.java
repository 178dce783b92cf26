/*
 * Accumulates APDU statistics for one reading step and turns them into an ExtendedReaderStatus.
 * onApdu is called once per APDU event. It adds the command and response sizes to the byte totals,
 * tracks the largest of each and counts the response status words. build() takes a snapshot of
 * these values, together with the status set by withStatus and the time elapsed since the tracker
 * was created.
 */
package nl.galtatia.mrtd;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import net.sf.scuba.smartcards.APDUEvent;
import net.sf.scuba.smartcards.CommandAPDU;
import net.sf.scuba.smartcards.ResponseAPDU;

/**
 * Collects APDU statistics for one reading phase, from its construction until
 * {@link #withStatus(ReaderStatus)} is built.
 */
public class StepTracker {

    private final long startTimeMillis = System.currentTimeMillis();
    /**
     * The LinkedHashMap keeps status words in first-seen order, which is the order of the entries
     * build() returns.
     */
    private final Map<Short, Integer> statusWordCounts = new LinkedHashMap<>();
    private int apduEventCount;
    private long bytesReceived;
    private long bytesSent;
    private int maxCommandAPDUSize;
    private int maxResponseAPDUSize;
    private ReaderStatus status;

    public synchronized void onApdu(APDUEvent event) {
        // Counted even when the event carries no command or response, so this can exceed the
        // number of responses seen.
        apduEventCount++;
        CommandAPDU command = event.getCommandAPDU();
        ResponseAPDU response = event.getResponseAPDU();
        if (command != null) {
            int size = command.getBytes().length;
            bytesSent += size;
            maxCommandAPDUSize = Math.max(maxCommandAPDUSize, size);
        }
        if (response != null) {
            int size = response.getBytes().length;
            bytesReceived += size;
            maxResponseAPDUSize = Math.max(maxResponseAPDUSize, size);
            // getSW returns the two status bytes as an int, and the cast keeps the low 16 bits.
            // For example, 0x9000 becomes the short -28672, which is used as the map key.
            short sw = (short) response.getSW();
            Integer count = statusWordCounts.get(sw);
            statusWordCounts.put(sw, count == null ? 1 : count + 1);
        }
    }

    public StepTracker withStatus(ReaderStatus status) {
        this.status = status;
        return this;
    }

    public synchronized ExtendedReaderStatus build() {
        List<ExtendedReaderStatus.StatusWordCountEntry> counts = new ArrayList<>();
        for (Map.Entry<Short, Integer> entry : statusWordCounts.entrySet()) {
            counts.add(new ExtendedReaderStatus.StatusWordCountEntry(entry.getKey(), entry.getValue()));
        }
        return new ExtendedReaderStatus(status, apduEventCount, bytesReceived, bytesSent,
                System.currentTimeMillis() - startTimeMillis, maxCommandAPDUSize, maxResponseAPDUSize, counts);
    }
}
