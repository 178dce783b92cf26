/*
 * Runs one NFC read of an identity document on a background thread and relays each stage to the
 * app and to remote logging. The constructor prepares a verifier, onPreExecute picks an
 * interpreter for the configured document type, and doInBackground builds the reader and verifier
 * settings and starts MRTDReader with this object as its callback. The reader then calls back
 * through document start, access control, LDS start, per-DG progress and finish, LDS finish,
 * verification and document finish. Each callback updates the shared ReadIDSession and its
 * NFCSession, logs metrics remotely and forwards to MRTDProgressCallback. finish runs the onFinish
 * hook and records chip status once the read ends or fails.
 */
package nl.galtatia.nfcjmrtd;

import android.content.Context;
import android.nfc.tech.IsoDep;
import android.os.AsyncTask;

import androidx.annotation.Keep;
import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import java.lang.ref.WeakReference;
import java.security.Provider;
import java.security.Security;
import java.security.spec.KeySpec;
import java.util.List;
import java.util.Map;
import java.util.TreeMap;
import java.util.logging.Level;
import java.util.logging.Logger;

import net.sf.scuba.smartcards.APDUListener;
import net.sf.scuba.smartcards.CardService;

import nl.galtatia.euedl.lds.DG5File;
import nl.galtatia.euedl.lds.DrivingLicenseFile;
import nl.galtatia.logging.Loggable;
import nl.galtatia.logging.NFCReaderPhase;
import nl.galtatia.logging.android.RemoteLogger;
import nl.galtatia.mrtd.EDLInterpreter;
import nl.galtatia.mrtd.ExceptionLogger;
import nl.galtatia.mrtd.ExtendedReaderStatus;
import nl.galtatia.mrtd.ICAOInterpreter;
import nl.galtatia.mrtd.InterpretedBytes;
import nl.galtatia.mrtd.InterpreterUtil;
import nl.galtatia.mrtd.JMRTDSecurityProvider;
import nl.galtatia.mrtd.MRTDCallback;
import nl.galtatia.mrtd.MRTDReader;
import nl.galtatia.mrtd.MRTDVerifier;
import nl.galtatia.mrtd.ReaderConfig;
import nl.galtatia.mrtd.ReaderConfigBuilder;
import nl.galtatia.mrtd.ReaderStatus;
import nl.galtatia.mrtd.VerifierConfig;
import nl.galtatia.mrtd.VerifierConfigBuilder;
import nl.galtatia.mrtd.VerifierFactory;
import nl.galtatia.mrtd.model.AccessControlStatus;
import nl.galtatia.mrtd.model.AccessControlType;
import nl.galtatia.mrtd.model.Chip;
import nl.galtatia.mrtd.model.ConsolidatedDocumentContentContributor;
import nl.galtatia.mrtd.model.ConsolidatedIdentityData;
import nl.galtatia.mrtd.model.DocumentType;
import nl.galtatia.mrtd.model.NFCSession;
import nl.galtatia.mrtd.model.ReadIDSession;
import nl.galtatia.mrtd.model.SessionType;
import nl.galtatia.mrtd.model.VerificationStatus;
import nl.galtatia.mrtd.util.Cancellable;
import nl.galtatia.nfcjmrtd.utils.CertStoreProvider;

import org.jmrtd.AccessKeySpec;
import org.jmrtd.lds.DataGroup;
import org.jmrtd.lds.SODFile;
import org.jmrtd.lds.icao.COMFile;
import org.jmrtd.lds.icao.DG11File;
import org.jmrtd.lds.icao.DG12File;
import org.jmrtd.lds.icao.DG1File;
import org.jmrtd.lds.icao.DG2File;
import org.jmrtd.lds.icao.DG7File;

