/*
 * Drives an EU driving licence chip through jMRTD's protocol classes. One CardService backs every
 * APDU sender and the file system. The shared state is the secure messaging wrapper: doBAC and
 * doEACCA each install the wrapper their protocol returns through setWrapper, which also hands it
 * to the file system, so later file reads and authentications run under it. The usual order is
 * open, sendSelectApplet(false), doBAC with a BAPKey, then getInputStream reads, with doEACCA and
 * doAA after BAC. The PACE and Terminal Authentication methods always throw.
 */
package nl.galtatia.euedl.service;

import java.math.BigInteger;
import java.security.GeneralSecurityException;
import java.security.PrivateKey;
import java.security.PublicKey;
import java.security.spec.AlgorithmParameterSpec;
import java.util.Collection;
import java.util.List;

import javax.crypto.SecretKey;

import net.sf.scuba.smartcards.APDUListener;
import net.sf.scuba.smartcards.CardFileInputStream;
import net.sf.scuba.smartcards.CardService;
import net.sf.scuba.smartcards.CardServiceException;
import net.sf.scuba.smartcards.CommandAPDU;
import net.sf.scuba.smartcards.ResponseAPDU;

import org.jmrtd.AbstractMRTDCardService;
import org.jmrtd.AccessKeySpec;
import org.jmrtd.DefaultFileSystem;
import org.jmrtd.cert.CVCPrincipal;
import org.jmrtd.cert.CardVerifiableCertificate;
import org.jmrtd.protocol.AAAPDUSender;
import org.jmrtd.protocol.AAProtocol;
import org.jmrtd.protocol.AAResult;
import org.jmrtd.protocol.BACAPDUSender;
import org.jmrtd.protocol.BACProtocol;
import org.jmrtd.protocol.BACResult;
import org.jmrtd.protocol.EACCAAPDUSender;
import org.jmrtd.protocol.EACCAProtocol;
import org.jmrtd.protocol.EACCAResult;
import org.jmrtd.protocol.EACTAResult;
import org.jmrtd.protocol.PACEResult;
import org.jmrtd.protocol.ReadBinaryAPDUSender;
import org.jmrtd.protocol.SecureMessagingWrapper;

/**
 * Card service for an EU driving licence (ISO/IEC 18013-3): selects the eDL application, does
 * BAP (the BAC protocol with a {@link BAPKey}), reads files and does Active and Chip
 * Authentication. PACE and Terminal Authentication are not supported.
 */
public class DrivingLicenseService extends AbstractMRTDCardService {

    /** The eDL application identifier. */
    private static final byte[] APPLET_AID = { (byte) 0xA0, 0x00, 0x00, 0x02, 0x48, 0x02, 0x00 };

    /**
     * The single card connection; open, isOpen, close, transmit, getATR and the listener methods
     * all pass straight to it.
     */
    private final CardService service;
    private final int maxTranceiveLength;
    private final int maxBlockSize;
    private final boolean shouldCheckMAC;
    private final BACAPDUSender bacSender;
    private final ReadBinaryAPDUSender readBinarySender;
    private final AAAPDUSender aaSender;
    private final EACCAAPDUSender eacCASender;
    private final DefaultFileSystem fileSystem;
    /**
     * Null until doBAC or doEACCA succeeds, and set back to null by close. It is not final because
     * each authentication replaces it.
     */
    private SecureMessagingWrapper wrapper;

    /**
     * @param service the underlying (unopened) card service
     * @param maxTranceiveLength the largest APDU exchange
     * @param maxBlockSize the largest READ BINARY block
     * @param isSFIEnabled whether files are read by short file identifier
     * @param shouldCheckMAC whether secure messaging response MACs are checked
     * @throws CardServiceException when the service cannot be used
     */
    public DrivingLicenseService(CardService service, int maxTranceiveLength, int maxBlockSize,
                                 boolean isSFIEnabled, boolean shouldCheckMAC) throws CardServiceException {
        // Fails early, so none of the senders below is built on a null service.
        if (service == null) {
            throw new CardServiceException("No card service");
        }
        this.service = service;
        this.maxTranceiveLength = maxTranceiveLength;
        this.maxBlockSize = maxBlockSize;
        this.shouldCheckMAC = shouldCheckMAC;
        this.bacSender = new BACAPDUSender(service);
        this.readBinarySender = new ReadBinaryAPDUSender(service);
        this.aaSender = new AAAPDUSender(service);
        this.eacCASender = new EACCAAPDUSender(service);
        // The file system reads through readBinarySender, and therefore through the same card. It
        // has no secure messaging until setWrapper gives it a wrapper.
        this.fileSystem = new DefaultFileSystem(readBinarySender, isSFIEnabled);
    }

    @Override
    public void open() throws CardServiceException {
        if (!service.isOpen()) {
            service.open();
        }
    }

    @Override
    public boolean isOpen() {
        return service.isOpen();
    }

