/*
 * Drives one complete read of an eMRTD chip. It first runs access control (PACE, with BAC or BAP
 * as fallback), then reads EF.COM, EF.SOd and DG14, and can run early Chip Authentication and
 * Terminal Authentication. It then buffers the allowed data groups and runs Active Authentication
 * and late Chip Authentication before handing everything to an MRTDVerifier. Results leave only
 * through MRTDCallback calls: each phase gets a start and a finished event, and onDocumentFinished
 * fires from a final block. One volatile ReaderStatus is shared by all steps; recordException
 * advances it, most steps check shouldStopReading before touching the card, and cancel can change
 * it from another thread. A stack of StepTracker objects mirrors the nesting of phases, and an
 * APDU listener feeds every exchanged APDU to all trackers on that stack.
 */
package nl.galtatia.mrtd;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.math.BigInteger;
import java.security.KeyStore;
import java.security.PrivateKey;
import java.security.PublicKey;
import java.security.SecureRandom;
import java.security.cert.Certificate;
import java.util.ArrayList;
import java.util.Collection;
import java.util.List;
import java.util.Map;
import java.util.Random;
import java.util.Stack;
import java.util.TreeMap;
import java.util.logging.Level;
import java.util.logging.Logger;

import net.sf.scuba.smartcards.APDUEvent;
import net.sf.scuba.smartcards.APDUListener;
import net.sf.scuba.smartcards.CardFileInputStream;
import net.sf.scuba.smartcards.CardService;
import net.sf.scuba.smartcards.CardServiceException;
import net.sf.scuba.smartcards.ResponseAPDU;
import net.sf.scuba.util.Hex;

import nl.galtatia.euedl.service.BAPKeySpec;
import nl.galtatia.mrtd.model.AAConfig;
import nl.galtatia.mrtd.model.AccessControlStatus;
import nl.galtatia.mrtd.model.AccessControlType;
import nl.galtatia.mrtd.model.ActiveAuthenticationResult;
import nl.galtatia.mrtd.model.CAResult;
import nl.galtatia.mrtd.model.DocumentType;
import nl.galtatia.mrtd.model.VerificationStatus;

import org.jmrtd.AbstractMRTDCardService;
import org.jmrtd.AccessKeySpec;
import org.jmrtd.BACKeySpec;
import org.jmrtd.PACEKeySpec;
import org.jmrtd.PassportService;
import org.jmrtd.cert.CVCPrincipal;
import org.jmrtd.cert.CardVerifiableCertificate;
import org.jmrtd.lds.CVCAFile;
import org.jmrtd.lds.CardAccessFile;
import org.jmrtd.lds.CardSecurityFile;
import org.jmrtd.lds.ChipAuthenticationInfo;
import org.jmrtd.lds.ChipAuthenticationPublicKeyInfo;
import org.jmrtd.lds.PACEInfo;
import org.jmrtd.lds.SODFile;
import org.jmrtd.lds.SecurityInfo;
import org.jmrtd.lds.icao.DG14File;
import org.jmrtd.protocol.BACResult;
import org.jmrtd.protocol.EACCAAPDUSender;
import org.jmrtd.protocol.EACCAResult;
import org.jmrtd.protocol.EACTAResult;
import org.jmrtd.protocol.PACECAMResult;
import org.jmrtd.protocol.PACEResult;

/**
 * Utility class for reading and verifying MRTD's using callback functions to
 * report result. High level wrapper around methods in {@link CardService}.
 *
 */
public class MRTDReader
{
    /**
     * Shared logger under the "nl.galtatia" name; warnings are also passed on to exceptionLogger
     * in most failure paths.
     */
    private static final Logger LOG = Logger.getLogger("nl.galtatia");

    /**
     * Set anew by each read; every phase event of that read goes to it.
     */
    private MRTDCallback callback;
    /**
     * Service for the current read, as returned by CardServiceUtil.getService rather than the
     * caller's own object. recordException asks it whether an exception means the connection was
     * lost, so it must be set before any failure is recorded.
     */
    private AbstractMRTDCardService cardService;

    /**
     * Internal listener created once by getApduListener and reused for every later read; it is
     * registered on each read's card service next to the caller's listener.
     */
    private APDUListener apduListener;
    /**
     * Shared by every step and changed from other threads by cancel, hence volatile. A read may
     * only start in INIT, and the final block of read always puts it back there.
     */
    private volatile ReaderStatus status = ReaderStatus.INIT.withReason(ReaderStatus.ReasonCode.FINE);
    private ExceptionLogger exceptionLogger;
    /**
     * Copied into a new list, so later changes to the caller's collection do not reach Terminal
     * Authentication. When this is null or empty, EAC-TA is never attempted.
     */
    private List<KeyStore> keyStores;
    /**
     * Source of the 8-byte Active Authentication challenge when the configuration supplies none.
     */
    private Random random;
    private MRTDVerifier mrtdVerifier;
    private FeatureDetector featureDetector;
    /**
     * One StepTracker per open phase, outermost at the bottom. Each push is paired with a pop that
     * builds the tracker into the ExtendedReaderStatus passed to that phase's finished callback.
     */
    private Stack<StepTracker> statusStack;

    /**
     * Constructs a new reader with the given verifier and logger. Other
     * arguments are set to reasonable defaults.
     *
     * @param verifier MRTD verifier
     * @param logger the (optional) logger to be used
     */
    public MRTDReader(MRTDVerifier verifier, ExceptionLogger logger)
    {
        // Delegates with no key stores and no random source, so Terminal Authentication is never
        // tried and a new SecureRandom is created.
        this(verifier, null, null, logger);
    }

    /**
     * Constructs a new reader with the given arguments. Arguments not given
     * (i.e. <code>null</code>) will be set to reasonable defaults.
     *
     * @param verifier the MRTD verifier to be used
     * @param keyStores keystores holding the EAC-TA credentials (can be <code>null</code>)
     * @param random the source used for sources of randomness
     * @param logger the (optional) logger to be used
     */
    public MRTDReader(MRTDVerifier verifier, Collection<KeyStore> keyStores, Random random, ExceptionLogger logger)
    {
        // A null logger is replaced by ExceptionLoggerAdapter, so later code calls exceptionLogger
        // without null checks.
        this.exceptionLogger = logger != null ? logger : new ExceptionLoggerAdapter();
        this.keyStores = keyStores == null ? null : new ArrayList<>(keyStores);
        this.random = random == null ? new SecureRandom() : random;
        this.mrtdVerifier = VerifierFactory.getVerifier(verifier);
        this.featureDetector = new FeatureDetector();
        this.statusStack = new Stack<>();
    }

    /**
     * Reads and verifies MRTD data on a card. Will open a connection to
     * card service if it is not open yet.
     *
     * @param cardService the card service to use to communicate with the chip
     * @param keySpec key for Access Control before we start, should contain
     *                the MRZ information or CAN
     * @param readerConfig reader configuration
     * @param globalVerifierConfig configuration used for doing global verification
     * @param listener the raw APDU listener
     * @param callback the reader callback
     *
     * @see #read(CardService, AccessKeySpec, ReaderConfig, VerifierConfig, APDUListener, MRTDCallback, EACCACallbacks)
     */
    public void read(CardService cardService, AccessKeySpec keySpec, ReaderConfig readerConfig, VerifierConfig globalVerifierConfig, APDUListener listener, MRTDCallback callback) {
        // Same as the full variant with no EAC-CA callbacks, so DG14 is not handed to anyone and
        // late Chip Authentication generates its own parameters.
        read(cardService, keySpec, readerConfig, globalVerifierConfig, listener, callback, null);
    }

