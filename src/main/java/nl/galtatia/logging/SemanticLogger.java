/*
 * Builds one LogMessage that records what was learned while reading an identity-document chip:
 * device and app details, chip and document data, NFC timings, metrics, status codes and
 * exceptions. It also mirrors NFC data and exceptions into a ReadIDSession whenever one is set or
 * has been created on demand. Each public log method converts its input through one of the
 * injected projectors and writes the result into the message, creating the message, chip, document
 * or NFC part lazily. It then returns this so calls can be chained. Writes sit between the
 * beforeChange and afterChange hooks, and either hook may replace the held message. Most failures
 * are caught and recorded as exception items through log(Level, Throwable) instead of being
 * thrown.
 */
package nl.galtatia.logging;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.Collections;
import java.util.List;
import java.util.Objects;
import java.util.Set;
import java.util.UUID;
import java.util.logging.Level;
import java.util.logging.Logger;

import nl.galtatia.euedl.lds.COMFile;
import nl.galtatia.euedl.lds.DG11File;
import nl.galtatia.euedl.lds.DG12File;
import nl.galtatia.euedl.lds.DG1File;
import nl.galtatia.euedl.lds.DG5File;
import nl.galtatia.euedl.lds.DrivingLicenseFile;
import nl.galtatia.logging.data.App;
import nl.galtatia.logging.data.Chip;
import nl.galtatia.logging.data.ChipType;
import nl.galtatia.logging.data.DeviceInfo;
import nl.galtatia.logging.data.Lib;
import nl.galtatia.logging.data.LogMessage;
import nl.galtatia.logging.data.MRZOCR;
import nl.galtatia.logging.data.NFC;
import nl.galtatia.logging.data.NFCCommunicationStatusCodeCount;
import nl.galtatia.logging.data.NFCCommunicationStatusCodeCounts;
import nl.galtatia.logging.data.NFCPerformanceMetric;
import nl.galtatia.logging.data.lds.datagroups.Document;
import nl.galtatia.logging.data.lds.datagroups.EFSOD;
import nl.galtatia.logging.data.lds.datagroups.edl.EDLDG1;
import nl.galtatia.logging.data.lds.datagroups.edl.EDLDG11;
import nl.galtatia.logging.data.lds.datagroups.edl.EDLDG12;
import nl.galtatia.logging.data.lds.datagroups.edl.EDLDG5;
import nl.galtatia.logging.data.lds.datagroups.edl.EDLEFCOM;
import nl.galtatia.logging.data.lds.datagroups.icao.ICAODG1;
import nl.galtatia.logging.data.lds.datagroups.icao.ICAODG11;
import nl.galtatia.logging.data.lds.datagroups.icao.ICAODG12;
import nl.galtatia.logging.data.lds.datagroups.icao.ICAODG14;
import nl.galtatia.logging.data.lds.datagroups.icao.ICAODG15;
import nl.galtatia.logging.data.lds.datagroups.icao.ICAODG2;
import nl.galtatia.logging.data.lds.datagroups.icao.ICAODG7;
import nl.galtatia.logging.data.lds.datagroups.icao.ICAOEFCOM;
import nl.galtatia.mrtd.model.AccessControlStatus;
import nl.galtatia.mrtd.model.ExceptionLogItem;
import nl.galtatia.mrtd.model.NFCPerformanceMetrics;
import nl.galtatia.mrtd.model.ReadIDSession;
import nl.galtatia.mrtd.model.VerificationStatus;

import org.jmrtd.lds.LDSFile;
import org.jmrtd.lds.SODFile;
import org.jmrtd.lds.icao.DG14File;
import org.jmrtd.lds.icao.DG15File;
import org.jmrtd.lds.icao.DG2File;
import org.jmrtd.lds.icao.DG7File;

public class SemanticLogger implements Loggable {

  /**
   * Optional mirror of the message in the mrtd model. It is null until set, or until an
   * NFC-related call creates one; exceptions are copied into it only while it is non-null.
   */
  private nl.galtatia.mrtd.model.ReadIDSession session;
  /**
   * Fixed at INFO and only reported by getLogLevel; isLoggable filters with the java logger's own
   * level instead.
   */
  private final Level logLevel = Level.INFO;
  /**
   * The message being built. It may be null until the first write, and it is replaced by whatever
   * the hooks return.
   */
  private LogMessage logMessage;
  /**
   * Receives hook failures and, in log(ExceptionLogItem), conversion failures; its level also
   * decides isLoggable.
   */
  private Logger logger;
  /**
   * Shared helpers used for string comparison, exception-item conversion, timestamp lists, metric
   * checks and hex padding.
   */
  private final ProjectionSupport projectionSupport;
  private final MiscProjector miscProjector;
  private final ICAODataGroupsProjector icaoDataGroupsProjector;
  private EDLDataGroupsProjector edlDataGroupsProjector;
  private AccessControlProjector accessControlProjector;
  private final VerificationProjector verificationProjector;

  /**
   * Leaves both message and session null; ensureLogMessage creates the message on the first write.
   */
  protected SemanticLogger() {
    this(null);
  }

  /**
   * No session is set here, so NFC-related calls will create one on demand.
   */
  public SemanticLogger(LogMessage logMessage) {
    this(
      logMessage,
      null,
      ProjectionSupport.create(),
      MiscProjector.create(),
      ICAODataGroupsProjector.create(),
      EDLDataGroupsProjector.create(),
      AccessControlProjector.create(),
      VerificationProjector.create()
    );
  }

