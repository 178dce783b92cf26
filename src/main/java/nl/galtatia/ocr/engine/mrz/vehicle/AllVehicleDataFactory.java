/*
 * Selects the vehicle-document factory that fits an OCR result and forwards to it. The French
 * factory is the only delegate, so this class accepts exactly the results that factory accepts.
 */
package nl.galtatia.ocr.engine.mrz.vehicle;

import androidx.annotation.Keep;
import androidx.annotation.NonNull;

import nl.galtatia.ocr.engine.OCRResult;
import nl.galtatia.ocr.engine.mrz.MRZDataFactory;

/**
 * A {@link nl.galtatia.ocr.engine.mrz.MRZDataFactory MRZDataFactory} that constructs
 * {@link VehicleFraData VehicleFraData} if possible.
 *
 */
@SuppressWarnings("WeakerAccess")
@Keep
public class AllVehicleDataFactory implements MRZDataFactory<VehicleData> {

    private final VehicleFraDataFactory vehicleFraDataFactory;

    public AllVehicleDataFactory() {
        vehicleFraDataFactory = new VehicleFraDataFactory();
    }

    @Override
    public boolean canCreate(@NonNull OCRResult ocrResult) {
        return vehicleFraDataFactory.canCreate(ocrResult);
    }

    @NonNull
    @Override
    public VehicleData create(@NonNull OCRResult ocrResult) {
        return create(ocrResult, true);
    }

    @NonNull
    @Override
    public VehicleData create(@NonNull OCRResult ocrResult, boolean applyAssumptions) {
        // The layout is checked again here, so an unsupported result throws
        // IllegalArgumentException with the shared message constant instead of producing a partly
        // filled object.
        if (canCreate(ocrResult)) {
            return vehicleFraDataFactory.create(ocrResult, applyAssumptions);
        } else {
            throw new IllegalArgumentException(ILLEGAL_ARGUMENT_EXCEPTION_MESSAGE);
        }
    }

}
