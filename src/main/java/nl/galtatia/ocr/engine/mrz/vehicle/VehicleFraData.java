/*
 * Holds the fields read from the two 44-character lines of a French vehicle registration
 * machine-readable zone. Each field is exposed as text, as an image, as a score flag and, for the
 * numbers, as a check-digit result. Every accessor goes through the inherited getField,
 * getBitmapFromField, isScoreHigh and setField with one of the layout constants, so those
 * constants are the only place positions are defined. The constructor passes the assumptions flag
 * on to the superclass. merge combines a later reading into this one field by field, replacing
 * each number together with its check digit and keeping the scores in step with the text.
 */
package nl.galtatia.ocr.engine.mrz.vehicle;

import android.graphics.Bitmap;

import androidx.annotation.Keep;
import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import nl.galtatia.ocr.engine.OCRResult;
import nl.galtatia.ocr.engine.mrz.MRZData;
import nl.galtatia.ocr.engine.mrz.MRZField;

/**
 * Class that represents French vehicle registration document data.
 *
 */
@SuppressWarnings({"unused", "WeakerAccess"})
@Keep
public final class VehicleFraData extends VehicleData {

    static final MRZField DOCUMENT_CODE =                              new MRZField( 0,  0,  2);
    static final MRZField ISSUING_COUNTRY =                            new MRZField( 0,  2,  3);
    static final MRZField REGISTRATION_NUMBER =                        new MRZField( 0,  5,  7);
    static final MRZField REGISTRATION_NUMBER_CHECK_DIGIT =            new MRZField( 0, 12,  1);
    static final MRZField IDENTIFICATION_NUMBER =                      new MRZField( 0, 13, 17);
    static final MRZField IDENTIFICATION_NUMBER_CHECK_DIGIT =          new MRZField( 0, 30,  1);
    static final MRZField DATE_OF_FIRST_REGISTRATION =                 new MRZField( 0, 31,  6);
    static final MRZField DATE_OF_FIRST_REGISTRATION_CHECK_DIGIT =     new MRZField( 0, 37,  1);
    static final MRZField CATEGORY =                                   new MRZField( 0, 38,  6);
    static final MRZField CLASSIFICATION =                             new MRZField( 1,  0,  4);
    static final MRZField BRAND =                                      new MRZField( 1,  4, 14);
    static final MRZField MODEL =                                      new MRZField( 1, 18, 13);
    static final MRZField DOCUMENT_NUMBER =                            new MRZField( 1, 31, 11);
    static final MRZField DOCUMENT_NUMBER_CHECK_DIGIT =                new MRZField( 1, 42,  1);
    static final MRZField COMPOSITE_CHECK_DIGIT =                      new MRZField( 1, 43,  1);

    // Package-private, so instances come from the factory in this package, which first checks for
    // two lines of 44 columns beginning with the expected code and country, the layout these
    // offsets rely on.
    VehicleFraData(@NonNull OCRResult ocrResult, boolean performAssumptions) {
        super(ocrResult, performAssumptions);
    }

    // Builds the text the composite check digit covers: the four numbers, each followed by its own
    // check digit, in the order they appear on the lines. With full-width fields that is
    // 7+1+17+1+6+1+11+1 = 45 characters. Document code, country, category, classification, brand
    // and model are not included, so changing them never affects isCompositeCheckDigitCorrect.
    @NonNull
    private String getCompositeInput() {
        String input = "";
        input += getRegistrationNumber();
        input += getRegistrationNumberCheckDigit();
        input += getIdentificationNumber();
        input += getIdentificationNumberCheckDigit();
        input += getDateOfFirstRegistration();
        input += getDateOfFirstRegistrationCheckDigit();
        input += getDocumentNumber();
        input += getDocumentNumberCheckDigit();
        return input;
    }

    // True only when the date and all five check digits pass isNumeric, which are the same six
    // fields doAssumptions rewrites. The registration, identification and document numbers and the
    // text fields are not tested here.
    @Override
    public boolean assumptionsCorrect() {
        return isNumeric(getDateOfFirstRegistration(), true) &&
                isNumeric(getDateOfFirstRegistrationCheckDigit(), true) &&
                isNumeric(getRegistrationNumberCheckDigit(), true) &&
                isNumeric(getIdentificationNumberCheckDigit(), true) &&
                isNumeric(getDocumentNumberCheckDigit(), true) &&
                isNumeric(getCompositeCheckDigit(), true);
    }