    @Override
    public void sendSelectApplet(boolean hasPACESucceeded) throws CardServiceException {
        // With false, the applet is selected without secure messaging, as is needed before BAC.
        // With true, the current wrapper is used, which is null if no authentication has run.
        readBinarySender.sendSelectApplet(hasPACESucceeded ? wrapper : null, APPLET_AID);
    }

    @Override
    public void sendSelectMF() throws CardServiceException {
        readBinarySender.sendSelectMF();
    }

    @Override
    public synchronized BACResult doBAC(AccessKeySpec accessKey) throws CardServiceException {
        // Builds a new BACProtocol for each call. The MRZ-based key goes in as an AccessKeySpec,
        // and the resulting wrapper replaces any earlier one, in the file system as well.
        BACResult result = new BACProtocol(bacSender, maxTranceiveLength, shouldCheckMAC).doBAC(accessKey);
        setWrapper(result.getWrapper());
        return result;
    }

    @Override
    public synchronized BACResult doBAC(SecretKey kEnc, SecretKey kMac) throws CardServiceException, GeneralSecurityException {
        // Takes already derived encryption and MAC keys instead of an access key, and installs the
        // resulting wrapper the same way.
        BACResult result = new BACProtocol(bacSender, maxTranceiveLength, shouldCheckMAC).doBAC(kEnc, kMac);
        setWrapper(result.getWrapper());
        return result;
    }

    @Override
    public PACEResult doPACE(AccessKeySpec keySpec, String oid, AlgorithmParameterSpec params, BigInteger parameterId) throws CardServiceException {
        throw new CardServiceException("PACE is not supported for driving licences");
    }

    @Override
    public AAResult doAA(PublicKey publicKey, String digestAlgorithm, String signatureAlgorithm, byte[] challenge) throws CardServiceException {
        // Runs under the current wrapper and leaves it unchanged, so a call after BAC sends the
        // challenge through secure messaging.
        return new AAProtocol(aaSender, wrapper).doAA(publicKey, digestAlgorithm, signatureAlgorithm, challenge);
    }

    @Override
    public synchronized EACCAResult doEACCA(BigInteger keyId, String oid, String publicKeyOID, PublicKey publicKey) throws CardServiceException {
        // Starts from the current wrapper and replaces it with the one Chip Authentication
        // returns, so reads after this call use the new session keys.
        EACCAResult result = new EACCAProtocol(eacCASender, wrapper, maxTranceiveLength, shouldCheckMAC).doCA(keyId, oid, publicKeyOID, publicKey);
        setWrapper(result.getWrapper());
        return result;
    }

    @Override
    public EACTAResult doEACTA(CVCPrincipal caReference, List<CardVerifiableCertificate> terminalCertificates, PrivateKey terminalKey,
                               String taAlg, EACCAResult chipAuthenticationResult, String documentNumber) throws CardServiceException {
        throw new CardServiceException("Terminal Authentication is not supported for driving licences");
    }

    @Override
    public EACTAResult doEACTA(CVCPrincipal caReference, List<CardVerifiableCertificate> terminalCertificates, PrivateKey terminalKey,
                               String taAlg, EACCAResult chipAuthenticationResult, PACEResult paceResult) throws CardServiceException {
        throw new CardServiceException("Terminal Authentication is not supported for driving licences");
    }

    @Override
    public SecureMessagingWrapper getWrapper() {
        return wrapper;
    }

    @Override
    public int getMaxReadBinaryLength() {
        return fileSystem.getMaxReadBinaryLength();
    }

    @Override
    public synchronized CardFileInputStream getInputStream(short fid) throws CardServiceException {
        // Uses the block size given to the constructor.
        return getInputStream(fid, maxBlockSize);
    }

    @Override
    public synchronized CardFileInputStream getInputStream(short fid, int maxBlockSize) throws CardServiceException {
        // Holding the file system's lock keeps another caller from selecting a different file
        // between selectFile and the creation of the stream.
        synchronized (fileSystem) {
            fileSystem.selectFile(fid);
            return new CardFileInputStream(maxBlockSize, fileSystem);
        }
    }

    @Override
    public ResponseAPDU transmit(CommandAPDU commandAPDU) throws CardServiceException {
        return service.transmit(commandAPDU);
    }

    @Override
    public byte[] getATR() throws CardServiceException {
        return service.getATR();
    }

    @Override
    public void close() {
        service.close();
        // Drops the session wrapper, so getWrapper returns null once the connection is closed.
        wrapper = null;
    }

    @Override
    public boolean isConnectionLost(Exception e) {
        return service.isConnectionLost(e);
    }

    @Override
    public void addAPDUListener(APDUListener listener) {
        service.addAPDUListener(listener);
    }

    @Override
    public void removeAPDUListener(APDUListener listener) {
        service.removeAPDUListener(listener);
    }

    @Override
    public Collection<APDUListener> getAPDUListeners() {
        return service.getAPDUListeners();
    }

    private void setWrapper(SecureMessagingWrapper wrapper) {
        // Both must change together: the field serves doAA, doEACCA and sendSelectApplet, while
        // the file system uses its own copy for READ BINARY.
        this.wrapper = wrapper;
        fileSystem.setWrapper(wrapper);
    }
}
