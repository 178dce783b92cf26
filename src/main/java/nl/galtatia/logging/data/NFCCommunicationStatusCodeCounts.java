package nl.galtatia.logging.data;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.List;

import lombok.EqualsAndHashCode;
import lombok.Setter;
import lombok.ToString;

/**
 * NFCCommunicationStatusCodeCounts
 *
 * Run-length counts of the status words per reading phase. A setter may clear a list to null, but
 * each getter creates an empty list first, so callers can always add to what it returns.
 */
@Setter
@EqualsAndHashCode
@ToString
public class NFCCommunicationStatusCodeCounts implements Serializable {

    private static final long serialVersionUID = 564966L;

    /**
     * List of the status code counts of the access control phase.
     */
    private List<NFCCommunicationStatusCodeCount> accessControl;

    /**
     * List of the status code counts of the document phase.
     */
    private List<NFCCommunicationStatusCodeCount> document;

    /**
     * List of the status code counts of the LDS buffering phase.
     */
    private List<NFCCommunicationStatusCodeCount> ldsBuffering;

    /**
     * List of the status code counts of the verification phase.
     */
    private List<NFCCommunicationStatusCodeCount> verification;

    public List<NFCCommunicationStatusCodeCount> getAccessControl() {
        if (accessControl == null) {
            accessControl = new ArrayList<>();
        }
        return accessControl;
    }

    public List<NFCCommunicationStatusCodeCount> getDocument() {
        if (document == null) {
            document = new ArrayList<>();
        }
        return document;
    }

    public List<NFCCommunicationStatusCodeCount> getLdsBuffering() {
        if (ldsBuffering == null) {
            ldsBuffering = new ArrayList<>();
        }
        return ldsBuffering;
    }

    public List<NFCCommunicationStatusCodeCount> getVerification() {
        if (verification == null) {
            verification = new ArrayList<>();
        }
        return verification;
    }
}
