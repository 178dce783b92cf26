package nl.galtatia.mrtd;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.Collections;
import java.util.List;
import java.util.Map;
import java.util.TreeMap;
import java.util.logging.Level;
import java.util.logging.Logger;

import net.sf.scuba.smartcards.CardFileInputStream;
import net.sf.scuba.smartcards.CardService;
import net.sf.scuba.smartcards.CardServiceException;

import nl.galtatia.euedl.lds.DG11File;
import nl.galtatia.euedl.lds.DG12File;
import nl.galtatia.euedl.lds.DG1File;
import nl.galtatia.euedl.lds.DG5File;
import nl.galtatia.euedl.lds.DrivingLicenseFile;
import nl.galtatia.euedl.service.DrivingLicenseService;
import nl.galtatia.mrtd.model.DocumentType;

import org.jmrtd.AbstractMRTDCardService;
import org.jmrtd.PassportService;
import org.jmrtd.lds.CVCAFile;
import org.jmrtd.lds.CardAccessFile;
import org.jmrtd.lds.CardSecurityFile;
import org.jmrtd.lds.LDSFileUtil;
import org.jmrtd.lds.SODFile;
import org.jmrtd.lds.SecurityInfo;
import org.jmrtd.lds.icao.COMFile;
import org.jmrtd.lds.icao.DG14File;
import org.jmrtd.lds.icao.DG15File;
import org.jmrtd.lds.icao.DG2File;
import org.jmrtd.lds.icao.DG3File;
import org.jmrtd.lds.icao.DG4File;
import org.jmrtd.lds.icao.DG7File;

/**
 * Utility class with static methods for retrieving data from a valid service.
 */
public final class CardServiceUtil {

    private static final Logger LOGGER = Logger.getLogger("nl.galtatia.mrtd");

    /**
     * For ICAO, the protected and unprotected lists together cover DG1 to DG16 with no overlap.
     * Every number must sit in exactly one list, or the two getters below will drop it or return
     * it twice.
     */
    private static final Collection<Integer> PROTECTED_DATA_GROUPS_ICAO = Collections.unmodifiableList(
            Arrays.asList(3, 4));
    private static final Collection<Integer> UNPROTECTED_DATA_GROUPS_ICAO = Collections.unmodifiableList(
            Arrays.asList(1, 2,
                    5, 6,
                    7, 8,
                    9, 10,
                    11, 12,
                    13, 14,
                    15, 16));
    /**
     * EDL has no protected groups, so getProtectedDataGroupNumbers always returns an empty list
     * for EU_EDL.
     */
    private static final Collection<Integer> PROTECTED_DATA_GROUPS_EDL = Collections.unmodifiableList(
            Collections.<Integer>emptyList());
    private static final Collection<Integer> UNPROTECTED_DATA_GROUPS_EDL = Collections.unmodifiableList(
            Arrays.asList(1, 2, 3, 4,
                    5, 6, 7, 8,
                    9, 10, 11,
                    12, 13, 14,
                    15, 16));

    /**
     * Only these groups trigger progress reporting in shouldReportProgress; all others are read
     * silently.
     */
    private static final Collection<Integer> PROGRESS_DATA_GROUPS_ICAO = Collections.unmodifiableList(
            Arrays.asList(2, 3, 4));
    private static final Collection<Integer> PROGRESS_DATA_GROUPS_EDL = Collections.unmodifiableList(
            Arrays.asList(6));

    /** Instantiation not possible */
    private CardServiceUtil() {
    }

    /**
     * Gets a document-type specific service.
     *
     * The input 'service' is not opened!
     *
     * @param service unopened service
     * @param config  configuration
     * @return service
     * @throws IllegalArgumentException on illegal service or configuration or type or construction failure
     */
    public static AbstractMRTDCardService getService(final CardService service,
                                                     final ReaderConfig config) {
        if (service == null)
            throw new IllegalArgumentException("Cannot read from null");
        if (config == null)
            throw new IllegalArgumentException("Cannot use null configuration");

        final DocumentType type = config.getDocumentType();
        // A CardServiceException from construction is logged with its cause and rethrown as
        // IllegalArgumentException without the cause. A null document type throws
        // NullPointerException at the switch, as in every switch on type in this class.
        try {
            switch (type) {
                case ICAO_MRTD:
                    return new PassportService(service, config.getMaxTranceiveSize(),
                            config.getMaxBufferBlockSize(), config.isSFIEnabled(),
                            config.shouldCheckMAC());
                case EU_EDL:
                    return new DrivingLicenseService(service, config.getMaxTranceiveSize(),
                            config.getMaxBufferBlockSize(), config.isSFIEnabled(),
                            config.shouldCheckMAC());
                default:
                    throw new IllegalArgumentException("Unsupported document type " + type);
            }
        } catch (final CardServiceException e) {
            LOGGER.log(Level.WARNING, "Cannot create service", e);
            throw new IllegalArgumentException("Cannot create service");
        }
    }

