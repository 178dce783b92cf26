package nl.galtatia.ocr.engine.mrz.icao;

import androidx.annotation.Keep;
import androidx.annotation.NonNull;

import nl.galtatia.ocr.engine.OCRResult;
import nl.galtatia.ocr.engine.mrz.MRZDataFactory;

/**
 * TD2DataFactory is used to create TD2Data objects from OCRResult objects.
 */
@Keep
public final class TD2DataFactory implements MRZDataFactory<TD2Data> {
    /**
     * A TD2 zone is two lines of 36 characters, matching the field positions in TD2Data.
     */
    private static final int LINE_COUNT = 2;
    private static final int LINE_WIDTH = 36;

    // Possible first characters
    private static final char[] DOCUMENT_CODE = {'A', 'C', 'I'};

    /**
     * Returns true when the given character is a valid first character of the first line of a TD2
     * document.
     *
     * @param firstChar Character to check
     * @return True when the given character is a valid first character of the first line of a TD2
     * document
     */
    private boolean hasDocumentCode(char firstChar) {
        // Only the first character is checked; the second character of the document code is not.
        for (char docCode : DOCUMENT_CODE) {
            if (firstChar == docCode) {
                return true;
            }
        }
        return false;
    }

    @Override
    public boolean canCreate(@NonNull final OCRResult ocrResult) {
        // Count and width are tested first, and && stops early, so charAt(0) runs only on a line
        // of 36 characters.
        return (ocrResult.getLineCount() == LINE_COUNT)
                && (ocrResult.getLineWidth() == LINE_WIDTH)
                && hasDocumentCode(ocrResult.getLines()[0].charAt(0));
    }

    @NonNull
    @Override
    public TD2Data create(@NonNull final OCRResult ocrResult) {
        return create(ocrResult, true);
    }

    @NonNull
    @Override
    public TD2Data create(@NonNull final OCRResult ocrResult, boolean performAssumptions) {
        // The factory rejects the input instead of building a TD2Data over the wrong layout. The
        // one-argument create always performs assumptions.
        if (!canCreate(ocrResult)) {
            throw new IllegalArgumentException(ILLEGAL_ARGUMENT_EXCEPTION_MESSAGE);
        }
        return new TD2Data(ocrResult, performAssumptions);
    }
}
