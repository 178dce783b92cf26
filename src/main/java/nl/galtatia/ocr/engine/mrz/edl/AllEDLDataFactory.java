/*
 * Routes a single-line OCR result to either the French or the generic EDL factory and accepts any
 * input that either one accepts. Both factories are held as fields and asked in turn; creation
 * throws for input that neither accepts.
 */
package nl.galtatia.ocr.engine.mrz.edl;

import androidx.annotation.Keep;
import androidx.annotation.NonNull;

import nl.galtatia.ocr.engine.OCRResult;
import nl.galtatia.ocr.engine.mrz.MRZDataFactory;

/**
 * For creating @link {@link EDLData} objects. This can create both EDLData and EDLFraData
 */
@Keep
public final class AllEDLDataFactory implements MRZDataFactory<EDLData> {

    private final EDLDataFactory edlDataFactory = new EDLDataFactory();
    private final EDLFraDataFactory edlFraDataFactory = new EDLFraDataFactory();

    @Override
    public boolean canCreate(@NonNull OCRResult ocrResult) {
        return edlDataFactory.canCreate(ocrResult) || edlFraDataFactory.canCreate(ocrResult);
    }

    @Override
    @NonNull
    public EDLData create(@NonNull OCRResult ocrResult) {
        return create(ocrResult, true);
    }

    @Override
    @NonNull
    public EDLData create(@NonNull OCRResult ocrResult, boolean doAssumptions) {
        if (canCreate(ocrResult)) {
            EDLData result;
            // The French test comes first because it is the generic test (1 line, 30 wide) plus a
            // "D1FRA" prefix, so a French line would also pass the generic check.
            if (edlFraDataFactory.canCreate(ocrResult)) {
                result = edlFraDataFactory.create(ocrResult, doAssumptions);
            } else {
                result = edlDataFactory.create(ocrResult, doAssumptions);
            }
            return result;
        } else {
            // Reached when neither factory's line count and width match, such as a two-line
            // result.
            throw new IllegalArgumentException(ILLEGAL_ARGUMENT_EXCEPTION_MESSAGE);
        }
    }
}