    /**
     * Reads the COM file bytes.
     *
     * Depending on the document type the result is interpreted if possible.
     *
     * @param ldsService document card service
     * @return file contents.
     * @throws IOException          on failure to read file
     * @throws CardServiceException on failure to send APDU in service
     */
    public static InterpretedBytes<Object> getCOMFile(final DocumentType type,
                                                      final AbstractMRTDCardService ldsService)
            throws IOException, CardServiceException {
        switch (type) {
            case ICAO_MRTD: {
                COMFile comFile = null;
                // Read failures propagate to the caller. Only a parse failure is swallowed: the
                // raw bytes are still returned, with a null interpretation.
                final byte[] comBytes = getBytes(ldsService, PassportService.EF_COM);
                try {
                    comFile = new COMFile(new ByteArrayInputStream(comBytes));
                } catch (final Exception e) {
                    LOGGER.log(Level.WARNING, "Could not parse COM file", e);
                }
                return new InterpretedBytes<Object>(comBytes, comFile);
            }
            case EU_EDL: {
                nl.galtatia.euedl.lds.COMFile comFile = null;
                // EDL keeps its COM file under FID 30 and parses it with its own COMFile class.
                final byte[] comBytes = getBytes(ldsService, (short) 30);
                try {
                    comFile = new nl.galtatia.euedl.lds.COMFile(new ByteArrayInputStream(comBytes));
                } catch (final Exception e) {
                    LOGGER.log(Level.WARNING, "Could not parse COM file", e);
                }
                return new InterpretedBytes<Object>(comBytes, comFile);
            }
            default:
                throw new IllegalArgumentException("Unsupported document type " + type);
        }
    }

    /**
     * Reads the SOD file bytes.
     *
     * Depending on the document type the result is interpreted if possible.
     *
     * @param ldsService document card service
     * @return file contents.
     * @throws IOException          on failure to read file
     * @throws CardServiceException on failure to send APDU in service
     */
    public static InterpretedBytes<SODFile> getSODFile(final DocumentType type,
                                                       final AbstractMRTDCardService ldsService)
            throws IOException, CardServiceException {
        switch (type) {
            case ICAO_MRTD: {
                SODFile sodFile = null;
                final byte[] sodBytes = getBytes(ldsService, PassportService.EF_SOD);
                try {
                    sodFile = new SODFile(new ByteArrayInputStream(sodBytes));
                } catch (final Exception e) {
                    LOGGER.log(Level.WARNING, "Could not parse SOd file", e);
                }
                return new InterpretedBytes<SODFile>(sodBytes, sodFile);
            }
            case EU_EDL: {
                SODFile sodFile = null;
                // EDL keeps its SOD under FID 29, but it is parsed with the same SODFile class as
                // ICAO.
                final byte[] sodBytes = getBytes(ldsService, (short) 29);
                try {
                    sodFile = new SODFile(new ByteArrayInputStream(sodBytes));
                } catch (final Exception e) {
                    LOGGER.log(Level.WARNING, "Could not parse SOd file", e);
                }
                return new InterpretedBytes<SODFile>(sodBytes, sodFile);
            }
            default:
                throw new IllegalArgumentException("Unsupported document type " + type);
        }
    }

    /**
     * Reads the CVCA File bytes.
     *
     * The result is interpreted if possible.
     * Returns null on failure.
     *
     * @param ldsService       document card service
     * @param securityInfoList security infos
     * @return file contents.
     */
    public static InterpretedBytes<CVCAFile> getCVCAFile(final AbstractMRTDCardService ldsService,
                                                         final Collection<SecurityInfo> securityInfoList) {
        // Every failure, including the FID lookup from the security infos, ends in null rather
        // than an exception. Callers must check for null. A parse failure alone still returns the
        // raw bytes.
        try {
            CVCAFile cvcaFile = null;
            final byte[] cvcaBytes = getBytes(ldsService, SecurityInfoUtil.getCVCAFID(securityInfoList));
            try {
                cvcaFile = new CVCAFile(new ByteArrayInputStream(cvcaBytes));
            } catch (final Exception e) {
                LOGGER.log(Level.WARNING, "Could not parse CVCA file", e);
            }
            return new InterpretedBytes<CVCAFile>(cvcaBytes, cvcaFile);
        } catch (final IOException e) {
            LOGGER.log(Level.WARNING, "Could not read EF.CVCA", e);
            return null;
        } catch (final CardServiceException e) {
            LOGGER.log(Level.WARNING, "Could not read EF.CVCA", e);
            return null;
        } catch (final Exception e) {
            LOGGER.log(Level.WARNING, "Could not read EF.CVCA", e);
            return null;
        }
    }

