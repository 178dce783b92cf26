/*
 * Reads the fields of a three-line, 30-column machine-readable zone out of an OCRResult by fixed
 * positions, and lets callers get, set, score and check each field along with its image crop.
 * Every getter and setter goes through an MRZField position and the inherited getField, setField,
 * getBitmapFromField and isScoreHigh helpers, so the field table below is the one place the layout
 * is defined. The document number is handled by helpers that also take OPTIONAL_DATA_1, because
 * its value may run longer than its own field. Check-digit tests compare a field, or the composite
 * input, against its check character. merge copies fields one by one from another TD1Data read,
 * judging most of them with the composite check result.
 */
package nl.galtatia.ocr.engine.mrz.icao;

import android.graphics.Bitmap;

import androidx.annotation.Keep;
import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import nl.galtatia.ocr.engine.OCRResult;
import nl.galtatia.ocr.engine.mrz.MRZData;
import nl.galtatia.ocr.engine.mrz.MRZField;

/**
 * TD1Data class. Data object containing data from the ICAO TD1 specification.
 */
@Keep
public final class TD1Data extends TDData {
    static final MRZField DOCUMENT_CODE = new MRZField(0, 0, 2);
    static final MRZField ISSUING_COUNTRY = new MRZField(0, 2, 3);
    static final MRZField DOCUMENT_NUMBER = new MRZField(0, 5, 9);
    static final MRZField DOCUMENT_NUMBER_CHECK_DIGIT = new MRZField(0, 14, 1);
    static final MRZField OPTIONAL_DATA_1 = new MRZField(0, 15, 15);
    static final MRZField DATE_OF_BIRTH = new MRZField(1, 0, 6);
    static final MRZField DATE_OF_BIRTH_CHECK_DIGIT = new MRZField(1, 6, 1);
    static final MRZField GENDER = new MRZField(1, 7, 1);
    static final MRZField DATE_OF_EXPIRY = new MRZField(1, 8, 6);
    static final MRZField DATE_OF_EXPIRY_CHECK_DIGIT = new MRZField(1, 14, 1);
    static final MRZField NATIONALITY = new MRZField(1, 15, 3);
    static final MRZField OPTIONAL_DATA_2 = new MRZField(1, 18, 11);
    static final MRZField COMPOSITE_CHECK_DIGIT = new MRZField(1, 29, 1);
    static final MRZField NAME = new MRZField(2, 0, 30);

    /**
     * Package-private, so instances come from TD1DataFactory.create, which first checks the
     * 3-line, 30-column shape; doAssumptions is passed on to TDData unchanged.
     */
    TD1Data(@NonNull final OCRResult ocrResult, final boolean doAssumptions) {
        super(ocrResult, doAssumptions);
    }

    @Override
    public boolean assumptionsCorrect() {
        // Adds one test to the base class's checks: the composite check digit must also read as
        // numeric for the assumptions to count as correct.
        return super.assumptionsCorrect() &&
                isNumeric(getCompositeCheckDigit(), false);
    }

    @Override
    protected void doAssumptions() {
        // Runs the base corrections first, then rewrites the composite check digit with
        // interpretAsNumeric, so later check-digit tests see the coerced character;
        // assumptionsCorrect tests this same field afterwards.
        super.doAssumptions();
        setCompositeCheckDigit(interpretAsNumeric(getCompositeCheckDigit(), false));
    }

    @NonNull
    @Override
    public String getCompositeCheckDigit() {
        return getField(COMPOSITE_CHECK_DIGIT);
    }

    @Nullable
    @Override
    public Bitmap getCompositeCheckDigitBitmap() {
        return getBitmapFromField(COMPOSITE_CHECK_DIGIT);
    }

