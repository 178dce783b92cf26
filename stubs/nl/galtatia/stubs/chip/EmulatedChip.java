/*
 * Stand-in for the contactless chip of an identity document (a device that cannot be had here):
 * an ISO/IEC 7816-4 card answering the APDUs of an ICAO 9303 / ISO 18013-3 reader, with Basic
 * Access Control (BAC, or BAP for driving licences) and 3DES secure messaging, a file system of
 * transparent EFs and Active Authentication. Subclasses fill in the files.
 */
package nl.galtatia.stubs.chip;

import java.io.ByteArrayOutputStream;
import java.math.BigInteger;
import java.security.GeneralSecurityException;
import java.security.KeyPair;
import java.security.KeyPairGenerator;
import java.security.MessageDigest;
import java.security.PublicKey;
import java.security.SecureRandom;
import java.security.interfaces.RSAPrivateKey;
import java.util.Arrays;
import java.util.Collections;
import java.util.HashMap;
import java.util.Map;

import javax.crypto.Cipher;
import javax.crypto.Mac;
import javax.crypto.SecretKey;
import javax.crypto.spec.IvParameterSpec;

import net.sf.scuba.smartcards.APDUEvent;
import net.sf.scuba.smartcards.CardService;
import net.sf.scuba.smartcards.CardServiceException;
import net.sf.scuba.smartcards.CommandAPDU;
import net.sf.scuba.smartcards.ResponseAPDU;

import org.jmrtd.Util;

/**
 * A scuba {@link CardService} that is itself the chip: {@link #transmit} (or {@link #transceive}
 * for raw bytes, as an Android IsoDep passes them) answers each command APDU as the chip would.
 */
public abstract class EmulatedChip extends CardService {

    static final int SW_OK = 0x9000;
    static final int SW_WRONG_LENGTH = 0x6700;
    static final int SW_SECURITY_STATUS_NOT_SATISFIED = 0x6982;
    static final int SW_SM_DATA_OBJECTS_MISSING = 0x6987;
    static final int SW_SM_DATA_OBJECTS_INCORRECT = 0x6988;
    static final int SW_CONDITIONS_NOT_SATISFIED = 0x6985;
    static final int SW_FILE_NOT_FOUND = 0x6A82;
    static final int SW_WRONG_P1P2 = 0x6B00;
    static final int SW_INS_NOT_SUPPORTED = 0x6D00;
    static final int SW_AUTHENTICATION_FAILED = 0x6300;

    private static final byte[] MF_FID = { 0x3F, 0x00 };
    private static final IvParameterSpec ZERO_IV = new IvParameterSpec(new byte[8]);

    private final byte[] applicationId;
    /** Files under the master file: none, so EF.CardAccess is absent (no PACE). */
    private final Map<Short, byte[]> masterFiles = Collections.emptyMap();
    /** Files of the document application. */
    private final Map<Short, byte[]> applicationFiles = new HashMap<>();
    private final SecureRandom random = new SecureRandom();

    private byte[] accessKeySeed;
    private RSAPrivateKey activeAuthenticationKey;

    private boolean open;
    private int apduCount;
    private boolean applicationSelected;
    private byte[] selectedFile;
    private byte[] challenge;
    private SecretKey sessionEncKey;
    private SecretKey sessionMacKey;
    private long ssc;

    protected EmulatedChip(byte[] applicationId) {
        this.applicationId = applicationId.clone();
    }

    /** Sets the BAC/BAP key seed (16 bytes) from which the chip derives its document basic access keys. */
    protected void setAccessKeySeed(byte[] keySeed) {
        this.accessKeySeed = keySeed.clone();
    }

    /** Sets the private key used to answer INTERNAL AUTHENTICATE (Active Authentication). */
    protected void setActiveAuthenticationKey(RSAPrivateKey key) {
        this.activeAuthenticationKey = key;
    }

    /**
     * Makes a new RSA 1024 key pair for Active Authentication, keeps its private key to answer
     * INTERNAL AUTHENTICATE and returns its public key (for DG15, or DG13 of a driving licence).
     */
    protected PublicKey newActiveAuthenticationKey() throws GeneralSecurityException {
        // The key is always RSA with a 1024-bit modulus and is generated anew for each chip built.
        // A real chip keeps one key for its lifetime, so tests cannot compare the key across two
        // instances of the same document.
        KeyPairGenerator generator = KeyPairGenerator.getInstance("RSA");
        generator.initialize(1024);
        KeyPair keyPair = generator.generateKeyPair();
        setActiveAuthenticationKey((RSAPrivateKey) keyPair.getPrivate());
        return keyPair.getPublic();
    }