    /**
     * Reads the Card Access file bytes.
     *
     * @param ldsService document card service
     * @param status     current reader status (used to determine whether reading should be stopped)
     * @return file contents.
     * @throws IOException          on failure to read file
     * @throws CardServiceException on failure to send APDU in service
     */
    public static InterpretedBytes<CardAccessFile> getCardAccessFile(final AbstractMRTDCardService ldsService,
                                                                     final ReaderStatus status)
            throws IOException, CardServiceException {
        // The stop flag is checked once, before the SELECT. A stop request that arrives during the
        // read does not interrupt it.
        if (status.shouldStopReading()) {
            LOGGER.info("Not reading EF.CardAccess, interrupted.");
            return null;
        }

        CardAccessFile cardAccessFile = null;
        final byte[] cardAccessBytes = getBytes(ldsService, PassportService.EF_CARD_ACCESS);
        try {
            cardAccessFile = new CardAccessFile(new ByteArrayInputStream(cardAccessBytes));
        } catch (final Exception e) {
            LOGGER.log(Level.WARNING, "Could not parse CardAccess file", e);
        }
        return new InterpretedBytes<CardAccessFile>(cardAccessBytes, cardAccessFile);
    }

    /**
     * Reads the Card Security file bytes.
     *
     * @param ldsService document card service
     * @param status     current reader status (used to determine whether reading should be stopped)
     * @return file contents.
     * @throws IOException          on failure to read file
     * @throws CardServiceException on failure to send APDU in service
     */
    public static InterpretedBytes<CardSecurityFile> getCardSecurityFile(final AbstractMRTDCardService ldsService,
                                                                         final ReaderStatus status)
            throws IOException, CardServiceException {
        LOGGER.info("Inspecting card security file");
        if (status.shouldStopReading()) {
            LOGGER.info("Not reading EF.CardSecurity, interrupted.");
            return null;
        }

        CardSecurityFile cardSecurityFile = null;
        final byte[] cardSecurityBytes = getBytes(ldsService, PassportService.EF_CARD_SECURITY);
        try {
            cardSecurityFile = new CardSecurityFile(new ByteArrayInputStream(cardSecurityBytes));
        } catch (final Exception e) {
            LOGGER.log(Level.WARNING, "Could not parse CardSecurity file", e);
        }
        return new InterpretedBytes<CardSecurityFile>(cardSecurityBytes, cardSecurityFile);
    }

    /**
     * Gets the data group length map.
     *
     * @param inputStreamMap input streams for all data groups
     * @return map of lengths (0 for missing streams), never {@code null}
     */
    public static Map<Integer, Integer> getDataGroupLengths(
            final Map<Integer, CardFileInputStream> inputStreamMap) {
        // TreeMap keeps the data group numbers in ascending order, whatever order the input map
        // uses.
        final Map<Integer, Integer> result = new TreeMap<Integer, Integer>();
        for (final Map.Entry<Integer, CardFileInputStream> entry : inputStreamMap.entrySet()) {
            final int tag = entry.getKey();
            final CardFileInputStream value = entry.getValue();
            result.put(tag, value == null ? 0 : value.getLength());
        }
        return result;
    }

    /**
     * Gets the total LDS length.
     *
     * @param dgLengths the lengths
     * @return total LDS length
     */
    public static int getLDSLength(final Map<Integer, Integer> dgLengths) {
        // Null entries count as zero. The sum is an int, so totals above Integer.MAX_VALUE wrap
        // around. Example: {1=100, 2=15000, 3=null} gives 15100.
        int result = 0;
        for (final Integer len : dgLengths.values()) {
            result += len == null ? 0 : len;
        }
        return result;
    }

