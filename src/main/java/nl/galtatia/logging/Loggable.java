/*
 * Declares what a read session can record: access control and verification results, chip, device,
 * app and library details, MRZ scans, parsed LDS and driving licence files, exceptions and NFC
 * figures per reader phase. Every log method returns the Loggable, so calls chain. isLoggable lets
 * a caller test a level before preparing data, and equalsUnlessNull and isNullOrEmpty offer
 * null-aware checks. Many overloads come in pairs, one taking a logging data class and one taking
 * the nl.galtatia.mrtd.model class of the same name.
 */
package nl.galtatia.logging;

import java.util.Collection;
import java.util.Set;
import java.util.logging.Level;

import nl.galtatia.euedl.lds.DG12File;
import nl.galtatia.euedl.lds.DrivingLicenseFile;
import nl.galtatia.logging.data.App;
import nl.galtatia.logging.data.Chip;
import nl.galtatia.logging.data.ChipType;
import nl.galtatia.logging.data.DeviceInfo;
import nl.galtatia.logging.data.Lib;
import nl.galtatia.logging.data.MRZOCR;
import nl.galtatia.logging.data.NFC;
import nl.galtatia.logging.data.lds.datagroups.Document;
import nl.galtatia.mrtd.model.AccessControlStatus;
import nl.galtatia.mrtd.model.ExceptionLogItem;
import nl.galtatia.mrtd.model.NFCPerformanceMetric;
import nl.galtatia.mrtd.model.VerificationStatus;

import org.jmrtd.lds.LDSFile;
import org.jmrtd.lds.icao.DG11File;
import org.jmrtd.lds.icao.DG1File;

/**
 * Records what happens during a read. Every log call returns the Loggable itself, so calls can be
 * chained.
 */
public interface Loggable {

    /**
     * The boxed Boolean lets an implementation answer null as well as true or false.
     */
    Boolean equalsUnlessNull(String first, String second);

    boolean isLoggable(Level level);

    boolean isNullOrEmpty(String s);

    Loggable log(AccessControlStatus accessControlStatus);

    Loggable log(ChipType[] chipTypes);

    Loggable log(DeviceInfo deviceInfo);

    Loggable log(Document document);

    /**
     * overrideBytes is varargs, so callers may leave it out.
     */
    Loggable log(DrivingLicenseFile dgFile, byte... overrideBytes);

    Loggable log(LDSFile ldsFile, byte... overrideBytes);

    Loggable log(LDSFile ldsFile, Set<String> additionalHashes, byte... overrideBytes);

    Loggable log(Level level, String message, Throwable ex);

    Loggable log(Level level, Throwable ex);

    Loggable log(MRZOCR mRZOCR);

    Loggable log(String OCRSource, MRZOCR mRZOCR);

    Loggable log(DG12File dg12File, String mrz);

    Loggable log(App app);

    Loggable log(Lib lib);

    Loggable log(nl.galtatia.mrtd.model.App app);

    Loggable log(nl.galtatia.mrtd.model.ChipType[] chipTypes);

    Loggable log(nl.galtatia.mrtd.model.DeviceInfo deviceInfo);

    Loggable log(ExceptionLogItem exceptionLogItem);

    Loggable log(nl.galtatia.mrtd.model.Lib lib);

    Loggable log(DG11File dg11File, DG1File dg1File);

    Loggable log(DG1File dg1File, String mrz);

    Loggable log(VerificationStatus verificationStatus);

    Loggable logChipRead(boolean chipRead);

    Loggable logExceptions(Collection<ExceptionLogItem> exceptionLogItems);

    Loggable logNFCFindTime(long timeStamp);

    Loggable logNFCReadTime(long timeStamp);

    Loggable logTagFound();

    Loggable logTagLost();

    Loggable logTagTechnologies(String[] tagTechnologies);

    /**
     * Takes the raw figures of one phase as separate ints; the overload below takes the same phase
     * with an NFCPerformanceMetric.
     */
    Loggable log(NFCReaderPhase readerPhase,
                 int apdusExchanged,
                 int received,
                 int sent,
                 int duration,
                 int maxCommandAPDUSize,
                 int maxResponseAPDUSize,
                 String readerStatus);

    Loggable log(NFCReaderPhase readerPhase, NFCPerformanceMetric performanceMetric);

    Loggable log(NFC nfc);

    Loggable log(nl.galtatia.mrtd.model.NFC nfc);

    Loggable log(Chip chip);

    Loggable logNFCextendedLengthFallbackTriggered(boolean extendedLengthFallbackTriggered);

    /**
     * Counts are kept per reader phase and status code.
     */
    Loggable logNFCCommunicationStatusCode(NFCReaderPhase readerPhase, int statuscode, int count);
}
