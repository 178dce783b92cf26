/*
 * Collects three on/off switches and passes them to VerifierConfig in build(). Each with-method
 * overwrites one switch and returns the builder for chaining.
 */
package nl.galtatia.mrtd;

/**
 * Builder for {@link VerifierConfig}; everything is checked unless switched off.
 */
public class VerifierConfigBuilder {

    /**
     * All three switches start as true, so build() on a fresh builder turns every check on.
     */
    private boolean dscsVerificationEnabled = true;
    private boolean aaEnabled = true;
    private boolean eacCAEnabled = true;

    public VerifierConfigBuilder withDSCSVerificationEnabled(boolean enabled) {
        this.dscsVerificationEnabled = enabled;
        return this;
    }

    public VerifierConfigBuilder withAAEnabled(boolean enabled) {
        this.aaEnabled = enabled;
        return this;
    }

    public VerifierConfigBuilder withEACCAEnabled(boolean enabled) {
        this.eacCAEnabled = enabled;
        return this;
    }

    public VerifierConfig build() {
        return new VerifierConfig(dscsVerificationEnabled, aaEnabled, eacCAEnabled);
    }
}