    /**
     * Gets an input stream for given file identifier.
     * <p>
     * The stream *must* be closed manually. Returns {@code null}
     * if the status indicates that reading should stop.
     *
     * @param service the service to receive from
     * @param fid     the file identifier
     * @param maxBlockSize the largest READ BINARY block
     * @param status  current reader state
     * @return input stream, or {@code null} if reading should stop
     */
    public static CardFileInputStream getInputStream(final AbstractMRTDCardService service, final short fid,
                                                     final int maxBlockSize, final ReaderStatus status)
            throws CardServiceException {
        // Returns null instead of opening the file when reading should stop, so callers must check
        // for null before use and close the stream otherwise.
        if (status.shouldStopReading()) {
            return null;
        }

        return service.getInputStream(fid, maxBlockSize);
    }

    /**
     * Gets the contents of a card file (does a SELECT and reads the file).
     *
     * @param service the service to receive from
     * @param fid     the file identifier
     * @return contents
     * @throws CardServiceException on failure to send APDU
     * @throws IOException          on failure to read DG contents from service
     */
    public static byte[] getBytes(final AbstractMRTDCardService service, final short fid)
            throws IOException, CardServiceException {
        DataInputStream inputStream = null;
        CardFileInputStream cardFileInputStream = null;
        final byte[] result;
        try {
            cardFileInputStream = service.getInputStream(fid, PassportService.DEFAULT_MAX_BLOCKSIZE);
            // The buffer is sized from the reported file length. readFully throws EOFException if
            // the card delivers fewer bytes than that.
            result = new byte[cardFileInputStream.getLength()];
            inputStream = new DataInputStream(cardFileInputStream);
            inputStream.readFully(result);
        } finally {
            // Closing the DataInputStream also closes the card stream. The second close covers a
            // failure before the wrapper was created.
            if (inputStream != null) {
                inputStream.close();
            }
            if (cardFileInputStream != null) {
                cardFileInputStream.close();
            }
        }
        return result;
    }

    /**
     * Gets the contents of a file starting at the current position.
     *
     * @param inputStream card file input stream
     * @param status      current reader status (used to determine whether reading should be stopped)
     * @return contents of file starting at current position
     * @throws IOException on failure to read
     */
    public static byte[] readBytes(final InputStream inputStream, final ReaderStatus status) throws IOException {
        // Reads in blocks of 16384 bytes. Example: a 40000-byte file takes at least three reads
        // (16384, 16384, 7232).
        return readBytes(inputStream, 16384, status);
    }

    /**
     * Gets the contents of a file starting at the current position.
     *
     * @param inputStream card file input stream
     * @param status      current reader status (used to determine whether reading should be stopped)
     * @param blockSize   the common block size
     * @return contents of file starting at current position
     * @throws IOException on failure to read
     */
    public static byte[] readBytes(final InputStream inputStream, final int blockSize,
                                   final ReaderStatus status)
            throws IOException {
        final ByteArrayOutputStream baos = new ByteArrayOutputStream();
        try {
            // blockSize must be greater than zero; a negative value throws
            // NegativeArraySizeException here.
            final byte[] buffer = new byte[blockSize];
            int bytesRead = 0;
            while ((bytesRead = inputStream.read(buffer, 0, buffer.length)) != -1) {
                // The stop check runs after each read, so the block just read is discarded and
                // only earlier blocks are returned. The result may therefore be shorter than the
                // file.
                if (status.shouldStopReading()) {
                    /* Stop early, returning what was read so far. */
                    break;
                }
                baos.write(buffer, 0, bytesRead);
            }
            baos.flush();
            return baos.toByteArray();
        } finally {
            baos.close();
        }
    }

    /**
     * Given the contents of a DG and a document type, converts it to a human-readable
     * format if possible. Otherwise returns contents as is.
     *
     * @param type   document type
     * @param number DG number
     * @param bytes  contents
     * @return DG file or contents
     */
    public static Object interpretDataGroup(final DocumentType type, final int number,
                                            final byte[] bytes) throws IOException {
        switch (type) {
            case ICAO_MRTD:
                return interpretICAODataGroup(number, bytes);
            case EU_EDL:
                return interpretEDLDataGroup(number, bytes);
            default:
                throw new IllegalArgumentException("Unsupported document type " + type);
        }
    }