class ReadingTask extends AsyncTask<IsoDep, Void, Void> implements MRTDCallback, Cancellable {
	/**
	 * Local logger only; remote analytics go through RemoteLogger, which is fetched per call from
	 * the weak context and the session.
	 */
	private final static Logger logger = Logger.getLogger("nl.galtatia.nfcjmrtd");
	/**
	 * Static find-timing state. This class never assigns these except to reset both to zero after
	 * a successful read in updateChipStatus.
	 */
	static int nfcFindSpecHash;
	static long nfcFindStartMillis;
	@Keep
	private static APDUListener apduListener;
	/**
	 * Parsed data group objects keyed by DG number, filled by onDGFinished and cleared by
	 * onDocumentStart. As a TreeMap it iterates in ascending DG order, and logDataGroups reads DG1
	 * from it when logging DG11.
	 */
	private final Map<Integer, Object> dataGroups = new TreeMap<>();
	private final ReadIDSession session;
	private final NFCSession nfcSession;
	private Runnable onFinish;
	private DocumentType documentType;
	private long startTimeMillis;
	private WeakReference<Context> contextRef;
	private MRTDVerifier verifier;
	private MRTDReader reader;
	private ReaderConfig readerConfig;
	private MRTDProgressCallback progressCallback;
	private EDLInterpreter edlInterpreter = null;
	private ICAOInterpreter icaoInterpreter = null;
	private ExceptionLogger exceptionLogger;
	private MRTDConfiguration configuration;
	private AccessKeySpec accessKeySpec;
	/**
	 * Optional Active Authentication challenge, passed unchanged into the reader config; may be
	 * null.
	 */
	private byte[] aaChallenge;
	/**
	 * SOD bytes kept from onLDSStart so the later LDS and document callbacks can pass them to
	 * non-LIGHT sessions.
	 */
	private byte[] sodBytes;

	ReadingTask(@NonNull final Context context,
		 @NonNull final ReadIDSession session,
		 @NonNull final MRTDConfiguration configuration,
		 @NonNull final AccessKeySpec accessKeySpec,
		 @NonNull final MRTDProgressCallback progressCallback,
		 @Nullable final byte[] aaChallenge,
		 @NonNull final Runnable onFinish) {
		// Registers the certificate store provider before the verifier is built from the trusted
		// cert stores.
		Security.addProvider(new CertStoreProvider());
		// Held weakly so a running task does not keep the context alive; contextRef.get() may
		// return null once it is collected.
		this.contextRef = new WeakReference<>(context);
		// Sends each reader or verifier exception both to the remote logger for this session and
		// to the local logger.
		this.exceptionLogger = new ExceptionLogger() {
			public void log(Level logLevel, Throwable exception) {
				RemoteLogger.getInstance(contextRef.get(), session).log(logLevel, exception);
				logger.log(logLevel, "Exception in reader or verifier", exception);
			}
		};
		this.session = session;
		this.nfcSession = session.getNFCSession();
		this.configuration = configuration;
		// Bouncy Castle is preferred only while the verifier is created; the finally block
		// restores the saved provider order even if creation throws.
		final Provider[] originalList = JMRTDSecurityProvider.beginPreferBouncyCastleProviderAndGetOriginalList();
		try {
			this.verifier = new VerifierFactory().getVerifierFromTrustedCertStores(configuration.getTrustedCertStores(), exceptionLogger);
		} finally {
			JMRTDSecurityProvider.endPreferBouncyCastleProviderAndRestoreOriginalList(originalList);
		}
		this.aaChallenge = aaChallenge;
		this.accessKeySpec = accessKeySpec;
		this.progressCallback = progressCallback;
		this.onFinish = onFinish;
	}

	@Override
	protected void onPreExecute() {
		// Runs on the UI thread before doInBackground. It creates exactly one interpreter and
		// leaves the other null, so later callbacks must only feed DGs of the configured type.
		final DocumentType documentType = configuration.getDocumentType();
		logger.info("DocumentType = " + documentType);
		if (documentType == null) {
			throw new IllegalStateException("Document type is null");
		}
		switch (documentType) {
			case ICAO_MRTD:
				icaoInterpreter = new ICAOInterpreter();
				break;
			case EU_EDL:
				edlInterpreter = new EDLInterpreter();
				break;
			default:
				throw new IllegalStateException("Unsupported document type: " + documentType);
		}
	}