    /**
     * Reads and verifies MRTD data on a card. Will open a connection to
     * card service if it is not open yet.
     *
     * @param cardService the card service to use to communicate with the chip
     * @param keySpec key for Access Control before we start, should contain
     *                the MRZ informaton or CAN
     * @param readerConfig reader configuration
     * @param globalVerifierConfig configuration used for doing global verification
     * @param listener the raw APDU listener
     * @param callback the reader callback
     * @param eaccaCallbacks (optional) EAC-CA callbacks
     */
    public void read(CardService cardService, AccessKeySpec keySpec, ReaderConfig readerConfig,
                     VerifierConfig globalVerifierConfig, APDUListener listener,
                     MRTDCallback callback, EACCACallbacks eaccaCallbacks)
    {
        // Rejects overlapping reads on one reader; the status returns to INIT only in the final
        // block of a previous read.
        if (status != ReaderStatus.INIT) {
            throw new IllegalStateException("Cannot start a new read while state is " + status);
        }
        if (readerConfig == null || globalVerifierConfig == null) {
            throw new IllegalArgumentException("Cannot read when config not set");
        }
        if (callback == null) {
            throw new IllegalArgumentException("Cannot read when callback not set");
        }

        // Process-wide BouncyCastle setting that lets ASN.1 integers with redundant leading bytes
        // be parsed instead of rejected; it stays set after the read ends.
        System.setProperty("org.bouncycastle.asn1.allow_unsafe_integer", "true");

        // Leaves INIT before anything else, so a second call is rejected and cancel has a running
        // state to act on.
        status = ReaderStatus.READING.withReason(ReaderStatus.ReasonCode.FINE);

        this.callback = callback;
        // Everything below, including recordException, uses the service CardServiceUtil derives
        // from the caller's service and the reader configuration.
        this.cardService = CardServiceUtil.getService(cardService, readerConfig);
        // The caller's listener is added first, then the internal listener that feeds the step
        // trackers.
        this.cardService.addAPDUListener(listener);
        this.apduListener = getApduListener();
        this.cardService.addAPDUListener(apduListener);

        // The builders collect verdicts step by step. They are built for callbacks at several
        // points and once more in the final block.
        AccessControlStatusBuilder accessControlStatusBuilder = new AccessControlStatusBuilder()
                .withAccessKey(keySpec);
        VerificationStatusBuilder verificationStatusBuilder = new VerificationStatusBuilder();
        // TreeMap keyed by data group number, so the map handed to callbacks is ordered by number.
        Map<Integer, InterpretedBytes<Object>> dataGroups = new TreeMap<>();

        DocumentType documentType = readerConfig.getDocumentType();
        try {
            // Outermost tracker for the whole document, popped in the final block for
            // onDocumentFinished.
            statusStack.push(new StepTracker());
            this.callback.onDocumentStart(documentType);
            // Can leave status FAILED_FATAL, for example when BAC is denied or the applet cannot
            // be selected. In that case everything up to the final block is skipped.
            performAccessControl(this.cardService, keySpec, readerConfig, accessControlStatusBuilder, verificationStatusBuilder);

            if (status.shouldStopReading()) {
                // Do nothing
            } else {
                InterpretedBytes<Object> comFileIB = null;
                try {
                    // Problems with EF.COM are not fatal: the exception is only recorded, and
                    // comFileIB may stay null or uninterpreted.
                    comFileIB = CardServiceUtil.getCOMFile(documentType,this.cardService);
                    // An uninterpreted EF.COM is turned into an exception so it follows the same
                    // recording path as a read failure.
                    if (comFileIB.getInterpretedObject() == null) {
                        throw new NullPointerException("Interpreted object was null");
                    }

                } catch (Exception e) {
                    recordException(e);
                    LOG.log(Level.WARNING, "Unexpected exception reading EF.COM", e);
                    exceptionLogger.log(Level.WARNING, e);
                }

                InterpretedBytes<SODFile> sodFileIB = null;
                try {
                    // Unlike EF.COM, failing to read or parse EF.SOd ends the read, because its
                    // data group list decides what is read next.
                    sodFileIB = CardServiceUtil.getSODFile(documentType,this.cardService);
                    if (sodFileIB.getInterpretedObject() == null) {
                        throw new NullPointerException("Interpreted security object was null");
                    }

                } catch (Exception e) {
                    recordException(e);
                    // The check keeps an earlier fatal reason, such as TAG_LOST set by
                    // recordException, from being overwritten with COULD_NOT_READ_SOD.
                    if (status == ReaderStatus.FAILED_FATAL) {
                        // Already fatal, nothing more to record
                    } else {
                        status = ReaderStatus.FAILED_FATAL.withReason(ReaderStatus.ReasonCode.COULD_NOT_READ_SOD);
                        LOG.log(Level.WARNING, "Unexpected exception reading EF.SOd", e);
                        exceptionLogger.log(Level.WARNING, e);
                    }
                }

                // #1: Get Datagroup List from EF.COM
                // #2: Get Datagroup List from EF.SOd
                // #3: Validate that #1 and #2 are the same

                //#2: Get Datagroup List from EF.SOd
                List<Integer> sodGroups = new ArrayList<>();
                // The data groups named in EF.SOd drive reading; EF.COM's list is used only for
                // the comparison below.
                if (sodFileIB != null && sodFileIB.getInterpretedObject() != null) {

                    sodGroups.addAll(CardServiceUtil.getDGList(sodFileIB.getInterpretedObject()));
                } else {
                    LOG.warning("Could not interpret EF.SOd");
                    // Without EF.SOd, the hash, document signer and country signer checks cannot
                    // be made, so all three are marked failed.
                    verificationStatusBuilder
                            .withHT(VerificationStatus.Verdict.PRESENT_FAILED, VerificationStatus.ReasonCode.READ_ERROR_CONFIGURATION_FAILURE, null)
                            .withDS(VerificationStatus.Verdict.PRESENT_FAILED, VerificationStatus.ReasonCode.READ_ERROR_CONFIGURATION_FAILURE)
                            .withCS(VerificationStatus.Verdict.PRESENT_FAILED, VerificationStatus.ReasonCode.READ_ERROR_CONFIGURATION_FAILURE, null);
                    status = ReaderStatus.FAILED_FATAL.withReason(ReaderStatus.ReasonCode.COULD_NOT_READ_SOD);
                }

                if (status.shouldStopReading()) {
                    //do nothing
                } else {
                    //#1: Get Datagroup List from EF.COM
                    List<Integer> comGroups = new ArrayList<>(16);
                    // Left empty when EF.COM could not be interpreted.
                    if (comFileIB != null && comFileIB.getInterpretedObject() != null) {

                        comGroups.addAll(CardServiceUtil.getDGList(documentType, comFileIB.getInterpretedObject()));
                    } else {
                        LOG.info("Could not interpret EF.COM");
                    }

                    // List equality is order-sensitive, and a mismatch is only logged; reading
                    // continues with the EF.SOd list. An uninterpreted EF.COM gives an empty list,
                    // so this warning then appears whenever EF.SOd lists any group.
                    if (!sodGroups.equals(comGroups)) {
                        LOG.warning("Datagroup list reported in document index is different from datagroup list reported in security object, " +
                                "document index is reporting " + comGroups + ", " +
                                "security object is reporting " + sodGroups);
                    }

                    // Which DG to read
                    List<Integer> allowedDgList, unprotectedDgList, protectedDgList;
                    // The EF.SOd list is filtered by the configured allowed files, then split into
                    // groups read directly and groups added to the read list only after Terminal
                    // Authentication.
                    allowedDgList = (CardServiceUtil.getOnlyAllowedDGs(documentType, sodGroups, readerConfig.getAllowedFileList()));
                    unprotectedDgList = CardServiceUtil.getUnprotectedDataGroupNumbers(documentType,allowedDgList);
                    protectedDgList = CardServiceUtil.getProtectedDataGroupNumbers(documentType, allowedDgList);

                    // Get DG14
                    List<SecurityInfo> securityInfos = new ArrayList<>();
                    // DG14 is read ahead of the other groups because its security infos drive
                    // feature detection, early Chip Authentication and Terminal Authentication.
                    if (unprotectedDgList.contains(14)) {
                        CardFileInputStream dg14InputStream;
                        dg14InputStream = CardServiceUtil.getInputStream(this.cardService, CardServiceUtil.lookupFIDByDataGroupNumber(documentType,14), PassportService.DEFAULT_MAX_BLOCKSIZE, status);
                        int dg14Length = dg14InputStream.getLength();
                        // Progress reporting is off here, so only readBytes is used. The dg14Length
                        // values given as chunk size, DG length and total length have no effect.
                        byte[] dg14Bytes = readWithProgress(14, dg14InputStream, false, dg14Length, dg14Length, 0, dg14Length);
                        // Raw bytes are stored first with no interpretation, so they stay
                        // available even if parsing below fails; the later put replaces this
                        // entry.
                        dataGroups.put(14, new InterpretedBytes<>(dg14Bytes,null));
                        if (dg14Bytes != null) {
                            try {
                                // The callback sees the raw DG14 before parsing. Anything it
                                // throws, even an Error, is logged and reading goes on.
                                if (eaccaCallbacks != null) {
                                    try {
                                        eaccaCallbacks.handleDG14(dg14Bytes);
                                    } catch (Throwable t) {
                                        LOG.log(Level.WARNING, "Unexpected exception in EAC-CA callback", t);
                                        exceptionLogger.log(Level.WARNING, t);
                                    }
                                }
                                DG14File dg14File = new DG14File(new ByteArrayInputStream(dg14Bytes));
                                dataGroups.put(14, new InterpretedBytes<>(dg14Bytes,dg14File));
                                // These security infos are used later for Chip Authentication,
                                // Terminal Authentication and the Active Authentication
                                // configuration.
                                securityInfos.addAll(dg14File.getSecurityInfos());
                            } catch (Exception ex) {
                                recordException(ex);
                                LOG.log(Level.WARNING, "Unexpected exception reading EF.DG14", ex);
                                exceptionLogger.log(Level.WARNING, ex);
                            }
                        }
                    }

                    if (status.shouldStopReading()) {
                        // Do nothing
                    } else {
                        // Detect the access control features offered by the document
                        this.featureDetector.detectAccessControlFeatures(documentType, sodGroups, securityInfos, accessControlStatusBuilder);

                        // Execute EAC-CA, if requested - but as early as possible in the process!
                        EACCAResult earlyEaccaResult = null;
                        // Early Chip Authentication runs before Terminal Authentication because
                        // doEACTA takes its result. When early mode is off, Chip Authentication
                        // runs later in performActiveAndChipAuthentication instead.
                        if (readerConfig.isEACCAEnabled() && readerConfig.doEarlyEACCA()) {
                            earlyEaccaResult = performChipAuthentication(this.cardService, readerConfig, securityInfos, verificationStatusBuilder);
                            // Any null return counts as a failure here and overwrites whatever
                            // verdict performChipAuthentication recorded itself.
                            if (earlyEaccaResult == null) {
                                verificationStatusBuilder.withEACCA(VerificationStatus.Verdict.PRESENT_FAILED, VerificationStatus.ReasonCode.UNEXPECTED_EXCEPTION_FAILURE, null);
                            } else {
                                // A result only means the protocol ran; the verifier judges it
                                // later, hence PRESENT_NOT_CHECKED.
                                verificationStatusBuilder.withEACCA(VerificationStatus.Verdict.PRESENT_NOT_CHECKED, VerificationStatus.ReasonCode.UNKNOWN, new CAResult(earlyEaccaResult, null, null));
                            }
                        }

                        //... EAC-TA
                        if (DocumentType.ICAO_MRTD.equals(documentType)) {
                            if (accessControlStatusBuilder.isEACTAPresent() && keyStores != null && !keyStores.isEmpty()) {
                                if (readerConfig.isEACTAEnabled()) {
                                    performTerminalAuthentication(keySpec, earlyEaccaResult, securityInfos, accessControlStatusBuilder);
                                    // Protected groups join the read list whenever Terminal
                                    // Authentication was attempted, whatever its outcome; their
                                    // reads then succeed or fail at the card.
                                    unprotectedDgList.addAll(protectedDgList);
                                }
                            }
                        }

                        ExtendedReaderStatus statusCheckPoint;
                        Map<Integer, CardFileInputStream> inputStreams;
                        Map<Integer, Integer> dgLengths;
                        int ldsLength;
                        byte[] comBytes, sodBytes;
                        SODFile sodFile;
                        Object comObject;
                        AccessControlStatus accessControlStatus;
                        VerificationStatus verificationStatus;

                        // Tracker for the preparation step, popped below into the checkpoint
                        // handed to onLDSStart.
                        statusStack.push(new StepTracker());

                        // Groups whose stream could not be opened are simply missing from the
                        // returned map.
                        inputStreams = openDataGroupStreams(documentType, this.cardService, readerConfig.getMaxBufferBlockSize(), unprotectedDgList);

                        dgLengths = CardServiceUtil.getDataGroupLengths(inputStreams);
                        // The total from the per-group lengths is passed to readDataGroups as the
                        // overall size for progress reporting.
                        ldsLength = CardServiceUtil.getLDSLength(dgLengths);
                        comBytes = comFileIB == null ? null : comFileIB.getRawBytes();
                        comObject = comFileIB == null ? null : comFileIB.getInterpretedObject();
                        sodBytes = sodFileIB == null ? null : sodFileIB.getRawBytes();
                        sodFile = sodFileIB == null ? null : sodFileIB.getInterpretedObject();

                        // Verification features are judged from the groups whose streams actually
                        // opened, not from the EF.SOd list alone.
                        featureDetector.detectVerificationFeatures(documentType, sodGroups, inputStreams.keySet(), securityInfos, verificationStatusBuilder);
                        // The preparation tracker is closed and a fresh one opened at once, so the
                        // buffering phase counts its APDUs separately; the new tracker is closed
                        // in the finally block below.
                        statusCheckPoint = statusStack.pop().withStatus(status).build();
                        statusStack.push(new StepTracker());
                        accessControlStatus = accessControlStatusBuilder.build();
                        verificationStatus = verificationStatusBuilder.build();

                        callback.onLDSStart(sodGroups, dgLengths, ldsLength,
                                comBytes, comObject, sodBytes, sodFile,
                                accessControlStatus, verificationStatus, statusCheckPoint);
                        try {
                            // readDataGroup handles failures of a single group itself, so an
                            // exception here comes from outside one group and is treated as fatal.
                            readDataGroups(readerConfig, unprotectedDgList, ldsLength, inputStreams, dataGroups);
                        } catch (Exception e) {
                            recordException(e);
                            if (status != ReaderStatus.FAILED_FATAL) {
                                status = ReaderStatus.FAILED_FATAL.withReason(ReaderStatus.ReasonCode.UNKNOWN);
                                LOG.log(Level.WARNING, "Unexpected exception during buffering", e);
                                exceptionLogger.log(Level.WARNING, e);
                            }
                        } finally {
                            // A recoverable failure is reset to READING with reason FINE before
                            // reporting, so the next phase starts clean. The switch shows that
                            // ReaderStatus is an enum.
                            switch (status) {
                                case FAILED_CAN_CONTINUE:
                                    status = ReaderStatus.READING.withReason(ReaderStatus.ReasonCode.FINE);
                                    break;
                            }
                            ExtendedReaderStatus reportedStatus = statusStack.pop().withStatus(status).build();
                            this.callback.onLDSFinished(dataGroups, reportedStatus);
                        }

                        statusStack.push(new StepTracker());
                        // AA and late EAC-CA are skipped when status says to stop, but the
                        // verifier still runs on whatever was read.
                        this.callback.onVerificationStart();
                        try {
                            performActiveAndChipAuthentication(readerConfig, dataGroups, securityInfos, verificationStatusBuilder, eaccaCallbacks, exceptionLogger);
                            ActiveAuthenticationResult aaStatus = verificationStatusBuilder.getAAResult();
                            CAResult eaccaResult = verificationStatusBuilder.getEACCAResult();

                            // The verifier takes the data groups as plain bytes, converted from
                            // the interpreted map.
                            Map convertedInterestingDataGroups = InterpreterUtil.toDataGroupBytes(dataGroups);

                            VerificationStatus verifierResult = mrtdVerifier.verify(documentType, globalVerifierConfig, comObject, convertedInterestingDataGroups, sodFile, aaStatus, eaccaResult);
                            // The verifier's result replaces the builder, so the AA and EAC-CA
                            // verdicts gathered so far survive only as the verifier reports them.
                            // If verify throws, the unverified builder is reported instead.
                            verificationStatusBuilder = new VerificationStatusBuilder(verifierResult);
                        } catch (Exception e) {
                            recordException(e);
                            if (status != ReaderStatus.FAILED_FATAL) {
                                status = ReaderStatus.FAILED_FATAL.withReason(ReaderStatus.ReasonCode.UNKNOWN);
                                LOG.log(Level.WARNING, "Unexpected exception during verification", e);
                                exceptionLogger.log(Level.WARNING, e);
                            }
                        } finally {
                            switch (status) {
                                case FAILED_CAN_CONTINUE:
                                    status = ReaderStatus.READING.withReason(ReaderStatus.ReasonCode.FINE);
                                    break;
                            }
                            ExtendedReaderStatus verificationCheckPoint = statusStack.pop().withStatus(status).build();
                            this.callback.onVerificationFinished(verificationStatusBuilder.build(), verificationCheckPoint);
                        }
                    }
                }
            }
        } catch (Exception e) {
            // Catches anything the phases above did not, including an unsupported key type in BAC,
            // and makes the read fatal unless it already is.
            recordException(e);
            if (status != ReaderStatus.FAILED_FATAL) {
                status = ReaderStatus.FAILED_FATAL.withReason(ReaderStatus.ReasonCode.UNKNOWN);
                LOG.log(Level.WARNING, "Unexpected exception", e);
                exceptionLogger.log(Level.WARNING, e);
            }
        } finally {
            // Runs on every path, so onDocumentFinished fires once per read with whatever verdicts
            // and groups were gathered.
            AccessControlStatus accessControlStatus = accessControlStatusBuilder.build();
            VerificationStatus verificationStatus = verificationStatusBuilder.build();
            ExtendedReaderStatus reportedStatus = statusStack.pop().withStatus(status).build();
            this.callback.onDocumentFinished(documentType, dataGroups, accessControlStatus, verificationStatus, reportedStatus);
            // Reset without a reason, so the reader can start a new read.
            status = ReaderStatus.INIT;
        }
    }