    /** Puts a file in the document application. */
    protected void putFile(short fid, byte[] content) {
        applicationFiles.put(fid, content.clone());
    }

    /** Returns the content of a file of the document application, or null. */
    protected byte[] getFile(short fid) {
        byte[] content = applicationFiles.get(fid);
        return content == null ? null : content.clone();
    }

    /** Forgets the session, as when the chip leaves and re-enters the field. */
    public synchronized void reset() {
        applicationSelected = false;
        selectedFile = null;
        challenge = null;
        endSecureMessaging();
    }

    @Override
    public synchronized void open() {
        if (!open) {
            reset();
        }
        open = true;
    }

    @Override
    public synchronized boolean isOpen() {
        return open;
    }

    @Override
    public synchronized void close() {
        open = false;
    }

    @Override
    public byte[] getATR() {
        // Every emulated chip gives this same fixed ATR, whatever its files. A real card's ATR
        // comes from the card that is connected.
        return new byte[] { 0x3B, (byte) 0x80, (byte) 0x80, 0x01, 0x01 };
    }

    @Override
    public boolean isConnectionLost(Exception e) {
        return !open;
    }

    @Override
    public ResponseAPDU transmit(CommandAPDU command) throws CardServiceException {
        if (!open) {
            throw new CardServiceException("Not connected");
        }
        ResponseAPDU response = new ResponseAPDU(transceive(command.getBytes()));
        notifyExchangedAPDU(new APDUEvent(this, "EMULATED", ++apduCount, command, response));
        return response;
    }

    /**
     * Processes one raw command APDU and returns the raw response APDU (data and status word).
     *
     * @param commandBytes the command APDU
     * @return the response APDU
     */
    public synchronized byte[] transceive(byte[] commandBytes) {
        CommandAPDU command;
        try {
            command = new CommandAPDU(commandBytes);
        } catch (IllegalArgumentException e) {
            return sw(SW_WRONG_LENGTH);
        }
        boolean secured = (command.getCLA() & 0x0C) == 0x0C;
        if (sessionEncKey == null) {
            return secured ? sw(SW_CONDITIONS_NOT_SATISFIED) : process(command, false);
        }
        if (!secured) {
            // A plain command ends the secure channel.
            endSecureMessaging();
            return sw(SW_SECURITY_STATUS_NOT_SATISFIED);
        }
        try {
            CommandAPDU plain = unwrapCommand(command);
            if (plain == null) {
                endSecureMessaging();
                return sw(SW_SM_DATA_OBJECTS_INCORRECT);
            }
            byte[] response = process(plain, true);
            return sessionEncKey == null ? response : wrapResponse(response);
        } catch (GeneralSecurityException | RuntimeException e) {
            endSecureMessaging();
            return sw(SW_SM_DATA_OBJECTS_MISSING);
        }
    }

    private byte[] process(CommandAPDU command, boolean secured) {
        switch (command.getINS()) {
            case 0xA4:
                return select(command, secured);
            case 0xB0:
            case 0xB1:
                return readBinary(command, secured);
            case 0x84:
                return getChallenge(command);
            case 0x82:
                return externalAuthenticate(command);
            case 0x88:
                return internalAuthenticate(command, secured);
            // Only SELECT, READ BINARY, GET CHALLENGE, EXTERNAL AUTHENTICATE and INTERNAL
            // AUTHENTICATE are answered. Any other instruction, such as the MANAGE SECURITY
            // ENVIRONMENT and GENERAL AUTHENTICATE commands that a real chip with PACE or Chip
            // Authentication accepts, gives 6D00 here.
            default:
                return sw(SW_INS_NOT_SUPPORTED);
        }
    }