	@Override
	protected Void doInBackground(IsoDep... isoDeps) {
		Provider[] originalList = null;
		try {
			// Only the first IsoDep is used; any others passed to execute are ignored.
			final IsoDep isoDep = isoDeps[0];
			// originalList stays null if this call throws, which is why the finally block checks
			// it before restoring the provider order.
			originalList = JMRTDSecurityProvider.beginPreferBouncyCastleProviderAndGetOriginalList();
			Thread.currentThread().setPriority(Thread.MAX_PRIORITY);
			final CardService cardService = CardService.getInstance(isoDep);
			// A null service ends the task at once with FAILED_FATAL, so onFinish still runs and
			// the chip is recorded as unread.
			if (cardService == null) {
				logger.severe("Could not build service from IsoDep");
				finish(ReaderStatus.FAILED_FATAL);
				return null;
			}
			// Stored in a field because onLDSFinished later reads its max buffer block size. With
			// extended-length APDUs off, the transceive size is 256 and the block size 223; with
			// them on, it is 65536 and the configured block size.
			this.readerConfig = new ReaderConfigBuilder()
				.withDocumentType(configuration.getDocumentType())
				.withPACEEnabled(configuration.isPACEEnabled())
				.withBACByDefaultEnabled(configuration.isBACByDefaultEnabled())
				.withAllowedFileList(configuration.getAllowedFIDs())
				.withAAEnabled(configuration.isAAEnabled())
				.withAAChallenge(aaChallenge)
				.withEACCAEnabled(configuration.isEACCAEnabled())
				.withEarlyEACCA(false)
				.withSFIEnabled(false)
				.withMaxTranceiveSize(configuration.isExtendedLengthAPDUEnabled() ? 65536 : 256)
				.withMaxBufferBlockSize(configuration.isExtendedLengthAPDUEnabled() ?
					configuration.getExtendedLengthMaxBufferBlockSize() : 223)
				.build();
			final VerifierConfig verifierConfig = new VerifierConfigBuilder()
				.withDSCSVerificationEnabled(configuration.isDSCSEnabled())
				.withAAEnabled(configuration.isAAEnabled())
				.withEACCAEnabled(configuration.isEACCAEnabled())
				.build();
			// read drives the whole session and reports back through this object's MRTDCallback
			// methods; EAC-CA callbacks come from the configuration.
			reader = new MRTDReader(verifier, exceptionLogger);
			reader.read(cardService, accessKeySpec, readerConfig, verifierConfig, apduListener,
				this, configuration.getEACCACallbacks());
		} catch (Exception e) {
			logger.log(Level.WARNING, "Exception in reading task", e);
			RemoteLogger.getInstance(contextRef.get(), session).log(Level.SEVERE, e);
			finish(ReaderStatus.FAILED_FATAL);
		} finally {
			if (originalList != null) {
				JMRTDSecurityProvider.endPreferBouncyCastleProviderAndRestoreOriginalList(originalList);
			}
		}
		return null;
	}

	@Override
	public void cancel() {
		// Cancels the reader first, if one exists, so card communication can stop, then cancels
		// the AsyncTask with interruption allowed.
		if (this.reader != null) {
			this.reader.cancel();
		}
		super.cancel(true);
	}

	@Override
	public void onDocumentStart(final DocumentType documentType) {
		// The document type reported by the reader is kept here and picks the interpreter branch
		// in onDGFinished.
		this.documentType = documentType;
		if (this.nfcSession != null) {
			this.nfcSession.onDocumentStart(documentType);
		}
		// Start time for the read and find metrics in updateChipStatus; while it is 0,
		// updateChipStatus skips the find-time metric.
		startTimeMillis = System.currentTimeMillis();
		dataGroups.clear();
		// Each external call sits in its own try block so that a failure in analytics or in the
		// app callback does not stop the other or reach the reader.
		try {
			RemoteLogger.getInstance(this.contextRef.get(), session).logTagFound();
		} catch (Throwable t) {
			logger.log(Level.SEVERE, "Exception in  ReadID Analytics logging in onDocumentStart callback", t);
		}
		try {
			progressCallback.onDocumentStart(session, documentType);
		} catch (Throwable t) {
			logger.log(Level.SEVERE, "Exception in onDocumentStart callback", t);
		}
	}


	@Override
	public void onAccessControlStart(final AccessControlType accessControlType, final KeySpec keySpec) {
		try {
			progressCallback.onAccessControlStart(session, keySpec);
		} catch (Throwable t) {
			logger.log(Level.SEVERE, "Exception in onAccessControlStart callback", t);
		}
	}