  /**
   * The given session, which may be null, receives copies of NFC data and exceptions from then on.
   */
  public SemanticLogger(LogMessage logMessage, ReadIDSession readIDSession) {
    this(
      logMessage,
      readIDSession,
      ProjectionSupport.create(),
      MiscProjector.create(),
      ICAODataGroupsProjector.create(),
      EDLDataGroupsProjector.create(),
      AccessControlProjector.create(),
      VerificationProjector.create()
    );
  }

  /**
   * Lets callers in this package supply their own projectors; the public constructors pass a fresh
   * instance from each projector's create().
   */
  SemanticLogger(
    LogMessage logMessage,
    ReadIDSession readIDSession,
    ProjectionSupport projectionSupport,
    MiscProjector miscProjector,
    ICAODataGroupsProjector icaoDataGroupsProjector,
    EDLDataGroupsProjector edlDataGroupsProjector,
    AccessControlProjector accessControlProjector,
    VerificationProjector verificationProjector
  ) {
    this.logMessage = logMessage;
    // The logger is named after this class and can be swapped later through setLogger.
    logger = Logger.getLogger(SemanticLogger.class.getName());
    this.projectionSupport = projectionSupport;
    this.miscProjector = miscProjector;
    this.icaoDataGroupsProjector = icaoDataGroupsProjector;
    this.edlDataGroupsProjector = edlDataGroupsProjector;
    this.accessControlProjector = accessControlProjector;
    this.verificationProjector = verificationProjector;
    setReadIDSession(readIDSession);
  }

  protected void setLogger(Logger logger) {
    if (logger == null) {
      // Hook failures and some error paths call this logger directly, so a null one is refused
      // here rather than failing later.
      throw new NullPointerException("Logger should not be null");
    }
    this.logger = logger;
  }

  public void setReadIDSession(ReadIDSession readIDSession) {
    // Replacing the session copies nothing from the old one. A null session stops mirroring until
    // an NFC call creates a new one.
    this.session = readIDSession;
  }

  /**
   * Runs the afterChange hook; a failing hook is logged and otherwise ignored.
   */
  void runAfterChange() {
    try {
      // The hook's return value replaces the held message. A null return leaves the message null,
      // and the next write through ensureLogMessage then starts a fresh message with a new
      // identifier.
      this.logMessage = afterChange(logMessage);
    } catch (Exception e) {
      logger.log(Level.SEVERE, "Exception in calling afterChange implementation", e);
    }
  }

  /**
   * Runs the beforeChange hook; a failing hook is logged and otherwise ignored.
   */
  void runBeforeChange() {
    try {
      // As with afterChange, the returned value replaces the message, so a beforeChange override
      // decides which message the following write goes into.
      this.logMessage = beforeChange(logMessage);
    } catch (Exception e) {
      logger.log(Level.SEVERE, "Exception in calling beforeChange implementation", e);
    }
  }

  @Override
  public Boolean equalsUnlessNull(String first, String second) {
    // Delegates the comparison to projectionSupport, converts the result with toBoolean and
    // returns it boxed.
    return this.projectionSupport
      .compareUnlessNull(first, second)
      .toBoolean();
  }

  public Chip getInitChip() {
    // Chip-level log calls all go through here, so they can write into the chip without a null
    // check.
    ensureLogMessage();
    Chip chip = logMessage.getChip();
    if (chip == null) {
      chip = new Chip();
      // Stored at once so that later calls find and extend the same chip.
      logMessage.setChip(chip);
    }
    return chip;
  }

  Document getOrCreateDocument() {
    // The same lazy pattern serves every data-group log method, so one Document collects all data
    // groups.
    ensureLogMessage();
    Document document = logMessage.getDocument();
    if (document == null) {
      document = new Document();
      logMessage.setDocument(document);
    }
    return document;
  }

  NFC getOrCreateNFC() {
    // The local NFC is created on its own; its session counterpart is handled by
    // getOrCreateSessionNFC.
    ensureLogMessage();
    NFC nFC = logMessage.getNFC();
    if (nFC == null) {
      nFC = new NFC();
      logMessage.setNFC(nFC);
    }
    return nFC;
  }

  nl.galtatia.mrtd.model.NFC getOrCreateSessionNFC() {
    // Unlike the local side, this also creates the session itself with a random UUID id, so after
    // any NFC call the session is non-null and later exceptions are copied into it too.
    if (session == null) {
      session = new ReadIDSession();
      session.setSessionId(UUID.randomUUID().toString());
    }
    if (session.getNFC() == null) {
      session.setNFC(new nl.galtatia.mrtd.model.NFC());
    }
    nl.galtatia.mrtd.model.NFC nFC = session.getNFC();
    // Creating the metrics here lets log(NFCReaderPhase, ...) call the session metric setters
    // without a null check.
    if (nFC.getNfcPerformanceMetrics() == null) {
      nFC.setNfcPerformanceMetrics(new NFCPerformanceMetrics());
    }

    return nFC;
  }


  public Level getLogLevel() {
    return logLevel;
  }

  public LogMessage getLogMessage() {
    // Returns null if nothing has been written yet and no message was passed in.
    return logMessage;
  }

  @Override
  public boolean isLoggable(Level level) {
    // A null level is never loggable, which turns log(Level, ...) with a null level into a no-op.
    if (level != null) {
      return logger.isLoggable(level);
    }
    return Boolean.FALSE;
  }

  @Override
  public boolean isNullOrEmpty(String s) {
    return this.projectionSupport.isNullOrEmptyString(s);
  }

