package nl.galtatia.ocr.mrzocrview;

import androidx.annotation.Keep;
import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import nl.galtatia.ocr.engine.OCRResult;
import nl.galtatia.ocr.engine.mrz.AllDataFactory;
import nl.galtatia.ocr.engine.mrz.MRZData;
import nl.galtatia.ocr.engine.mrz.MRZDataFactory;
import nl.galtatia.ocr.engine.mrz.cnis.CNISData;
import nl.galtatia.ocr.engine.mrz.edl.EDLData;
import nl.galtatia.ocr.engine.mrz.edl.EDLFraData;
import nl.galtatia.ocr.engine.mrz.icao.TD1Data;
import nl.galtatia.ocr.engine.mrz.icao.TD3Data;
import nl.galtatia.ocr.engine.mrz.icao.TDData;
import nl.galtatia.ocr.engine.mrz.vehicle.VehicleFraData;

/**
 * Accumulates the best MRZ data over successive OCR results: every result that parses as MRZ is
 * merged into the best data so far (or replaces it when the document type changed) and is
 * reported as correct. {@link #isReady(CorrectnessState)} then tells whether the accumulated data
 * is good enough for a purpose. Called from the OCR thread and the main thread, so all methods
 * are synchronized.
 */
@Keep
public class DefaultCorrectnessCriterion implements CorrectnessCriterion {

    /**
     * How much of the MRZ must be read correctly.
     */
    public enum CorrectnessState {
        /** Any MRZ was read. */
        SOMETHING,
        /** The fields of the chip access key: document number, date of birth and date of expiry. */
        ACCESS_CONTROL,
        /** The access control fields plus names, nationality, gender, issuing country and document code. */
        PASSENGER_NAME_RECORD,
        /** Every field, including the composite check digit. */
        FULL
    }

    private final boolean checkFieldScores;
    private final boolean checkCheckDigits;
    private final boolean checkAssumptions;
    private final MRZDataFactory<? extends MRZData> factory;

    @Nullable
    private MRZData bestMRZData = null;

    /**
     * Checks field scores, check digits and assumptions, on every kind of MRZ.
     */
    public DefaultCorrectnessCriterion() {
        this(true, true, true, null);
    }

    /**
     * @param checkFieldScores require every needed field to have a high OCR score.
     * @param checkCheckDigits require the check digits of the needed fields to be correct.
     * @param checkAssumptions require every field to hold the kind of characters it should.
     * @param factory          creates the MRZ data from the OCR results; null for
     *                         {@link AllDataFactory}.
     */
    public DefaultCorrectnessCriterion(boolean checkFieldScores, boolean checkCheckDigits, boolean checkAssumptions, @Nullable MRZDataFactory<? extends MRZData> factory) {
        this.checkFieldScores = checkFieldScores;
        this.checkCheckDigits = checkCheckDigits;
        this.checkAssumptions = checkAssumptions;
        this.factory = factory != null ? factory : new AllDataFactory();
    }

    @Override
    public synchronized boolean isCorrect(@NonNull OCRResult result) {
        if (!factory.canCreate(result)) {
            return false;
        }
        MRZData data = factory.create(result);
        if (bestMRZData == null || bestMRZData.getClass() != data.getClass()) {
            bestMRZData = data;
        } else {
            bestMRZData.merge(data);
        }
        return true;
    }

    /**
     * @return the best MRZ data accumulated since the last reset, or null if there is none.
     */
    @Nullable
    public synchronized MRZData getBestMRZData() {
        return bestMRZData;
    }

    /**
     * Forgets the accumulated MRZ data.
     */
    public synchronized void reset() {
        bestMRZData = null;
    }

    /**
     * @return true when the accumulated MRZ data meets the checks of this criterion for the state.
     */
    public synchronized boolean isReady(@NonNull CorrectnessState state) {
        if (bestMRZData == null) {
            return false;
        }
        if (state == CorrectnessState.SOMETHING) {
            return true;
        }
        if (checkAssumptions && !bestMRZData.assumptionsCorrect()) {
            return false;
        }
        if (bestMRZData instanceof TDData) {
            return isReady((TDData) bestMRZData, state);
        } else if (bestMRZData instanceof EDLData) {
            return isReady((EDLData) bestMRZData);
        } else if (bestMRZData instanceof CNISData) {
            return isReady((CNISData) bestMRZData, state);
        } else if (bestMRZData instanceof VehicleFraData) {
            return isReady((VehicleFraData) bestMRZData, state);
        }
        return false;
    }

    private boolean passes(boolean checkDigitsCorrect, boolean scoresHigh) {
        return (!checkCheckDigits || checkDigitsCorrect) && (!checkFieldScores || scoresHigh);
    }

