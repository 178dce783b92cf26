package nl.galtatia.cert;

import androidx.annotation.Keep;

import java.io.Serializable;
import java.security.cert.CertStoreParameters;
import java.security.cert.X509Certificate;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

/**
 * A named set of trusted CSCA certificates, the roots of trust for document signer certificates.
 * It is also the parameter object of the "TrustedCertStore" CertStore type that
 * {@link nl.galtatia.nfcjmrtd.utils.CertStoreProvider} registers.
 */
@Keep
public class TrustedCertStore implements CertStoreParameters, Serializable {

    private static final long serialVersionUID = 1L;

    private final String name;
    private final List<X509Certificate> certificates;

    public TrustedCertStore(String name, List<X509Certificate> certificates) {
        this.name = name;
        this.certificates = Collections.unmodifiableList(new ArrayList<>(certificates));
    }

    public String getName() {
        return name;
    }

    public List<X509Certificate> getCertificates() {
        return certificates;
    }

    @Override
    public Object clone() {
        return this;
    }

    @Override
    public String toString() {
        return "TrustedCertStore [" + name + ", " + certificates.size() + " certificates]";
    }
}