	@Override
	public void onAccessControlFinished(AccessControlType accessControlType, KeySpec accessKey, AccessControlStatus status, ExtendedReaderStatus extendedReaderStatus) {
		// Any status other than READING counts as failed access control and marks BAC as failed on
		// the NFC session.
		final ReaderStatus readerStatus = extendedReaderStatus.getReaderStatus();
		final RemoteLogger remoteLogger = RemoteLogger.getInstance(this.contextRef.get(), this.session);
		logStatusWordCounts(remoteLogger, NFCReaderPhase.ACCESS_CONTROL, extendedReaderStatus.getStatusWordCounts());
		// Byte counts and duration are narrowed from long to int for the remote log.
		remoteLogger.log(status)
			.log(NFCReaderPhase.ACCESS_CONTROL,
				extendedReaderStatus.getAPDUEventCount(),
				(int) extendedReaderStatus.getBytesReceived(),
				(int) extendedReaderStatus.getBytesSent(),
				(int) extendedReaderStatus.getDuration(),
				extendedReaderStatus.getMaxCommandAPDUSize(),
				extendedReaderStatus.getMaxResponseAPDUSize(),
				readerStatus.toString());
		if (readerStatus != ReaderStatus.READING && this.nfcSession != null) {
			this.nfcSession.onBACFailed();
		}
		if (this.nfcSession != null) {
			this.nfcSession.setAccessControlStatus(status);
		}
		try {
			progressCallback.onAccessControlFinished(session, accessKey, status, readerStatus);
		} catch (Throwable t) {
			logger.log(Level.SEVERE, "Exception in onAccessControlFinished callback", t);
		}
	}

	@Override
	public void onLDSStart(List<Integer> dgs, Map<Integer, Integer> dataLengths,
							 int totalDataLength,
							 byte[] comBytes, Object com,
							 byte[] sodBytes, Object sod,
							 AccessControlStatus acStatus,
							 VerificationStatus vStatus, ExtendedReaderStatus sStatus) {
		// The whole body is guarded so a failure while logging, interpreting COM or calling the
		// app cannot propagate into the reader.
		try {
			final RemoteLogger remoteLogger = RemoteLogger.getInstance(contextRef.get(), session);
			// COM type decides the interpreter: the ICAO COMFile feeds icaoInterpreter, the eDL
			// COMFile feeds edlInterpreter. Any other COM object is not interpreted.
			if (com instanceof COMFile) {
				remoteLogger.log((COMFile) com);
				icaoInterpreter.withCOM((COMFile) com);
				logger.info("Handle COM for ICAO case");
			} else if (com instanceof nl.galtatia.euedl.lds.COMFile) {
				remoteLogger.log((nl.galtatia.euedl.lds.COMFile) com);
				edlInterpreter.withCOM((nl.galtatia.euedl.lds.COMFile) com);
				logger.info("Handle COM for eDL case");
			}
			// The SOD object is cast to SODFile before the bytes are stored, so a different SOD
			// type makes this throw, and the catch below skips every remaining step.
			remoteLogger.log((SODFile) sod, sodBytes);
			this.sodBytes = sodBytes;
			final SessionType sessionType = session.getSessionType();
			if (this.nfcSession != null) {
				// The BAC-present flag is reported in the ICAO or the eDL slot depending on the
				// document type from onDocumentStart; the other slot is false.
				final boolean bacPresentIcao = (documentType == DocumentType.ICAO_MRTD && acStatus.isBACPresent());
				final boolean bacPresentEu = (documentType == DocumentType.EU_EDL && acStatus.isBACPresent());
				this.nfcSession.onFeaturesDiscovered(vStatus.isAAPresent(),
					bacPresentIcao, bacPresentEu,
					vStatus.isEACCAPresent(), acStatus.isPACEPresent());
				this.nfcSession.setVerificationStatus(vStatus);
			}
			// A null session type is treated as STANDARD. For example, a LIGHT session gets
			// lengths and statuses, but null for both COM and SOD arguments.
			switch (sessionType != null ? sessionType : SessionType.STANDARD) {
				case LIGHT:
					// Light sessions get no COM and SOD data
					this.progressCallback.onLDSStart(session, dataLengths, totalDataLength,
						null, null, null, null, acStatus, vStatus);
					break;
				default:
					this.progressCallback.onLDSStart(session, dataLengths, totalDataLength,
						comBytes, com, sodBytes, sod, acStatus, vStatus);
			}
			if (this.nfcSession != null) {
				// The NFC session receives the SOD and COM bytes for every session type, even
				// LIGHT.
				this.nfcSession.onSODFinished(sodBytes, comBytes);
			}
		} catch (Throwable t) {
			logger.log(Level.SEVERE, "Exception in onLDSStart callback", t);
		}
	}