  @Override
  public Loggable log(AccessControlStatus accessControlStatus) {
    // A null status changes nothing. Only the afterChange hook runs, without a matching
    // beforeChange.
    if (accessControlStatus == null) {
      runAfterChange();
      return this;
    }
    try {
      runBeforeChange();
      // The status fields are copied into the chip's existing access-control status object,
      // creating the chip first if needed.
      accessControlProjector.copyAccessControlStatus(accessControlStatus,
        getInitChip().getAccessControlStatus());
    } catch (Exception ex) {
      // Recording the error runs the hooks again inside this call, so a failing call sees before,
      // before, after, after.
      log(Level.SEVERE, ex);
    } finally {
      runAfterChange();
    }
    return this;
  }

  @Override
  public Loggable log(ChipType[] chipTypes) {
    try {
      runBeforeChange();
      Chip chip = getInitChip();

      if (chipTypes == null) {
        // A null array clears any chip types stored earlier.
        chip.setChipTypes(null);
      } else {
        // The copy keeps the caller's array in its own order. The chip gets the types in natural
        // order, so two calls with the same types in a different order store equal arrays.
        ChipType[] chipTypeCopy = Arrays.copyOf(chipTypes, chipTypes.length);
        Arrays.sort(chipTypeCopy);
        chip.setChipTypes(chipTypeCopy);
      }
    } catch (Exception e) {
      log(Level.SEVERE, e);
    } finally {
      runAfterChange();
    }

    return this;
  }

  @Override
  public Loggable log(DeviceInfo deviceInfo) {
    try {
      runBeforeChange();
      ensureLogMessage();
      // Stored as given, so a null argument removes earlier device info.
      logMessage.setDeviceInfo(deviceInfo);
    } catch (Exception e) {
      log(Level.SEVERE, e);
    } finally {
      runAfterChange();
    }

    return this;
  }

  @Override
  public Loggable log(Document document) {
    try {
      runBeforeChange();
      ensureLogMessage();
      logMessage.setDocument(document);
    } catch (Exception e) {
      log(Level.SEVERE, e);
    } finally {
      runAfterChange();
    }
    return this;
  }

  @Override
  public Loggable log(DrivingLicenseFile dgFile, byte... overrideBytes) {
    // A null file returns before any hook runs.
    if (dgFile == null) {
      return this;
    }
    try {
      runBeforeChange();
      Document document = getOrCreateDocument();
      // Dispatch is by concrete type. A file of any other type is ignored, although both hooks
      // still run.
      if (dgFile instanceof DG1File) {
        document.setEdldg1(
          edlDataGroupsProjector.toEDLDG1(
            (DG1File)dgFile
          ).unwrap()
        );
      } else if (dgFile instanceof DG5File) {
        document.setEdldg5(
          edlDataGroupsProjector.toEDLDG5(
            (DG5File)dgFile
          ).unwrap()
        );
      } else if (
        dgFile instanceof DG11File
      ) {
        document.setEdldg11(
          edlDataGroupsProjector.toEDLDG11(
            (DG11File)dgFile
          ).unwrap()
        );
      } else if (
        dgFile instanceof DG12File
      ) {
        // DG12 needs an MRZ argument, so it goes through log(DG12File, String) with none. That
        // call runs its own hook pair, and this return still passes through the finally below, so
        // afterChange runs twice.
        return log(
          (DG12File)dgFile,
          (String) null
        );
      } else if (
        dgFile instanceof COMFile
      ) {
        document.setEdlEFCOM(
          edlDataGroupsProjector.toEDLEFCOM(
            (COMFile) dgFile
          ).unwrap()
        );
      }
    } catch (Exception e) {
      log(Level.SEVERE, e);
    } finally {
      runAfterChange();
    }
    return this;
  }

  @Override
  public Loggable log(LDSFile ldsFile, byte... overrideBytes) {
    // Delegates with no additional hashes; the override bytes pass through unchanged.
    return log(
      ldsFile,
      null,
      overrideBytes
    );
  }

  @Override
  public Loggable log(LDSFile ldsFile,
                      Set<String> additionalHashes,
                      byte... overrideBytes) {
    // A null file returns before any hook runs.
    if (ldsFile == null) {
      return this;
    }
    try {
      runBeforeChange();

      // Only the listed JMRTD types are stored. The override bytes reach only the DG14, DG15 and
      // SOD projections, and additionalHashes reaches only the SOD one.
      if (ldsFile instanceof DG2File) {
        getOrCreateDocument().setDg2(
          icaoDataGroupsProjector.toICAODG2(
            (DG2File)ldsFile
          ).unwrap()
        );
      } else if (ldsFile instanceof DG7File) {
        getOrCreateDocument().setDg7(
          icaoDataGroupsProjector.toICAODG7(
            (DG7File)ldsFile
          ).unwrap()
        );
      } else if (ldsFile instanceof org.jmrtd.lds.icao.DG12File) {
        // Fully qualified to tell the ICAO DG12 apart from the driving-license DG12File imported
        // above.
        getOrCreateDocument().setDg12(
          icaoDataGroupsProjector.toICAODG12(
            (org.jmrtd.lds.icao.DG12File)ldsFile
          ).unwrap()
        );
      } else if (ldsFile instanceof DG14File) {
        getOrCreateDocument().setDg14(
          icaoDataGroupsProjector.toICAODG14(
            overrideBytes,
            (DG14File)ldsFile
          ).unwrap()
        );
      } else if (ldsFile instanceof DG15File) {
        getOrCreateDocument().setDg15(
          icaoDataGroupsProjector.toICAODG15(
            overrideBytes,
            (DG15File)ldsFile
          ).unwrap()
        );
      } else if (ldsFile instanceof org.jmrtd.lds.icao.COMFile) {
        getOrCreateDocument().setEFCOM(
          icaoDataGroupsProjector.toICAOEFCOM(
            (org.jmrtd.lds.icao.COMFile)ldsFile
          ).unwrap()
        );
      } else if (ldsFile instanceof SODFile) {
        // The SOD goes through the verification projector, not the ICAO data-group projector.
        getOrCreateDocument().setEFSOD(
          verificationProjector.createEFSOD(
            overrideBytes,
            (SODFile)ldsFile,
            additionalHashes
          ).unwrap()
        );
      }
    } catch (Exception e) {
      log(Level.SEVERE, e);
    } finally {
      runAfterChange();
    }
    return this;
  }