    private boolean isReady(@NonNull TDData data, @NonNull CorrectnessState state) {
        boolean checkDigits = data.isDocumentNumberCheckDigitCorrect() && data.isDateOfBirthCheckDigitCorrect()
                && data.isDateOfExpiryCheckDigitCorrect();
        boolean scores = data.isDocumentNumberScoreHigh() && data.isDocumentNumberCheckDigitScoreHigh()
                && data.isDateOfBirthScoreHigh() && data.isDateOfBirthCheckDigitScoreHigh()
                && data.isDateOfExpiryScoreHigh() && data.isDateOfExpiryCheckDigitScoreHigh();
        if (state != CorrectnessState.ACCESS_CONTROL) {
            scores = scores && data.isLastNameScoreHigh() && data.isFirstNameScoreHigh()
                    && data.isNationalityScoreHigh() && data.isGenderScoreHigh()
                    && data.isIssuingCountryScoreHigh() && data.isDocumentCodeScoreHigh();
        }
        if (state == CorrectnessState.FULL) {
            checkDigits = checkDigits && data.isCompositeCheckDigitCorrect();
            scores = scores && data.isCompositeCheckDigitScoreHigh() && data.isNameScoreHigh()
                    && data.isOptionalDataScoreHigh();
            if (data instanceof TD3Data) {
                checkDigits = checkDigits && ((TD3Data) data).isOptionalDataCheckDigitCorrect();
                scores = scores && ((TD3Data) data).isOptionalDataCheckDigitScoreHigh();
            } else if (data instanceof TD1Data) {
                scores = scores && ((TD1Data) data).isOptionalData2ScoreHigh();
            }
        }
        return passes(checkDigits, scores);
    }

    /**
     * A driving licence's access key is its whole MRZ line, so every state needs all of it.
     */
    private boolean isReady(@NonNull EDLData data) {
        boolean checkDigits = data.isCompositeCheckDigitCorrect();
        boolean scores = data.isCompositeCheckDigitScoreHigh() && data.isDocumentCodeScoreHigh()
                && data.isConfigurationScoreHigh() && data.isDiscretionaryDataScoreHigh();
        if (data instanceof EDLFraData) {
            EDLFraData fraData = (EDLFraData) data;
            checkDigits = checkDigits && fraData.isCompositeCheckDigit1Correct();
            scores = scores && fraData.isCompositeCheckDigit1ScoreHigh() && fraData.isIssuingCountryScoreHigh()
                    && fraData.isDocumentNumberScoreHigh() && fraData.isDateOfExpiryScoreHigh()
                    && fraData.isLastNameScoreHigh();
        }
        return passes(checkDigits, scores);
    }

    private boolean isReady(@NonNull CNISData data, @NonNull CorrectnessState state) {
        boolean checkDigits = data.isDocumentNumberCheckDigitCorrect() && data.isDateOfBirthCheckDigitCorrect();
        boolean scores = data.isDocumentNumberScoreHigh() && data.isDocumentNumberCheckDigitScoreHigh()
                && data.isDateOfBirthScoreHigh() && data.isDateOfBirthCheckDigitScoreHigh();
        if (state != CorrectnessState.ACCESS_CONTROL) {
            scores = scores && data.isLastNameScoreHigh() && data.isFirstNameScoreHigh()
                    && data.isGenderScoreHigh() && data.isIssuingCountryScoreHigh() && data.isDocumentCodeScoreHigh();
        }
        if (state == CorrectnessState.FULL) {
            checkDigits = checkDigits && data.isCompositeCheckDigitCorrect();
            scores = scores && data.isCompositeCheckDigitScoreHigh() && data.isDateOfIssueScoreHigh()
                    && data.isIssuingDepartmentScoreHigh() && data.isIssuingDepartment2ScoreHigh()
                    && data.isIssuingOfficeScoreHigh();
        }
        return passes(checkDigits, scores);
    }

    private boolean isReady(@NonNull VehicleFraData data, @NonNull CorrectnessState state) {
        boolean checkDigits = data.isRegistrationNumberCheckDigitCorrect() && data.isIdentificationNumberCheckDigitCorrect()
                && data.isDateOfFirstRegistrationCheckDigitCorrect() && data.isDocumentNumberCheckDigitCorrect();
        boolean scores = data.isRegistrationNumberScoreHigh() && data.isRegistrationNumberCheckDigitScoreHigh()
                && data.isIdentificationNumberScoreHigh() && data.isIdentificationNumberCheckDigitScoreHigh()
                && data.isDateOfFirstRegistrationScoreHigh() && data.isDateOfFirstRegistrationCheckDigitScoreHigh()
                && data.isDocumentNumberScoreHigh() && data.isDocumentNumberCheckDigitScoreHigh();
        if (state != CorrectnessState.ACCESS_CONTROL) {
            scores = scores && data.isDocumentCodeScoreHigh() && data.isIssuingCountryScoreHigh();
        }
        if (state == CorrectnessState.FULL) {
            checkDigits = checkDigits && data.isCompositeCheckDigitCorrect();
            scores = scores && data.isCompositeCheckDigitScoreHigh() && data.isCategoryScoreHigh()
                    && data.isClassificationScoreHigh() && data.isBrandScoreHigh() && data.isModelScoreHigh();
        }
        return passes(checkDigits, scores);
    }
}