	@Override
	public void onDGStart(final int dgNumber) {
		try {
			progressCallback.onDGStart(session, dgNumber);
		} catch (Throwable t) {
			logger.log(Level.SEVERE, "Exception in onDGStart callback", t);
		}
	}

	@Override
	public void onDGProgress(final int dgNumber,
							 final int bytesReceived,
							 final int expectedFileLength,
							 final int totalBytesReceived,
							 final int percentage) {
		try {
			progressCallback.onDGProgress(session, dgNumber, bytesReceived,
				expectedFileLength, totalBytesReceived, percentage);
		} catch (Throwable t) {
			logger.log(Level.SEVERE, "Exception in onDGProgress callback", t);
		}
	}

	@Override
	public void onDGFinished(final int dgNumber,
							 final Object df, final byte[] bytes,
							 final ExtendedReaderStatus extendedReaderStatus) {
		final ReaderStatus readerStatus = extendedReaderStatus.getReaderStatus();
		try {
			// The object is stored even when the read failed, so a failed DG can appear with
			// whatever object the reader passed.
			dataGroups.put(dgNumber, df);
			if (this.nfcSession != null) {
				// A failed DG is first marked failed, and then still reported as finished with its
				// bytes.
				if (readerStatus != ReaderStatus.READING) {
					this.nfcSession.onDGFailed(dgNumber);
				}
				this.nfcSession.onDGFinished(dgNumber, bytes);
			}
			// Re-interprets the whole document after every DG, so the session's document content
			// grows as each group arrives.
			switch (documentType) {
				case ICAO_MRTD:
					interpretDataGroup(dgNumber, df);
					break;
				case EU_EDL:
					interpretEdlDataGroup(dgNumber, df);
					break;
				default:
					break;
			}
			// Consolidated identity data is created on first use and then filled again from the
			// session's current content after each DG.
			ConsolidatedIdentityData identity = this.session.getConsolidatedIdentityData();
			if (identity == null) {
				identity = new ConsolidatedIdentityData();
				this.session.setConsolidatedIdentityData(identity);
			}
			ConsolidatedDocumentContentContributor.contributeTo(identity, this.session);
		} finally {
			try {
				final SessionType sessionType = session.getSessionType();
				// LIGHT sessions get the DG number and status but null bytes; null session type
				// counts as STANDARD.
				switch (sessionType != null ? sessionType : SessionType.STANDARD) {
					case LIGHT:
						// Light sessions get no DG bytes
						this.progressCallback.onDGFinished(session, dgNumber, null, readerStatus);
						break;
					default:
						this.progressCallback.onDGFinished(session, dgNumber, bytes, readerStatus);
				}
			} catch (Throwable t) {
				logger.log(Level.SEVERE, "Exception in onDGFinished callback", t);
			}
		}
	}


	@Override
	public void onLDSFinished(Map<Integer, InterpretedBytes<Object>> dataGroups, ExtendedReaderStatus extendedReaderStatus) {
		final Map<Integer, byte[]> dgBytes = InterpreterUtil.toDataGroupBytes(dataGroups);
		final RemoteLogger remoteLogger = RemoteLogger.getInstance(this.contextRef.get(), this.session);
		final List<ExtendedReaderStatus.StatusWordCountEntry> statusWordCounts = extendedReaderStatus.getStatusWordCounts();
		logStatusWordCounts(remoteLogger, NFCReaderPhase.LDS_BUFFERING, statusWordCounts);
		// Records whether the reader appears to have fallen back from extended-length APDUs,
		// judged from this phase's status words.
		remoteLogger.logNFCextendedLengthFallbackTriggered(isExtendedLengthFallbackTriggered(readerConfig, statusWordCounts));
		remoteLogger.log(NFCReaderPhase.LDS_BUFFERING,
			extendedReaderStatus.getAPDUEventCount(),
			(int) extendedReaderStatus.getBytesReceived(),
			(int) extendedReaderStatus.getBytesSent(),
			(int) extendedReaderStatus.getDuration(),
			extendedReaderStatus.getMaxCommandAPDUSize(),
			extendedReaderStatus.getMaxResponseAPDUSize(),
			extendedReaderStatus.getReaderStatus().toString());
		logDataGroups(dgBytes);
		try {
			final SessionType sessionType = session.getSessionType();
			switch (sessionType != null ? sessionType : SessionType.STANDARD) {
				case LIGHT:
					// LIGHT sessions get neither SOD nor DG bytes; other sessions get the SOD
					// saved in onLDSStart and the bytes converted above.
					this.progressCallback.onLDSFinished(session, null, null,
						extendedReaderStatus.getReaderStatus());
					break;
				default:
					this.progressCallback.onLDSFinished(session, sodBytes, dgBytes,
						extendedReaderStatus.getReaderStatus());
			}
		} catch (Throwable t) {
			logger.log(Level.SEVERE, "Exception in onLDSFinished callback", t);
		}
	}


