package nl.galtatia.mrtd.model;

import java.io.Serializable;
import java.util.Collection;
import java.util.Collections;
import java.util.HashSet;
import java.util.Iterator;
import java.util.LinkedList;
import java.util.List;
import java.util.Set;

/**
 * The NFCSession class contains all NFC-related identity information and
 * is configured using the following interface:
 *
 * <ul>
 * <li>onBACFailed (BAC procedure failed)</li>
 * <li>onReadError (I/O error)
 * <li>onDocumentStart (starting NFC scanning)</li>
 * <li>onDGFailed (datagroup reading failed)</li>
 * <li>onSODFinished (SOD and COM reading finished)</li>
 * <li>onDGFinished (DG reading finished)</li>
 * </ul>
 *
 */
public class NFCSession implements Serializable {

    /**
     * The EU_EDL branch of onSODFinished uses 29 (0x1D) for SOD and 30 (0x1E) for COM, the same
     * low bytes as EF_SOD and EF_COM.
     */
    public static final short EF_COM = 0x011E;
    public static final short EF_SOD = 0x011D;
    private static final long serialVersionUID = 1L;
    private AccessControlStatus accessControlStatus;
    private DocumentType documentType;
    /**
     * Files are kept in a HashSet, so the order in which they were read is not kept.
     */
    private Set<NFCFile> data = new HashSet<>();
    private Set<String> features = new HashSet<>(); //"BAC", "BAP", "PACE", "EAC" or "AA"
    private VerificationStatus verificationStatus;

    public void setAccessControlStatus(AccessControlStatus accessControlStatus) {
        this.accessControlStatus = accessControlStatus;
    }

    public AccessControlStatus getAccessControlStatus() {
        return accessControlStatus;
    }

    public void setVerificationStatus(VerificationStatus verificationStatus) {
        this.verificationStatus = verificationStatus;
    }

    public VerificationStatus getVerificationStatus() {
        return verificationStatus;
    }

    @Deprecated
    public ActiveAuthenticationResult getActiveAuthenticationResult() {
        // Returns null when no verification status has been set.
        if (this.verificationStatus != null) {
            return this.verificationStatus.getAAResult();
        }
        return null;
    }

    /**
     * The type of document read
     */
    public DocumentType getDocumentType() {
        return documentType;
    }

    public void setDocumentType(DocumentType documentType) {
        this.documentType = documentType;
    }

    /**
     * All NFC files read during this session
     */
    public void setData(Collection<NFCFile> data) {
        // Copies into a new set, so later changes to the caller's collection do not affect this
        // session. A null collection makes the HashSet constructor throw NullPointerException.
        this.data = new HashSet<>(data);
    }

    /**
     * All NFC files read during this session
     */
    public List<NFCFile> getData() {
        // Returns a read-only snapshot. Files added afterwards do not appear in it, and its order
        // follows the HashSet, not the read order.
        return Collections.unmodifiableList(new LinkedList<>(data));
    }

    /**
     * Set of BAC, PACE, AA, BAP, EAC
     *
     * @param features the features set
     */
    public void setFeatures(Set<String> features) {
        if (features != null) {
            // Keeps the caller's set by reference. onFeaturesDiscovered adds to it, so the set
            // passed in must be mutable, and the caller sees those additions.
            this.features = features;
        } else {
            this.features = new HashSet<>();
        }
    }

    /**
     * Set of BAC, PACE, AA, BAP, EAC
     *
     * @return set of BAC, PACE, AA, BAP, EAC
     */
    public Set<String> getFeatures() {
        // Returns the live set, not a copy.
        return this.features;
    }

    protected void resetNFCSessionData() {
        this.setData(new LinkedList<NFCFile>());
    }

    /**
     * Leaves the stored files and document type untouched. Being final, subclasses cannot attach
     * behaviour here.
     */
    public final void onBACFailed() {
    }

    public final void onDocumentStart(DocumentType documentType) {
        // Files from a previous document are cleared before the new type is set. Every later
        // dgToFid call depends on this type.
        this.resetNFCSessionData();
        this.setDocumentType(documentType);
    }

    /**
     * @param restartNFCSessionData whether the files read so far are discarded
     */
    public final void onReadError(boolean restartNFCSessionData) {
        // When false, files read before the error are kept, so a retry adds to them.
        if (restartNFCSessionData) {
            this.resetNFCSessionData();
        }
    }

    /**
     * Removes every stored file whose fid matches the group. If dgToFid throws for an unknown type
     * or number, nothing has been removed yet.
     */
    public final void onDGFailed(int dgNumber) {
        //drop any file already stored under this data group's fid
        Iterator<NFCFile> iterator = data.iterator();
        short fid = dgToFid(dgNumber);
        while (iterator.hasNext()) {
            if (iterator.next().getFid() == fid) {
                // Removing through the iterator avoids ConcurrentModificationException during the
                // loop.
                iterator.remove();
            }
        }
    }

