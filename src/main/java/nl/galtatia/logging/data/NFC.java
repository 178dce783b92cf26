/*
 * Serializable holder of NFC log values: Lombok gives every field a setter, but only the metrics,
 * status-code counts and tag timestamp arrays have getters.
 */
package nl.galtatia.logging.data;

import java.io.Serializable;

import lombok.EqualsAndHashCode;
import lombok.Getter;
import lombok.Setter;
import lombok.ToString;

@Setter
@EqualsAndHashCode
@ToString
public class NFC implements Serializable {
    private static final long serialVersionUID = 564964L;

    private Long findTime;

    /**
     * Starts as an empty metrics object, while the status-code counts stay null until set.
     */
    @Getter private NFCPerformanceMetrics nfcPerformanceMetrics = new NFCPerformanceMetrics();

    @Getter private NFCCommunicationStatusCodeCounts nfcCommunicationStatusCodeCounts;

    private Boolean NFCTypeA;

    private Boolean NFCTypeB;

    private Long readTime;
    /**
     * Lombok's equals and hashCode compare these arrays by content.
     */
    @Getter private long[] tagFoundTimestamps;
    @Getter private long[] tagLostTimestamps;
    private String[] tagTechnology;

    private boolean extendedLengthFallbackTriggered;
}