	@Override
	public void onVerificationStart() {
		try {
			progressCallback.onVerificationStart(session);
		} catch (Throwable t) {
			logger.log(Level.SEVERE, "Exception in onVerificationStart callback", t);
		}
	}


	@Override
	public void onVerificationFinished(VerificationStatus verificationStatus, ExtendedReaderStatus extendedReaderStatus) {
		// The final verification status replaces the one set earlier in onLDSStart.
		if (this.nfcSession != null) {
			this.nfcSession.setVerificationStatus(verificationStatus);
		}
		try {
			// The app hears the result before the remote metrics are written.
			progressCallback.onVerificationFinished(session, extendedReaderStatus.getReaderStatus());
		} catch (Throwable t) {
			logger.log(Level.SEVERE, "Exception in onVerificationFinished callback", t);
		}
		final RemoteLogger remoteLogger = RemoteLogger.getInstance(this.contextRef.get(), this.session);
		logStatusWordCounts(remoteLogger, NFCReaderPhase.VERIFICATION, extendedReaderStatus.getStatusWordCounts());
		remoteLogger.log(verificationStatus)
			.log(NFCReaderPhase.VERIFICATION,
				extendedReaderStatus.getAPDUEventCount(),
				(int) extendedReaderStatus.getBytesReceived(),
				(int) extendedReaderStatus.getBytesSent(),
				(int) extendedReaderStatus.getDuration(),
				extendedReaderStatus.getMaxCommandAPDUSize(),
				extendedReaderStatus.getMaxResponseAPDUSize(),
				extendedReaderStatus.getReaderStatus().toString());

	}


	@Override
	public void onDocumentFinished(final DocumentType documentType,
								   final Map<Integer, InterpretedBytes<Object>> dataGroups,
								   final AccessControlStatus acStatus,
								   final VerificationStatus vStatus,
								   final ExtendedReaderStatus extendedReaderStatus) {
		final Map<Integer, byte[]> dgBytes = InterpreterUtil.toDataGroupBytes(dataGroups);
		final ReaderStatus status = extendedReaderStatus.getReaderStatus();
		// finish runs first, so onFinish and chip status happen before the document metrics are
		// logged or the app callback fires.
		finish(status);
		final RemoteLogger remoteLogger = RemoteLogger.getInstance(this.contextRef.get(), session);
		logStatusWordCounts(remoteLogger, NFCReaderPhase.DOCUMENT, extendedReaderStatus.getStatusWordCounts());
		remoteLogger.log(NFCReaderPhase.DOCUMENT,
			extendedReaderStatus.getAPDUEventCount(),
			(int) extendedReaderStatus.getBytesReceived(),
			(int) extendedReaderStatus.getBytesSent(),
			(int) extendedReaderStatus.getDuration(),
			extendedReaderStatus.getMaxCommandAPDUSize(),
			extendedReaderStatus.getMaxResponseAPDUSize(),
			status.toString());
		// A fatal status is also recorded remotely as a lost tag.
		if (ReaderStatus.FAILED_FATAL.equals(status)) {
			remoteLogger.logTagLost();
		}
		try {
			final SessionType sessionType = session.getSessionType();
			switch (sessionType != null ? sessionType : SessionType.STANDARD) {
				case LIGHT:
					// Light sessions get no SOD and DG bytes
					this.progressCallback.onDocumentFinished(session, null, null,
						status);
					break;
				default:
					this.progressCallback.onDocumentFinished(session, sodBytes, dgBytes,
						status);
			}
		} catch (Throwable t) {
			logger.log(Level.SEVERE, "Exception in onDocumentFinished callback", t);
		}
	}