    /**
     * Synchronized, so it cannot interleave with the PACE info lookup in performAccessControl. The
     * reading thread sees the new state through the volatile field.
     */
    public synchronized void cancel() {
        this.status = ReaderStatus.nextStateAfterCancel(this.status);
    }

    /**
     * This returns null when interrupted, when no security infos or no chip authentication info
     * are given, when no public key matches the chosen keyId, or when doEACCA throws.
     */
    private EACCAResult performChipAuthentication(AbstractMRTDCardService service, ReaderConfig readerConfig, Collection<SecurityInfo> securityInfos, VerificationStatusBuilder verificationStatusBuilder) {

        if (status.shouldStopReading()) {
            LOG.info("Not trying Chip Authentication, interrupted");
            return null;
        }
        if (securityInfos == null) {
            LOG.warning("Not executing Chip Authentication, unable to get security infos");
            return null;
        }
        // Chooses among the chip authentication infos using the configured cipher and
        // agreement-type preference orders.
        ChipAuthenticationInfo chipAuthenticationInfo =
                SecurityInfoUtil.getPreferredChipAuthenticationInfo(securityInfos, readerConfig.getEACCASymmetricCipherPreferredOrderOrder(), readerConfig.getEACCAAgreementTypePreferredOrder());
        if (chipAuthenticationInfo == null) {
            LOG.warning("Not executing Chip Authentication, no chip authentication info found");
            return null;
        }

        BigInteger keyId = chipAuthenticationInfo.getKeyId();
        // The public key info must carry the same key id as the chosen info. A missing match marks
        // EAC-CA failed, and the caller then overwrites that verdict with its own failure verdict.
        ChipAuthenticationPublicKeyInfo chipAuthenticationPublicKeyInfo = SecurityInfoUtil.getChipAuthenticationPublicKeyInfo(keyId, securityInfos);
        if (chipAuthenticationPublicKeyInfo == null) {
            LOG.warning("Could not get chip authentication public key info corresponding to keyId " + keyId);
            verificationStatusBuilder.withEACCA(VerificationStatus.Verdict.PRESENT_FAILED, VerificationStatus.ReasonCode.UNEXPECTED_EXCEPTION_FAILURE, null);
            return null;
        }
        String oid = chipAuthenticationInfo.getObjectIdentifier();
        String publicKeyOID = chipAuthenticationPublicKeyInfo.getObjectIdentifier();
        PublicKey publicKey = chipAuthenticationPublicKeyInfo.getSubjectPublicKey();

        try {
            // A failure here is recorded but not fatal by itself, unless recordException finds
            // that the connection was lost.
            return service.doEACCA(keyId, oid, publicKeyOID, publicKey);
        } catch (Exception e) {
            LOG.log(Level.WARNING, "Exception during chip authentication, continuing", e);
            recordException(e);
            exceptionLogger.log(Level.WARNING, e);
            verificationStatusBuilder.withEACCA(VerificationStatus.Verdict.PRESENT_FAILED, VerificationStatus.ReasonCode.UNKNOWN, null);
        }

        return null;
    }