    private byte[] select(CommandAPDU command, boolean secured) {
        byte[] data = command.getData();
        switch (command.getP1()) {
            case 0x04:
                if (!Arrays.equals(data, applicationId)) {
                    return sw(SW_FILE_NOT_FOUND);
                }
                applicationSelected = true;
                selectedFile = null;
                return sw(SW_OK);
            case 0x00:
                if (data.length == 0 || Arrays.equals(data, MF_FID)) {
                    applicationSelected = false;
                    selectedFile = null;
                    return sw(SW_OK);
                }
                return selectFile(data, command.getP2(), secured);
            case 0x02:
                return selectFile(data, command.getP2(), secured);
            default:
                return sw(SW_WRONG_P1P2);
        }
    }

    private byte[] selectFile(byte[] fid, int p2, boolean secured) {
        if (fid.length != 2) {
            return sw(SW_WRONG_LENGTH);
        }
        if (applicationSelected && !secured) {
            return sw(SW_SECURITY_STATUS_NOT_SATISFIED);
        }
        byte[] file = lookUp((short) (((fid[0] & 0xFF) << 8) | (fid[1] & 0xFF)));
        if (file == null) {
            return sw(SW_FILE_NOT_FOUND);
        }
        selectedFile = file;
        if ((p2 & 0x0C) == 0x0C) {
            return sw(SW_OK);
        }
        // File control parameters: file size and file identifier.
        byte[] fcp = { 0x62, 0x08, (byte) 0x80, 0x02, (byte) (file.length >> 8), (byte) file.length,
                (byte) 0x83, 0x02, fid[0], fid[1] };
        return response(fcp, SW_OK);
    }

    private byte[] lookUp(short fid) {
        return applicationSelected ? applicationFiles.get(fid) : masterFiles.get(fid);
    }

    private byte[] lookUpShortFileIdentifier(int sfi) {
        for (Map.Entry<Short, byte[]> entry : (applicationSelected ? applicationFiles : masterFiles).entrySet()) {
            if ((entry.getKey() & 0x1F) == sfi) {
                return entry.getValue();
            }
        }
        return null;
    }

    private byte[] readBinary(CommandAPDU command, boolean secured) {
        if (applicationSelected && !secured) {
            return sw(SW_SECURITY_STATUS_NOT_SATISFIED);
        }
        int offset;
        if (command.getINS() == 0xB1) {
            byte[] data = command.getData();
            if (data.length < 3 || data[0] != 0x54 || data[1] != data.length - 2) {
                return sw(SW_WRONG_LENGTH);
            }
            offset = new BigInteger(1, Arrays.copyOfRange(data, 2, data.length)).intValue();
        } else if ((command.getP1() & 0x80) != 0) {
            // Short file identifier in P1, offset in P2.
            byte[] file = lookUpShortFileIdentifier(command.getP1() & 0x1F);
            if (file == null) {
                return sw(SW_FILE_NOT_FOUND);
            }
            selectedFile = file;
            offset = command.getP2();
        } else {
            offset = ((command.getP1() & 0x7F) << 8) | command.getP2();
        }
        if (selectedFile == null) {
            return sw(SW_CONDITIONS_NOT_SATISFIED);
        }
        if (offset > selectedFile.length) {
            return sw(SW_WRONG_P1P2);
        }
        int length = Math.min(command.getNe(), selectedFile.length - offset);
        byte[] content = Arrays.copyOfRange(selectedFile, offset, offset + length);
        if (command.getINS() == 0xB1) {
            content = tlv(0x53, content);
        }
        return response(content, SW_OK);
    }

    private byte[] getChallenge(CommandAPDU command) {
        if (command.getNe() != 8) {
            return sw(SW_WRONG_LENGTH);
        }
        challenge = new byte[8];
        random.nextBytes(challenge);
        return response(challenge, SW_OK);
    }