	private void finish(@NonNull final ReaderStatus status) {
		// Shared end of a read, reached from onDocumentFinished and from the failure paths in
		// doInBackground. It runs the onFinish hook before recording chip status.
		onFinish.run();
		updateChipStatus(status);
	}

	/**
	 * Each case casts the object to that DG's type, so a mismatched object throws
	 * ClassCastException; a null object passes the cast. DG14 and DG15 are skipped quietly and
	 * every other number only logs a warning, but the document content is always re-derived from
	 * the interpreter.
	 */
	private void interpretDataGroup(final int dgNumber, final Object dg) {
		switch (dgNumber) {
			case 1:
				final DG1File dg1 = (DG1File) dg;
				icaoInterpreter.withDG1(dg1);
				break;
			case 2:
				final DG2File dg2 = (DG2File) dg;
				icaoInterpreter.withDG2(dg2);
				break;
			case 7:
				final DG7File dg7 = (DG7File) dg;
				icaoInterpreter.withDG7(dg7);
				break;
			case 11:
				final DG11File dg11 = (DG11File) dg;
				icaoInterpreter.withDG11(dg11);
				break;
			case 12:
				final DG12File dg12 = (DG12File) dg;
				icaoInterpreter.withDG12(dg12);
				break;
			case 14:
			case 15:
				// DG14 and DG15 are not interpreted
				break;
			default:
				logger.warning(String.format("Not interpreting DG%d: %s", dgNumber, dg != null ? dg.toString() : null));
		}
		this.session.setDocumentContent(icaoInterpreter.interpret());
	}

	/**
	 * Handles the eDL groups 1, 5, 6, 11 and 12; DG6 is cast to the jmrtd DG2File type. Any other
	 * number logs a warning, and the content is still re-derived.
	 */
	private void interpretEdlDataGroup(final int dgNumber, final Object dg) {
		switch (dgNumber) {
			case 1:
				final nl.galtatia.euedl.lds.DG1File dg1 = (nl.galtatia.euedl.lds.DG1File) dg;
				edlInterpreter.withDG1(dg1);
				break;
			case 5:
				final DG5File dg5 = (DG5File) dg;
				edlInterpreter.withDG5(dg5);
				break;
			case 6:
				final DG2File dg6 = (DG2File) dg;
				edlInterpreter.withDG6(dg6);
				break;
			case 11:
				final nl.galtatia.euedl.lds.DG11File dg11 = (nl.galtatia.euedl.lds.DG11File) dg;
				edlInterpreter.withDG11(dg11);
				break;
			case 12:
				final nl.galtatia.euedl.lds.DG12File dg12 = (nl.galtatia.euedl.lds.DG12File) dg;
				edlInterpreter.withDG12(dg12);
				break;
			default:
				logger.warning(String.format("Not interpreting DG%d: %s", dgNumber, dg != null ? dg.toString() : null));
		}
		this.session.setDocumentContent(edlInterpreter.interpret());
	}

	private void logDataGroups(@NonNull final Map<Integer, byte[]> dgBytes) {
		final RemoteLogger remoteLogger = RemoteLogger.getInstance(this.contextRef.get(), this.session);
		// Specific types are tested before the generic DataGroup and DrivingLicenseFile branches,
		// so DG1, ICAO DG11 and eDL DG12 get their own log calls; objects matching none of the
		// types, including null, are only warned about.
		for (final Map.Entry<Integer, Object> dgEntry : dataGroups.entrySet()) {
			final int dgNumber = dgEntry.getKey();
			final Object dg = dgEntry.getValue();
			if (dg instanceof DG1File) {
				remoteLogger.log((DG1File) dg,
					session.getOCRSession() != null ? session.getOCRSession().getMRZ() : null);
			} else if (dg instanceof DG11File) {
				// DG11 is logged with the DG1 stored under key 1, or null when DG1 was not read.
				remoteLogger.log((DG11File) dg, (DG1File) dataGroups.get(1));
			} else if (dg instanceof nl.galtatia.euedl.lds.DG12File) {
				remoteLogger.log((nl.galtatia.euedl.lds.DG12File) dg,
					session.getOCRSession() != null ? session.getOCRSession().getMRZ() : null);
			} else if (dg instanceof DataGroup) {
				remoteLogger.log((DataGroup) dg, dgBytes.get(dgNumber));
			} else if (dg instanceof DrivingLicenseFile) {
				remoteLogger.log((DrivingLicenseFile) dg, dgBytes.get(dgNumber));
			} else {
				logger.log(Level.WARNING, "Could not log DG" + dgNumber);
			}
		}
	}

