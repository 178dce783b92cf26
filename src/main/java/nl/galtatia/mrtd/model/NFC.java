/*
 * Gathers what happened on the NFC side of one session: find and read times, the tag types seen,
 * the technology list, found and lost timestamps, per-phase performance metrics and status word
 * counts, and whether an extended length fallback happened. The three lists start empty and are
 * filled through their getters, while setters replace the other parts. The creation time comes
 * from Timestamped.
 */
package nl.galtatia.mrtd.model;

import java.util.ArrayList;
import java.util.List;

/**
 * Timing and technology of the NFC contact in a session. The timestamp and technology lists are
 * never null and are appended to in place.
 */
public class NFC extends Timestamped<NFC> {

    private static final long serialVersionUID = 1L;

    private Long findTime;
    private Long readTime;
    /**
     * NFCTypeA and NFCTypeB are Boolean and stay null until set, so null means not recorded rather
     * than false.
     */
    private Boolean NFCTypeA;
    private Boolean NFCTypeB;
    private List<String> tagTechnology = new ArrayList<>();
    /**
     * Found and lost timestamps are kept in separate lists with no link between their entries. A
     * tag found twice and lost once gives two found entries and one lost entry.
     */
    private List<Long> tagFoundTimestamps = new ArrayList<>();
    private List<Long> tagLostTimestamps = new ArrayList<>();
    private NFCPerformanceMetrics nfcPerformanceMetrics;
    private NFCCommunicationStatusCodeCounts nfcCommunicationStatusCodeCounts;
    /**
     * This flag is a primitive, so it reads false until set and cannot express unknown, unlike the
     * Boolean fields.
     */
    private boolean extendedLengthFallbackTriggered;

    public NFC() {
        super(NFC.class);
    }

    public Long getFindTime() {
        return findTime;
    }

    public void setFindTime(Long findTime) {
        this.findTime = findTime;
    }

    public Long getReadTime() {
        return readTime;
    }

    public void setReadTime(Long readTime) {
        this.readTime = readTime;
    }

    public Boolean getNFCTypeA() {
        return NFCTypeA;
    }

    public void setNFCTypeA(Boolean NFCTypeA) {
        this.NFCTypeA = NFCTypeA;
    }

    public Boolean getNFCTypeB() {
        return NFCTypeB;
    }

    public void setNFCTypeB(Boolean NFCTypeB) {
        this.NFCTypeB = NFCTypeB;
    }

    public List<String> getTagTechnology() {
        return tagTechnology;
    }

    public void setTagTechnology(List<String> tagTechnology) {
        this.tagTechnology = tagTechnology;
    }

    public List<Long> getTagFoundTimestamps() {
        return tagFoundTimestamps;
    }

    public List<Long> getTagLostTimestamps() {
        return tagLostTimestamps;
    }

    public NFCPerformanceMetrics getNfcPerformanceMetrics() {
        return nfcPerformanceMetrics;
    }

    public void setNfcPerformanceMetrics(NFCPerformanceMetrics nfcPerformanceMetrics) {
        this.nfcPerformanceMetrics = nfcPerformanceMetrics;
    }

    public NFCCommunicationStatusCodeCounts getNfcCommunicationStatusCodeCounts() {
        return nfcCommunicationStatusCodeCounts;
    }

    public void setNfcCommunicationStatusCodeCounts(NFCCommunicationStatusCodeCounts nfcCommunicationStatusCodeCounts) {
        this.nfcCommunicationStatusCodeCounts = nfcCommunicationStatusCodeCounts;
    }

    public boolean isExtendedLengthFallbackTriggered() {
        return extendedLengthFallbackTriggered;
    }

    public void setExtendedLengthFallbackTriggered(boolean extendedLengthFallbackTriggered) {
        this.extendedLengthFallbackTriggered = extendedLengthFallbackTriggered;
    }
}
