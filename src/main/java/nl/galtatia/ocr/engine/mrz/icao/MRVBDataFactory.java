/*
 * Recognises OCR results with the MRVBData layout and builds them. canCreate checks the line
 * count, the line width and the leading document code. Both create methods run that check before
 * constructing, so this factory only builds MRVBData from a two-line, 36-wide result whose first
 * line starts with "V".
 */
package nl.galtatia.ocr.engine.mrz.icao;

import androidx.annotation.Keep;
import androidx.annotation.NonNull;

import nl.galtatia.ocr.engine.OCRResult;
import nl.galtatia.ocr.engine.mrz.MRZDataFactory;

@Keep
public final class MRVBDataFactory implements MRZDataFactory<MRVBData> {

    private static final String DOCUMENT_CODE = "V";
    private static final int LINE_COUNT = 2;
    private static final int LINE_WIDTH = 36;

    @Override
    public boolean canCreate(@NonNull OCRResult ocrResult) {
        // For example, two lines of width 36 beginning "V<" pass, while the same text at width 44
        // or with three lines fails.
        return ocrResult.getLineCount() == LINE_COUNT &&
                ocrResult.getLineWidth() == LINE_WIDTH &&
                ocrResult.getLines()[0].startsWith(DOCUMENT_CODE);
    }

    @NonNull
    @Override
    public MRVBData create(@NonNull OCRResult ocrResult) {
        // Assumptions are performed by default.
        return create(ocrResult, true);
    }

    @NonNull
    @Override
    public MRVBData create(@NonNull OCRResult ocrResult, boolean performAssumptions) {
        if (!canCreate(ocrResult)) {
            throw new IllegalArgumentException(ILLEGAL_ARGUMENT_EXCEPTION_MESSAGE);
        }

        return new MRVBData(ocrResult, performAssumptions);
    }
}