  @Override
  public Loggable log(Level level, String message, Throwable ex) {
    // Filtered by the java logger's level, so a level below it records nothing in the message or
    // the session either.
    if (!isLoggable(level)) {
      return this;
    }
    // There is no try/finally here. If a projection throws, the exception reaches the caller and
    // afterChange does not run.
    runBeforeChange();
    Optional<nl.galtatia.logging.data.ExceptionLogItem> exceptionLogItem =
      this.projectionSupport.toExceptionLogItem(
        ex,
        message,
        level);
    // An empty Optional from the projection adds nothing to the message.
    if (exceptionLogItem.isPresent()) {
      ensureLogMessage();
      this.getOrCreateExceptionLogItems()
        .add(exceptionLogItem.get());
    }
    // The session keeps its own exception list in the mrtd model type, which is filled only while
    // a session is present.
    if (this.session != null) {
      Optional<ExceptionLogItem> exceptionLogItemDeprecated =
        this.projectionSupport.toSessionExceptionLogItem(
          ex,
          message,
          level);
      if (exceptionLogItemDeprecated.isPresent()) {
        this.session.getExceptions().add(exceptionLogItemDeprecated.get());
      }
    }
    runAfterChange();
    return this;
  }

  void ensureLogMessage() {
    // Every write that needs the message calls this first. A new message gets a random UUID
    // identifier, so a message a hook reset to null comes back with a different identifier.
    if (this.logMessage == null) {
      this.logMessage = new LogMessage();
      this.logMessage.setIdentifier(UUID.randomUUID());
    }
  }

  @Override
  public Loggable log(Level level, Throwable ex) {
    if (isLoggable(level)) {
      // Passes an empty string, not null, as the message text.
      return log(level, "", ex);
    }
    return this;
  }

  @Override
  public Loggable log(MRZOCR mRZOCR) {
    try {
      runBeforeChange();
      ensureLogMessage();
      logMessage.setMRZOCR(mRZOCR);
    } catch (Exception e) {
      log(Level.SEVERE, e);
    } finally {
      runAfterChange();
    }

    return this;
  }

  @Override
  public Loggable log(String OCRSource, MRZOCR mRZOCR) {
    try {
      runBeforeChange();
      ensureLogMessage();
      // The projection combines the OCR source name with the MRZ OCR data before it is stored.
      logMessage.setMRZOCR(
        this.projectionSupport.from(OCRSource, mRZOCR).unwrap());
    } catch (Exception e) {
      log(Level.SEVERE, e);
    } finally {
      runAfterChange();
    }
    return this;
  }

  @Override
  public Loggable log(DG12File dg12File, String mrz) {
    if (dg12File == null) {
      return this;
    }
    try {
      runBeforeChange();
      Document document = getOrCreateDocument();
      document.setEdldg12(
        edlDataGroupsProjector.toEDLDG12(
          dg12File,
          mrz
        ).unwrap()
      );
    } catch (Exception e) {
      log(Level.SEVERE, e);
    } finally {
      runAfterChange();
    }
    return this;
  }

  @Override
  public Loggable log(App app) {
    try {
      runBeforeChange();
      ensureLogMessage();
      this.logMessage.setApp(app);
    } catch (Exception e) {
      log(Level.SEVERE, e);
    } finally {
      runAfterChange();
    }
    return this;
  }

  @Override
  public Loggable log(Lib lib) {
    try {
      runBeforeChange();
      ensureLogMessage();
      this.logMessage.setLib(lib);
    } catch (Exception e) {
      log(Level.SEVERE, e);
    } finally {
      runAfterChange();
    }
    return this;
  }

  @Override
  public Loggable log(nl.galtatia.mrtd.model.App app) {
    try {
      runBeforeChange();
      ensureLogMessage();
      this.logMessage.setApp(
        miscProjector.convertApp(app).unwrap()
      );
    } catch (Exception e) {
      log(Level.SEVERE, e);
    } finally {
      runAfterChange();
    }
    return this;
  }

  @Override
  public Loggable log(nl.galtatia.mrtd.model.ChipType[] chipTypes) {
    try {
      runBeforeChange();
      Chip chip = getInitChip();

      if (chipTypes == null) {
        // A null array clears the stored types; the early return still passes through finally, so
        // afterChange runs.
        chip.setChipTypes(null);
        return this;
      }
      List<ChipType> mappedChipTypes = convertChipTypes(chipTypes);
      // If none of the types map, the chip's current types are left as they are rather than
      // cleared.
      if (mappedChipTypes.isEmpty()) {
        return this;
      }
      ChipType[] chipTypeCopy =
        mappedChipTypes.toArray(new ChipType[mappedChipTypes.size()]);
      // Sorted into natural order, as in the other chip-type overload, so both overloads store
      // types the same way.
      Arrays.sort(chipTypeCopy);
      chip.setChipTypes(chipTypeCopy);
    } catch (Exception e) {
      log(Level.SEVERE, e);
    } finally {
      runAfterChange();
    }
    return this;
  }

