package nl.galtatia.ocr.engine.mrz.edl;

import androidx.annotation.Keep;
import androidx.annotation.NonNull;

import nl.galtatia.ocr.engine.OCRResult;
import nl.galtatia.ocr.engine.mrz.MRZDataFactory;

/**
 * For creating @link {@link EDLFraData} objects.
 *
 * Use a single instance of this class to instantiate new EDLFraData objects. On each instantiation
 * you will need to pass in the OCRResult using the {@link EDLFraDataFactory#create(OCRResult)} method.
 */
@Keep
public final class EDLFraDataFactory implements MRZDataFactory<EDLFraData> {

    private static final String DOCUMENT_CODE = "D1";
    private static final String ISSUING_COUNTRY = "FRA";
    private static final int LINE_COUNT = 1;
    private static final int LINE_WIDTH = 30;

    @Override
    public boolean canCreate(@NonNull OCRResult ocrResult) {
        // This is the same size rule as EDLDataFactory. The prefix test runs only after it, so
        // lines[0] is read only for one-line, 30-wide results.
        boolean result = ocrResult.getLineCount() == LINE_COUNT && ocrResult.getLineWidth() == LINE_WIDTH;
        if (result) {
            String[] lines = ocrResult.getLines();
            String line1 = lines[0];
            // The line must start with "D1FRA", the document code then the issuing country. This
            // prefix is what separates French lines from other EDL lines.
            result = line1.startsWith(DOCUMENT_CODE + ISSUING_COUNTRY);
        }
        return result;
    }

    @Override
    @NonNull
    public EDLFraData create(@NonNull OCRResult ocrResult) {
        return create(ocrResult, true);
    }

    @Override
    @NonNull
    public EDLFraData create(@NonNull OCRResult ocrResult, boolean doAssumptions) {
        if (!canCreate(ocrResult)) {
            throw new IllegalArgumentException(ILLEGAL_ARGUMENT_EXCEPTION_MESSAGE);
        }
        return new EDLFraData(ocrResult, doAssumptions);
    }
}
