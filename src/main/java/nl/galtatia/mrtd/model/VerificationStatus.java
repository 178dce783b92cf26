/*
 * Holds one verdict and one reason code for each of five checks, plus the detail each check
 * produced: the per-hash results, the certificate chain, and the AA and CA results. Each setter
 * replaces the verdict, the reason and any detail in one call, so a later call overwrites all of
 * them. HT, DS and CS are queried for success, and AA and EACCA for presence.
 */
package nl.galtatia.mrtd.model;

import java.io.Serializable;
import java.security.cert.Certificate;
import java.util.List;
import java.util.Map;

/**
 * Outcome of the checks on a chip read: hash table (HT, data group hashes against the SOD),
 * document signer (DS, SOD signature), country signer (CS, DS certificate chains to a trusted
 * CSCA), Active Authentication (AA) and Chip Authentication (EACCA). Verdicts and reasons start as
 * UNKNOWN.
 */
public class VerificationStatus implements Serializable {

    private static final long serialVersionUID = 1L;

    public enum Verdict {
        UNKNOWN,
        NOT_PRESENT,
        PRESENT_NOT_CHECKED,
        PRESENT_SUCCEEDED,
        PRESENT_FAILED
    }

    public enum ReasonCode {
        UNKNOWN,
        SUCCEEDED,
        PRESENCE_DETECTED,
        NOT_SUPPORTED,
        READ_ERROR_CONFIGURATION_FAILURE,
        HASH_MISMATCH_FAILURE,
        SIGNATURE_FAILURE,
        TRUST_ANCHOR_NOT_FOUND_FAILURE,
        UNEXPECTED_EXCEPTION_FAILURE
    }

    /**
     * Details such as hashMatchResults start null, not empty, and stay null until their setter
     * runs.
     */
    private Verdict ht = Verdict.UNKNOWN;
    private ReasonCode htReason = ReasonCode.UNKNOWN;
    private Map<Integer, HashMatchResult> hashMatchResults;

    private Verdict ds = Verdict.UNKNOWN;
    private ReasonCode dsReason = ReasonCode.UNKNOWN;

    private Verdict cs = Verdict.UNKNOWN;
    private ReasonCode csReason = ReasonCode.UNKNOWN;
    private List<Certificate> certificateChain;

    private Verdict aa = Verdict.UNKNOWN;
    private ReasonCode aaReason = ReasonCode.UNKNOWN;
    private ActiveAuthenticationResult aaResult;

    private Verdict eacca = Verdict.UNKNOWN;
    private ReasonCode eaccaReason = ReasonCode.UNKNOWN;
    private CAResult eaccaResult;

    /**
     * Every argument is stored as given, including null. Passing a null map clears earlier hash
     * results, and a null verdict makes isHTSucceeded return false.
     */
    public void setHT(Verdict verdict, ReasonCode reasonCode, Map<Integer, HashMatchResult> hashMatchResults) {
        this.ht = verdict;
        this.htReason = reasonCode;
        this.hashMatchResults = hashMatchResults;
    }

    public void setDS(Verdict verdict, ReasonCode reasonCode) {
        this.ds = verdict;
        this.dsReason = reasonCode;
    }

    /**
     * The chain list is kept by reference, so later changes by the caller show through
     * getCertificateChain.
     */
    public void setCS(Verdict verdict, ReasonCode reasonCode, List<Certificate> certificateChain) {
        this.cs = verdict;
        this.csReason = reasonCode;
        this.certificateChain = certificateChain;
    }

    public void setAA(Verdict verdict, ReasonCode reasonCode, ActiveAuthenticationResult aaResult) {
        this.aa = verdict;
        this.aaReason = reasonCode;
        this.aaResult = aaResult;
    }

    public void setEACCA(Verdict verdict, ReasonCode reasonCode, CAResult eaccaResult) {
        this.eacca = verdict;
        this.eaccaReason = reasonCode;
        this.eaccaResult = eaccaResult;
    }

    public Verdict getHT() {
        return ht;
    }

    public ReasonCode getHTReason() {
        return htReason;
    }

    public Map<Integer, HashMatchResult> getHashMatchResults() {
        return hashMatchResults;
    }

    public Verdict getDS() {
        return ds;
    }

    public ReasonCode getDSReason() {
        return dsReason;
    }

    public Verdict getCS() {
        return cs;
    }

    public ReasonCode getCSReason() {
        return csReason;
    }

    public List<Certificate> getCertificateChain() {
        return certificateChain;
    }

    public Verdict getAA() {
        return aa;
    }

    public ReasonCode getAAReason() {
        return aaReason;
    }

    public ActiveAuthenticationResult getAAResult() {
        return aaResult;
    }

    public Verdict getEACCA() {
        return eacca;
    }

    public ReasonCode getEACCAReason() {
        return eaccaReason;
    }

    public CAResult getEACCAResult() {
        return eaccaResult;
    }

    /**
     * Only PRESENT_SUCCEEDED counts here. PRESENT_NOT_CHECKED and UNKNOWN also give false, so
     * false does not mean the check failed.
     */
    public boolean isHTSucceeded() {
        return ht == Verdict.PRESENT_SUCCEEDED;
    }

    public boolean isDSSucceeded() {
        return ds == Verdict.PRESENT_SUCCEEDED;
    }

    public boolean isCSSucceeded() {
        return cs == Verdict.PRESENT_SUCCEEDED;
    }

    /**
     * This tests presence, not success: with aa set to PRESENT_FAILED it returns true, so combine
     * it with getAA when the outcome matters.
     */
    public boolean isAAPresent() {
        return isPresent(aa);
    }

    public boolean isEACCAPresent() {
        return isPresent(eacca);
    }

    private static boolean isPresent(Verdict verdict) {
        // Traced over the verdicts, UNKNOWN and NOT_PRESENT give false, while PRESENT_NOT_CHECKED,
        // PRESENT_SUCCEEDED and PRESENT_FAILED give true. A null verdict, which the setters allow,
        // also gives false.
        return verdict != null && verdict != Verdict.UNKNOWN && verdict != Verdict.NOT_PRESENT;
    }
}