  /**
   * Types for which the projector returns an empty Optional are dropped and input order is kept;
   * for example, three types of which one does not map give a two-element list that the caller
   * then sorts.
   */
  private List<ChipType> convertChipTypes(nl.galtatia.mrtd.model.ChipType[] chipTypes) {
    List<ChipType> copy = new ArrayList<>();
    for (nl.galtatia.mrtd.model.ChipType chipType : chipTypes) {
      Optional<ChipType> chipTypeOptional =
        miscProjector.convertChipType(chipType);
      if (chipTypeOptional.isPresent()) {
        copy.add(chipTypeOptional.get());
      }
    }
    return copy;
  }

  @Override
  public Loggable log(nl.galtatia.mrtd.model.DeviceInfo deviceInfo) {
    try {
      runBeforeChange();
      ensureLogMessage();
      logMessage.setDeviceInfo(
        miscProjector.convertDeviceInfo(deviceInfo)
          .unwrap()
      );
    } catch (Exception e) {
      log(Level.SEVERE, e);
    } finally {
      runAfterChange();
    }
    return this;
  }

  @Override
  public Loggable log(nl.galtatia.mrtd.model.ExceptionLogItem exceptionLogItem) {
    // A null item returns before any hook runs.
    if (exceptionLogItem == null) {
      return this;
    }
    try {
      runBeforeChange();
      Optional<nl.galtatia.logging.data.ExceptionLogItem> exceptionLogItemOpt =
        this.projectionSupport.convertExceptionLogItem(exceptionLogItem);
      if (exceptionLogItemOpt.isPresent()) {
        this.getOrCreateExceptionLogItems().add(
          exceptionLogItemOpt.get()
        );
      }
      if (this.session != null) {
        // The session gets the original item object, not the converted copy.
        session.getExceptions().add(exceptionLogItem);
      }
    } catch (Exception e) {
      // Written straight to the java logger instead of through log(Level, Throwable), so a failure
      // here adds no further item to the message.
      this.logger.log(Level.SEVERE, e.getMessage(), e);
    } finally {
      runAfterChange();
    }
    return this;
  }

  @Override
  public Loggable log(nl.galtatia.mrtd.model.Lib lib) {
    try {
      runBeforeChange();
      ensureLogMessage();
      logMessage.setLib(
        miscProjector.convertLib(lib).unwrap()
      );
    } catch (Exception e) {
      log(Level.SEVERE, e);
    } finally {
      runAfterChange();
    }
    return this;
  }

  @Override
  public Loggable log(org.jmrtd.lds.icao.DG11File dg11File, org.jmrtd.lds.icao.DG1File dg1File) {
    try {
      runBeforeChange();
      getOrCreateDocument().setDg11(
        icaoDataGroupsProjector.toICAODG11(dg11File, dg1File).unwrap()
      );
    } catch (Exception e) {
      log(Level.SEVERE, e);
    } finally {
      runAfterChange();
    }

    return this;
  }

  @Override
  public Loggable log(org.jmrtd.lds.icao.DG1File dg1File, String mrz) {

    try {
      runBeforeChange();
      getOrCreateDocument().setDg1(
        icaoDataGroupsProjector.toICAODG1(dg1File, mrz).unwrap());
    } catch (Exception e) {
      log(Level.SEVERE, e);
    } finally {
      runAfterChange();
    }
    return this;
  }

  @Override
  public Loggable log(
    nl.galtatia.mrtd.model.VerificationStatus verificationStatus) {
    if (verificationStatus == null) {
      return this;
    }

    try {
      runBeforeChange();
      this.verificationProjector.copyVerificationStatus(verificationStatus,
        getInitChip().getVerificationStatus());
    } catch (Exception ex) {
      log(Level.SEVERE, ex);
    } finally {
      runAfterChange();
    }
    return this;
  }

  @Override
  public Loggable logChipRead(boolean chipRead) {

    try {
      runBeforeChange();
      getInitChip().setChipRead(chipRead);
    } catch (Exception e) {
      log(Level.SEVERE, e);
    } finally {
      runAfterChange();
    }
    return this;

  }

  @Override
  public Loggable logExceptions(Collection<ExceptionLogItem> exceptionLogItems) {
    // Null and empty collections return without running any hook.
    if (exceptionLogItems == null || exceptionLogItems.isEmpty()) {
      return this;
    }
    for (ExceptionLogItem exceptionLogItem : exceptionLogItems) {
      // Each item is logged on its own, so the hooks run once per item.
      log(exceptionLogItem);
    }

    return this;
  }

  @Override
  public Loggable logNFCFindTime(long timeStamp) {
    try {
      runBeforeChange();
      // Written to both the local and the session NFC; the session is created first if absent.
      getOrCreateNFC().setFindTime(timeStamp);
      getOrCreateSessionNFC().setFindTime(timeStamp);
    } catch (Exception e) {
      log(Level.SEVERE, e);
    } finally {
      runAfterChange();
    }
    return this;
  }