    // Misread characters in the date and in each of the check digits are reinterpreted as digits.
    // Text fields such as brand and model are left alone.
    @Override
    protected void doAssumptions() {
        setDateOfFirstRegistration(interpretAsNumeric(getDateOfFirstRegistration(), true));
        setDateOfFirstRegistrationCheckDigit(interpretAsNumeric(getDateOfFirstRegistrationCheckDigit(), true));
        setRegistrationNumberCheckDigit(interpretAsNumeric(getRegistrationNumberCheckDigit(), true));
        setIdentificationNumberCheckDigit(interpretAsNumeric(getIdentificationNumberCheckDigit(), true));
        setDocumentNumberCheckDigit(interpretAsNumeric(getDocumentNumberCheckDigit(), true));
        setCompositeCheckDigit(interpretAsNumeric(getCompositeCheckDigit(), true));
    }

    // Each getter reads its field's characters through the layout constant. Each Bitmap getter
    // returns the image for that same field, or null when there is none.
    @NonNull
    public String getBrand() {
        return getField(BRAND);
    }

    @Nullable
    public Bitmap getBrandBitmap() {
        return getBitmapFromField(BRAND);
    }

    @NonNull
    public String getCategory() {
        return getField(CATEGORY);
    }

    @Nullable
    public Bitmap getCategoryBitmap() {
        return getBitmapFromField(CATEGORY);
    }

    @NonNull
    public String getClassification() {
        return getField(CLASSIFICATION);
    }

    @Nullable
    public Bitmap getClassificationBitmap() {
        return getBitmapFromField(CLASSIFICATION);
    }

    @NonNull
    public String getCompositeCheckDigit() {
        return getField(COMPOSITE_CHECK_DIGIT);
    }

    @Nullable
    public Bitmap getCompositeCheckDigitBitmap() {
        return getBitmapFromField(COMPOSITE_CHECK_DIGIT);
    }

    @NonNull
    public String getDateOfFirstRegistration() {
        return getField(DATE_OF_FIRST_REGISTRATION);
    }

    @Nullable
    public Bitmap getDateOfFirstRegistrationBitmap() {
        return getBitmapFromField(DATE_OF_FIRST_REGISTRATION);
    }

    @NonNull
    public String getDateOfFirstRegistrationCheckDigit() {
        return getField(DATE_OF_FIRST_REGISTRATION_CHECK_DIGIT);
    }

    @Nullable
    public Bitmap getDateOfFirstRegistrationCheckDigitBitmap() {
        return getBitmapFromField(DATE_OF_FIRST_REGISTRATION_CHECK_DIGIT);
    }

    @NonNull
    public String getDocumentCode() {
        return getField(DOCUMENT_CODE);
    }

    @Nullable
    public Bitmap getDocumentCodeBitmap() {
        return getBitmapFromField(DOCUMENT_CODE);
    }

    @NonNull
    public String getDocumentNumber() {
        return getField(DOCUMENT_NUMBER);
    }

    @Nullable
    public Bitmap getDocumentNumberBitmap() {
        return getBitmapFromField(DOCUMENT_NUMBER);
    }

    @NonNull
    public String getDocumentNumberCheckDigit() {
        return getField(DOCUMENT_NUMBER_CHECK_DIGIT);
    }

    @Nullable
    public Bitmap getDocumentNumberCheckDigitBitmap() {
        return getBitmapFromField(DOCUMENT_NUMBER_CHECK_DIGIT);
    }

    @NonNull
    public String getIdentificationNumber() {
        return getField(IDENTIFICATION_NUMBER);
    }

    @Nullable
    public Bitmap getIdentificationNumberBitmap() {
        return getBitmapFromField(IDENTIFICATION_NUMBER);
    }

    @NonNull
    public String getIdentificationNumberCheckDigit() {
        return getField(IDENTIFICATION_NUMBER_CHECK_DIGIT);
    }

    @Nullable
    public Bitmap getIdentificationNumberCheckDigitBitmap() {
        return getBitmapFromField(IDENTIFICATION_NUMBER_CHECK_DIGIT);
    }

    @NonNull
    public String getIssuingCountry() {
        return getField(ISSUING_COUNTRY);
    }

    @Nullable
    public Bitmap getIssuingCountryBitmap() {
        return getBitmapFromField(ISSUING_COUNTRY);
    }

    @NonNull
    public String getModel() {
        return getField(MODEL);
    }

