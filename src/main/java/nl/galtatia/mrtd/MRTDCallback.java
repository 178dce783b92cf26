/*
 * Declares the listener that a document read reports to, step by step. The interface has no
 * default bodies, so an implementer must supply every method, even ones it ignores. The last call
 * repeats the data group map with both statuses, so a listener that only needs the outcome can
 * wait for it.
 */
package nl.galtatia.mrtd;

import java.security.spec.KeySpec;
import java.util.List;
import java.util.Map;

import nl.galtatia.mrtd.model.AccessControlStatus;
import nl.galtatia.mrtd.model.AccessControlType;
import nl.galtatia.mrtd.model.DocumentType;
import nl.galtatia.mrtd.model.VerificationStatus;

/**
 * Progress callbacks of {@link MRTDReader#read}, called on the reading thread in this order:
 * document start, access control, LDS (per data group), verification, document finished.
 */
public interface MRTDCallback {

    void onDocumentStart(DocumentType documentType);

    void onAccessControlStart(AccessControlType accessControlType, KeySpec keySpec);

    void onAccessControlFinished(AccessControlType accessControlType, KeySpec keySpec,
                                 AccessControlStatus status, ExtendedReaderStatus extendedReaderStatus);

    /**
     * The COM and SOD arrive both as raw bytes and as parsed objects typed Object. The access
     * control and verification statuses reached so far come with them, before any data group is
     * read.
     */
    void onLDSStart(List<Integer> dgs, Map<Integer, Integer> dataLengths, int totalDataLength,
                    byte[] comBytes, Object com, byte[] sodBytes, Object sod,
                    AccessControlStatus acStatus, VerificationStatus vStatus, ExtendedReaderStatus sStatus);

    void onDGStart(int dgNumber);

    void onDGProgress(int dgNumber, int progress, int dgLength, int dgOffset, int totalLength);

    /**
     * Bytes and parsed form of one group arrive separately here and are paired as InterpretedBytes
     * in the maps given to the later calls.
     */
    void onDGFinished(int dgNumber, Object dg, byte[] bytes, ExtendedReaderStatus extendedReaderStatus);

    /**
     * InterpreterUtil.toDataGroupBytes turns this map into the raw-bytes map that
     * MRTDVerifier.verify takes, dropping entries without bytes.
     */
    void onLDSFinished(Map<Integer, InterpretedBytes<Object>> dataGroups, ExtendedReaderStatus extendedReaderStatus);

    void onVerificationStart();

    void onVerificationFinished(VerificationStatus verificationStatus, ExtendedReaderStatus extendedReaderStatus);

    void onDocumentFinished(DocumentType documentType, Map<Integer, InterpretedBytes<Object>> dataGroups,
                            AccessControlStatus acStatus, VerificationStatus vStatus,
                            ExtendedReaderStatus extendedReaderStatus);
}
