package nl.galtatia.logging.data;

import java.io.Serializable;
import java.util.Date;

import lombok.EqualsAndHashCode;
import lombok.ToString;

/**
 * Certificate
 *
 * The data of a certificate.
 */
@EqualsAndHashCode
@ToString
public class Certificate implements Serializable {

    /**
     * Changing this value breaks reading of instances serialized before.
     */
    private static final long serialVersionUID = 721300L;

    /**
     * String representing the class of the certificate.
     */
    private String className;

    /**
     * String representing the issuer's Distinguished Name.
     */
    private String issuerDN;

    /**
     * Date representing the NotAfter field in the certificate.
     */
    private Date notAfter;

    /**
     * Date representing the NotBefore field in the certificate.
     */
    private Date notBefore;

    /**
     * String representing the serial number of the certificate.
     */
    private String serialNumber;

    /**
     * String representing the certificate's signature algorithm.
     */
    private String signatureAlgorithm;

    /**
     * String representing the subject's Distinguished Name.
     */
    private String subjectDN;

    /**
     * Integer representing certificate version.
     */
    private Integer version;

    /**
     * Boolean flag indicating whether the certificate is an X.509 certificate.
     */
    private Boolean X509Certificate;

    /**
     * Fields are set only here, through of(). The class has no setters or getters, so values are
     * fixed after creation, apart from the two Date objects, which are stored as passed and stay
     * shared with the caller.
     */
    private Certificate(
            final String className,
            final String issuerDN,
            final Date notAfter,
            final Date notBefore,
            final String serialNumber,
            final String signatureAlgorithm,
            final String subjectDN,
            final Integer version,
            final Boolean X509Certificate
    ) {
        this.className = className;
        this.issuerDN = issuerDN;
        this.notAfter = notAfter;
        this.notBefore = notBefore;
        this.serialNumber = serialNumber;
        this.signatureAlgorithm = signatureAlgorithm;
        this.subjectDN = subjectDN;
        this.version = version;
        this.X509Certificate = X509Certificate;
    }

    /**
     * Every argument is taken as is, null included. No field is checked or derived.
     */
    public static Certificate of(
            final String className,
            final String issuerDN,
            final Date notAfter,
            final Date notBefore,
            final String serialNumber,
            final String signatureAlgorithm,
            final String subjectDN,
            final Integer version,
            final Boolean X509Certificate
    ) {
        return new Certificate(className, issuerDN, notAfter, notBefore, serialNumber, signatureAlgorithm, subjectDN, version, X509Certificate);
    }
}