    @Nullable
    public Bitmap getModelBitmap() {
        return getBitmapFromField(MODEL);
    }

    @NonNull
    public String getRegistrationNumber() {
        return getField(REGISTRATION_NUMBER);
    }

    @Nullable
    public Bitmap getRegistrationNumberBitmap() {
        return getBitmapFromField(REGISTRATION_NUMBER);
    }

    @NonNull
    public String getRegistrationNumberCheckDigit() {
        return getField(REGISTRATION_NUMBER_CHECK_DIGIT);
    }

    @Nullable
    public Bitmap getRegistrationNumberCheckDigitBitmap() {
        return getBitmapFromField(REGISTRATION_NUMBER_CHECK_DIGIT);
    }

    // Score flags delegate to isScoreHigh for a single field and never involve check digits, so a
    // field can score high and still fail its check.
    public boolean isBrandScoreHigh() {
        return isScoreHigh(BRAND);
    }

    public boolean isCategoryScoreHigh() {
        return isScoreHigh(CATEGORY);
    }

    public boolean isClassificationScoreHigh() {
        return isScoreHigh(CLASSIFICATION);
    }

    // Compares the composite digit with the 45-character text from getCompositeInput. A wrong
    // character in any of those eight fields, or in the composite digit itself, can make this
    // false even when every per-field check passes.
    public boolean isCompositeCheckDigitCorrect() {
        return isCorrectCheckDigit(getCompositeInput(), getCompositeCheckDigit());
    }

    public boolean isCompositeCheckDigitScoreHigh() {
        return isScoreHigh(COMPOSITE_CHECK_DIGIT);
    }

    // Per-field checks compare each number only with the check digit that follows it on the line.
    public boolean isDateOfFirstRegistrationCheckDigitCorrect() {
        return isCorrectCheckDigit(getDateOfFirstRegistration(), getDateOfFirstRegistrationCheckDigit());
    }

    public boolean isDateOfFirstRegistrationCheckDigitScoreHigh() {
        return isScoreHigh(DATE_OF_FIRST_REGISTRATION_CHECK_DIGIT);
    }

    public boolean isDateOfFirstRegistrationScoreHigh() {
        return isScoreHigh(DATE_OF_FIRST_REGISTRATION);
    }

    public boolean isDocumentCodeScoreHigh() {
        return isScoreHigh(DOCUMENT_CODE);
    }

    public boolean isDocumentNumberCheckDigitCorrect() {
        return isCorrectCheckDigit(getDocumentNumber(), getDocumentNumberCheckDigit());
    }

    public boolean isDocumentNumberCheckDigitScoreHigh() {
        return isScoreHigh(DOCUMENT_NUMBER_CHECK_DIGIT);
    }

    public boolean isDocumentNumberScoreHigh() {
        return isScoreHigh(DOCUMENT_NUMBER);
    }

    public boolean isIdentificationNumberCheckDigitCorrect() {
        return isCorrectCheckDigit(getIdentificationNumber(), getIdentificationNumberCheckDigit());
    }

    public boolean isIdentificationNumberCheckDigitScoreHigh() {
        return isScoreHigh(IDENTIFICATION_NUMBER_CHECK_DIGIT);
    }

    public boolean isIdentificationNumberScoreHigh() {
        return isScoreHigh(IDENTIFICATION_NUMBER);
    }

    public boolean isIssuingCountryScoreHigh() {
        return isScoreHigh(ISSUING_COUNTRY);
    }

    public boolean isModelScoreHigh() {
        return isScoreHigh(MODEL);
    }

    public boolean isRegistrationNumberCheckDigitCorrect() {
        return isCorrectCheckDigit(getRegistrationNumber(), getRegistrationNumberCheckDigit());
    }

    public boolean isRegistrationNumberCheckDigitScoreHigh() {
        return isScoreHigh(REGISTRATION_NUMBER_CHECK_DIGIT);
    }

    public boolean isRegistrationNumberScoreHigh() {
        return isScoreHigh(REGISTRATION_NUMBER);
    }

