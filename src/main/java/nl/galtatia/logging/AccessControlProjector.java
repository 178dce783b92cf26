package nl.galtatia.logging;

import java.util.List;

import org.jmrtd.lds.PACEInfo;

import nl.galtatia.mrtd.model.AccessControlStatus;

/**
 * Maps the access control outcome of the reader onto the logging data class: verdicts and the
 * PACE parameters as text, no access keys.
 */
public class AccessControlProjector {
    private final ProjectionSupport projectionSupport;

    /**
     * Shared instance, built once through the holder class.
     */
    public static AccessControlProjector create() {
        return Holder.instance;
    }

    AccessControlProjector(ProjectionSupport projectionSupport) {
        this.projectionSupport = projectionSupport;
    }

    /**
     * Writes into the given target and returns it; empty, with nothing written, when either
     * argument is null.
     */
    Optional<nl.galtatia.logging.data.AccessControlStatus> copyAccessControlStatus(AccessControlStatus source,
                                                                                   nl.galtatia.logging.data.AccessControlStatus target) {
        if (source == null || target == null) {
            return Optional.empty();
        }
        target.setBACVerdict(projectionSupport.toStringOrNull(source.getBAC()));
        target.setPACEVerdict(projectionSupport.toStringOrNull(source.getPACE()));
        final PACEInfo paceInfo = source.getPACEInfo();
        target.setUsedPACEAlgorithmOID(paceInfo == null ? null : paceInfo.getObjectIdentifier());
        target.setUsedPACEDomainParametersID(paceInfo == null || paceInfo.getParameterId() == null
                ? null : paceInfo.getParameterId().intValue());
        final List<AccessControlStatus.AccessCredentialType> credentialTypes = source.getCredentialTypesUsed();
        String[] credentialTypeNames = null;
        if (credentialTypes != null) {
            credentialTypeNames = new String[credentialTypes.size()];
            for (int i = 0; i < credentialTypeNames.length; i++) {
                credentialTypeNames[i] = projectionSupport.toStringOrNull(credentialTypes.get(i));
            }
        }
        target.setCredentialTypesUsed(credentialTypeNames);
        return Optional.of(target);
    }

    private static class Holder {
        static final AccessControlProjector instance = new AccessControlProjector(ProjectionSupport.create());
    }
}
