/*
 * Searches the given key stores in list order for the first key entry whose chain ends in a card
 * verifiable certificate issued by the given CVCA, and returns its private key with the chain
 * reversed into the order EACTACredentials keeps. A key store that throws is logged and skipped,
 * and the search goes on with the next one; null means that no store matched.
 */
package nl.galtatia.mrtd;

import java.security.KeyStore;
import java.security.PrivateKey;
import java.security.cert.Certificate;
import java.util.Enumeration;
import java.util.List;
import java.util.logging.Level;
import java.util.logging.Logger;

import org.jmrtd.cert.CVCPrincipal;
import org.jmrtd.cert.CardVerifiableCertificate;

/**
 * Finds EAC-TA credentials for a CVCA in key stores.
 */
public final class EACTACredentialLookup {

    private static final Logger LOGGER = Logger.getLogger("nl.galtatia.mrtd");

    private EACTACredentialLookup() {
    }

    /**
     * Looks for a key entry whose certificate chain ends in a certificate issued by the given
     * CVCA.
     *
     * @return the credentials, or null if no key store has them
     */
    public static EACTACredentials find(CVCPrincipal caReference, List<KeyStore> keyStores) {
        for (KeyStore keyStore : keyStores) {
            try {
                Enumeration<String> aliases = keyStore.aliases();
                while (aliases.hasMoreElements()) {
                    String alias = aliases.nextElement();
                    if (!keyStore.isKeyEntry(alias)) {
                        continue;
                    }
                    Certificate[] chain = keyStore.getCertificateChain(alias);
                    // Entries with no chain, or whose last certificate is not card verifiable,
                    // cannot be matched against a CVCA and are passed over.
                    if (chain == null || chain.length == 0 || !(chain[chain.length - 1] instanceof CardVerifiableCertificate)) {
                        continue;
                    }
                    CardVerifiableCertificate top = (CardVerifiableCertificate) chain[chain.length - 1];
                    // The top certificate's authority reference must equal the given CVCA
                    // principal for the entry to match.
                    if (!caReference.equals(top.getAuthorityReference())) {
                        continue;
                    }
                    // Key stores give the chain with the entry's own certificate first; reversing
                    // it puts the CVCA-issued certificate first, so a chain [A, B] becomes [B, A].
                    Certificate[] ordered = new Certificate[chain.length];
                    for (int i = 0; i < chain.length; i++) {
                        ordered[i] = chain[chain.length - 1 - i];
                    }
                    return new EACTACredentials((PrivateKey) keyStore.getKey(alias, "".toCharArray()), ordered);
                }
            } catch (Exception e) {
                LOGGER.log(Level.WARNING, "Could not search key store for EAC-TA credentials", e);
            }
        }
        return null;
    }
}