    /**
     * Given the contents of an ICAO DG, converts it to a human-readable
     * format if possible. Otherwise returns contents as is.
     *
     * @param number DG number
     * @param bytes  contents
     * @return DGFile or contents
     */
    public static Object interpretICAODataGroup(final int number, final byte[] bytes) throws IOException {
        // Null bytes give null. Group numbers not listed below are returned as raw bytes. Parse
        // errors are not caught and reach the caller.
        if (bytes == null) {
            return null;
        }
        final ByteArrayInputStream in = new ByteArrayInputStream(bytes);
        switch (number) {
            case 1:
                return new org.jmrtd.lds.icao.DG1File(in);
            case 2:
                return new DG2File(in);
            case 3:
                return new DG3File(in);
            case 4:
                return new DG4File(in);
            case 7:
                return new DG7File(in);
            case 11:
                return new org.jmrtd.lds.icao.DG11File(in);
            case 12:
                return new org.jmrtd.lds.icao.DG12File(in);
            case 14:
                return new DG14File(in);
            case 15:
                return new DG15File(in);
            default:
                return bytes;
        }
    }

    /**
     * Given the contents of an EDL DG, converts it to a human-readable
     * format if possible. Otherwise returns contents as is.
     *
     * @param number DG number
     * @param bytes  contents
     * @return DGFile or contents
     */
    public static Object interpretEDLDataGroup(final int number, final byte[] bytes) throws IOException {
        // Unlike the ICAO variant, bytes must not be null here. Several EDL groups reuse ICAO
        // parsers: DG6 as DG2File, DG13 as DG15File and DG14 as DG14File.
        final ByteArrayInputStream in = new ByteArrayInputStream(bytes);
        switch (number) {
            case 1:
                return new DG1File(in);
            case 5:
                return new DG5File(in);
            case 6:
                return new DG2File(in);
            case 11:
                return new DG11File(in);
            case 12:
                return new DG12File(in);
            case 13:
                return new DG15File(in);
            case 14:
                return new DG14File(in);
            default:
                return bytes;
        }
    }

    /**
     * Looks up the FID by data group number.
     *
     * @param type       document type
     * @param dataGroupNumber data group number
     * @return fid as short
     */
    public static short lookupFIDByDataGroupNumber(final DocumentType type, final int dataGroupNumber) {
        switch (type) {
            case ICAO_MRTD:
                return LDSFileUtil.lookupFIDByDataGroupNumber(dataGroupNumber);
            case EU_EDL:
                return DrivingLicenseFile.lookupFIDByDataGroupNumber(dataGroupNumber);
            default:
                throw new IllegalArgumentException("Unsupported document type " + type);
        }
    }

    /**
     * Retrieves a list of protected DG numbers which are intersected with *only* the given requested DGs.
     * Can still return an empty list if none of the requested DGs are protected!
     *
     * @param type             document type
     * @param requestedDGIndex requested DGs, or null if no requests
     * @return list of DG numbers
     */
    public static List<Integer> getProtectedDataGroupNumbers(final DocumentType type, final List<Integer> requestedDGIndex) {
        switch (type) {
            case ICAO_MRTD: {
                // Returns a new mutable list each call, so callers may change it. Null requests
                // return the full protected list. Example: ICAO with requests [1, 3] gives [3].
                final List<Integer> result = new ArrayList<Integer>(PROTECTED_DATA_GROUPS_ICAO);
                if (requestedDGIndex != null) {
                    result.retainAll(requestedDGIndex);
                }
                return result;
            }
            case EU_EDL: {
                final List<Integer> result = new ArrayList<Integer>(PROTECTED_DATA_GROUPS_EDL);
                if (requestedDGIndex != null) {
                    result.retainAll(requestedDGIndex);
                }
                return result;
            }
            default:
                throw new IllegalArgumentException("Unsupported document type " + type);
        }
    }

    /**
     * Retrieves a list of unprotected DG numbers which are intersected with *only* the given requested DGs.
     * Can still return an empty list if none of the requested DGs are unprotected!
     *
     * @param type             document type
     * @param requestedDGIndex requested DGs, or null if no requests
     * @return list of DG numbers
     */
    public static List<Integer> getUnprotectedDataGroupNumbers(final DocumentType type, final List<Integer> requestedDGIndex) {
        switch (type) {
            case ICAO_MRTD: {
                // Example: ICAO with requests [1, 3] gives [1], and EDL with requests [3] gives
                // [3]. Null requests return all sixteen numbers.
                final List<Integer> result = new ArrayList<Integer>(UNPROTECTED_DATA_GROUPS_ICAO);
                if (requestedDGIndex != null) {
                    result.retainAll(requestedDGIndex);
                }
                return result;
            }
            case EU_EDL: {
                final List<Integer> result = new ArrayList<Integer>(UNPROTECTED_DATA_GROUPS_EDL);
                if (requestedDGIndex != null) {
                    result.retainAll(requestedDGIndex);
                }
                return result;
            }
            default:
                throw new IllegalArgumentException("Unsupported document type " + type);
        }
    }

