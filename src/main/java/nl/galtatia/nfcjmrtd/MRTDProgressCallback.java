/*
 * Progress events for one document read: tag found, document start, access control, verification,
 * each data group, the LDS and the document finish. Callers implement it and pass it to
 * readDocument.
 */
package nl.galtatia.nfcjmrtd;

import android.nfc.Tag;

import androidx.annotation.IntRange;
import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import java.security.spec.KeySpec;
import java.util.Map;

import nl.galtatia.mrtd.ReaderStatus;
import nl.galtatia.mrtd.model.AccessControlStatus;
import nl.galtatia.mrtd.model.DocumentType;
import nl.galtatia.mrtd.model.ReadIDSession;
import nl.galtatia.mrtd.model.VerificationStatus;

public interface MRTDProgressCallback {

    /**
     * startTagReading calls this once the tag is known to support IsoDep; any exception thrown
     * here is logged and ignored.
     */
    void onTagFound(@Nullable ReadIDSession session, @NonNull Tag tag);

    void onDocumentStart(@Nullable ReadIDSession session, @NonNull DocumentType documentType);

    void onAccessControlStart(@Nullable ReadIDSession session, @NonNull KeySpec spec);

    void onAccessControlFinished(@Nullable ReadIDSession session, @NonNull KeySpec spec, @NonNull AccessControlStatus status,
                                 @NonNull ReaderStatus readerStatus);

    void onVerificationStart(@Nullable ReadIDSession session);

    void onVerificationFinished(@Nullable ReadIDSession session, @NonNull ReaderStatus readerStatus);

    /**
     * The data group number falls between 1 and 16, as the range annotation states.
     */
    void onDGStart(@Nullable ReadIDSession session, @IntRange(from = 1, to = 16) int dgNumber);

    /**
     * Reports progress on one data group as count against length, within phase of phases.
     */
    void onDGProgress(@Nullable ReadIDSession session, @IntRange(from = 1, to = 16) int dgNumber, int count, int length,
                      int phase, int phases);

    void onDGFinished(@Nullable ReadIDSession session, @IntRange(from = 1, to = 16) int dgNumber,
                      byte[] data, @NonNull ReaderStatus readerStatus);

    void onLDSStart(@Nullable ReadIDSession session, Map<Integer, Integer> dgSizes, int noOfDGs,
                    byte[] ef_COM, Object COM,
                    byte[] ef_SOD, Object SOD,
                    AccessControlStatus status, VerificationStatus verificationStatus);

    /**
     * dataGroups maps data group numbers to their encoded bytes, alongside the raw EF.SOD.
     */
    void onLDSFinished(@Nullable ReadIDSession session, byte[] ef_SOD, Map<Integer, byte[]> dataGroups,
                       @NonNull ReaderStatus readerStatus);

    void onDocumentFinished(@Nullable ReadIDSession session, byte[] cvca, Map<Integer, byte[]> blobs,
                            @NonNull ReaderStatus readerStatus);

}