  @Override
  public Loggable logNFCReadTime(long timeStamp) {
    try {
      runBeforeChange();
      getOrCreateNFC().setReadTime(timeStamp);
      // Same pairing as the find time: both records get the same value.
      getOrCreateSessionNFC().setReadTime(timeStamp);
    } catch (Exception e) {
      log(Level.SEVERE, e);
    } finally {
      runAfterChange();
    }
    return this;
  }

  @Override
  public Loggable logTagFound() {
    try {
      // Taken once so that both records get the same timestamp.
      long currentTime = System.currentTimeMillis();
      // Both NFC objects are fetched before beforeChange runs, so if that hook replaces the
      // message, the timestamp still goes into the NFC of the message held before the hook.
      NFC nFC = getOrCreateNFC();
      nl.galtatia.mrtd.model.NFC nFCSession = getOrCreateSessionNFC();
      runBeforeChange();
      // appendTimestamp returns the list to store, while the session's list is appended to in
      // place.
      nFC.setTagFoundTimestamps(
        this.projectionSupport.appendTimestamp(
          currentTime,
          nFC.getTagFoundTimestamps()
        )
      );
      nFCSession.getTagFoundTimestamps().add(currentTime);
    } catch (Exception e) {
      log(Level.SEVERE, e);
    } finally {
      runAfterChange();
    }
    return this;

  }

  @Override
  public Loggable logTagLost() {
    try {
      long currentTime = System.currentTimeMillis();
      NFC nFC = getOrCreateNFC();
      // Fetched before beforeChange for the same reason as in logTagFound.
      nl.galtatia.mrtd.model.NFC nFCSession = getOrCreateSessionNFC();
      runBeforeChange();
      nFC.setTagLostTimestamps(
        this.projectionSupport.appendTimestamp(
          currentTime,
          nFC.getTagLostTimestamps()
        )
      );
      nFCSession.getTagLostTimestamps().add(currentTime);
    } catch (Exception e) {
      log(Level.SEVERE, e);
    } finally {
      runAfterChange();
    }
    return this;
  }

  @Override
  public Loggable logTagTechnologies(String[] tagTechnologies) {
    try {
      // Empty input returns early. The finally block still runs afterChange, although beforeChange
      // never ran.
      if (tagTechnologies == null || tagTechnologies.length == 0) {
        return this;
      }
      Optional<List<String>> tagTechnologiesOpt =
        this.projectionSupport.toStringList(tagTechnologies);
      // If the projection yields no list, nothing is stored, and only afterChange runs.
      if (tagTechnologiesOpt.isPresent()) {
        List<String> tagTechnologiesList = tagTechnologiesOpt.get();
        tagTechnologies =
          tagTechnologiesList.toArray(new String[tagTechnologiesList.size()]);
        // Sorting makes the stored order independent of the reader's order; for example, {"NfcA",
        // "IsoDep"} is stored as {"IsoDep", "NfcA"}.
        Arrays.sort(tagTechnologies);
        runBeforeChange();
        // The local technologies are replaced on each call, while the session list is added to, so
        // repeated calls pile up entries there, duplicates included.
        getOrCreateNFC().setTagTechnology(tagTechnologies);
        Collections.addAll(
          getOrCreateSessionNFC().getTagTechnology(),
          tagTechnologies);
      }
    } catch (Exception e) {
      log(Level.SEVERE, e);
    } finally {
      runAfterChange();
    }

    return this;
  }

  @Override
  public Loggable log(NFCReaderPhase readerPhase,
                      int apdusExchanged,
                      int received,
                      int sent,
                      int duration,
                      int maxCommandAPDUSize,
                      int maxResponseAPDUSize,
                      String readerStatus) {
    try {
      runBeforeChange();
      // A null phase throws here; the catch logs it and nothing is stored.
      String phase = Objects.requireNonNull(readerPhase).toString();

      // Each value goes through checkMetricValue with a message that names the phase. If a check
      // throws, the catch logs it and no metric is stored for this phase.
      this.projectionSupport
        .checkMetricValue(apdusExchanged, "Phase " + phase + ". APDUsExchanged: %s ");
      this.projectionSupport
        .checkMetricValue(received, "Phase " + phase + ". Received: %s ");
      this.projectionSupport
        .checkMetricValue(sent, "Phase  " + phase + ". Sent: %s ");
      this.projectionSupport
        .checkMetricValue(duration, "Phase " + phase + ". Duration: %s ");
      this.projectionSupport
        .checkMetricValue(maxCommandAPDUSize, "Phase " + phase + ". maxCommandAPDUSize: %s ");
      this.projectionSupport
        .checkMetricValue(maxResponseAPDUSize, "Phase " + phase + ". maxResponseAPDUSize: %s ");

      // One metric object is built per model from the same values, so the message and the session
      // hold equal but separate objects.
      NFCPerformanceMetric performanceMetric =
        NFCPerformanceMetric.of(
          apdusExchanged,
          received,
          sent,
          duration,
          maxCommandAPDUSize,
          maxResponseAPDUSize,
          readerStatus
        );
      nl.galtatia.mrtd.model.NFCPerformanceMetric newNFCPerformanceMetric =
        nl.galtatia.mrtd.model.NFCPerformanceMetric.of(
          apdusExchanged,
          received,
          sent,
          duration,
          maxCommandAPDUSize,
          maxResponseAPDUSize,
          readerStatus
        );
      NFC nFC = getOrCreateNFC();
      nl.galtatia.mrtd.model.NFC nFCSession = getOrCreateSessionNFC();
      nl.galtatia.logging.data.NFCPerformanceMetrics nFCPerformanceMetrics =
        nFC.getNfcPerformanceMetrics();
      // Only the local metrics can be missing here; getOrCreateSessionNFC already created the
      // session's.
      if (nFCPerformanceMetrics == null) {
        nFCPerformanceMetrics = new nl.galtatia.logging.data.NFCPerformanceMetrics();
        nFC.setNfcPerformanceMetrics(nFCPerformanceMetrics);
      }
      NFCPerformanceMetrics sessionNFCPerformanceMetrics =
        nFCSession.getNfcPerformanceMetrics();
      // Each phase keeps one metric, so a second call for the same phase replaces the first
      // instead of adding to it.
      switch (readerPhase) {
        case ACCESS_CONTROL:
          sessionNFCPerformanceMetrics.setAccessControl(newNFCPerformanceMetric);
          nFCPerformanceMetrics.setAccessControl(performanceMetric);
          break;
        case DOCUMENT:
          sessionNFCPerformanceMetrics.setDocument(newNFCPerformanceMetric);
          nFCPerformanceMetrics.setDocument(performanceMetric);
          break;
        case LDS_BUFFERING:
          sessionNFCPerformanceMetrics.setLdsBuffering(newNFCPerformanceMetric);
          nFCPerformanceMetrics.setLdsBuffering(performanceMetric);
          break;
        case VERIFICATION:
          sessionNFCPerformanceMetrics.setVerification(newNFCPerformanceMetric);
          nFCPerformanceMetrics.setVerification(performanceMetric);
          break;
        default:
          throw new IllegalStateException(
            "Unknown Reader phase in logging.");
      }
    } catch (Exception e) {
      log(Level.SEVERE, e);
    } finally {
      runAfterChange();
    }
    return this;
  }