    // Returns false for null and for data of another type, since instanceof is false in both
    // cases. Otherwise it returns true if at least one field was taken over from vdNew.
    @Override
    public boolean merge(@Nullable MRZData vdNew) {
        if (!(vdNew instanceof VehicleFraData)) {
            return false;
        }
        VehicleFraData vdNewData = ((VehicleFraData) vdNew);
        boolean success = false;
        boolean correctionMade = false;
        // The composite digit is decided first, using both objects' composite results. Every later
        // group recomputes isCompositeCheckDigitCorrect on this object, so it sees the digit and
        // any numbers already taken over above; reordering these blocks can change which fields
        // win.
        if (isNewFieldResultBetter(vdNewData,
                COMPOSITE_CHECK_DIGIT,
                isCompositeCheckDigitCorrect(), vdNewData.isCompositeCheckDigitCorrect())) {
            setCompositeCheckDigit(vdNewData.getCompositeCheckDigit());
            setScores(vdNewData.getScores(COMPOSITE_CHECK_DIGIT), COMPOSITE_CHECK_DIGIT);
            success = true;
            correctionMade = true;
        }
        // Document code, country, category, classification, brand and model are not covered by any
        // check digit. The overload without correctness flags decides them, and taking them over
        // never sets correctionMade.
        if (isNewFieldResultBetter(vdNewData, DOCUMENT_CODE)) {
            setDocumentCode(vdNewData.getDocumentCode());
            setScores(vdNewData.getScores(DOCUMENT_CODE), DOCUMENT_CODE);
            success = true;
        }
        if (isNewFieldResultBetter(vdNewData, ISSUING_COUNTRY)) {
            setIssuingCountry(vdNewData.getIssuingCountry());
            setScores(vdNewData.getScores(ISSUING_COUNTRY), ISSUING_COUNTRY);
            success = true;
        }
        // A number and its check digit are replaced together, along with their scores, so the pair
        // stays consistent; taking only one could make its per-field check fail. The composite
        // flags are passed because these fields feed getCompositeInput.
        if (isNewFieldResultBetter(vdNewData,
                REGISTRATION_NUMBER, REGISTRATION_NUMBER_CHECK_DIGIT,
                isCompositeCheckDigitCorrect(), vdNewData.isCompositeCheckDigitCorrect())) {
            setRegistrationNumber(vdNewData.getRegistrationNumber());
            setScores(vdNewData.getScores(REGISTRATION_NUMBER), REGISTRATION_NUMBER);
            setRegistrationNumberCheckDigit(vdNewData.getRegistrationNumberCheckDigit());
            setScores(vdNewData.getScores(REGISTRATION_NUMBER_CHECK_DIGIT), REGISTRATION_NUMBER_CHECK_DIGIT);
            success = true;
            correctionMade = true;
        }
        // If the registration number was taken over just above, this object's composite input has
        // already changed, so this comparison may differ from what it would have been at the start
        // of the merge.
        if (isNewFieldResultBetter(vdNewData,
                IDENTIFICATION_NUMBER, IDENTIFICATION_NUMBER_CHECK_DIGIT,
                isCompositeCheckDigitCorrect(), vdNewData.isCompositeCheckDigitCorrect())) {
            setIdentificationNumber(vdNewData.getIdentificationNumber());
            setScores(vdNewData.getScores(IDENTIFICATION_NUMBER), IDENTIFICATION_NUMBER);
            setIdentificationNumberCheckDigit(vdNewData.getIdentificationNumberCheckDigit());
            setScores(vdNewData.getScores(IDENTIFICATION_NUMBER_CHECK_DIGIT), IDENTIFICATION_NUMBER_CHECK_DIGIT);
            success = true;
            correctionMade = true;
        }
        if (isNewFieldResultBetter(vdNewData,
                DATE_OF_FIRST_REGISTRATION, DATE_OF_FIRST_REGISTRATION_CHECK_DIGIT,
                isCompositeCheckDigitCorrect(), vdNewData.isCompositeCheckDigitCorrect())) {
            setDateOfFirstRegistration(vdNewData.getDateOfFirstRegistration());
            setScores(vdNewData.getScores(DATE_OF_FIRST_REGISTRATION), DATE_OF_FIRST_REGISTRATION);
            setDateOfFirstRegistrationCheckDigit(vdNewData.getDateOfFirstRegistrationCheckDigit());
            setScores(vdNewData.getScores(DATE_OF_FIRST_REGISTRATION_CHECK_DIGIT), DATE_OF_FIRST_REGISTRATION_CHECK_DIGIT);
            success = true;
            correctionMade = true;
        }
        if (isNewFieldResultBetter(vdNewData, CATEGORY)) {
            setCategory(vdNewData.getCategory());
            setScores(vdNewData.getScores(CATEGORY), CATEGORY);
            success = true;
        }
        if (isNewFieldResultBetter(vdNewData, CLASSIFICATION)) {
            setClassification(vdNewData.getClassification());
            setScores(vdNewData.getScores(CLASSIFICATION), CLASSIFICATION);
            success = true;
        }
        if (isNewFieldResultBetter(vdNewData, BRAND)) {
            setBrand(vdNewData.getBrand());
            setScores(vdNewData.getScores(BRAND), BRAND);
            success = true;
        }
        if (isNewFieldResultBetter(vdNewData, MODEL)) {
            setModel(vdNewData.getModel());
            setScores(vdNewData.getScores(MODEL), MODEL);
            success = true;
        }
        if (isNewFieldResultBetter(vdNewData,
                DOCUMENT_NUMBER, DOCUMENT_NUMBER_CHECK_DIGIT,
                isCompositeCheckDigitCorrect(), vdNewData.isCompositeCheckDigitCorrect())) {
            setDocumentNumber(vdNewData.getDocumentNumber());
            setScores(vdNewData.getScores(DOCUMENT_NUMBER), DOCUMENT_NUMBER);
            setDocumentNumberCheckDigit(vdNewData.getDocumentNumberCheckDigit());
            setScores(vdNewData.getScores(DOCUMENT_NUMBER_CHECK_DIGIT), DOCUMENT_NUMBER_CHECK_DIGIT);
            success = true;
            correctionMade = true;
        }
        // Only composite-related takeovers swap the OCR result. When only unchecked fields were
        // taken, ocrResult keeps this object's own reading. The replacement is built from vdNew's
        // lines, scores, positioned characters, binary bitmap and VIZ image.
        if (correctionMade) {
            // a check-digit-related field was taken over, so take over a copy of the merged data's OCR result
            OCRResult original = vdNew.getOCRResult();
            ocrResult = new OCRResult(
                    original.getLines(),
                    original.getScores(),
                    original.getPositionedCharacters(),
                    original.getBinaryBitmap(),
                    original.getVIZImage()
            );
        }
        return success;
    }