    /**
     * Mutual authentication of BAC (ICAO 9303-11 4.3, the same for BAP): checks the terminal's
     * cryptogram with the document basic access keys and answers with the chip's, then starts
     * secure messaging with the session keys derived from both key halves.
     */
    private byte[] externalAuthenticate(CommandAPDU command) {
        byte[] data = command.getData();
        byte[] rndIC = challenge;
        if (accessKeySeed == null || rndIC == null) {
            return sw(SW_CONDITIONS_NOT_SATISFIED);
        }
        if (data.length != 40) {
            return sw(SW_WRONG_LENGTH);
        }
        try {
            SecretKey kEnc = Util.deriveKey(accessKeySeed, Util.ENC_MODE);
            SecretKey kMac = Util.deriveKey(accessKeySeed, Util.MAC_MODE);
            byte[] eIFD = Arrays.copyOf(data, 32);
            byte[] mIFD = Arrays.copyOfRange(data, 32, 40);
            if (!MessageDigest.isEqual(mac(kMac, Util.pad(eIFD, 8)), mIFD)) {
                return sw(SW_AUTHENTICATION_FAILED);
            }
            byte[] s = crypt(Cipher.DECRYPT_MODE, kEnc, eIFD);
            byte[] rndIFD = Arrays.copyOf(s, 8);
            if (!Arrays.equals(Arrays.copyOfRange(s, 8, 16), rndIC)) {
                return sw(SW_AUTHENTICATION_FAILED);
            }
            challenge = null;
            byte[] kIFD = Arrays.copyOfRange(s, 16, 32);
            byte[] kIC = new byte[16];
            random.nextBytes(kIC);
            byte[] r = concat(rndIC, rndIFD, kIC);
            byte[] eIC = crypt(Cipher.ENCRYPT_MODE, kEnc, r);
            byte[] mIC = mac(kMac, Util.pad(eIC, 8));

            byte[] sessionSeed = new byte[16];
            for (int i = 0; i < 16; i++) {
                sessionSeed[i] = (byte) (kIFD[i] ^ kIC[i]);
            }
            sessionEncKey = Util.deriveKey(sessionSeed, Util.ENC_MODE);
            sessionMacKey = Util.deriveKey(sessionSeed, Util.MAC_MODE);
            ssc = new BigInteger(1, concat(Arrays.copyOfRange(rndIC, 4, 8), Arrays.copyOfRange(rndIFD, 4, 8))).longValue();
            return response(concat(eIC, mIC), SW_OK);
        } catch (GeneralSecurityException e) {
            return sw(SW_AUTHENTICATION_FAILED);
        }
    }

    /**
     * Active Authentication (ICAO 9303-11 6.1): signs the terminal's challenge with ISO/IEC 9796-2
     * digital signature scheme 1 (partial message recovery, SHA-1), the challenge being the
     * non-recoverable part.
     */
    private byte[] internalAuthenticate(CommandAPDU command, boolean secured) {
        if (activeAuthenticationKey == null) {
            return sw(SW_INS_NOT_SUPPORTED);
        }
        if (!secured) {
            return sw(SW_SECURITY_STATUS_NOT_SATISFIED);
        }
        byte[] m2 = command.getData();
        if (m2.length != 8) {
            return sw(SW_WRONG_LENGTH);
        }
        try {
            int k = (activeAuthenticationKey.getModulus().bitLength() + 7) / 8;
            byte[] m1 = new byte[k - 20 - 2];
            random.nextBytes(m1);
            byte[] hash = MessageDigest.getInstance("SHA-1").digest(concat(m1, m2));
            byte[] f = concat(new byte[] { 0x6A }, m1, hash, new byte[] { (byte) 0xBC });
            Cipher rsa = Cipher.getInstance("RSA/ECB/NoPadding");
            rsa.init(Cipher.ENCRYPT_MODE, activeAuthenticationKey);
            byte[] signature = rsa.doFinal(f);
            return response(Util.i2os(new BigInteger(1, signature), k), SW_OK);
        } catch (GeneralSecurityException e) {
            return sw(SW_CONDITIONS_NOT_SATISFIED);
        }
    }