  @Override
  public Loggable log(NFCReaderPhase readerPhase,
                      nl.galtatia.mrtd.model.NFCPerformanceMetric performanceMetric) {
    // The metric is read before any try, so a null metric throws NullPointerException to the
    // caller instead of being logged.
    return log(readerPhase,
      performanceMetric.getApduEventCount(),
      performanceMetric.getBytesReceived(),
      performanceMetric.getBytesSent(),
      performanceMetric.getDuration(),
      performanceMetric.getMaxCommandAPDUSize(),
      performanceMetric.getMaxResponseAPDUSize(),
      performanceMetric.getReaderStatus());
  }

  @Override
  public Loggable log(NFC nfc) {
    try {
      runBeforeChange();
      ensureLogMessage();
      logMessage.setNFC(nfc);
    } catch (Exception e) {
      log(Level.SEVERE, e);
      // The return in the catch still passes through finally, so afterChange runs once on either
      // path.
      return this;
    } finally {
      runAfterChange();
    }
    return this;
  }

  @Override
  public Loggable log(nl.galtatia.mrtd.model.NFC nfc) {
    try {
      // A conversion failure is logged and leaves the current NFC unchanged.
      return log(
        miscProjector.convertNFC(nfc)
        .unwrap()
      );
    } catch (Exception e) {
      log(Level.SEVERE, e);
      return this;
    }
  }

  @Override
  public Loggable log(Chip chip) {
    try {
      runBeforeChange();
      ensureLogMessage();
      logMessage.setChip(chip);
    } catch (Exception e) {
      log(Level.SEVERE, e);
      return this;
    } finally {
      runAfterChange();
    }
    return this;
  }

  private List<nl.galtatia.logging.data.ExceptionLogItem> getOrCreateExceptionLogItems() {
    // Created and stored lazily, like the chip and document, so converted items always have a list
    // to join.
    ensureLogMessage();
    List<nl.galtatia.logging.data.ExceptionLogItem> exceptionLogItems = logMessage.getExceptionLogItems();
    if (exceptionLogItems == null) {
      exceptionLogItems = new ArrayList<>();
      logMessage.setExceptionLogItems(exceptionLogItems);
    }
    return exceptionLogItems;
  }

  @Override
  public Loggable logNFCextendedLengthFallbackTriggered(boolean extendedLengthFallbackTriggered) {
    try {
      runBeforeChange();
      NFC nFC = getOrCreateNFC();
      nl.galtatia.mrtd.model.NFC nFCSession = getOrCreateSessionNFC();

      // Both records get the same flag value.
      nFC.setExtendedLengthFallbackTriggered(extendedLengthFallbackTriggered);
      nFCSession.setExtendedLengthFallbackTriggered(extendedLengthFallbackTriggered);
    } catch (Exception e) {
      log(Level.SEVERE, e);
      return this;
    } finally {
      runAfterChange();
    }
    return this;
  }

  NFCCommunicationStatusCodeCounts getStatusCodeCounts() {
    // Hands the local NFC, created here if absent, to the projector, which returns the counts
    // object the phase lists are read from.
    return miscProjector
      .getOrCreateDataStatusCodeCounts(getOrCreateNFC());
  }

  nl.galtatia.mrtd.model.NFCCommunicationStatusCodeCounts getSessionStatusCodeCounts() {
    // Same as above for the session NFC; the session itself is created if absent.
    return miscProjector
      .getOrCreateStatusCodeCounts(getOrCreateSessionNFC());
  }

