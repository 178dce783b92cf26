package nl.galtatia.ocr.engine.mrz.cnis;

import androidx.annotation.Keep;
import androidx.annotation.NonNull;

import nl.galtatia.ocr.engine.OCRResult;
import nl.galtatia.ocr.engine.mrz.MRZDataFactory;

/**
 * For creating {@link CNISData} objects.
 *
 * Use a single instance of this class to instantiate new CNISData objects. On each instantiation
 * you will need to pass in the OCRResult using the {@link CNISDataFactory#create(OCRResult)} method.
 */
@Keep
public final class CNISDataFactory implements MRZDataFactory<CNISData> {

    private static final String DOCUMENT_CODE = "ID";
    private static final String ISSUING_COUNTRY = "FRA";
    private static final int LINE_COUNT = 2;
    private static final int LINE_WIDTH = 36;

    @Override
    public boolean canCreate(@NonNull OCRResult ocrResult) {
        // Size is tested first, so only two-line, 36-wide results reach the prefix check and
        // lines[0] is then the first MRZ line.
        boolean result = ocrResult.getLineCount() == LINE_COUNT && ocrResult.getLineWidth() == LINE_WIDTH;
        if (result) {
            String[] lines = ocrResult.getLines();
            String line1 = lines[0];
            // The first line must begin with "IDFRA", the document code and issuing country
            // joined.
            result = line1.startsWith(DOCUMENT_CODE + ISSUING_COUNTRY);
        }
        return result;
    }

    @Override
    @NonNull
    public CNISData create(@NonNull OCRResult ocrResult) {
        return create(ocrResult, true);
    }

    @Override
    @NonNull
    public CNISData create(@NonNull OCRResult ocrResult, boolean doAssumptions) {
        // Anything canCreate rejects is refused with IllegalArgumentException rather than parsed.
        if (!canCreate(ocrResult)) {
            throw new IllegalArgumentException(ILLEGAL_ARGUMENT_EXCEPTION_MESSAGE);
        }
        return new CNISData(ocrResult, doAssumptions);
    }
}