    @NonNull
    @Override
    protected String getCompositeInput() {
        // Builds the string the composite check digit covers, in this order: document number with
        // its check, optional data 1, birth date and its check, expiry date and its check, then
        // optional data 2. Document code, country, gender, nationality, name and the composite
        // digit itself are left out.
        String compositeInput = "" + getDocumentNumber();
        // A number longer than the DOCUMENT_NUMBER width is cut back to that width and followed by
        // '<' in place of its check digit, while optional data 1 is appended whole below. For
        // example, with the 9-wide field a 13-character number gives its first 9 characters plus
        // '<', whereas a 9-character number is followed by its own check digit.
        if (getDocumentNumber().length() > DOCUMENT_NUMBER.getLength()) {
            compositeInput = compositeInput.substring(0, DOCUMENT_NUMBER.getLength()) + "<";
        } else {
            compositeInput += getDocumentNumberCheckDigit();
        }
        compositeInput += getOptionalData();
        compositeInput += getDateOfBirth();
        compositeInput += getDateOfBirthCheckDigit();
        compositeInput += getDateOfExpiry();
        compositeInput += getDateOfExpiryCheckDigit();
        compositeInput += getOptionalData2();
        return compositeInput;
    }

    @NonNull
    @Override
    public String getDateOfBirth() {
        return getField(DATE_OF_BIRTH);
    }

    @Nullable
    @Override
    public Bitmap getDateOfBirthBitmap() {
        return getBitmapFromField(DATE_OF_BIRTH);
    }

    @NonNull
    @Override
    public String getDateOfBirthCheckDigit() {
        return getField(DATE_OF_BIRTH_CHECK_DIGIT);
    }

    @Nullable
    @Override
    public Bitmap getDateOfBirthCheckDigitBitmap() {
        return getBitmapFromField(DATE_OF_BIRTH_CHECK_DIGIT);
    }

    @NonNull
    @Override
    public String getDateOfExpiry() {
        return getField(DATE_OF_EXPIRY);
    }

    @Nullable
    @Override
    public Bitmap getDateOfExpiryBitmap() {
        return getBitmapFromField(DATE_OF_EXPIRY);
    }

    @NonNull
    @Override
    public String getDateOfExpiryCheckDigit() {
        return getField(DATE_OF_EXPIRY_CHECK_DIGIT);
    }

    @Nullable
    @Override
    public Bitmap getDateOfExpiryCheckDigitBitmap() {
        return getBitmapFromField(DATE_OF_EXPIRY_CHECK_DIGIT);
    }

    @NonNull
    @Override
    public String getDocumentCode() {
        return getField(DOCUMENT_CODE);
    }

    @Nullable
    @Override
    public Bitmap getDocumentCodeBitmap() {
        return getBitmapFromField(DOCUMENT_CODE);
    }

    @NonNull
    @Override
    public String getDocumentNumber() {
        // Parses through a base helper that also gets the check-digit and optional-data fields, so
        // the result can be longer than the DOCUMENT_NUMBER width. Callers compare its length with
        // that width to tell the two cases apart.
        return parseDocumentNumber(DOCUMENT_NUMBER, DOCUMENT_NUMBER_CHECK_DIGIT, OPTIONAL_DATA_1);
    }

    @Nullable
    @Override
    public Bitmap getDocumentNumberBitmap() {
        // An over-long number takes its crop from both DOCUMENT_NUMBER and OPTIONAL_DATA_1;
        // otherwise only the document number field is cut.
        return getDocumentNumber().length() > DOCUMENT_NUMBER.getLength() ?
                getExtendedDocumentNumberBitmap(DOCUMENT_NUMBER, OPTIONAL_DATA_1) :
                getBitmapFromField(DOCUMENT_NUMBER);
    }

    @NonNull
    @Override
    public String getDocumentNumberCheckDigit() {
        // Passes OPTIONAL_DATA_1 too, matching getDocumentNumber, so the number and its check
        // digit are parsed from the same set of fields.
        return parseDocumentNumberCheckDigit(DOCUMENT_NUMBER_CHECK_DIGIT, OPTIONAL_DATA_1);
    }

