package nl.galtatia.ocr.engine.mrz.edl;

import androidx.annotation.Keep;
import androidx.annotation.NonNull;

import nl.galtatia.ocr.engine.OCRResult;
import nl.galtatia.ocr.engine.mrz.MRZDataFactory;

/**
 * For creating @link {@link EDLData} objects.
 *
 * Use a single instance of this class to instantiate new EDLData objects. On each instantiation
 * you will need to pass in the OCRResult using the {@link EDLDataFactory#create(OCRResult)} method.
 */
@Keep
public final class EDLDataFactory implements MRZDataFactory<EDLData> {

    private static final int LINE_COUNT = 1;
    private static final int LINE_WIDTH = 30;

    @Override
    public boolean canCreate(@NonNull OCRResult ocrResult) {
        // Only line count and width are checked, with no prefix, so French lines pass too.
        // AllEDLDataFactory tests the French factory first for that reason.
        return ocrResult.getLineCount() == LINE_COUNT && ocrResult.getLineWidth() == LINE_WIDTH;
    }

    @Override
    @NonNull
    public EDLData create(@NonNull OCRResult ocrResult) {
        // Assumptions are applied by default.
        return create(ocrResult, true);
    }

    @Override
    @NonNull
    public EDLData create(@NonNull OCRResult ocrResult, boolean doAssumptions) {
        // Any other shape is rejected with IllegalArgumentException.
        if (!canCreate(ocrResult)) {
            throw new IllegalArgumentException(ILLEGAL_ARGUMENT_EXCEPTION_MESSAGE);
        }
        return new EDLData(ocrResult, doAssumptions);
    }
}
