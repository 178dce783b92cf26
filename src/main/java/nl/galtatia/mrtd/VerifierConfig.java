package nl.galtatia.mrtd;

/**
 * Immutable verifier configuration, built with {@link VerifierConfigBuilder}.
 */
public class VerifierConfig {

    private final boolean dscsVerificationEnabled;
    private final boolean aaEnabled;
    private final boolean eacCAEnabled;

    VerifierConfig(boolean dscsVerificationEnabled, boolean aaEnabled, boolean eacCAEnabled) {
        this.dscsVerificationEnabled = dscsVerificationEnabled;
        this.aaEnabled = aaEnabled;
        this.eacCAEnabled = eacCAEnabled;
    }

    /** Whether the document signer signature and its chain to a CSCA are checked. */
    public boolean isDSCSVerificationEnabled() {
        return dscsVerificationEnabled;
    }

    public boolean isAAEnabled() {
        return aaEnabled;
    }

    public boolean isEACCAEnabled() {
        return eacCAEnabled;
    }
}