    /**
     * Opens inputstreams for all required DGs in MRTD
     *
     * @param service the service to use for communication
     * @param maxBlockSize the max blocksize
     * @param allowedDgFidList allowed datagroups
     * @return map with datagroup number as key and inputstream as value
     */
    private Map<Integer, CardFileInputStream> openDataGroupStreams(
            DocumentType documentType, AbstractMRTDCardService service,
            int maxBlockSize, List<Integer> allowedDgFidList)
    {
        // TreeMap, so the streams come out ordered by group number.
        Map<Integer, CardFileInputStream> inputStreams = new TreeMap<>();
        for (int dgNumber : allowedDgFidList) {
            try {
                // Each stream is opened with the configured maximum block size. A failure for one
                // group is recorded, and the loop moves on to the next.
                CardFileInputStream inputStream = CardServiceUtil.getInputStream(service, CardServiceUtil.lookupFIDByDataGroupNumber(documentType,dgNumber), maxBlockSize, status);
                if (inputStream != null) {
                    inputStreams.put(dgNumber, inputStream);
                }
            } catch (Exception e) {
                recordException(e);
                LOG.log(Level.WARNING, "Exception while inspecting EF.DG" + dgNumber, e);
                exceptionLogger.log(Level.WARNING, e);
            }
        }
        return inputStreams;
    }

    /**
     * Reads all DG's read from MRTD
     *
     * @param readerConfig readerConfig includes size of blocks
     * @param allowedDataGroups List of allowed datagroup files
     * @param inputStreamSizeForRead InputStreamSize for reading. Provides indication to the CallBack
     * @param inputStreams InputStreams mapped to their datagroup number
     * @param dataGroups Datagroups object to save all read datagroups in
     */
    private void readDataGroups(ReaderConfig readerConfig, List<Integer> allowedDataGroups, int inputStreamSizeForRead,  Map<Integer, CardFileInputStream> inputStreams, Map<Integer, InterpretedBytes<Object>> dataGroups) {
        // Clears a recoverable failure left by earlier steps, so the first group starts in
        // READING.
        switch (status) {
            case FAILED_CAN_CONTINUE:
                status = ReaderStatus.READING.withReason(ReaderStatus.ReasonCode.FINE);
                break;
        }
        // Groups are read in list order: unprotected ones first, then any protected ones added
        // after Terminal Authentication. A group without a stream gets null here and fails on its
        // own.
        for (int dgNumber : allowedDataGroups) {
            readDataGroup(readerConfig.getDocumentType(), dgNumber, inputStreamSizeForRead, readerConfig.getProgressReportingChunkSize(), inputStreams.get(dgNumber), dataGroups);
        }
    }