    // Brand, category, classification and model, the free-text fields, pass true as an extra
    // setField argument. The setters for numbers, code, country and check digits use the
    // two-argument form.
    public void setBrand(@NonNull String brand) {
        setField(brand, BRAND, true);
    }

    public void setCategory(@NonNull String category) {
        setField(category, CATEGORY, true);
    }

    public void setClassification(@NonNull String classification) {
        setField(classification, CLASSIFICATION, true);
    }

    public void setCompositeCheckDigit(@NonNull String compositeCheckDigit) {
        setField(compositeCheckDigit, COMPOSITE_CHECK_DIGIT);
    }

    public void setDateOfFirstRegistration(@NonNull String date) {
        setField(date, DATE_OF_FIRST_REGISTRATION);
    }

    public void setDateOfFirstRegistrationCheckDigit(@NonNull String checkDigit) {
        setField(checkDigit, DATE_OF_FIRST_REGISTRATION_CHECK_DIGIT);
    }

    public void setDocumentCode(@NonNull String code) {
        setField(code, DOCUMENT_CODE);
    }

    public void setDocumentNumber(@NonNull String number) {
        setField(number, DOCUMENT_NUMBER);
    }

    public void setDocumentNumberCheckDigit(@NonNull String checkDigit) {
        setField(checkDigit, DOCUMENT_NUMBER_CHECK_DIGIT);
    }

    public void setIdentificationNumber(@NonNull String identificationNumber) {
        setField(identificationNumber, IDENTIFICATION_NUMBER);
    }

    public void setIdentificationNumberCheckDigit(@NonNull String checkDigit) {
        setField(checkDigit, IDENTIFICATION_NUMBER_CHECK_DIGIT);
    }

    public void setIssuingCountry(@NonNull String issuingState) {
        setField(issuingState, ISSUING_COUNTRY);
    }

    public void setModel(@NonNull String model) {
        setField(model, MODEL, true);
    }

    // Setting a number leaves its check digit untouched, so callers that change both should set
    // the pair, as merge does.
    public void setRegistrationNumber(@NonNull String registrationNumber) {
        setField(registrationNumber, REGISTRATION_NUMBER);
    }

    public void setRegistrationNumberCheckDigit(@NonNull String checkDigit) {
        setField(checkDigit, REGISTRATION_NUMBER_CHECK_DIGIT);
    }

}
