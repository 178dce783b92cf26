package nl.galtatia.ocr.engine.mrz.vehicle;

import androidx.annotation.Keep;
import androidx.annotation.NonNull;

import nl.galtatia.ocr.engine.OCRResult;
import nl.galtatia.ocr.engine.mrz.MRZDataFactory;

/**
 * Factory class to create {@link VehicleFraData VehicleFraData} objects.
 *
 * In general, the {@code applyAssumptions} parameter, when turned on, will try to correct
 * misreadings, by assuming that certain character fields consist of only certain characters.
 *
 */
@SuppressWarnings("WeakerAccess")
@Keep
public final class VehicleFraDataFactory implements MRZDataFactory<VehicleFraData> {

    /**
     * A French vehicle registration zone has exactly two lines of 44 characters. This matches the
     * field layout in VehicleFraData.
     */
    private static final int LINE_COUNT = 2;
    private static final int LINE_WIDTH = 44;

    private static final String DOCUMENT_CODE = "CR";
    private static final String ISSUING_COUNTRY = "FRA";

    @Override
    public boolean canCreate(@NonNull OCRResult ocrResult) {
        // Because && short-circuits, getLines()[0] is only read once the line count is confirmed
        // to be 2. The first line must begin with the code and country together, for example
        // "CRFRA", which occupies columns 0 to 4 of line 0.
        return ocrResult.getLineCount() == LINE_COUNT &&
                ocrResult.getLineWidth() == LINE_WIDTH &&
                ocrResult.getLines()[0].startsWith(DOCUMENT_CODE + ISSUING_COUNTRY);
    }

    @NonNull
    @Override
    public VehicleFraData create(@NonNull OCRResult ocrResult) {
        return create(ocrResult, true);
    }

    @NonNull
    @Override
    public VehicleFraData create(@NonNull OCRResult ocrResult, boolean applyAssumptions) {
        // Creation is gated on canCreate, so a VehicleFraData is never built from a result with
        // another shape.
        if (canCreate(ocrResult)) {
            return new VehicleFraData(ocrResult, applyAssumptions);
        } else {
            throw new IllegalArgumentException(ILLEGAL_ARGUMENT_EXCEPTION_MESSAGE);
        }
    }

}