    /**
     * The parameter shadows the field, which is why the set is reached as this.data.
     */
    public final void onDGFinished(int dgNumber, byte[] data) {
        final NFCFile nfcFile = new NFCFile();
        // Resolving the fid first means an unknown number or document type throws before anything
        // is added.
        nfcFile.setFid(dgToFid(dgNumber));
        nfcFile.setContent(data);
        this.data.add(nfcFile);
    }

    public final void onSODFinished(byte[] sodData, byte[] comData) {
        final NFCFile nfcFileSOD = new NFCFile();
        // For a document type other than these two, no fid is set on either file, but both are
        // still added.
        if (this.documentType == DocumentType.ICAO_MRTD) {
            nfcFileSOD.setFid(NFCSession.EF_SOD);
        } else if (this.documentType == DocumentType.EU_EDL) {
            nfcFileSOD.setFid((short) 29);
        }
        nfcFileSOD.setContent(sodData);
        this.data.add(nfcFileSOD);
        final NFCFile nfcFileCOM = new NFCFile();
        if (this.documentType == DocumentType.ICAO_MRTD) {
            nfcFileCOM.setFid(NFCSession.EF_COM);
        } else if (this.documentType == DocumentType.EU_EDL) {
            nfcFileCOM.setFid((short) 30);
        }
        nfcFileCOM.setContent(comData);
        this.data.add(nfcFileCOM);
    }

    /**
     * Maps a data group number to a file id. For ICAO_MRTD, DG n gives 0x0100 + n for n 1 to 16,
     * so DG11 gives 0x010B. For EU_EDL, 1 to 14 map to themselves. A number out of range throws
     * NumberFormatException with the number in hex, so 17 gives "Unknown fid 11". A null or other
     * document type throws IllegalStateException.
     */
    public short dgToFid(int number) {
        if (this.documentType == DocumentType.ICAO_MRTD) {
            short fid;
            switch (number) {
                case 1:
                    fid = 0x0101;
                    break;
                case 2:
                    fid = 0x0102;
                    break;
                case 3:
                    fid = 0x0103;
                    break;
                case 4:
                    fid = 0x0104;
                    break;
                case 5:
                    fid = 0x0105;
                    break;
                case 6:
                    fid = 0x0106;
                    break;
                case 7:
                    fid = 0x0107;
                    break;
                case 8:
                    fid = 0x0108;
                    break;
                case 9:
                    fid = 0x0109;
                    break;
                case 10:
                    fid = 0x010A;
                    break;
                case 11:
                    fid = 0x010B;
                    break;
                case 12:
                    fid = 0x010C;
                    break;
                case 13:
                    fid = 0x010D;
                    break;
                case 14:
                    fid = 0x010E;
                    break;
                case 15:
                    fid = 0x010F;
                    break;
                case 16:
                    fid = 0x0110;
                    break;
                default:
                    throw new NumberFormatException("Unknown fid " + Integer.toHexString(number));
            }
            return fid;
        } else if (this.documentType == DocumentType.EU_EDL) {
            switch (number) {
                case 1:
                case 2:
                case 3:
                case 4:
                case 5:
                case 6:
                case 7:
                case 8:
                case 9:
                case 10:
                case 11:
                case 12:
                case 13:
                case 14:
                    return (short) number;
                default:
                    throw new NumberFormatException("Unknown fid " + Integer.toHexString(number));
            }
        } else {
            throw new IllegalStateException("DocumentType unknown");
        }
    }

    /**
     * Callback that is used to report the supported features to the
     * NFCSession.
     *
     * @param aaSupported   Is AA supported on this passport?
     * @param bacSupported  Is BAC supported on this passport?
     * @param bapSupported  Is BAP supported on this passport?
     * @param eacSupported  Is EAC supported on this passport?
     * @param paceSupported Is PACE supported on this passport?
     */
    public void onFeaturesDiscovered(boolean aaSupported, boolean bacSupported, boolean bapSupported, boolean eacSupported, boolean paceSupported) {
        // Only adds, never removes. A false flag leaves an earlier entry in place, and repeated
        // calls accumulate into the same set without duplicates.
        if (aaSupported) {
            this.features.add("AA");
        }
        if (bacSupported) {
            this.features.add("BAC");
        }
        if (bapSupported) {
            this.features.add("BAP");
        }
        if (eacSupported) {
            this.features.add("EAC");
        }
        if (paceSupported) {
            this.features.add("PACE");
        }
    }

}