  private List<NFCCommunicationStatusCodeCount> getPhaseCounts(NFCReaderPhase readerPhase) {
    NFCCommunicationStatusCodeCounts statusCodeCounts =
      getStatusCodeCounts();
    // Callers check for a null phase first; a null here would make the switch throw.
    switch (readerPhase) {
      case ACCESS_CONTROL:
        return statusCodeCounts.getAccessControl();
      case DOCUMENT:
        return statusCodeCounts.getDocument();
      case LDS_BUFFERING:
        return statusCodeCounts.getLdsBuffering();
      case VERIFICATION:
        return statusCodeCounts.getVerification();
      default:
        throw new IllegalStateException(
          "Unknown Reader phase in logging.");
    }
  }

  List<nl.galtatia.mrtd.model.NFCCommunicationStatusCodeCount>
  getSessionPhaseCounts(NFCReaderPhase readerPhase) {
    nl.galtatia.mrtd.model.NFCCommunicationStatusCodeCounts statusCodeCounts =
      getSessionStatusCodeCounts();
    // A null phase is recorded as an error and an empty list is returned instead of throwing.
    if (readerPhase == null) {
      log(Level.SEVERE, new IllegalArgumentException("readerPhase is null"));
      return Collections.emptyList();
    }
    switch (readerPhase) {
      case ACCESS_CONTROL:
        return statusCodeCounts.getAccessControl();
      case DOCUMENT:
        return statusCodeCounts.getDocument();
      case LDS_BUFFERING:
        return statusCodeCounts.getLdsBuffering();
      case VERIFICATION:
        return statusCodeCounts.getVerification();
      default:
        throw new IllegalStateException(
          "Unknown Reader phase in logging.");
    }
  }

  @Override
  public Loggable logNFCCommunicationStatusCode(
    NFCReaderPhase readerPhase, int statuscode, int count) {
    try {
      // These guard returns happen before beforeChange, but the finally still runs afterChange
      // after the nested log call, so a rejected call runs before, after, after.
      if (readerPhase == null) {
        return log(Level.SEVERE, new NullPointerException("readerPhase is null"));
      }
      if (statuscode < 0) {
        return log(Level.SEVERE, new IllegalArgumentException(
          String.format("statuscode is negative: %d", statuscode)));
      }
      // Zero is rejected too, so every stored count is at least 1.
      if (count < 1) {
        return log(Level.SEVERE, new IllegalArgumentException(
          String.format("count is negative: %d", count)));
      }
      // Only 0 to 0xFFFF (65535) gets through, so the hex form never needs more than four digits.
      if (statuscode > 0xffff) {
        return log(Level.SEVERE, new IllegalArgumentException(
          String.format("statusCode is >65535:  %d", statuscode)));
      }
      // For example, 36864 is 0x9000 and becomes "9000". Shorter hex strings go to padStart with
      // width 4 and '0', so codes are compared as strings of one length and case.
      String statusCode =
        this.projectionSupport
          .padStart(Integer.toHexString(statuscode).toUpperCase(), 4, '0');
      runBeforeChange();

      // Both phase lists are fetched, and created if needed, before either is changed.
      List<NFCCommunicationStatusCodeCount> phaseNFCCommunicationStatusCodeCounts
        = getPhaseCounts(readerPhase);
      List<nl.galtatia.mrtd.model.NFCCommunicationStatusCodeCount>
        phaseSessionNFCCommunicationStatusCodeCounts
        = getSessionPhaseCounts(readerPhase);

      // Counts are run-length encoded per phase. A code equal to the last entry's code adds to
      // that entry; any other code appends a new entry. For example, 9000 x3 then 9000 x2 gives
      // one entry "9000":5, and a following 6982 x1 adds a second entry. Only the last entry is
      // compared, so 9000, 6982, 9000 gives three entries, not two. Each list is checked on its
      // own, because the session can be replaced while the local message is kept.
      int last = phaseNFCCommunicationStatusCodeCounts.size() - 1;
      if (last >= 0 && phaseNFCCommunicationStatusCodeCounts.get(last).getStatusCode().equals(statusCode)) {
        NFCCommunicationStatusCodeCount previousCount = phaseNFCCommunicationStatusCodeCounts.get(last);
        previousCount.setCount(previousCount.getCount() + count);
      } else {
        phaseNFCCommunicationStatusCodeCounts.add(NFCCommunicationStatusCodeCount.of(statusCode, count));
      }
      int sessionLast = phaseSessionNFCCommunicationStatusCodeCounts.size() - 1;
      if (sessionLast >= 0 && phaseSessionNFCCommunicationStatusCodeCounts.get(sessionLast).getStatusCode().equals(statusCode)) {
        nl.galtatia.mrtd.model.NFCCommunicationStatusCodeCount sessionPreviousCount =
          phaseSessionNFCCommunicationStatusCodeCounts.get(sessionLast);
        sessionPreviousCount.setCount(sessionPreviousCount.getCount() + count);
      } else {
        phaseSessionNFCCommunicationStatusCodeCounts.add(
          nl.galtatia.mrtd.model.NFCCommunicationStatusCodeCount.of(statusCode, count));
      }
    } catch (Exception e) {
      log(Level.SEVERE, e);
      return this;
    } finally {
      runAfterChange();
    }
    return this;
  }

  /**
   * Hook called after each change; returns the message to keep.
   */
  protected LogMessage afterChange(LogMessage logMessage) {
    // Returns its argument unchanged by default. A subclass can override it to inspect, forward or
    // replace the message after each write, and the returned message is what this logger keeps.
    return logMessage;
  }

  /**
   * Hook called before each change; returns the message to keep.
   */
  protected LogMessage beforeChange(LogMessage logMessage) {
    // Returns its argument unchanged by default. A subclass can return a different message, or
    // return null so that the next write starts a new one.
    return logMessage;
  }
}