    @Nullable
    @Override
    public Bitmap getDocumentNumberCheckDigitBitmap() {
        // Uses the same length test as getDocumentNumberBitmap: an over-long number needs a crop
        // built from all three fields.
        return getDocumentNumber().length() > DOCUMENT_NUMBER.getLength() ?
                getExtendedDocumentNumberCheckDigitBitmap(DOCUMENT_NUMBER, DOCUMENT_NUMBER_CHECK_DIGIT,
                        OPTIONAL_DATA_1) :
                getBitmapFromField(DOCUMENT_NUMBER_CHECK_DIGIT);
    }

    @NonNull
    @Override
    public String getFirstName() {
        // Splits the NAME field and takes part 1, while getLastName takes part 0; the name bitmap
        // and score methods use the same indices.
        return getName(getName(), 1);
    }

    @Nullable
    @Override
    public Bitmap getFirstNameBitmap() {
        return getNameBitmap(1, NAME);
    }

    @NonNull
    @Override
    public String getGender() {
        return getField(GENDER);
    }

    @Nullable
    @Override
    public Bitmap getGenderBitmap() {
        return getBitmapFromField(GENDER);
    }

    @NonNull
    @Override
    public String getIssuingCountry() {
        return getField(ISSUING_COUNTRY);
    }

    @Nullable
    @Override
    public Bitmap getIssuingCountryBitmap() {
        return getBitmapFromField(ISSUING_COUNTRY);
    }

    @NonNull
    @Override
    public String getLastName() {
        return getName(getName(), 0);
    }

    @Nullable
    @Override
    public Bitmap getLastNameBitmap() {
        return getNameBitmap(0, NAME);
    }

    @NonNull
    @Override
    public String getName() {
        return getField(NAME);
    }

    @Nullable
    @Override
    public Bitmap getNameBitmap() {
        return getBitmapFromField(NAME);
    }

    @NonNull
    @Override
    public String getNationality() {
        return getField(NATIONALITY);
    }

    @Nullable
    @Override
    public Bitmap getNationalityBitmap() {
        return getBitmapFromField(NATIONALITY);
    }

    @NonNull
    @Override
    public String getOptionalData() {
        return getField(OPTIONAL_DATA_1);
    }

    @NonNull
    public String getOptionalData2() {
        return getField(OPTIONAL_DATA_2);
    }

    @Nullable
    public Bitmap getOptionalData2Bitmap() {
        return getBitmapFromField(OPTIONAL_DATA_2);
    }

    @Nullable
    @Override
    public Bitmap getOptionalDataBitmap() {
        return getBitmapFromField(OPTIONAL_DATA_1);
    }

    @Override
    public boolean isCompositeCheckDigitCorrect() {
        // Recomputes the composite input from the current fields on every call, so the answer
        // changes as soon as any covered field is set.
        return isCorrectCheckDigit(getCompositeInput(), getCompositeCheckDigit());
    }

    @Override
    public boolean isCompositeCheckDigitScoreHigh() {
        return isScoreHigh(COMPOSITE_CHECK_DIGIT);
    }

    @Override
    public boolean isDateOfBirthCheckDigitCorrect() {
        return isCorrectCheckDigit(getDateOfBirth(), getDateOfBirthCheckDigit());
    }

    @Override
    public boolean isDateOfBirthCheckDigitScoreHigh() {
        return isScoreHigh(DATE_OF_BIRTH_CHECK_DIGIT);
    }

    @Override
    public boolean isDateOfBirthScoreHigh() {
        return isScoreHigh(DATE_OF_BIRTH);
    }

    @Override
    public boolean isDateOfExpiryCheckDigitCorrect() {
        return isCorrectCheckDigit(getDateOfExpiry(), getDateOfExpiryCheckDigit());
    }

    @Override
    public boolean isDateOfExpiryCheckDigitScoreHigh() {
        return isScoreHigh(DATE_OF_EXPIRY_CHECK_DIGIT);
    }

