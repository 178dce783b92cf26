/*
 * Builds TD3Data only from OCR results with two 44-character lines whose first line starts with
 * "P". Both create methods run the same canCreate check first, and the one-argument form always
 * enables assumptions.
 */
package nl.galtatia.ocr.engine.mrz.icao;

import androidx.annotation.Keep;
import androidx.annotation.NonNull;

import nl.galtatia.ocr.engine.OCRResult;
import nl.galtatia.ocr.engine.mrz.MRZDataFactory;

/**
 * Class to create {@link TD3Data} and check whether the instances can be created.
 */
@Keep
public final class TD3DataFactory implements MRZDataFactory<TD3Data> {

    private static final int LINE_COUNT = 2;
    private static final int LINE_WIDTH = 44;
    private static final String DOCUMENT_CODE = "P";

    /**
     * @see MRZDataFactory#canCreate(OCRResult)
     */
    @Override
    public boolean canCreate(@NonNull OCRResult ocrResult) {
        // The line count is checked before getLines()[0] is read, so that index is only reached
        // once exactly two lines are known to exist.
        return ocrResult.getLineCount() == LINE_COUNT
                && ocrResult.getLineWidth() == LINE_WIDTH
                && ocrResult.getLines()[0].startsWith(DOCUMENT_CODE);
    }

    /**
     * @see MRZDataFactory#create(OCRResult)
     */
    @Override
    @NonNull
    public TD3Data create(@NonNull OCRResult ocrResult) {
        return create(ocrResult, true);
    }

    @Override
    @NonNull
    public TD3Data create(@NonNull OCRResult ocrResult, boolean useAssumptions) {
        if (canCreate(ocrResult)) {
            return new TD3Data(ocrResult, useAssumptions);
        }
        // Callers that skip canCreate get this exception instead of a mis-sliced TD3Data.
        throw new IllegalArgumentException(ILLEGAL_ARGUMENT_EXCEPTION_MESSAGE);
    }
}
