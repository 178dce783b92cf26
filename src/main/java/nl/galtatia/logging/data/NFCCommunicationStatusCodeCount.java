/*
 * Pairs a communication status code with its occurrence count, built through the validating
 * factory or the empty public constructor.
 */
package nl.galtatia.logging.data;

import java.io.Serializable;

import lombok.Data;
import lombok.Getter;

@Data
public class NFCCommunicationStatusCodeCount implements Serializable {

    private static final long serialVersionUID = 564965L;

    @Getter
    private String statusCode;

    @Getter
    private int count;

    /**
     * Returns null rather than throwing for a null or blank code or a count below 1, and stores
     * the code trimmed; e.g. of(" E1 ", 2) keeps "E1" with 2, while of("E1", 0) gives null.
     */
    public static NFCCommunicationStatusCodeCount of(final String statusCode, final int count) {
        if (statusCode == null) {
            return null;
        }
        if (count < 1) {
            return null;
        }
        final String st = statusCode.trim();
        if (st.isEmpty()) {
            return null;
        }
        return new NFCCommunicationStatusCodeCount(st, count);
    }

    protected NFCCommunicationStatusCodeCount(final String statusCode, final int count) {
        this.statusCode = statusCode;
        this.count = count;
    }

    /**
     * Leaves an empty code with count 0, a state of() never produces.
     */
    public NFCCommunicationStatusCodeCount() {
        statusCode = "";
    }
}
