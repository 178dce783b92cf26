package nl.galtatia.ocr.engine.mrz;

import androidx.annotation.Keep;
import androidx.annotation.NonNull;

import nl.galtatia.ocr.engine.OCRResult;
import nl.galtatia.ocr.engine.mrz.cnis.CNISDataFactory;
import nl.galtatia.ocr.engine.mrz.edl.AllEDLDataFactory;
import nl.galtatia.ocr.engine.mrz.icao.AllTDDataFactory;
import nl.galtatia.ocr.engine.mrz.vehicle.AllVehicleDataFactory;

/**
 * <p>Create any type of MRZ information.</p>
 */
@Keep
public final class AllDataFactory implements MRZDataFactory<MRZData> {



    /**
     * One instance of each sub-factory per AllDataFactory, reused for every call.
     */
    private final CNISDataFactory cnisDataFactory = new CNISDataFactory();
    private final AllEDLDataFactory allEDLDataFactory = new AllEDLDataFactory();
    private final AllTDDataFactory allTDDataFactory = new AllTDDataFactory();
    private final AllVehicleDataFactory allVehicleDataFactory = new AllVehicleDataFactory();

    @Override
    public boolean canCreate( @NonNull OCRResult ocrResult ) {
        // True when any sub-factory accepts the result. The order here does not decide which
        // factory creates it.
        return cnisDataFactory.canCreate( ocrResult ) ||
               allEDLDataFactory.canCreate( ocrResult ) ||
               allTDDataFactory.canCreate( ocrResult ) ||
               allVehicleDataFactory.canCreate( ocrResult );
    }

    /**
     * Create an instance of MRZData based on the OCRResult.
     * @param ocrResult to create the specific MRZData from.
     * @return Specific MRZData when possible.
     */
    @NonNull
    @Override
    public MRZData create( @NonNull OCRResult ocrResult ) {
        // This overload always performs assumptions.
        return create( ocrResult, true );
    }

    /**
     * Create an instance of MRZData based on the OCRResult.
     * @param ocrResult to create the specific MRZData from.
     * @param performAssumptions automatically replace any incorrect or questionable values. If
     *                           false, none of the values are touched.
     * @return Specific MRZData when possible.
     */
    @NonNull
    @Override
    public MRZData create( @NonNull OCRResult ocrResult, boolean performAssumptions ) {
        // When several factories accept the same result, this order decides the type: CNIS first,
        // then vehicle, then EDL, with TD as the fallback. Throws IllegalArgumentException when
        // none accept it.
        if ( !canCreate( ocrResult ) ) {
            throw new IllegalArgumentException( ILLEGAL_ARGUMENT_EXCEPTION_MESSAGE );
        } else if ( cnisDataFactory.canCreate( ocrResult ) ) {
            return cnisDataFactory.create( ocrResult, performAssumptions );
        } else if ( allVehicleDataFactory.canCreate( ocrResult )) {
            return allVehicleDataFactory.create( ocrResult, performAssumptions );
        } else if ( allEDLDataFactory.canCreate( ocrResult )) {
            return allEDLDataFactory.create( ocrResult, performAssumptions );
        } else {
            return allTDDataFactory.create( ocrResult, performAssumptions );
        }

    }

}
