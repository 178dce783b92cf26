/*
 * Holds the outcome of three access control steps, plus the list of credential types used. Each
 * step is stored as a verdict, a reason code and the key, info or result involved. Each setter
 * replaces every field of its step at once, so passing null for a value clears what an earlier
 * call set. The is...Present checks treat null, UNKNOWN and NOT_PRESENT alike as absent, while the
 * is...Succeeded checks require exactly PRESENT_SUCCEEDED. Because the class is Serializable,
 * every non-transient field type must be serializable for serialization to succeed.
 */
package nl.galtatia.mrtd.model;

import org.jmrtd.AccessKeySpec;
import org.jmrtd.lds.PACEInfo;
import org.jmrtd.protocol.BACResult;
import org.jmrtd.protocol.EACTAResult;
import org.jmrtd.protocol.PACEResult;

import java.io.Serializable;
import java.util.List;

/**
 * Outcome of the access control steps (BAC, PACE, EAC-TA) of one chip read. A verdict or reason
 * not set stays null.
 */
public class AccessControlStatus implements Serializable {

    private static final long serialVersionUID = 1L;

    /**
     * PRESENT_NOT_PERFORMED, PRESENT_SUCCEEDED and PRESENT_FAILED all count as present in
     * isPresent.
     */
    public enum Verdict {
        UNKNOWN,
        NOT_PRESENT,
        PRESENT_NOT_PERFORMED,
        PRESENT_SUCCEEDED,
        PRESENT_FAILED
    }

    public enum ReasonCode {
        UNKNOWN,
        SUCCEEDED,
        NOT_SUPPORTED,
        PRESENCE_DETECTED,
        INSUFFICIENT_CREDENTIALS,
        UNEXPECTED_EXCEPTION_FAILURE,
        USING_ALTERNATIVE_CONTROL
    }

    public enum AccessCredentialType {
        NONE,
        BAC,
        BAP,
        CAN,
        UNKNOWN
    }

    private Verdict bac;
    private ReasonCode bacReason;
    private AccessKeySpec triedBACEntry;
    private BACResult bacResult;

    private Verdict pace;
    private ReasonCode paceReason;
    private AccessKeySpec triedPACEKey;
    private PACEInfo paceInfo;
    private PACEResult paceResult;

    private Verdict eacta;
    private ReasonCode eactaReason;
    private EACTAResult eactaResult;

    private List<AccessCredentialType> credentialTypesUsed;

    /**
     * All four fields are overwritten together. To change only the verdict, pass the current entry
     * and result again.
     */
    public void setBAC(Verdict verdict, ReasonCode reasonCode, AccessKeySpec triedBACEntry, BACResult bacResult) {
        this.bac = verdict;
        this.bacReason = reasonCode;
        this.triedBACEntry = triedBACEntry;
        this.bacResult = bacResult;
    }

    public void setPACE(Verdict verdict, ReasonCode reasonCode, AccessKeySpec triedPACEKey, PACEInfo paceInfo, PACEResult paceResult) {
        this.pace = verdict;
        this.paceReason = reasonCode;
        this.triedPACEKey = triedPACEKey;
        this.paceInfo = paceInfo;
        this.paceResult = paceResult;
    }

    public void setEACTA(Verdict verdict, ReasonCode reasonCode, EACTAResult eactaResult) {
        this.eacta = verdict;
        this.eactaReason = reasonCode;
        this.eactaResult = eactaResult;
    }

    /**
     * The list is stored by reference, not copied.
     */
    public void setCredentialTypesUsed(List<AccessCredentialType> credentialTypesUsed) {
        this.credentialTypesUsed = credentialTypesUsed;
    }

    public List<AccessCredentialType> getCredentialTypesUsed() {
        return credentialTypesUsed;
    }

    public Verdict getBAC() {
        return bac;
    }

    public ReasonCode getBACReason() {
        return bacReason;
    }

    public AccessKeySpec getTriedBACEntry() {
        return triedBACEntry;
    }

    public BACResult getBACResult() {
        return bacResult;
    }

    public Verdict getPACE() {
        return pace;
    }

    public ReasonCode getPACEReason() {
        return paceReason;
    }

    public AccessKeySpec getTriedPACEKey() {
        return triedPACEKey;
    }

    public PACEInfo getPACEInfo() {
        return paceInfo;
    }

    public PACEResult getPACEResult() {
        return paceResult;
    }

    public Verdict getEACTA() {
        return eacta;
    }

    public ReasonCode getEACTAReason() {
        return eactaReason;
    }

    public EACTAResult getEACTAResult() {
        return eactaResult;
    }

    public boolean isBACPresent() {
        return isPresent(bac);
    }

    public boolean isBACSucceeded() {
        return bac == Verdict.PRESENT_SUCCEEDED;
    }

    public boolean isPACEPresent() {
        return isPresent(pace);
    }

    public boolean isPACESucceeded() {
        return pace == Verdict.PRESENT_SUCCEEDED;
    }

    public boolean isEACTAPresent() {
        return isPresent(eacta);
    }

    public boolean isEACTASucceeded() {
        return eacta == Verdict.PRESENT_SUCCEEDED;
    }

    /**
     * Present means the document offers the step, whether or not it was performed or succeeded.
     */
    private static boolean isPresent(Verdict verdict) {
        // For example, PRESENT_FAILED gives true here but false from isBACSucceeded. A step never
        // set, which is still null, gives false from both.
        return verdict != null && verdict != Verdict.UNKNOWN && verdict != Verdict.NOT_PRESENT;
    }
}
