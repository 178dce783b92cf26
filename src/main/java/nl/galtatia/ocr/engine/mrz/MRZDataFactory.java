package nl.galtatia.ocr.engine.mrz;

import androidx.annotation.Keep;
import androidx.annotation.NonNull;

import nl.galtatia.ocr.engine.OCRResult;

/**
 * An interface for MRZ Factories that can create certain MRZData from an OCRResult.
 * @param <T> the MRZData that instances created by this factory represent.
 */
@Keep
public interface MRZDataFactory<T extends MRZData> {

    /**
     * Shared message for the IllegalArgumentException that create throws when canCreate is false.
     * As an interface field it is implicitly public, static and final.
     */
    String ILLEGAL_ARGUMENT_EXCEPTION_MESSAGE =
            "Cannot create instance of " + MRZData.class.getCanonicalName() + "!";


    /**
     * Whether or not this factory can create MRZData based on the OCRResult.
     * @param ocrResult for which to check whether creation is possible.
     * @return true iff it can create an instance for the supplied OCRResult.
     */
    boolean canCreate( @NonNull OCRResult ocrResult );

    /**
     * Create an instance of MRZData specific to this factory based on the OCRResult.
     * @param ocrResult to create MRZData instance for.
     * @return MRZData instance representation.
     * @throws IllegalArgumentException if canCreate returns false.
     */
    @NonNull
    T create( @NonNull OCRResult ocrResult );

    /**
     * Create an instance of MRZData specific to this factory based on the OCRResult.
     * @param ocrResult to create MRZData instance for.
     * @param performAssumptions automatically replace any incorrect or questionable values. If
     *                           false, none of the values are touched.
     * @return MRZData instance representation.
     * @throws IllegalArgumentException if canCreate returns false.
     */
    @NonNull
    T create( @NonNull OCRResult ocrResult, boolean performAssumptions );
}
