package nl.galtatia.ocr.engine.mrz.icao;

import androidx.annotation.Keep;
import androidx.annotation.NonNull;

import nl.galtatia.ocr.engine.OCRResult;
import nl.galtatia.ocr.engine.mrz.MRZDataFactory;

/**
 * An {@link MRZDataFactory} which returns {@link MRVAData}s for {@link nl.galtatia.ocr.engine.OCRResult}s
 * which can be parsed as Machine Readable Zones. If one wants to use {@link nl.galtatia.ocr.engine.mrz.icao.MRVAData}s
 * you can use {@link #canCreate(nl.galtatia.ocr.engine.OCRResult)} to check whether the
 * {@link nl.galtatia.ocr.engine.OCRResult} is a machine readable zone document format which can be created
 * using {@link #create(nl.galtatia.ocr.engine.OCRResult)} or its overloads.
 */

@Keep
public final class MRVADataFactory implements MRZDataFactory<MRVAData> {

    /**
     * The expected line count
     */
    private static final int LINE_COUNT = 2;

    /**
     * The expected line width
     */
    private static final int LINE_WIDTH = 44;

    /**
     * The expected document code
     */
    private static final String DOCUMENT_CODE = "V";

    /**
     * @return true: If a MRVAData can be created from the {@link nl.galtatia.ocr.engine.OCRResult}
     * |
     * false: If a MRVAData can't be created from the {@link nl.galtatia.ocr.engine.OCRResult}
     */
    @Override
    public boolean canCreate(@NonNull final OCRResult ocrResult) {
        // The conditions are evaluated left to right, so the first line is only inspected after
        // the count of 2 and the width of 44 have matched. Only the first character is tested, so
        // any first line beginning with "V" is accepted.
        return ocrResult.getLineCount() == LINE_COUNT &&
                ocrResult.getLineWidth() == LINE_WIDTH &&
                ocrResult.getLines()[0].startsWith(DOCUMENT_CODE);
    }

    /**
     * @see #create(nl.galtatia.ocr.engine.OCRResult, boolean)
     * @return A {@link nl.galtatia.ocr.engine.mrz.icao.MRVAData} if the {@link nl.galtatia.ocr.engine.OCRResult} is valid.
     */
    @NonNull
    @Override
    public MRVAData create(@NonNull final OCRResult ocrResult) {
        // Defaults to validating; use the two-argument overload to skip the consistency tests.
        return create(ocrResult, true);
    }

    /**
     * @param validate true iff you want the MRVAData instance to perform consistency tests on things like the MRZ
     *                 data fields or the data itself.
     * @return An instance of a {@link nl.galtatia.ocr.engine.mrz.icao.MRVAData}
     * @throws IllegalArgumentException Iff you let things fail and the format check fails
     */
    @NonNull
    @Override
    public MRVAData create(@NonNull final OCRResult ocrResult, final boolean validate) {
        // Rejects a result of the wrong shape before construction, so MRVAData is never built from
        // anything but two 44-character lines whose first line starts with "V".
        if (!canCreate(ocrResult)) {
            throw new IllegalArgumentException(ILLEGAL_ARGUMENT_EXCEPTION_MESSAGE);
        }
        return new MRVAData(ocrResult, validate);
    }

}
