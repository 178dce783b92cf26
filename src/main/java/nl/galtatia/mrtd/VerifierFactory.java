package nl.galtatia.mrtd;

import java.util.Collection;

import nl.galtatia.cert.TrustedCertStore;

/**
 * Makes the {@link MRTDVerifier} for a reader.
 */
public class VerifierFactory {

    public VerifierFactory() {
    }

    /**
     * @return the given verifier, or a local verifier without trusted stores when null
     */
    public static MRTDVerifier getVerifier(MRTDVerifier verifier) {
        return verifier != null ? verifier : new MRTDVerifier(null, null);
    }

    /**
     * @return a local verifier with the given CSCA stores as roots of trust
     */
    public MRTDVerifier getVerifierFromTrustedCertStores(Collection<TrustedCertStore> trustedCertStores, ExceptionLogger exceptionLogger) {
        return new MRTDVerifier(trustedCertStores, exceptionLogger);
    }
}
