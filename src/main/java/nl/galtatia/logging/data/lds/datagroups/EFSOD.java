package nl.galtatia.logging.data.lds.datagroups;

import java.io.Serializable;

import lombok.EqualsAndHashCode;
import lombok.Setter;
import lombok.ToString;

/**
 * EFSOD
 *
 * The document security object: the stored hash of each data group, the signature algorithms and
 * the document signing certificate. Hashes of data groups that were not read completely are left
 * out.
 */
@Setter
@EqualsAndHashCode
@ToString
public class EFSOD implements Serializable {

    private static final long serialVersionUID = 660148L;

    /**
     * Byte array representing the hash of DG1.
     */
    private byte[] dg1hash;

    /**
     * Byte array representing the hash of DG2.
     */
    private byte[] dg2hash;

    /**
     * Byte array representing the hash of DG3.
     */
    private byte[] dg3hash;

    /**
     * Byte array representing the hash of DG4.
     */
    private byte[] dg4hash;

    /**
     * Byte array representing the hash of DG5.
     */
    private byte[] dg5hash;

    /**
     * Byte array representing the hash of DG6.
     */
    private byte[] dg6hash;

    /**
     * Byte array representing the hash of DG7.
     */
    private byte[] dg7hash;

    /**
     * Byte array representing the hash of DG8.
     */
    private byte[] dg8hash;

    /**
     * Byte array representing the hash of DG9.
     */
    private byte[] dg9hash;

    /**
     * Byte array representing the hash of DG10.
     */
    private byte[] dg10hash;

    /**
     * Byte array representing the hash of DG11.
     */
    private byte[] dg11hash;

    /**
     * Byte array representing the hash of DG12.
     */
    private byte[] dg12hash;

    /**
     * Byte array representing the hash of DG13.
     */
    private byte[] dg13hash;

    /**
     * Byte array representing the hash of DG14.
     */
    private byte[] dg14hash;

    /**
     * Byte array representing the hash of DG15.
     */
    private byte[] dg15hash;

    /**
     * Byte array representing the hash of DG16.
     */
    private byte[] dg16hash;

    /**
     * String representing the digest algorithm of the data group hashes.
     */
    private String digestAlgorithm;

    /**
     * String representing the signature algorithm.
     */
    private String digestEncryptionAlgorithm;

    /**
     * Byte array representing the encoded document signing certificate.
     */
    private byte[] docSigningCertificate;

    /**
     * String representing why the document signing certificate is missing.
     */
    private String docSigningCertificateError;

    /**
     * Byte array representing the signature.
     */
    private byte[] encryptedDigest;

    /**
     * Byte array representing the encoded issuer of the document signing certificate.
     */
    private byte[] issuerX500Principal;

    /**
     * String representing the LDS version.
     */
    private String ldsVersion;

    /**
     * Byte array representing the file as read, kept only when every data group was read.
     */
    private byte[] rawData;

    /**
     * String representing the serial number of the document signing certificate.
     */
    private String serialNumber;

    /**
     * String representing the digest algorithm of the signer info.
     */
    private String signerInfoDigestAlgorithm;

    /**
     * String representing the Unicode version.
     */
    private String unicodeVersion;
}
