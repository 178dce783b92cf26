/*
 * Plugs a certificate store into the Java security framework. Once this provider is registered or
 * passed in, CertStore.getInstance with this type and a TrustedCertStore as parameters builds the
 * SPI below. That SPI then serves the store's certificates to selectors and answers every CRL
 * query with nothing.
 */
package nl.galtatia.nfcjmrtd.utils;

import java.security.InvalidAlgorithmParameterException;
import java.security.Provider;
import java.security.cert.CRL;
import java.security.cert.CRLSelector;
import java.security.cert.CertSelector;
import java.security.cert.CertStoreParameters;
import java.security.cert.CertStoreSpi;
import java.security.cert.Certificate;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.List;

import nl.galtatia.cert.TrustedCertStore;

/**
 * Security provider with the CertStore type "TrustedCertStore", which serves the certificates of
 * a {@link TrustedCertStore} (given as the CertStore parameters) to certificate selectors.
 */
public class CertStoreProvider extends Provider {

    private static final long serialVersionUID = 1L;

    public static final String NAME = "ReadIDCertStore";
    public static final String CERT_STORE_TYPE = "TrustedCertStore";

    public CertStoreProvider() {
        super(NAME, "1.0", "CertStore over trusted CSCA certificate stores");
        // The framework finds the store class by the key "CertStore.<type>" and creates it by
        // reflection with its CertStoreParameters constructor, so the class must stay public and
        // static with that constructor.
        put("CertStore." + CERT_STORE_TYPE, TrustedCertStoreSpi.class.getName());
    }

    public static class TrustedCertStoreSpi extends CertStoreSpi {

        private final List<? extends Certificate> certificates;

        public TrustedCertStoreSpi(CertStoreParameters params) throws InvalidAlgorithmParameterException {
            super(params);
            // Any other parameter type is refused, so getInstance fails with this exception rather
            // than creating a store without certificates.
            if (!(params instanceof TrustedCertStore)) {
                throw new InvalidAlgorithmParameterException("Expected TrustedCertStore parameters");
            }
            this.certificates = ((TrustedCertStore) params).getCertificates();
        }

        @Override
        public Collection<? extends Certificate> engineGetCertificates(CertSelector selector) {
            List<Certificate> result = new ArrayList<>();
            for (Certificate certificate : certificates) {
                // A null selector matches every certificate; each call builds a new list in the
                // store's order.
                if (selector == null || selector.match(certificate)) {
                    result.add(certificate);
                }
            }
            return result;
        }

        @Override
        public Collection<? extends CRL> engineGetCRLs(CRLSelector selector) {
            // This store holds no revocation lists.
            return Collections.emptyList();
        }
    }
}