    /**
     * Filters out DG indices if the associated FID is not in the allowed list of files.
     *
     * @param type       type of document for lookups
     * @param dgIndices  input list of DG indices
     * @param allowedFIDs all FIDs that are allowed
     * @return filtered list
     */
    public static List<Integer> getOnlyAllowedDGs(final DocumentType type, final List<Integer> dgIndices,
                                                  final List<Short> allowedFIDs) {
        // With no allowed list, the input list instance itself is returned, not a copy.
        if (allowedFIDs == null) {
            return dgIndices;
        }

        // Keeps input order and duplicates, and includes a DG only if its document-type FID
        // appears in allowedFIDs.
        final List<Integer> result = new ArrayList<Integer>(dgIndices.size());
        for (int dg : dgIndices) {
            if (allowedFIDs.contains(lookupFIDByDataGroupNumber(type, dg))) {
                result.add(dg);
            }
        }
        return result;
    }

    /**
     * Determines whether the read progress should be reported for the specified Data Group.
     *
     * @param type            document type
     * @param dataGroupNumber Data Group to check
     * @return if reporting is necessary
     */
    public static boolean shouldReportProgress(final DocumentType type, final int dataGroupNumber) {
        // Unlike the other type switches, an unsupported type returns false instead of throwing.
        switch (type) {
            case ICAO_MRTD:
                return PROGRESS_DATA_GROUPS_ICAO.contains(dataGroupNumber);
            case EU_EDL:
                return PROGRESS_DATA_GROUPS_EDL.contains(dataGroupNumber);
            default:
                return false;
        }
    }

    /**
     * Retrieves a list of available Data Group numbers advertised in the COM file.
     *
     * @param type    type of DG
     * @param comFile COM File
     * @return List of Data Group Numbers
     */
    public static List<Integer> getDGList(final DocumentType type, final Object comFile) {
        // A null COM file gives an immutable empty list. comFile must be of the class for the
        // given type, or the cast below throws ClassCastException.
        if (comFile == null)
            return Collections.emptyList();

        switch (type) {
            case ICAO_MRTD: {
                final List<Integer> result = new ArrayList<Integer>();
                final COMFile icaoCOM = (COMFile) comFile;
                result.addAll(toDataGroupList(icaoCOM.getTagList()));
                Collections.sort(result);
                return result;
            }
            case EU_EDL: {
                final nl.galtatia.euedl.lds.COMFile edlCOM = (nl.galtatia.euedl.lds.COMFile) comFile;
                // The EDL list is returned as the COM file supplies it, without sorting.
                return edlCOM.getDGNumbers();
            }
            default:
                throw new IllegalArgumentException("Unsupported document type " + type);
        }
    }

    /**
     * Retrieves the datagroup list from the SOD file.
     *
     * @param sodFile file
     * @return contents of the file
     */
    public static List<Integer> getDGList(final SODFile sodFile) {
        // A null SOD gives an empty mutable list. Otherwise the data group numbers that carry
        // hashes are returned in ascending order.
        final List<Integer> result = new ArrayList<Integer>();
        if (sodFile == null) {
            return result;
        }
        result.addAll(sodFile.getDataGroupHashes().keySet());
        Collections.sort(result);
        return result;
    }

    /**
     * Converts a collection of numerical tags into a list of valid DG numbers.
     *
     * @param tagList tag list to transform
     * @return list of DG numbers
     */
    public static List<Integer> toDataGroupList(final int[] tagList) {
        // Uses the ICAO tag lookup whatever the document type. Tags it rejects are logged and
        // dropped, so the result can be shorter than the input. Input order is kept.
        if (tagList == null) {
            return Collections.emptyList();
        }
        final List<Integer> result = new ArrayList<Integer>(tagList.length);
        for (final int tag : tagList) {
            try {
                result.add(LDSFileUtil.lookupDataGroupNumberByTag(tag));
            } catch (final NumberFormatException nfe) {
                LOGGER.log(Level.WARNING, "Could not find DG number for tag: " + Integer.toHexString(tag), nfe);
            }
        }
        return result;
    }
}
