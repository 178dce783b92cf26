package nl.galtatia.mrtd.model;

import net.sf.scuba.smartcards.ResponseAPDU;

import org.jmrtd.protocol.EACCAResult;

import java.io.Serializable;
import java.math.BigInteger;
import java.security.PrivateKey;
import java.security.PublicKey;

/**
 * Outcome of EAC Chip Authentication: the chip key used, the terminal's ephemeral key pair (the
 * private key only when it was generated locally), the protocol OID and the chip's encrypted
 * response to the challenge, if one was sent.
 */
public class CAResult implements Serializable {

    private static final long serialVersionUID = 1L;

    private final BigInteger keyId;
    private final PublicKey pcdPublicKey;
    private final PrivateKey pcdPrivateKey;
    private final String oid;
    private final ResponseAPDU encryptedResponse;

    /**
     * From a plain jmrtd Chip Authentication; the keys are taken from the jmrtd result.
     */
    public CAResult(EACCAResult eaccaResult, String oid, ResponseAPDU encryptedResponse) {
        this(eaccaResult.getKeyId(), eaccaResult.getPCDPublicKey(), eaccaResult.getPCDPrivateKey(), oid, encryptedResponse);
    }

    public CAResult(BigInteger keyId, PublicKey pcdPublicKey, PrivateKey pcdPrivateKey, String oid, ResponseAPDU encryptedResponse) {
        this.keyId = keyId;
        this.pcdPublicKey = pcdPublicKey;
        this.pcdPrivateKey = pcdPrivateKey;
        this.oid = oid;
        this.encryptedResponse = encryptedResponse;
    }

    public BigInteger getKeyId() {
        return keyId;
    }

    public PublicKey getPcdPublicKey() {
        return pcdPublicKey;
    }

    public PrivateKey getPcdPrivateKey() {
        return pcdPrivateKey;
    }

    public String getOid() {
        return oid;
    }

    public ResponseAPDU getEncryptedResponse() {
        return encryptedResponse;
    }
}
