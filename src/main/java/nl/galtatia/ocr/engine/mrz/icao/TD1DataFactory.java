/*
 * Builds TD1Data objects only from OCR results of exactly three lines of 30 characters. canCreate
 * is the shape test, and both create overloads go through it.
 */
package nl.galtatia.ocr.engine.mrz.icao;

import androidx.annotation.Keep;
import androidx.annotation.NonNull;

import nl.galtatia.ocr.engine.OCRResult;
import nl.galtatia.ocr.engine.mrz.MRZDataFactory;

/**
 * TD1DataFactory class. Factory to create a TD1Data object.
 */
@Keep
public final class TD1DataFactory implements MRZDataFactory<TD1Data> {
    /**
     * The TD1Data field table fills exactly these 3 lines of 30 columns.
     */
    private static final int LINE_COUNT = 3;
    private static final int LINE_WIDTH = 30;

    @Override
    public boolean canCreate(@NonNull final OCRResult ocrResult) {
        return ocrResult.getLineCount() == LINE_COUNT && ocrResult.getLineWidth() == LINE_WIDTH;
    }

    @NonNull
    @Override
    public TD1Data create(@NonNull final OCRResult ocrResult) {
        // Defaults doAssumptions to true.
        return create(ocrResult, true);
    }

    @NonNull
    @Override
    public TD1Data create(@NonNull final OCRResult ocrResult, final boolean doAssumptions) {
        // Any other shape is rejected with IllegalArgumentException rather than returning null.
        if (!canCreate(ocrResult)) {
            throw new IllegalArgumentException(ILLEGAL_ARGUMENT_EXCEPTION_MESSAGE);
        }
        return new TD1Data(ocrResult, doAssumptions);
    }
}