    /**
     * Read a single DataGroup from MRTD
     *
     * @param documentType TravelDocumentType of CardService
     * @param dgNumber datagroup to be read
     * @param inputStreamSizeForRead  The size for read. Will be used as indication to CallBack
     * @param chunkSize blocksize for reading
     * @param fileInputStream FileInputStream of datagroup (file)
     * @param dataGroups Current Datagroups where result should be added to
     * @return interpretedBytes for bytes read
     */
    private InterpretedBytes<Object> readDataGroup(DocumentType documentType, int dgNumber, int inputStreamSizeForRead, int chunkSize, CardFileInputStream fileInputStream, Map<Integer, InterpretedBytes<Object>> dataGroups) {
        byte[] rawBytes = null;
        Object interpretation = null;
        InterpretedBytes<Object> interpretedBytes = null;
        try {
            // Each group gets its own tracker, popped in the finally block for onDGFinished.
            statusStack.push(new StepTracker());
            this.callback.onDGStart(dgNumber);
            // A group already in the map, such as DG14 read early, is reported from the stored
            // entry without reading the card again.
            if(dataGroups.containsKey(dgNumber)) {
                interpretedBytes = dataGroups.get(dgNumber);
                rawBytes = interpretedBytes.getRawBytes();
                interpretation = interpretedBytes.getInterpretedObject();
            } else if (fileInputStream == null) {
                // A missing stream becomes an exception, so the group is still reported through
                // onDGFinished, with null bytes.
                throw new IllegalArgumentException("Inputstream was null, datagroup " + dgNumber + " could not be read");
            } else {
                int dgLength = fileInputStream.getLength();
                // Progress is reported only for groups CardServiceUtil selects. The offset starts
                // at 0 for each group, so the offset passed to onDGProgress equals the progress
                // within that group.
                rawBytes = readWithProgress(dgNumber, fileInputStream, CardServiceUtil.shouldReportProgress(documentType, dgNumber), chunkSize, dgLength, 0, inputStreamSizeForRead);
                interpretation = CardServiceUtil.interpretDataGroup(documentType,dgNumber,rawBytes);
                interpretedBytes = new InterpretedBytes<>(rawBytes, interpretation);
                dataGroups.put(dgNumber, interpretedBytes);
            }
        } catch (Exception e) {
            recordException(e);
            LOG.log(Level.WARNING, "Unexpected exception", e);
            exceptionLogger.log(Level.WARNING, e);
            // Whatever was gathered before the failure is kept and returned, possibly raw bytes
            // without an interpretation.
            interpretedBytes = new InterpretedBytes<>(rawBytes, interpretation);
        } finally {
            ExtendedReaderStatus reportedStatus = statusStack.pop().withStatus(status).build();
            callback.onDGFinished(dgNumber, interpretation, rawBytes, reportedStatus);
            // The reset comes after the callback, so onDGFinished still sees the failure while the
            // next group starts in READING.
            switch (status) {
                case FAILED_CAN_CONTINUE:
                    status = ReaderStatus.READING.withReason(ReaderStatus.ReasonCode.FINE);
                    break;
            }
            try {
                // The stream is closed even when the group came from the map, as in the early DG14
                // case.
                if(fileInputStream != null){
                    fileInputStream.close();
                }
            } catch (IOException e) {
                LOG.log(Level.FINEST, "Closing stream failed", e);
            }
        }
        return interpretedBytes;
    }

    /**
     * Without progress reporting, reads the whole stream through CardServiceUtil.readBytes.
     * Otherwise it reads chunk by chunk and calls onDGProgress after each read with the bytes read
     * so far in this group, the group length, the running offset and the total. For example, with
     * chunkSize 224, dgLength 500 and a stream that fills each buffer, progress is reported as
     * 224, 448 and 500. The chunk size must be positive for the loop to advance.
     */
    private byte[] readWithProgress(int dgNumber, InputStream inputStream, boolean reportProgress, int chunkSize, int dgLength, int dgOffset, int totalLength) throws IOException {
        if (!reportProgress) {
            return CardServiceUtil.readBytes(inputStream, status);
        } else {
            byte[] buffer = new byte[chunkSize];
            // dgLength only sizes the initial buffer; the output grows if the stream yields more.
            ByteArrayOutputStream baos = new ByteArrayOutputStream(dgLength);
            try {
                // When status says to stop, no card read is made and an empty array is returned.
                if (status.shouldStopReading()) {
                    // Do nothing
                } else {
                    int progress = 0;
                    int length;
                    while ((length = inputStream.read(buffer)) != -1) {
                        baos.write(buffer, 0, length);
                        dgOffset += length;
                        progress += length;
                        this.callback.onDGProgress(dgNumber, progress, dgLength, dgOffset, totalLength);
                    }
                }
                return baos.toByteArray();
            } finally {
                baos.close();
            }
        }
    }

    /**
     * Runs Active Authentication and, when it was not done early, Chip Authentication, once all
     * groups are buffered; each outcome goes to the verification builder. The outer condition
     * reduces to: AA enabled, or EAC-CA enabled without early mode. Successful runs are left
     * PRESENT_NOT_CHECKED for the verifier. An EAC-CA failure returns early, after the AA part has
     * already finished.
     */
    private void performActiveAndChipAuthentication(ReaderConfig readerConfig, Map<Integer, InterpretedBytes<Object>> interestingDataGroups, Collection<SecurityInfo> securityInfos, VerificationStatusBuilder verificationStatusBuilder, EACCACallbacks eaccaCallbacks, ExceptionLogger exceptionLogger) {
        if (status.shouldStopReading()) {
            LOG.info("Not executing AA or EAC-CA, interrupted");
        } else if (readerConfig.isAAEnabled()
                || (readerConfig.isEACCAEnabled() && (!readerConfig.isEACCAEnabled() || !readerConfig.doEarlyEACCA()))) {
            if (readerConfig.isAAEnabled() && verificationStatusBuilder.isAAPresent()) {
                AAConfig aaConfig = null;
                DocumentType documentType = readerConfig.getDocumentType();
                // The AA configuration is derived from the buffered groups, converted to bytes,
                // and from the DG14 security infos.
                Map convertedDataGroups = InterpreterUtil.toDataGroupBytes(interestingDataGroups);
                aaConfig = featureDetector.determineAAConfig(documentType, convertedDataGroups, securityInfos);

                // Execute AA, if requested
                if (aaConfig == null) {
                    LOG.info("Not executing AA, could not determined AA configuration");
                    verificationStatusBuilder.withAA(VerificationStatus.Verdict.PRESENT_FAILED, VerificationStatus.ReasonCode.UNEXPECTED_EXCEPTION_FAILURE, null);
                } else if (readerConfig.shouldPreferEACCAOverAAIfAARequiresExtendedLength()
                        && readerConfig.isEACCAEnabled() && verificationStatusBuilder.isEACCAPresent() &&
                        featureDetector.aaRequiresExtendedLength(aaConfig)) {
                    // AA is skipped in favour of EAC-CA only under three conditions: the
                    // configuration prefers it, EAC-CA is enabled and present, and AA would need
                    // extended-length APDUs. AA is then marked present but not checked.
                    LOG.info("Not executing AA, requires extended length");
                    verificationStatusBuilder.withAA(VerificationStatus.Verdict.PRESENT_NOT_CHECKED, VerificationStatus.ReasonCode.PRESENCE_DETECTED, null);
                } else {
                    // A configured challenge is used as given; otherwise 8 bytes are drawn from
                    // the reader's random source.
                    byte[] aaChallenge = readerConfig.getAAChallenge();
                    if (aaChallenge == null) {
                        aaChallenge = new byte[8];
                        random.nextBytes(aaChallenge);
                    }
                    performActiveAuthentication(documentType, this.cardService, aaConfig, aaChallenge, verificationStatusBuilder, exceptionLogger);
                }
            } else if (verificationStatusBuilder.isAAPresent()) {
                LOG.info("Not executing AA, not requested");
                verificationStatusBuilder.withAA(VerificationStatus.Verdict.PRESENT_NOT_CHECKED, VerificationStatus.ReasonCode.PRESENCE_DETECTED, null);
            }

            // Mirrors the outer condition: EAC-CA runs here only when it is enabled and was not
            // already done early.
            if (!readerConfig.isEACCAEnabled() || (readerConfig.isEACCAEnabled() && readerConfig.doEarlyEACCA())) {
                LOG.info("Not performing EAC-CA, not requested");
            } else if (!verificationStatusBuilder.isEACCAPresent()) {
                LOG.info("Not performing EAC-CA, not present");
            } else {
                AbstractMRTDCardService ps = this.cardService;
                // Blinded Chip Authentication runs over the current card service and its secure
                // messaging wrapper.
                BlindedCAProtocol protocol = new BlindedCAProtocol(ps, new EACCAAPDUSender(this.cardService), ps.getWrapper());

                BlindedCAParameters parameters;
                PrivateKey key = null;
                // With callbacks, the parameters come from the callback, given DG14's raw bytes or
                // null, and the ephemeral private key then stays null in the result. Without
                // callbacks, they are generated locally, which also yields the private key.
                if (eaccaCallbacks != null) {
                    try {
                        InterpretedBytes<Object> dg14Bytes = interestingDataGroups.get(14);
                        parameters = eaccaCallbacks.getCAChallenge(dg14Bytes == null ? null : dg14Bytes.getRawBytes());
                    } catch (Throwable t) {
                        recordException(new Exception(t));
                        LOG.log(Level.INFO, "EAC-CA has failed, exception in callback.", t);
                        exceptionLogger.log(Level.WARNING, t);
                        verificationStatusBuilder.withEACCA(VerificationStatus.Verdict.PRESENT_FAILED, VerificationStatus.ReasonCode.UNKNOWN, null);
                        return;
                    }
                } else {
                    try {
                        BlindedCAProtocol.CAParameters caParameters = BlindedCAProtocol.generateParameters(securityInfos, readerConfig.getEACCASymmetricCipherPreferredOrderOrder(), readerConfig.getEACCAAgreementTypePreferredOrder());
                        parameters = caParameters.getBlindedCAParameters();
                        key = caParameters.getEphemeralPrivateKey();
                    } catch (Exception e) {
                        recordException(e);
                        LOG.log(Level.INFO, "EAC-CA has failed, could not generate parameters.", e);
                        exceptionLogger.log(Level.WARNING, e);
                        verificationStatusBuilder.withEACCA(VerificationStatus.Verdict.PRESENT_FAILED, VerificationStatus.ReasonCode.UNKNOWN, null);
                        return;
                    }
                }
                // Without parameters the protocol is not run, and EAC-CA is marked present but
                // unchecked.
                if (parameters == null) {
                    verificationStatusBuilder.withEACCA(VerificationStatus.Verdict.PRESENT_NOT_CHECKED, VerificationStatus.ReasonCode.PRESENCE_DETECTED, null);
                    return;
                }

                try {
                    // A response is stored as PRESENT_NOT_CHECKED for the verifier to judge. On
                    // failure the parameters are still kept, with a null response.
                    ResponseAPDU r = protocol.doBlindedCA(parameters);
                    verificationStatusBuilder.withEACCA(
                            VerificationStatus.Verdict.PRESENT_NOT_CHECKED,
                            VerificationStatus.ReasonCode.UNKNOWN,
                            new CAResult(parameters.getKeyId(), parameters.getEphemeralPublicKey(), key, parameters.getOid(), r));
                } catch (Exception e) {
                    recordException(e);
                    LOG.log(Level.INFO, "EAC-CA has failed during protocol", e);
                    exceptionLogger.log(Level.WARNING, e);
                    verificationStatusBuilder.withEACCA(
                            VerificationStatus.Verdict.PRESENT_FAILED,
                            VerificationStatus.ReasonCode.UNKNOWN,
                            new CAResult(parameters.getKeyId(), parameters.getEphemeralPublicKey(), key, parameters.getOid(), null));
                }
            }
        }
    }

