/*
 * Accumulates verification verdicts in a private VerificationStatus and hands out copies of it.
 * Each with-method sets one check's verdict and reason code, and for some checks an attached
 * result, overwriting any earlier value for that check. The getters read the working status
 * directly. Both the copying constructor and build() go through copyStatus, so the working status
 * is never the caller's object and each build() returns a new one.
 */
package nl.galtatia.mrtd;

import java.security.cert.Certificate;
import java.util.List;
import java.util.Map;

import nl.galtatia.mrtd.model.ActiveAuthenticationResult;
import nl.galtatia.mrtd.model.CAResult;
import nl.galtatia.mrtd.model.HashMatchResult;
import nl.galtatia.mrtd.model.VerificationStatus;

/**
 * Class for building VerificationStatus. Like {@link AccessControlStatusBuilder}, the working
 * status is copied in and copied out, so no caller shares it.
 */
public class VerificationStatusBuilder {

    private VerificationStatus verificationStatus;

    public VerificationStatusBuilder() {
        this.verificationStatus = new VerificationStatus();
    }

    /**
     * A null argument fails here, because copyStatus calls its getters at once.
     */
    public VerificationStatusBuilder(VerificationStatus verificationStatus) {
        this.verificationStatus = copyStatus(verificationStatus);
    }

    public VerificationStatusBuilder withHT(VerificationStatus.Verdict verdict, VerificationStatus.ReasonCode reasonCode,
                                            Map<Integer, HashMatchResult> hashMatchResults) {
        this.verificationStatus.setHT(verdict, reasonCode, hashMatchResults);
        return this;
    }

    public VerificationStatusBuilder withDS(VerificationStatus.Verdict verdict, VerificationStatus.ReasonCode reasonCode) {
        this.verificationStatus.setDS(verdict, reasonCode);
        return this;
    }

    public VerificationStatusBuilder withCS(VerificationStatus.Verdict verdict, VerificationStatus.ReasonCode reasonCode,
                                            List<Certificate> certificateChain) {
        this.verificationStatus.setCS(verdict, reasonCode, certificateChain);
        return this;
    }

    public VerificationStatusBuilder withAA(VerificationStatus.Verdict verdict, VerificationStatus.ReasonCode reasonCode,
                                            ActiveAuthenticationResult aaResult) {
        this.verificationStatus.setAA(verdict, reasonCode, aaResult);
        return this;
    }

    public VerificationStatusBuilder withEACCA(VerificationStatus.Verdict verdict, VerificationStatus.ReasonCode reasonCode,
                                               CAResult caResult) {
        this.verificationStatus.setEACCA(verdict, reasonCode, caResult);
        return this;
    }

    /**
     * Reads the working status, so results set by earlier with-calls are visible before build().
     */
    public ActiveAuthenticationResult getAAResult() {
        return this.verificationStatus.getAAResult();
    }

    public CAResult getEACCAResult() {
        return this.verificationStatus.getEACCAResult();
    }

    public boolean isAAPresent() {
        return this.verificationStatus.isAAPresent();
    }

    public boolean isEACCAPresent() {
        return this.verificationStatus.isEACCAPresent();
    }

    public VerificationStatus build() {
        return copyStatus(this.verificationStatus);
    }

    /**
     * Copies each of the five checks through its setter. A check added to VerificationStatus must
     * also be added here, or both build() and the copying constructor will drop it.
     */
    private static VerificationStatus copyStatus(VerificationStatus status) {
        VerificationStatus result = new VerificationStatus();
        result.setHT(status.getHT(), status.getHTReason(), status.getHashMatchResults());
        result.setDS(status.getDS(), status.getDSReason());
        result.setCS(status.getCS(), status.getCSReason(), status.getCertificateChain());
        result.setAA(status.getAA(), status.getAAReason(), status.getAAResult());
        result.setEACCA(status.getEACCA(), status.getEACCAReason(), status.getEACCAResult());
        return result;
    }
}
