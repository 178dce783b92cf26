package nl.galtatia.mrtd;

import java.math.BigInteger;
import java.security.GeneralSecurityException;
import java.security.KeyPair;
import java.security.KeyPairGenerator;
import java.security.PrivateKey;
import java.security.PublicKey;
import java.security.interfaces.ECPublicKey;
import java.util.Collection;

import javax.crypto.interfaces.DHPublicKey;

import net.sf.scuba.smartcards.CardServiceException;
import net.sf.scuba.smartcards.CommandAPDU;
import net.sf.scuba.smartcards.ResponseAPDU;

import org.bouncycastle.jce.provider.BouncyCastleProvider;
import org.jmrtd.AbstractMRTDCardService;
import org.jmrtd.lds.ChipAuthenticationInfo;
import org.jmrtd.lds.ChipAuthenticationPublicKeyInfo;
import org.jmrtd.lds.SecurityInfo;
import org.jmrtd.protocol.EACCAAPDUSender;
import org.jmrtd.protocol.EACCAProtocol;
import org.jmrtd.protocol.SecureMessagingWrapper;

/**
 * EAC Chip Authentication in which the reader never holds the session keys: it sends the
 * terminal's ephemeral public key under the current secure messaging, then passes the key
 * holder's pre-wrapped challenge command to the chip and hands back the chip's still wrapped
 * answer. Whoever holds the ephemeral private key can check that answer.
 */
public class BlindedCAProtocol {

    /** The command wrapped as challenge by {@link #generateParameters}: GET CHALLENGE for 8 bytes. */
    static final CommandAPDU LOCAL_CHALLENGE_COMMAND = new CommandAPDU(0x00, 0x84, 0x00, 0x00, 8);

    private final AbstractMRTDCardService service;
    private final EACCAAPDUSender sender;
    private final SecureMessagingWrapper wrapper;

    public BlindedCAProtocol(AbstractMRTDCardService service, EACCAAPDUSender sender, SecureMessagingWrapper wrapper) {
        this.service = service;
        this.sender = sender;
        this.wrapper = wrapper;
    }

    /**
     * Runs the key agreement with the given ephemeral key and sends the challenge.
     *
     * @return the chip's answer to the challenge, wrapped under the new session keys
     */
    public ResponseAPDU doBlindedCA(BlindedCAParameters parameters) throws CardServiceException {
        EACCAProtocol.sendPublicKey(sender, wrapper, parameters.getOid(), parameters.getKeyId(), parameters.getEphemeralPublicKey());
        return service.transmit(new CommandAPDU(parameters.getChallenge()));
    }

    /**
     * Makes the parameters locally, for when no outside key holder is used: an ephemeral key pair on
     * the chip key's domain parameters, and GET CHALLENGE wrapped under the session keys that CA
     * with that key pair will give.
     */
    public static CAParameters generateParameters(Collection<SecurityInfo> securityInfos,
                                                  ReaderConfig.SymmetricCipherPreferredOrder cipherOrder,
                                                  ReaderConfig.AgreementTypePreferredOrder agreementTypeOrder) throws Exception {
        ChipAuthenticationInfo caInfo = SecurityInfoUtil.getPreferredChipAuthenticationInfo(securityInfos, cipherOrder, agreementTypeOrder);
        if (caInfo == null) {
            throw new IllegalArgumentException("No chip authentication info");
        }
        BigInteger keyId = caInfo.getKeyId();
        ChipAuthenticationPublicKeyInfo keyInfo = SecurityInfoUtil.getChipAuthenticationPublicKeyInfo(keyId, securityInfos);
        if (keyInfo == null) {
            throw new IllegalArgumentException("No chip authentication public key for key id " + keyId);
        }
        String oid = caInfo.getObjectIdentifier();
        PublicKey chipPublicKey = keyInfo.getSubjectPublicKey();
        KeyPair ephemeral = generateKeyPair(chipPublicKey);
        SecureMessagingWrapper caWrapper = createWrapper(oid, chipPublicKey, ephemeral.getPrivate());
        byte[] challenge = caWrapper.wrap(LOCAL_CHALLENGE_COMMAND).getBytes();
        BlindedCAParameters parameters = new BlindedCAParameters(keyId, oid, ephemeral.getPublic().getEncoded(), challenge);
        return new CAParameters(parameters, ephemeral.getPrivate());
    }

    /**
     * The secure messaging wrapper (send sequence counter 0) that CA with these keys sets up.
     */
    static SecureMessagingWrapper createWrapper(String oid, PublicKey chipPublicKey, PrivateKey ephemeralPrivateKey) throws GeneralSecurityException {
        byte[] sharedSecret = EACCAProtocol.computeSharedSecret(ChipAuthenticationInfo.toKeyAgreementAlgorithm(oid), chipPublicKey, ephemeralPrivateKey);
        return EACCAProtocol.restartSecureMessaging(ChipAuthenticationInfo.toCipherAlgorithm(oid), sharedSecret, 256, true);
    }

    private static KeyPair generateKeyPair(PublicKey chipPublicKey) throws GeneralSecurityException {
        BouncyCastleProvider provider = new BouncyCastleProvider();
        if (chipPublicKey instanceof ECPublicKey) {
            KeyPairGenerator generator = KeyPairGenerator.getInstance("EC", provider);
            generator.initialize(((ECPublicKey) chipPublicKey).getParams());
            return generator.generateKeyPair();
        } else if (chipPublicKey instanceof DHPublicKey) {
            KeyPairGenerator generator = KeyPairGenerator.getInstance("DH", provider);
            generator.initialize(((DHPublicKey) chipPublicKey).getParams());
            return generator.generateKeyPair();
        }
        throw new GeneralSecurityException("Unsupported chip authentication key " + chipPublicKey.getAlgorithm());
    }

    public static class CAParameters {
        private final BlindedCAParameters blindedCAParameters;
        private final PrivateKey ephemeralPrivateKey;

        CAParameters(BlindedCAParameters blindedCAParameters, PrivateKey ephemeralPrivateKey) {
            this.blindedCAParameters = blindedCAParameters;
            this.ephemeralPrivateKey = ephemeralPrivateKey;
        }

        public BlindedCAParameters getBlindedCAParameters() {
            return blindedCAParameters;
        }

        public PrivateKey getEphemeralPrivateKey() {
            return ephemeralPrivateKey;
        }
    }
}
