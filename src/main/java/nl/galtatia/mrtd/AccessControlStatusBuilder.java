/*
 * Collects the outcomes of the BAC, PACE and EAC terminal authentication steps, plus the kind of
 * access credential used, into one AccessControlStatus through chained with-methods, and hands out
 * results via build. The copying constructor and build both go through copyStatus, so the
 * builder's working object is never the one a caller passed in or received. Later with-calls
 * therefore don't alter a status already built. The getters read straight through to the working
 * status, so a caller can check, for example, whether BAC succeeded before recording the next
 * step.
 */
package nl.galtatia.mrtd;

import java.util.Collections;
import java.util.List;
import java.util.logging.Logger;

import nl.galtatia.euedl.service.BAPKeySpec;
import nl.galtatia.mrtd.model.AccessControlStatus;

import org.jmrtd.AccessKeySpec;
import org.jmrtd.BACKeySpec;
import org.jmrtd.PACEKeySpec;
import org.jmrtd.lds.PACEInfo;
import org.jmrtd.protocol.BACResult;
import org.jmrtd.protocol.EACTAResult;
import org.jmrtd.protocol.PACEResult;

/**
 * Class for building AccessControlStatus.
 */
public class AccessControlStatusBuilder {

    private static final Logger LOGGER = Logger.getLogger("nl.galtatia.mrtd");

    /**
     * Working status that every with-method changes in place; it is assigned only in the
     * constructors.
     */
    private AccessControlStatus accessControlStatus;

    public AccessControlStatusBuilder() {
        this.accessControlStatus = new AccessControlStatus();
    }

    public AccessControlStatusBuilder(final AccessControlStatus accessControlStatus) {
        // Copying here means later calls on the caller's own status object don't leak into what
        // this builder builds.
        this.accessControlStatus = copyStatus(accessControlStatus);
    }

    public AccessControlStatusBuilder withBAC(
            final AccessControlStatus.Verdict verdict,
            final AccessControlStatus.ReasonCode reasonCode,
            final AccessKeySpec keySpec, final BACResult bacResult) {
        this.accessControlStatus.setBAC(verdict, reasonCode, keySpec, bacResult);
        return this;
    }

    public AccessControlStatusBuilder withPACE(
            final AccessControlStatus.Verdict verdict,
            final AccessControlStatus.ReasonCode reasonCode,
            final AccessKeySpec keySpec, final PACEInfo paceInfo,
            final PACEResult paceResult) {
        this.accessControlStatus.setPACE(verdict, reasonCode, keySpec, paceInfo, paceResult);
        return this;
    }

    public AccessControlStatusBuilder withEACTA(
            final AccessControlStatus.Verdict verdict,
            final AccessControlStatus.ReasonCode reasonCode,
            final EACTAResult eacTAResult) {
        this.accessControlStatus.setEACTA(verdict, reasonCode, eacTAResult);
        return this;
    }

    public AccessControlStatusBuilder withAccessKey(final AccessKeySpec accessKeySpec) {
        // Replaces any earlier credential list with a one-element list; a null key is recorded as
        // NONE rather than left empty.
        this.accessControlStatus.setCredentialTypesUsed(credentialTypesOf(accessKeySpec));
        return this;
    }

    public AccessControlStatus build() {
        return copyStatus(this.accessControlStatus);
    }

    public AccessControlStatus.Verdict getBAC() {
        return this.accessControlStatus.getBAC();
    }

    public boolean isBACPresent() {
        return this.accessControlStatus.isBACPresent();
    }

    public boolean isBACSucceeded() {
        return this.accessControlStatus.isBACSucceeded();
    }

    public BACResult getBACResult() {
        return this.accessControlStatus.getBACResult();
    }

    public AccessControlStatus.Verdict getPACE() {
        return this.accessControlStatus.getPACE();
    }

    public boolean isPACEPresent() {
        return this.accessControlStatus.isPACEPresent();
    }

    public boolean isPACESucceeded() {
        return this.accessControlStatus.isPACESucceeded();
    }

    public PACEResult getPACEResult() {
        return this.accessControlStatus.getPACEResult();
    }

    public AccessControlStatus.Verdict getEACTA() {
        return this.accessControlStatus.getEACTA();
    }

    public boolean isEACTAPresent() {
        return this.accessControlStatus.isEACTAPresent();
    }

    public boolean isEACTASucceeded() {
        return this.accessControlStatus.isEACTASucceeded();
    }

    public EACTAResult getEACTAResult() {
        return this.accessControlStatus.getEACTAResult();
    }

    /**
     * Rebuilds a new status field by field through its setters. Key specs, PACEInfo and protocol
     * results are passed on as the same references, not duplicated.
     */
    private static AccessControlStatus copyStatus(final AccessControlStatus accessControlStatus) {
        final AccessControlStatus result = new AccessControlStatus();
        result.setBAC(accessControlStatus.getBAC(), accessControlStatus.getBACReason(),
                accessControlStatus.getTriedBACEntry(), accessControlStatus.getBACResult());
        result.setPACE(accessControlStatus.getPACE(), accessControlStatus.getPACEReason(),
                accessControlStatus.getTriedPACEKey(), accessControlStatus.getPACEInfo(),
                accessControlStatus.getPACEResult());
        result.setEACTA(accessControlStatus.getEACTA(), accessControlStatus.getEACTAReason(),
                accessControlStatus.getEACTAResult());

        final List<AccessControlStatus.AccessCredentialType> credentialTypeList = accessControlStatus.getCredentialTypesUsed();
        // A null list stays null. Otherwise the copy gets an unmodifiable view, so holders of the
        // copy can't change the credential types through it.
        result.setCredentialTypesUsed(
                credentialTypeList == null ? null : Collections.unmodifiableList(credentialTypeList));
        return result;
    }

    private static List<AccessControlStatus.AccessCredentialType> credentialTypesOf(final AccessKeySpec keySpec) {
        if (keySpec == null)
            return Collections.singletonList(AccessControlStatus.AccessCredentialType.NONE);
        // Order matters. The algorithm name or class is checked for BAP before BAC, so a spec
        // whose algorithm is "BAP" maps to BAP whatever its class. PACE specs are reached only if
        // neither test matched.
        if ("BAP".equals(keySpec.getAlgorithm()) || keySpec instanceof BAPKeySpec) {
            return Collections.singletonList(AccessControlStatus.AccessCredentialType.BAP);
        } else if ("BAC".equals(keySpec.getAlgorithm()) || keySpec instanceof BACKeySpec) {
            return Collections.singletonList(AccessControlStatus.AccessCredentialType.BAC);
        } else if (keySpec instanceof PACEKeySpec) {
            // PACE key reference: 1 = MRZ, 2 = CAN
            switch (((PACEKeySpec) keySpec).getKeyReference()) {
                // Key reference 1 maps to BAC, since both derive from the MRZ. Reference 2 maps to
                // CAN, and any other value falls through to UNKNOWN. For example, a PACEKeySpec
                // with reference 3 logs a warning and yields UNKNOWN.
                case 1:
                    return Collections.singletonList(AccessControlStatus.AccessCredentialType.BAC);
                case 2:
                    return Collections.singletonList(AccessControlStatus.AccessCredentialType.CAN);
            }
        }
        // keySpec is non-null here because of the earlier null check, so reading its algorithm for
        // the message is fine.
        LOGGER.warning("Not able to determine credential type for " + keySpec.getAlgorithm());
        return Collections.singletonList(AccessControlStatus.AccessCredentialType.UNKNOWN);
    }
}