    /**
     * Opens the service if needed, then runs PACE when the chip offers it and it is enabled. It
     * then selects the document applet and falls back to BAC or BAP when PACE is absent or did not
     * succeed. Each protocol run is bracketed by onAccessControlStart and onAccessControlFinished
     * with its own tracker. Failed applet selection and failed BAC both leave status FAILED_FATAL;
     * a denied PACE does not.
     */
    private void performAccessControl(AbstractMRTDCardService ps, AccessKeySpec keySpec, ReaderConfig readerConfig, AccessControlStatusBuilder accessControlStatusBuilder, VerificationStatusBuilder verificationStatusBuilder) throws CardServiceException {
        if (!ps.isOpen()) {
            ps.open();
        }

        ReaderConfig.PACEMappingPreferredOrder paceMappingPreferredOrder = readerConfig.getPACEMappingPreferredOrder();
        ReaderConfig.AgreementTypePreferredOrder paceAgreementTypePreferredOrder = readerConfig.getPACEAgreementTypePreferredOrder();

        PACEInfo paceInfo;
        // The lookup holds the same lock as cancel, so a cancel waits until it has finished.
        synchronized (this) {
            paceInfo = findPaceInfo(ps, paceMappingPreferredOrder, paceAgreementTypePreferredOrder);
        }
        // PACE presence is recorded before any attempt; later steps read isPACEPresent from the
        // builder.
        if (paceInfo == null) {
            accessControlStatusBuilder.withPACE(AccessControlStatus.Verdict.NOT_PRESENT, AccessControlStatus.ReasonCode.NOT_SUPPORTED, keySpec, paceInfo, null);
        } else {
            accessControlStatusBuilder.withPACE(AccessControlStatus.Verdict.PRESENT_NOT_PERFORMED, AccessControlStatus.ReasonCode.PRESENCE_DETECTED, keySpec, paceInfo, null);
        }

        // First we do PACE (PACE can be in BAC mode)... but only if needed
        if (accessControlStatusBuilder.isPACEPresent() && readerConfig.isPACEEnabled()) {
            statusStack.push(new StepTracker());
            this.callback.onAccessControlStart(AccessControlType.PACE, keySpec);
            try {
                PACEResult result = performPace(ps, paceInfo, keySpec, accessControlStatusBuilder);
                // performPace returns null both when interrupted and when it has already recorded
                // a failure. Only the first case, with no failure recorded yet, is marked here as
                // an unexpected failure.
                if (!AccessControlStatus.Verdict.PRESENT_FAILED.equals(accessControlStatusBuilder.getPACE()) && result == null) {
                    accessControlStatusBuilder.withPACE(AccessControlStatus.Verdict.PRESENT_FAILED, AccessControlStatus.ReasonCode.UNEXPECTED_EXCEPTION_FAILURE, keySpec, paceInfo, null);
                } else if (result != null && PACEInfo.MappingType.CAM.equals(result.getMappingType())) {
                    // Verify the signature over the Ka' in cardsecurity file
                    InterpretedBytes<CardSecurityFile> cs;
                    try {
                        // For the chip authentication mapping, the verifier checks the card
                        // security file. Any problem there is only logged and does not fail PACE
                        // or the read.
                        cs = CardServiceUtil.getCardSecurityFile(ps, status);
                        mrtdVerifier.verifyPACECAM(cs.getInterpretedObject(), (PACECAMResult) result, verificationStatusBuilder);
                    } catch (Exception e) {
                        LOG.log(Level.WARNING, "Failed to verify PACE-CAM, ignoring for now", e);
                    }
                }
            } catch (Exception e) {
                LOG.log(Level.INFO, "PACE failed", e);
                accessControlStatusBuilder.withPACE(AccessControlStatus.Verdict.PRESENT_FAILED, AccessControlStatus.ReasonCode.UNEXPECTED_EXCEPTION_FAILURE, keySpec, paceInfo, null);
                recordException(e);
            } finally {
                ExtendedReaderStatus reportedStatus = statusStack.pop().withStatus(status).build();
                this.callback.onAccessControlFinished(AccessControlType.PACE, keySpec, accessControlStatusBuilder.build(), reportedStatus);
            }
        }

        // Select the document applet
        try {
            if (status.shouldStopReading()) {
                LOG.info("Not selecting ICAO applet, interrupted");
            } else {
                // The select call is told whether PACE succeeded; it is skipped when status says
                // to stop.
                ps.sendSelectApplet(accessControlStatusBuilder.isPACESucceeded());
            }
        } catch (Exception e) {
            recordException(e);
            if (status != ReaderStatus.FAILED_FATAL) {
                // Failing to select the applet is fatal; an earlier fatal reason, if set, is kept.
                status = ReaderStatus.FAILED_FATAL.withReason(ReaderStatus.ReasonCode.COULD_NOT_SELECT_AID);
                LOG.log(Level.WARNING, "Could not select ICAO applet", e);
                exceptionLogger.log(Level.WARNING, e);
            }
        }

        // If we didn't do PACE just do BAC, or if PACE failed or was denied, do BAC. BAC first (if enabled), BAP after that.
        if ((!accessControlStatusBuilder.isPACEPresent() || !accessControlStatusBuilder.isPACESucceeded()) && shouldPerformBac(ps, keySpec, readerConfig, accessControlStatusBuilder)) {
            statusStack.push(new StepTracker());
            this.callback.onAccessControlStart(AccessControlType.BAC, keySpec);
            try {
                performBac(ps, keySpec, accessControlStatusBuilder);
            } finally {
                // A leftover recoverable status, such as a denied PACE, is cleared after the BAC
                // step so reading can continue. A failed BAC has already made the status fatal.
                switch (status) {
                case FAILED_CAN_CONTINUE:
                    status = ReaderStatus.READING.withReason(ReaderStatus.ReasonCode.FINE);
                    break;
                }
                ExtendedReaderStatus reportedStatus = statusStack.pop().withStatus(status).build();
                this.callback.onAccessControlFinished(AccessControlType.BAC, keySpec, accessControlStatusBuilder.build(), reportedStatus);
            }
        }
    }

