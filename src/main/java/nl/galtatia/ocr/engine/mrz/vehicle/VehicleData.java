package nl.galtatia.ocr.engine.mrz.vehicle;

import androidx.annotation.Keep;

import nl.galtatia.ocr.engine.OCRResult;
import nl.galtatia.ocr.engine.mrz.MRZData;

/**
 * An abstract class that represents a vehicle registration document.
 *
 * Subclasses must implement methods such that the
 * {@link nl.galtatia.ocr.engine.mrz.MRZData MRZData} has complete information.
 *
 */
@SuppressWarnings("WeakerAccess")
@Keep
public abstract class VehicleData extends MRZData {

    /**
     * This constructor is package-private, so only classes in this package can subclass
     * VehicleData.
     */
    VehicleData(OCRResult result, boolean performAssumptions) {
        super(result, performAssumptions);
    }

}
