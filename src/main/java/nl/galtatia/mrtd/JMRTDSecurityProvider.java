package nl.galtatia.mrtd;

import java.security.Provider;
import java.security.Security;

import org.bouncycastle.jce.provider.BouncyCastleProvider;

/**
 * Puts the full Bouncy Castle provider first for the duration of a reading or verification step
 * (the platform's trimmed "BC" lacks algorithms jmrtd needs), and restores the original order.
 */
public final class JMRTDSecurityProvider {

    private JMRTDSecurityProvider() {
    }

    /**
     * @return the providers as they were, to pass to {@link #endPreferBouncyCastleProviderAndRestoreOriginalList}
     */
    public static synchronized Provider[] beginPreferBouncyCastleProviderAndGetOriginalList() {
        Provider[] original = Security.getProviders();
        Security.removeProvider(BouncyCastleProvider.PROVIDER_NAME);
        Security.insertProviderAt(new BouncyCastleProvider(), 1);
        return original;
    }

    public static synchronized void endPreferBouncyCastleProviderAndRestoreOriginalList(Provider[] original) {
        for (Provider provider : Security.getProviders()) {
            Security.removeProvider(provider.getName());
        }
        for (Provider provider : original) {
            Security.addProvider(provider);
        }
    }
}
