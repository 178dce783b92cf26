package nl.galtatia.ocr.engine.mrz.icao;

import androidx.annotation.Keep;
import androidx.annotation.NonNull;

import nl.galtatia.ocr.engine.OCRResult;
import nl.galtatia.ocr.engine.mrz.MRZDataFactory;

/**
 * An {@link nl.galtatia.ocr.engine.mrz.MRZDataFactory} which returns {@link nl.galtatia.ocr.engine.mrz.icao.TDData}s for
 * {@link nl.galtatia.ocr.engine.OCRResult}s which can be parsed as Machine Readable Zones.
 */
@Keep
public final class AllTDDataFactory implements MRZDataFactory<TDData> {
    /**
     * The five format factories are consulted in the same fixed order by both canCreate and
     * create, so the two methods always agree on whether some format matches.
     */
    private final TD1DataFactory td1DataFactory = new TD1DataFactory();
    private final TD2DataFactory td2DataFactory = new TD2DataFactory();
    private final TD3DataFactory td3DataFactory = new TD3DataFactory();
    private final MRVADataFactory mrvaDataFactory = new MRVADataFactory();
    private final MRVBDataFactory mrvbDataFactory = new MRVBDataFactory();

    /**
     * @return true: If a {@link nl.galtatia.ocr.engine.mrz.icao.TD1Data}, {@link nl.galtatia.ocr.engine.mrz.icao.TD2Data},
     * {@link nl.galtatia.ocr.engine.mrz.icao.TD3Data}, {@link nl.galtatia.ocr.engine.mrz.icao.MRVAData} or {@link nl.galtatia.ocr.engine.mrz.icao.MRVBData}
     * can be created from the {@link nl.galtatia.ocr.engine.OCRResult}
     * |
     * false: If a {@link nl.galtatia.ocr.engine.mrz.icao.TD1Data}, {@link nl.galtatia.ocr.engine.mrz.icao.TD2Data},
     * {@link nl.galtatia.ocr.engine.mrz.icao.TD3Data}, {@link nl.galtatia.ocr.engine.mrz.icao.MRVAData} or {@link nl.galtatia.ocr.engine.mrz.icao.MRVBData}
     * can't be created from the {@link nl.galtatia.ocr.engine.OCRResult}
     */
    @Override
    public boolean canCreate(@NonNull final OCRResult ocrResult) {
        // Short-circuits at the first factory that accepts the result; the order here mirrors the
        // order of the branches in create.
        return td1DataFactory.canCreate(ocrResult) ||
                td2DataFactory.canCreate(ocrResult) ||
                td3DataFactory.canCreate(ocrResult) ||
                mrvaDataFactory.canCreate(ocrResult) ||
                mrvbDataFactory.canCreate(ocrResult);
    }

    /**
     * @see #create(nl.galtatia.ocr.engine.OCRResult, boolean)
     * @return A {@link nl.galtatia.ocr.engine.mrz.icao.TDData}, {@link nl.galtatia.ocr.engine.mrz.icao.MRVAData}
     * or {@link nl.galtatia.ocr.engine.mrz.icao.MRVBData} if the {@link nl.galtatia.ocr.engine.OCRResult} is valid.
     */
    @NonNull
    @Override
    public TDData create(@NonNull final OCRResult ocrResult) {
        return create(ocrResult, true);
    }

    /**
     * @param validate true iff you want the TD(1/2/3)Data instance to perform consistency tests on things like the MRZ
     *                 data fields or the data itself.
     * @return An instance of a {@link nl.galtatia.ocr.engine.mrz.icao.TDData}, {@link nl.galtatia.ocr.engine.mrz.icao.MRVAData}
     * or {@link nl.galtatia.ocr.engine.mrz.icao.MRVBData} depending on what is valid
     * @throws IllegalArgumentException Iff you let things fail and the format check fails
     */
    @NonNull
    @Override
    public TDData create(@NonNull final OCRResult ocrResult, final boolean validate) {
        // This up-front check is what makes the unconditional MRVB call at the end correct: if
        // none of the first four factories accepts the result, the MRVB factory must be the one
        // that did.
        if (!canCreate(ocrResult)) {
            throw new IllegalArgumentException(ILLEGAL_ARGUMENT_EXCEPTION_MESSAGE);
        }
        // When more than one factory accepts the same result, the earliest branch decides the
        // returned type. Reordering these branches changes which subclass callers receive.
        if (td1DataFactory.canCreate(ocrResult)) {
            return td1DataFactory.create(ocrResult, validate);
        }
        if (td2DataFactory.canCreate(ocrResult)) {
            return td2DataFactory.create(ocrResult, validate);
        }
        if (td3DataFactory.canCreate(ocrResult)) {
            return td3DataFactory.create(ocrResult, validate);
        }
        if (mrvaDataFactory.canCreate(ocrResult)) {
            return mrvaDataFactory.create(ocrResult, validate);
        }
        // Reached only after canCreate passed and the four factories above declined, so the MRVB
        // factory accepts this result.
        return mrvbDataFactory.create(ocrResult, validate);
    }

}