    @Override
    public boolean isDateOfExpiryScoreHigh() {
        return isScoreHigh(DATE_OF_EXPIRY);
    }

    @Override
    public boolean isDocumentCodeScoreHigh() {
        return isScoreHigh(DOCUMENT_CODE);
    }

    @Override
    public boolean isDocumentNumberCheckDigitCorrect() {
        // Checks the full number as getDocumentNumber returns it, which may be longer than the
        // 9-wide field, against the parsed check digit.
        return isCorrectCheckDigit(getDocumentNumber(), getDocumentNumberCheckDigit());
    }

    @Override
    public boolean isDocumentNumberCheckDigitScoreHigh() {
        // Scores the check digit through a helper that also gets OPTIONAL_DATA_1, in line with how
        // getDocumentNumberCheckDigit parses it.
        return documentNumberCheckDigitScoreHigh(DOCUMENT_NUMBER_CHECK_DIGIT, OPTIONAL_DATA_1);
    }

    @Override
    public boolean isDocumentNumberScoreHigh() {
        return documentNumberScoreHigh(DOCUMENT_NUMBER, DOCUMENT_NUMBER_CHECK_DIGIT, OPTIONAL_DATA_1);
    }

    @Override
    public boolean isFirstNameScoreHigh() {
        return isNameScoreHigh(NAME, 1);
    }

    @Override
    public boolean isGenderScoreHigh() {
        return isScoreHigh(GENDER);
    }

    @Override
    public boolean isIssuingCountryScoreHigh() {
        return isScoreHigh(ISSUING_COUNTRY);
    }

    @Override
    public boolean isLastNameScoreHigh() {
        return isNameScoreHigh(NAME, 0);
    }

    @Override
    public boolean isNameScoreHigh() {
        return isScoreHigh(NAME);
    }

    @Override
    public boolean isNationalityScoreHigh() {
        return isScoreHigh(NATIONALITY);
    }

    public boolean isOptionalData2ScoreHigh() {
        return isScoreHigh(OPTIONAL_DATA_2);
    }

    @Override
    public boolean isOptionalDataScoreHigh() {
        return isScoreHigh(OPTIONAL_DATA_1);
    }

