package nl.galtatia.mrtd.model;

import java.io.Serializable;

/**
 * How often one status word was answered in a reading phase.
 */
public class NFCCommunicationStatusCodeCount implements Serializable {

    private static final long serialVersionUID = 1L;

    private final String statusCode;
    private int count;

    private NFCCommunicationStatusCodeCount(String statusCode, int count) {
        this.statusCode = statusCode;
        this.count = count;
    }

    /**
     * Same rules as the logging copy: null for a null or blank code or a count below 1; the code
     * is trimmed.
     */
    public static NFCCommunicationStatusCodeCount of(String statusCode, int count) {
        if (statusCode == null || count < 1 || statusCode.trim().isEmpty()) {
            return null;
        }
        return new NFCCommunicationStatusCodeCount(statusCode.trim(), count);
    }

    public String getStatusCode() {
        return statusCode;
    }

    public int getCount() {
        return count;
    }

    public void setCount(int count) {
        this.count = count;
    }
}