    /**
     * Decides whether BAC should run, recording a BAC verdict along the way for most outcomes. It
     * returns false when BAC is disabled, when PACE already succeeded, when a PACE key with a
     * reference other than 1 is given, or when EF.COM can be read without BAC. When BAC by default
     * is enabled, it returns true without probing the card.
     */
    private boolean shouldPerformBac(AbstractMRTDCardService ps, AccessKeySpec keySpec, ReaderConfig readerConfig, AccessControlStatusBuilder accessControlStatusBuilder) {
        boolean possible = true;

        // Configuration explicitly does not allow BAC
        if (!readerConfig.isBACEnabled()) {
            accessControlStatusBuilder.withBAC(AccessControlStatus.Verdict.UNKNOWN, AccessControlStatus.ReasonCode.USING_ALTERNATIVE_CONTROL, keySpec, null);
            possible = false;
        } else {
            // If we've done PACE already, we don't know whether BAC would work out
            if (accessControlStatusBuilder.isPACESucceeded()) {
                accessControlStatusBuilder.withBAC(AccessControlStatus.Verdict.UNKNOWN, AccessControlStatus.ReasonCode.USING_ALTERNATIVE_CONTROL, keySpec, null);
                return false;
            }

            // If we don't have the static keys (MRZ based key, reference 1) we shouldn't do BAC, either
            if (keySpec instanceof PACEKeySpec) {
                PACEKeySpec paceKey = (PACEKeySpec) keySpec;
                // Any other reference returns at once and leaves no BAC verdict on the builder.
                if (paceKey.getKeyReference() != 1) {
                    return false;
                }
            }

            // Configuration might not require to explicitly check whether BAC is necessary, if not let's just do it
            if (!readerConfig.isBACByDefaultEnabled()) {
                // We only perform BAC if it really is required
                try {
                    // EF_COM is 0x011E, the file named in the log message. A successful one-byte read
                    // without BAC means the file is open, so BAC is recorded as not present and
                    // skipped.
                    try (InputStream comInputStream = ps.getInputStream(PassportService.EF_COM, PassportService.DEFAULT_MAX_BLOCKSIZE)) {
                        comInputStream.read();
                        accessControlStatusBuilder.withBAC(AccessControlStatus.Verdict.NOT_PRESENT, AccessControlStatus.ReasonCode.NOT_SUPPORTED, keySpec, null);
                        possible = false;
                    }
                } catch (Exception e) {
                    // A failed read is the expected sign that BAC is required: BAC is marked
                    // present but not performed, and possible stays true. The exception still goes
                    // through recordException, which updates status.
                    LOG.log(Level.FINE, "Attempt to read EF.COM before BAC failed with (expected) exception", e);
                    recordException(e);
                    accessControlStatusBuilder.withBAC(AccessControlStatus.Verdict.PRESENT_NOT_PERFORMED, AccessControlStatus.ReasonCode.INSUFFICIENT_CREDENTIALS, keySpec, null);
                }
            }
        }
        return possible;
    }

    private void performTerminalAuthentication(AccessKeySpec keySpec, EACCAResult eaccaResult, Collection<SecurityInfo> securityInfos, AccessControlStatusBuilder accessControlStatusBuilder) {
        // Thin wrapper that passes the reader's own service and key stores.
        doTerminalAuthentication(this.cardService, eaccaResult, securityInfos, keySpec, keyStores, accessControlStatusBuilder);
    }

    /** Looks up the preferred PACE info from EF.CardAccess. */
    private PACEInfo findPaceInfo(AbstractMRTDCardService ps, ReaderConfig.PACEMappingPreferredOrder paceMappingPreferredOrder, ReaderConfig.AgreementTypePreferredOrder paceAgreementTypePreferredOrder) {
        // Returns null when interrupted, when EF.CardAccess is missing or cannot be interpreted,
        // or on any exception; the caller treats null as PACE not supported.
        if (status.shouldStopReading()) {
            LOG.info("Not checking for PACE support, interrupted.");
            return null;
        }
        try {
            InterpretedBytes<CardAccessFile> cardAccessIB = CardServiceUtil.getCardAccessFile(ps,status);
            if (cardAccessIB == null) {
                return null;
            }
            CardAccessFile cardAccessFile = cardAccessIB.getInterpretedObject();
            if (cardAccessFile == null) {
                return null;
            }
            // The preferred info is chosen by the configured mapping and agreement-type orders.
            return SecurityInfoUtil.getPreferredPACEInfo(cardAccessFile.getSecurityInfos(), paceMappingPreferredOrder, paceAgreementTypePreferredOrder);
        } catch (Exception e) {
            LOG.log(Level.FINE, "Failed checking PACE support, probaby there is no EF.CardAccess file", e);
        }
        return null;
    }

    /**
     * Sends the challenge to the chip and stores the config, the challenge and the returned
     * signature as a PRESENT_NOT_CHECKED result, leaving the signature check to the verifier. A
     * null config, a null service or any exception marks AA failed. After an exception the result
     * keeps the challenge with a null signature.
     */
    private void performActiveAuthentication(DocumentType documentType, AbstractMRTDCardService cs, AAConfig aaConfig, byte[] challenge, VerificationStatusBuilder verificationStatusBuilder, ExceptionLogger exceptionLogger) {
        LOG.info("Execute AA, challenge = " + Hex.bytesToHexString(challenge));

        if (aaConfig == null) {
            verificationStatusBuilder.withAA(VerificationStatus.Verdict.PRESENT_FAILED, VerificationStatus.ReasonCode.UNKNOWN, null);
            LOG.warning("Cannot execute AA with empty configuration");
            return;
        }
        if (cs == null) {
            verificationStatusBuilder.withAA(VerificationStatus.Verdict.PRESENT_FAILED, VerificationStatus.ReasonCode.UNKNOWN, null);
            LOG.warning("Cannot execute AA with empty service");
            return;
        }

        try {
            byte[] aaSignature = cs.doAA(aaConfig.getPublicKey(), aaConfig.getDigestAlgorithm(), aaConfig.getSignatureAlgorithm(), challenge).getResponse();
            ActiveAuthenticationResult result = new ActiveAuthenticationResult(aaConfig, challenge, aaSignature);
            verificationStatusBuilder.withAA(VerificationStatus.Verdict.PRESENT_NOT_CHECKED, VerificationStatus.ReasonCode.UNKNOWN, result);
        } catch (Exception e) {
            LOG.log(Level.WARNING, "Unexpected exception", e);
            exceptionLogger.log(Level.WARNING, e);
            ActiveAuthenticationResult result = new ActiveAuthenticationResult(aaConfig, challenge, null);
            verificationStatusBuilder.withAA(VerificationStatus.Verdict.PRESENT_FAILED, VerificationStatus.ReasonCode.UNEXPECTED_EXCEPTION_FAILURE, result);
            recordException(e);
        }
    }

    /**
     * Runs BAC or BAP with the given key. Other key types throw, which ends the read through the
     * handler in read. Success records the BAC result; any failure is fatal. After
     * recordException, a status that says to stop is taken as a lost tag, otherwise as access
     * denied.
     */
    private void performBac(AbstractMRTDCardService dcs, AccessKeySpec keySpec, AccessControlStatusBuilder accessControlStatusBuilder) {
        if (!(keySpec instanceof BACKeySpec || keySpec instanceof BAPKeySpec)) {
            throw new IllegalArgumentException("Unsupported key, was expecting BAC or BAP key spec");
        }
        if (status.shouldStopReading()) {
            LOG.info("Not performing BAC or BAP, interrupted");
        } else {
            try {
                BACResult r = dcs.doBAC(keySpec);
                accessControlStatusBuilder.withBAC(AccessControlStatus.Verdict.PRESENT_SUCCEEDED, AccessControlStatus.ReasonCode.SUCCEEDED, keySpec, r);
            } catch (Exception e) {
                recordException(e);
                if (status.shouldStopReading()) {
                    LOG.log(Level.WARNING, "BAC failed with unexpected exception", e);
                    exceptionLogger.log(Level.WARNING, e);
                    accessControlStatusBuilder.withBAC(AccessControlStatus.Verdict.PRESENT_FAILED, AccessControlStatus.ReasonCode.UNEXPECTED_EXCEPTION_FAILURE, keySpec, null);
                    status = ReaderStatus.FAILED_FATAL.withReason(ReaderStatus.ReasonCode.TAG_LOST);
                } else {
                    LOG.log(Level.INFO, "BAC failed with BAC denied exception", e);
                    exceptionLogger.log(Level.FINE, e);
                    accessControlStatusBuilder.withBAC(AccessControlStatus.Verdict.PRESENT_FAILED, AccessControlStatus.ReasonCode.INSUFFICIENT_CREDENTIALS, keySpec, null);
                    status = ReaderStatus.FAILED_FATAL.withReason(ReaderStatus.ReasonCode.ACCESS_DENIED);
                }
            }
        }
    }