    /** Checks the MAC of a secured command and returns the plain command, or null on a wrong MAC. */
    private CommandAPDU unwrapCommand(CommandAPDU command) throws GeneralSecurityException {
        byte[] data = command.getData();
        byte[] cryptogram = null;
        boolean paddingIndicator = false;
        byte[] le = null;
        byte[] mac = null;
        int macInputEnd = 0;
        int i = 0;
        while (i < data.length) {
            int tag = data[i++] & 0xFF;
            int length = data[i++] & 0xFF;
            if (length == 0x81) {
                length = data[i++] & 0xFF;
            } else if (length == 0x82) {
                length = ((data[i] & 0xFF) << 8) | (data[i + 1] & 0xFF);
                i += 2;
            }
            byte[] value = Arrays.copyOfRange(data, i, i + length);
            if (tag == 0x8E) {
                mac = value;
                macInputEnd = i - 2;
            } else if (tag == 0x87) {
                paddingIndicator = true;
                cryptogram = Arrays.copyOfRange(value, 1, value.length);
            } else if (tag == 0x85) {
                cryptogram = value;
            } else if (tag == 0x97) {
                le = value;
            }
            i += length;
        }
        if (mac == null) {
            return null;
        }
        ssc++;
        byte[] header = { (byte) command.getCLA(), (byte) command.getINS(), (byte) command.getP1(), (byte) command.getP2() };
        byte[] macInput = concat(encodedSsc(), Util.pad(header, 8), Arrays.copyOf(data, macInputEnd));
        if (!MessageDigest.isEqual(mac(sessionMacKey, Util.pad(macInput, 8)), mac)) {
            return null;
        }
        byte[] plainData = new byte[0];
        if (cryptogram != null) {
            plainData = crypt(Cipher.DECRYPT_MODE, sessionEncKey, cryptogram);
            if (paddingIndicator) {
                plainData = Util.unpad(plainData);
            }
        }
        int ne = 0;
        if (le != null) {
            ne = new BigInteger(1, le).intValue();
            if (ne == 0) {
                ne = le.length == 1 ? 256 : 65536;
            }
        }
        int cla = command.getCLA() & ~0x0C;
        if (ne == 0) {
            return plainData.length == 0 ? new CommandAPDU(cla, command.getINS(), command.getP1(), command.getP2())
                    : new CommandAPDU(cla, command.getINS(), command.getP1(), command.getP2(), plainData);
        }
        return plainData.length == 0 ? new CommandAPDU(cla, command.getINS(), command.getP1(), command.getP2(), ne)
                : new CommandAPDU(cla, command.getINS(), command.getP1(), command.getP2(), plainData, ne);
    }

    /** Protects a response: DO'87' (encrypted data), DO'99' (status word), DO'8E' (MAC). */
    private byte[] wrapResponse(byte[] plainResponse) throws GeneralSecurityException {
        int n = plainResponse.length;
        byte[] data = Arrays.copyOf(plainResponse, n - 2);
        byte[] status = Arrays.copyOfRange(plainResponse, n - 2, n);
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        if (data.length > 0) {
            byte[] cryptogram = crypt(Cipher.ENCRYPT_MODE, sessionEncKey, Util.pad(data, 8));
            out.writeBytes(tlv(0x87, concat(new byte[] { 0x01 }, cryptogram)));
        }
        out.writeBytes(tlv(0x99, status));
        ssc++;
        byte[] mac = mac(sessionMacKey, Util.pad(concat(encodedSsc(), out.toByteArray()), 8));
        out.writeBytes(tlv(0x8E, mac));
        out.writeBytes(status);
        return out.toByteArray();
    }

    private void endSecureMessaging() {
        sessionEncKey = null;
        sessionMacKey = null;
        ssc = 0;
    }

    private byte[] encodedSsc() {
        byte[] result = new byte[8];
        for (int i = 0; i < 8; i++) {
            result[i] = (byte) (ssc >>> (56 - 8 * i));
        }
        return result;
    }

    private static byte[] crypt(int mode, SecretKey key, byte[] input) throws GeneralSecurityException {
        Cipher cipher = Util.getCipher("DESede/CBC/NoPadding");
        cipher.init(mode, key, ZERO_IV);
        return cipher.doFinal(input);
    }

    private static byte[] mac(SecretKey key, byte[] paddedInput) throws GeneralSecurityException {
        Mac mac = Util.getMac("ISO9797Alg3Mac", key);
        return mac.doFinal(paddedInput);
    }

    static byte[] tlv(int tag, byte[] value) {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        if (tag > 0xFF) {
            out.write(tag >> 8);
        }
        out.write(tag);
        if (value.length < 0x80) {
            out.write(value.length);
        } else if (value.length < 0x100) {
            out.write(0x81);
            out.write(value.length);
        } else {
            out.write(0x82);
            out.write(value.length >> 8);
            out.write(value.length);
        }
        out.writeBytes(value);
        return out.toByteArray();
    }

    static byte[] concat(byte[]... parts) {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        for (byte[] part : parts) {
            out.writeBytes(part);
        }
        return out.toByteArray();
    }

    private static byte[] response(byte[] data, int sw) {
        return concat(data, sw(sw));
    }

    private static byte[] sw(int sw) {
        return new byte[] { (byte) (sw >> 8), (byte) sw };
    }
}