	private void updateChipStatus(@NonNull final ReaderStatus readerStatus) {
		// Only a READING status counts as a read chip; extended-length support is recorded only
		// when the chip was read with that option enabled.
		final boolean chipRead = readerStatus == ReaderStatus.READING;
		final boolean extendedLengthAPDUSupported = (chipRead && configuration.isExtendedLengthAPDUEnabled());
		final RemoteLogger remoteLogger = RemoteLogger.getInstance(this.contextRef.get(), this.session);
		if (extendedLengthAPDUSupported) {
			remoteLogger.getInitChip().setExtendedLengthAPDUSupported(true);
		}
		remoteLogger.logChipRead(chipRead);
		// Find time is the gap from the static find start to document start. For example, a find
		// start of 1000 and a document start of 1750 log 750 ms. It is skipped when
		// onDocumentStart never ran.
		if (startTimeMillis != 0) {
			final long findTimeMillis = startTimeMillis - nfcFindStartMillis;
			remoteLogger.logNFCFindTime(findTimeMillis);
		}
		// After a successful read, the read time is logged and both static find values are reset
		// to 0, so the next read measures its find time from fresh values.
		if (chipRead) {
			remoteLogger.logNFCReadTime(System.currentTimeMillis() - startTimeMillis);
			nfcFindSpecHash = 0;
			nfcFindStartMillis = 0;
		}
		// The session's Chip is created on first use; the extended-length flag is only ever set to
		// true here, never cleared.
		Chip newChipInformation = this.session.getChip();
		if (newChipInformation == null) {
			newChipInformation = new Chip();
			this.session.setChip(newChipInformation);
		}
		newChipInformation.setChipRead(chipRead);
		if (extendedLengthAPDUSupported) {
			newChipInformation.setExtendedLengthAPDUSupported(true);
		}
	}

	private static void logStatusWordCounts(final Loggable loggable,
										 final NFCReaderPhase phase,
										 final List<ExtendedReaderStatus.StatusWordCountEntry> statusWordCounts) {
		// Each distinct status word is logged with its count for the given phase.
		for (final ExtendedReaderStatus.StatusWordCountEntry entry : statusWordCounts) {
			loggable.logNFCCommunicationStatusCode(phase,
				entry.getStatusWord() & 0xffff //Convert signed short to unsigned int
				, entry.getCount());
		}
	}

	private static boolean isExtendedLengthFallbackTriggered(
		@NonNull final ReaderConfig readerConfig,
		@NonNull final List<ExtendedReaderStatus.StatusWordCountEntry> statusWordCounts) {
		// Order matters: a 0x9000 only counts once some earlier entry in the list was a
		// wrong-length 0x67xx. For example, entries [0x6700, 0x9000] with a block size of 1024
		// give true, while [0x9000, 0x6700] give false.
		boolean previousSWWasWrongLength = false;
		boolean success9000SWAfterExtApduAttempt = false;
		for (final ExtendedReaderStatus.StatusWordCountEntry entry : statusWordCounts) {
			final short sw = entry.getStatusWord();
			//Wrong length is signalled by 0x67xx
			if ((sw & 0xFF00) == 0x6700) {
				previousSWWasWrongLength = true;
			}
			if (sw == -28672 /*0x9000*/ && previousSWWasWrongLength) {
				success9000SWAfterExtApduAttempt = true;
			}
		}
		// A block size of 256 or less means no extended-length attempt was configured; with
		// extended length disabled, the config uses 223, so this returns false.
		return (readerConfig.getMaxBufferBlockSize() > 256
			&& success9000SWAfterExtApduAttempt);
	}

}