    /**
     * Copies from another TD1Data each field that isNewFieldResultBetter prefers, together with
     * that field's scores, and returns true if anything was replaced. Any other MRZData, or null,
     * fails the instanceof test and gives false with nothing changed.
     */
    @Override
    public boolean merge(@Nullable final MRZData other) {
        boolean result = false, compositeCheckDigitAltered = false;
        if (!(other instanceof TD1Data)) {
            return false;
        }
        TD1Data otherTD = (TD1Data) other;
        // The composite check digit is settled first. Every later isCompositeCheckDigitCorrect()
        // call recomputes from this object's fields as they stand after the replacements above it,
        // so reordering these blocks can change which values win.
        if (isNewFieldResultBetter(otherTD, COMPOSITE_CHECK_DIGIT, isCompositeCheckDigitCorrect(),
                otherTD.isCompositeCheckDigitCorrect())) {
            compositeCheckDigitAltered = true;
            result = true;
            setCompositeCheckDigit(otherTD.getCompositeCheckDigit());
            setScores(otherTD.getScores(COMPOSITE_CHECK_DIGIT), COMPOSITE_CHECK_DIGIT);
        }
        if (isNewFieldResultBetter(otherTD, DOCUMENT_CODE)) {
            result = true;
            setDocumentCode(otherTD.getDocumentCode());
            setScores(otherTD.getScores(DOCUMENT_CODE), DOCUMENT_CODE);
        }
        if (isNewFieldResultBetter(otherTD, ISSUING_COUNTRY)) {
            result = true;
            setIssuingCountry(otherTD.getIssuingCountry());
            setScores(otherTD.getScores(ISSUING_COUNTRY), ISSUING_COUNTRY);
        }
        // A value and its check digit are replaced as a pair so both come from the same read. The
        // number is set before the check digit because each setter rewrites both through
        // setDocumentNumberAndCheckDigit, taking the other part from the current state.
        if (isNewFieldResultBetter(otherTD, DOCUMENT_NUMBER, DOCUMENT_NUMBER_CHECK_DIGIT, isCompositeCheckDigitCorrect(),
                otherTD.isCompositeCheckDigitCorrect())) {
            compositeCheckDigitAltered = true;
            result = true;
            setDocumentNumber(otherTD.getDocumentNumber());
            setScores(otherTD.getScores(DOCUMENT_NUMBER), DOCUMENT_NUMBER);
            setDocumentNumberCheckDigit(otherTD.getDocumentNumberCheckDigit());
            setScores(otherTD.getScores(DOCUMENT_NUMBER_CHECK_DIGIT), DOCUMENT_NUMBER_CHECK_DIGIT);
        }
        // Optional data 1 and 2 are judged with the composite result too, since both are in the
        // composite input, but replacing them leaves compositeCheckDigitAltered unchanged.
        if (isNewFieldResultBetter(otherTD, OPTIONAL_DATA_1, isCompositeCheckDigitCorrect(),
                otherTD.isCompositeCheckDigitCorrect())) {
            result = true;
            setOptionalData(otherTD.getOptionalData());
            setScores(otherTD.getScores(OPTIONAL_DATA_1), OPTIONAL_DATA_1);
        }
        if (isNewFieldResultBetter(otherTD, DATE_OF_BIRTH, DATE_OF_BIRTH_CHECK_DIGIT, isCompositeCheckDigitCorrect(),
                otherTD.isCompositeCheckDigitCorrect())) {
            compositeCheckDigitAltered = true;
            result = true;
            setDateOfBirth(otherTD.getDateOfBirth());
            setScores(otherTD.getScores(DATE_OF_BIRTH), DATE_OF_BIRTH);
            setDateOfBirthCheckDigit(otherTD.getDateOfBirthCheckDigit());
            setScores(otherTD.getScores(DATE_OF_BIRTH_CHECK_DIGIT), DATE_OF_BIRTH_CHECK_DIGIT);
        }
        if (isNewFieldResultBetter(otherTD, GENDER)) {
            result = true;
            setGender(otherTD.getGender());
            setScores(otherTD.getScores(GENDER), GENDER);
        }
        if (isNewFieldResultBetter(otherTD, DATE_OF_EXPIRY, DATE_OF_EXPIRY_CHECK_DIGIT, isCompositeCheckDigitCorrect(),
                otherTD.isCompositeCheckDigitCorrect())) {
            compositeCheckDigitAltered = true;
            result = true;
            setDateOfExpiry(otherTD.getDateOfExpiry());
            setScores(otherTD.getScores(DATE_OF_EXPIRY), DATE_OF_EXPIRY);
            setDateOfExpiryCheckDigit(otherTD.getDateOfExpiryCheckDigit());
            setScores(otherTD.getScores(DATE_OF_EXPIRY_CHECK_DIGIT),
                    DATE_OF_EXPIRY_CHECK_DIGIT);
        }
        if (isNewFieldResultBetter(otherTD, NATIONALITY)) {
            result = true;
            setNationality(otherTD.getNationality());
            setScores(otherTD.getScores(NATIONALITY), NATIONALITY);
        }
        if (isNewFieldResultBetter(otherTD, OPTIONAL_DATA_2, isCompositeCheckDigitCorrect(),
                otherTD.isCompositeCheckDigitCorrect())) {
            result = true;
            setOptionalData2(otherTD.getOptionalData2());
            setScores(otherTD.getScores(OPTIONAL_DATA_2), OPTIONAL_DATA_2);
        }
        if (isNewFieldResultBetter(otherTD, NAME)) {
            result = true;
            setName(otherTD.getName());
            setScores(otherTD.getScores(NAME), NAME);
        }
        // Set when the composite check digit, document number, birth date or expiry date came from
        // the other read. This object's OCRResult is then replaced by a new one holding the other
        // result's lines, scores, positioned characters, binary bitmap and VIZ image.
        if (compositeCheckDigitAltered) {
            OCRResult originalOtherOCRResult = other.getOCRResult();
            ocrResult = new OCRResult(originalOtherOCRResult.getLines(),
                    originalOtherOCRResult.getScores(),
                    originalOtherOCRResult.getPositionedCharacters(),
                    originalOtherOCRResult.getBinaryBitmap(),
                    originalOtherOCRResult.getVIZImage());
        }
        return result;
    }