    /**
     * Runs PACE with the chosen info's protocol and parameter spec and returns the result, or null
     * when interrupted or failed. Unlike BAC, a denied PACE only leaves status
     * FAILED_CAN_CONTINUE, so BAC can still be tried. A status that says to stop after
     * recordException is taken as a lost tag and made fatal.
     */
    private PACEResult performPace(AbstractMRTDCardService service, PACEInfo paceInfo, AccessKeySpec keySpec, AccessControlStatusBuilder accessControlStatusBuilder) throws CardServiceException {
        if (status.shouldStopReading()) {
            LOG.info("Not performing PACE, interrupted");
        } else {
            try {
                PACEResult result = service.doPACE(keySpec, paceInfo.getObjectIdentifier(), PACEInfo.toParameterSpec(paceInfo.getParameterId()), null);
                accessControlStatusBuilder.withPACE(AccessControlStatus.Verdict.PRESENT_SUCCEEDED, AccessControlStatus.ReasonCode.SUCCEEDED, keySpec, paceInfo, result);
                return result;
            } catch (Exception e) {
                recordException(e);
                if (status.shouldStopReading()) {
                    LOG.log(Level.WARNING, "PACE failed with unexpected exception", e);
                    exceptionLogger.log(Level.WARNING, e);
                    accessControlStatusBuilder.withPACE(AccessControlStatus.Verdict.PRESENT_FAILED, AccessControlStatus.ReasonCode.UNEXPECTED_EXCEPTION_FAILURE, keySpec, paceInfo, null);
                    status = ReaderStatus.FAILED_FATAL.withReason(ReaderStatus.ReasonCode.TAG_LOST);
                } else {
                    LOG.log(Level.INFO, "PACE failed with access denied exception", e);
                    exceptionLogger.log(Level.FINE, e);
                    accessControlStatusBuilder.withPACE(AccessControlStatus.Verdict.PRESENT_FAILED, AccessControlStatus.ReasonCode.INSUFFICIENT_CREDENTIALS, keySpec, paceInfo, null);
                    status = ReaderStatus.FAILED_CAN_CONTINUE.withReason(ReaderStatus.ReasonCode.ACCESS_DENIED);
                }
            }
        }
        return null;
    }

    /**
     * Tries Terminal Authentication for each CA reference from EF.CVCA, primary before
     * alternative, skipping references without credentials in the key stores. The credential chain
     * is used as card-verifiable certificates. The document number from a BAC key, or the PACE
     * result, goes into doEACTA, and the method returns after the first success. Failures are only
     * logged: status and the EAC-TA verdict are left as they were.
     */
    private void doTerminalAuthentication(AbstractMRTDCardService cardService, EACCAResult eaccaResult, Collection<SecurityInfo> securityInfos,
                                          AccessKeySpec accessKey, List<KeyStore> keyStores, AccessControlStatusBuilder accessControlStatusBuilder) {
        if (status.shouldStopReading()) {
            LOG.info("Not performing Terminal Authentication, interrupted");
            return;
        }

        CVCAFile cvca;
        try {
            // A missing or unreadable EF.CVCA is not fatal; the default reference below is used
            // instead.
            cvca = CardServiceUtil.getCVCAFile(cardService, securityInfos).getInterpretedObject();
        } catch (Exception e) {
            LOG.log(Level.WARNING, "EAC-TA failed with exception", e);
            exceptionLogger.log(Level.WARNING, e);
            cvca = null;
        }

        try {
            List<CVCPrincipal> caRefs = new ArrayList<>();
            if (cvca != null) {
                CVCPrincipal caRef = cvca.getCAReference();
                if (caRef != null) {
                    caRefs.add(caRef);
                }
                caRef = cvca.getAltCAReference();
                if (caRef != null) {
                    caRefs.add(caRef);
                }
            }
            if (caRefs.isEmpty()) {
                // no CVCA file -> try with defaults
                LOG.warning("Performing EAC-TA without having seen EF.CVCA");
                // Fixed reference tried when EF.CVCA yields none.
                caRefs.add(new CVCPrincipal("UTTEST00001"));
            }
            for (CVCPrincipal caRef : caRefs) {
                EACTACredentials credentialsForAuthority = EACTACredentialLookup.find(caRef, keyStores);
                if (credentialsForAuthority == null) {
                    continue;
                }
                PrivateKey taPrivateKey = credentialsForAuthority.getPrivateKey();
                Certificate[] certificates = credentialsForAuthority.getChain();
                List<CardVerifiableCertificate> terminalCertificates = new ArrayList<>(certificates.length);
                for (Certificate certificate : certificates) {
                    terminalCertificates.add((CardVerifiableCertificate) certificate);
                }
                // BAC is checked before PACE. When neither succeeded, the loop moves to the next
                // reference without doing TA.
                if (accessControlStatusBuilder.isBACSucceeded()) {
                    EACTAResult r = cardService.doEACTA(caRef, terminalCertificates, taPrivateKey, null, eaccaResult, ((BACKeySpec) accessKey).getDocumentNumber());
                    accessControlStatusBuilder.withEACTA(AccessControlStatus.Verdict.PRESENT_SUCCEEDED, AccessControlStatus.ReasonCode.SUCCEEDED, r);
                    return;
                }
                if (accessControlStatusBuilder.isPACESucceeded()) {
                    EACTAResult r = cardService.doEACTA(caRef, terminalCertificates, taPrivateKey, null, eaccaResult, accessControlStatusBuilder.getPACEResult());
                    accessControlStatusBuilder.withEACTA(AccessControlStatus.Verdict.PRESENT_SUCCEEDED, AccessControlStatus.ReasonCode.SUCCEEDED, r);
                    return;
                }
            }
        } catch (Exception e) {
            LOG.log(Level.WARNING, "Exception", e);
            exceptionLogger.log(Level.WARNING, e);
        }
    }

    /**
     * Sets the state after a non-fatal exception.
     *
     * @param exception exception that doesn't prevent us from (possibly)
     *                  continuing to try to read the eMRTD
     */
    private void recordException(Exception exception) {
        // The next state comes from ReaderStatus. A recoverable state with reason FINE gets reason
        // UNKNOWN, so reports show that something failed.
        status = ReaderStatus.nextStateAfterNonFatalException(status);
        if (status == ReaderStatus.FAILED_CAN_CONTINUE && status.getReason() == ReaderStatus.ReasonCode.FINE) {
            status = ReaderStatus.FAILED_CAN_CONTINUE.withReason(ReaderStatus.ReasonCode.UNKNOWN);
        }
        // Checked last, so a lost connection always wins with FAILED_FATAL and TAG_LOST, whatever
        // state came before.
        if (cardService.isConnectionLost(exception)) {
            status = ReaderStatus.FAILED_FATAL.withReason(ReaderStatus.ReasonCode.TAG_LOST);
        }
    }

    /**
     * Creates the internal listener once under the reader's lock and returns the same instance
     * afterwards.
     */
    private APDUListener getApduListener() {
        synchronized (this) {
            if (apduListener != null) {
                return apduListener;
            }

            apduListener = new APDUListener() {
                // Called for each exchanged APDU. Every tracker on the stack receives it, so an
                // outer phase also counts the APDUs of the phases nested inside it.
                @Override
                public void exchangedAPDU(APDUEvent event) {
                    // Send the current event to all trackers on the stack.
                    for (StepTracker t : statusStack) {
                        t.onApdu(event);
                    }
                }
            };
            return apduListener;
        }
    }

}
