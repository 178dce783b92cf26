package nl.galtatia.mrtd.model;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.List;

/**
 * Status word counts per reading phase, in order of first occurrence. The lists are live and
 * mutable: the logger appends to them.
 */
public class NFCCommunicationStatusCodeCounts implements Serializable {

    private static final long serialVersionUID = 1L;

    private final List<NFCCommunicationStatusCodeCount> accessControl = new ArrayList<>();
    private final List<NFCCommunicationStatusCodeCount> ldsBuffering = new ArrayList<>();
    private final List<NFCCommunicationStatusCodeCount> verification = new ArrayList<>();
    private final List<NFCCommunicationStatusCodeCount> document = new ArrayList<>();

    public List<NFCCommunicationStatusCodeCount> getAccessControl() {
        return accessControl;
    }

    public List<NFCCommunicationStatusCodeCount> getLdsBuffering() {
        return ldsBuffering;
    }

    public List<NFCCommunicationStatusCodeCount> getVerification() {
        return verification;
    }

    public List<NFCCommunicationStatusCodeCount> getDocument() {
        return document;
    }
}