    public void setCompositeCheckDigit(@NonNull final String checkDigit) {
        setField(checkDigit, COMPOSITE_CHECK_DIGIT);
    }

    @Override
    public void setDateOfBirth(@NonNull final String newDate) {
        setField(newDate, DATE_OF_BIRTH);
    }

    @Override
    public void setDateOfBirthCheckDigit(@NonNull final String checkDigit) {
        setField(checkDigit, DATE_OF_BIRTH_CHECK_DIGIT);
    }

    @Override
    public void setDateOfExpiry(@NonNull final String newDate) {
        setField(newDate, DATE_OF_EXPIRY);
    }

    @Override
    public void setDateOfExpiryCheckDigit(@NonNull final String checkDigit) {
        setField(checkDigit, DATE_OF_EXPIRY_CHECK_DIGIT);
    }

    @Override
    public void setDocumentCode(@NonNull final String documentCode) {
        setField(documentCode, DOCUMENT_CODE);
    }

    @Override
    public void setDocumentNumber(final String documentNumber) {
        // Keeps the current check digit and hands the number, check digit and optional data 1
        // fields to one helper, since the number may be too long for its own field;
        // setDocumentNumberCheckDigit does the reverse and keeps the current number.
        setDocumentNumberAndCheckDigit(DOCUMENT_NUMBER, DOCUMENT_NUMBER_CHECK_DIGIT,
                OPTIONAL_DATA_1, documentNumber, getDocumentNumberCheckDigit());
    }

    @Override
    public void setDocumentNumberCheckDigit(final String documentNumberCheckDigit) {
        setDocumentNumberAndCheckDigit(DOCUMENT_NUMBER, DOCUMENT_NUMBER_CHECK_DIGIT,
                OPTIONAL_DATA_1, getDocumentNumber(), documentNumberCheckDigit);
    }

    @Override
    public void setFirstName(final String firstName) {
        // Rebuilds the whole NAME line from the new first name and the current last name, so the
        // part not being set is kept; setLastName works the same way with the roles swapped.
        setField(toName(firstName, getLastName()), NAME, true);
    }

    @Override
    public void setGender(@NonNull final String gender) {
        setField(gender, GENDER);
    }

    @Override
    public void setIssuingCountry(@NonNull final String issuingCountry) {
        setField(issuingCountry, ISSUING_COUNTRY);
    }

    @Override
    public void setLastName(final String lastName) {
        setField(toName(getFirstName(), lastName), NAME, true);
    }

    @Override
    public void setName(@NonNull final String name) {
        setField(name, NAME);
    }

    @Override
    public void setNationality(@NonNull final String nationality) {
        setField(nationality, NATIONALITY);
    }

    @Override
    public void setOptionalData(@NonNull final String newOD) {
        // Writing this field can change what getDocumentNumber and getDocumentNumberCheckDigit
        // return, since both parse OPTIONAL_DATA_1.
        setField(newOD, OPTIONAL_DATA_1, true);
    }

    public void setOptionalData2(@NonNull final String newOD) {
        setField(newOD, OPTIONAL_DATA_2, true);
    }
}
