package nl.galtatia.ocr.engine.mrz.icao;

import android.graphics.Bitmap;

import androidx.annotation.Keep;
import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import nl.galtatia.ocr.engine.OCRResult;
import nl.galtatia.ocr.engine.mrz.MRZData;
import nl.galtatia.ocr.engine.mrz.MRZField;

/**
 * Information which is encoded in the Machine Readable Zone (MRZ) using capital letters which
 * can be recognized by Optical Character Recognition (OCR) software. This class represents the
 * MRZ with two lines and 44 characters per line.
 */
@Keep
public final class TD3Data extends TDData {

    /**
     * OCRResult field which holds the document code.
     */
    static final MRZField DOCUMENT_CODE = new MRZField(0, 0, 2);
    /**
     * OCRResult field which holds the issuing country.
     */
    static final MRZField ISSUING_COUNTRY = new MRZField(0, 2, 3);
    /**
     * OCRResult field which holds the document's owner name.
     */
    static final MRZField NAME = new MRZField(0, 5, 39);
    /**
     * OCRResult field which holds the document number.
     */
    static final MRZField DOCUMENT_NUMBER = new MRZField(1, 0, 9);
    /**
     * OCRResult field which holds the document number's check digit.
     */
    static final MRZField DOCUMENT_NUMBER_CHECK_DIGIT = new MRZField(1, 9, 1);
    /**
     * OCRResult field which holds the document's owner nationality.
     */
    static final MRZField NATIONALITY = new MRZField(1, 10, 3);
    /**
     * OCRResult field which stores the document's owner date of birth.
     */
    static final MRZField DATE_OF_BIRTH = new MRZField(1, 13, 6);
    /**
     * OCRResult field which stores the date of birth's check digit.
     */
    static final MRZField DATE_OF_BIRTH_CHECK_DIGIT = new MRZField(1, 19, 1);
    /**
     * OCRResult field which holds the document's owner gender.
     */
    static final MRZField GENDER = new MRZField(1, 20, 1);
    /**
     * OCRResult field which holds the document's expiry date.
     */
    static final MRZField DATE_OF_EXPIRY = new MRZField(1, 21, 6);
    /**
     * OCRResult field which stores the date of expiry's check digit.
     */
    static final MRZField DATE_OF_EXPIRY_CHECK_DIGIT = new MRZField(1, 27, 1);
    /**
     * OCRResult field which holds the optional data.
     */
    static final MRZField OPTIONAL_DATA = new MRZField(1, 28, 14);
    /**
     * OCRResult field which holds the optional data check digit.
     */
    static final MRZField OPTIONAL_DATA_CHECK_DIGIT = new MRZField(1, 42, 1);
    /**
     * OCRResult field which stores the composite check digit.
     */
    static final MRZField COMPOSITE_CHECK_DIGIT = new MRZField(1, 43, 1);

    /**
     * Constructor for {@code TD3Data}.
     *
     * @param ocrResult         the original OCR result
     * @param useAssumptions whether to use assumptions
     */
    TD3Data(@NonNull OCRResult ocrResult, boolean useAssumptions) {
        super(ocrResult, useAssumptions);
    }

    /**
     * Checks the optional data check digit, which is computed over the optional data
     * characters (positions 29 to 42). When the optional data is entirely filler,
     * '0' or '&lt;' is also accepted as check digit.
     *
     * @return true iff the optional data check digit is correct
     */
    private boolean isOptionalDataCheckDigitCorrect(@NonNull String optionalData,
                                                    @NonNull String optionalDataCheckDigit) {
        // Normal check
        if (isCorrectCheckDigit(optionalData, optionalDataCheckDigit)) {
            return true;
        }

        // Optional data entirely empty --> '0' or '<' is a valid check digit
        for (int i = 0; i < optionalData.length(); i++) {
            if (optionalData.charAt(i) != '<') {
                return false;
            }
        }
        // For example, fourteen '<' characters with check digit '0' or '<' are accepted here, even
        // though the standard check rejected them.
        return "0".equals(optionalDataCheckDigit) || "<".equals(optionalDataCheckDigit);
    }

    /**
     * @see MRZData#assumptionsCorrect()
     */
    @Override
    public boolean assumptionsCorrect() {
        // This adds the composite check digit to the base class conditions. The whole result is
        // false when that digit is not numeric.
        return super.assumptionsCorrect() &&
                isNumeric(getCompositeCheckDigit(), false);
    }

    /**
     * @see MRZData#doAssumptions()
     */
    @Override
    protected void doAssumptions() {
        // The base class assumptions run first. Only then is the composite check digit, which
        // belongs to this layout, rewritten with interpretAsNumeric.
        super.doAssumptions();
        setCompositeCheckDigit(interpretAsNumeric(getCompositeCheckDigit(), false));
    }

    /**
     * @see #doAssumptions()
     */
    @Override
    @NonNull
    public String getCompositeCheckDigit() {
        return getField(COMPOSITE_CHECK_DIGIT);
    }

    /**
     * @see #getCompositeCheckDigit()
     */
    @Override
    @Nullable
    public Bitmap getCompositeCheckDigitBitmap() {
        return getBitmapFromField(COMPOSITE_CHECK_DIGIT);
    }

    /**
     * @see #isCompositeCheckDigitCorrect()
     */
    @NonNull
    @Override
    protected String getCompositeInput() {
        // The parts are concatenated in a fixed order: document number and its check digit, date
        // of birth and its check digit, date of expiry and its check digit, then optional data and
        // its check digit. Nationality and gender are left out. With full-width fields this gives
        // 9+1+6+1+6+1+14+1 = 39 characters. Changing the order changes the string the composite
        // digit is checked against.
        String base = "";
        base += getDocumentNumber();
        base += getDocumentNumberCheckDigit();
        base += getDateOfBirth();
        base += getDateOfBirthCheckDigit();
        base += getDateOfExpiry();
        base += getDateOfExpiryCheckDigit();
        base += getOptionalData();
        base += getOptionalDataCheckDigit();
        return base;
    }

    /**
     * @see #isDateOfBirthCheckDigitCorrect()
     * @see #isDateOfBirthCheckDigitScoreHigh()
     */
    @Override
    @NonNull
    public String getDateOfBirth() {
        return getField(DATE_OF_BIRTH);
    }

    /**
     * @see #getDateOfBirth()
     */
    @Override
    @Nullable
    public Bitmap getDateOfBirthBitmap() {
        return getBitmapFromField(DATE_OF_BIRTH);
    }

    /**
     * @see #isDateOfBirthCheckDigitCorrect()
     * @see #isDateOfBirthCheckDigitScoreHigh()
     */
    @Override
    @NonNull
    public String getDateOfBirthCheckDigit() {
        return getField(DATE_OF_BIRTH_CHECK_DIGIT);
    }

    /**
     * @see #getDateOfBirthCheckDigit()
     */
    @Override
    @Nullable
    public Bitmap getDateOfBirthCheckDigitBitmap() {
        return getBitmapFromField(DATE_OF_BIRTH_CHECK_DIGIT);
    }

    /**
     * @see #isDateOfExpiryCheckDigitCorrect()
     * @see #isDateOfExpiryCheckDigitScoreHigh()
     */
    @Override
    @NonNull
    public String getDateOfExpiry() {
        return getField(DATE_OF_EXPIRY);
    }

    /**
     * @see #getDateOfExpiry()
     */
    @Override
    @Nullable
    public Bitmap getDateOfExpiryBitmap() {
        return getBitmapFromField(DATE_OF_EXPIRY);
    }

    /**
     * @see #getDateOfExpiry()
     */
    @Override
    @NonNull
    public String getDateOfExpiryCheckDigit() {
        return getField(DATE_OF_EXPIRY_CHECK_DIGIT);
    }

    /**
     * @see #getDateOfExpiryCheckDigit()
     */
    @Override
    @Nullable
    public Bitmap getDateOfExpiryCheckDigitBitmap() {
        return getBitmapFromField(DATE_OF_EXPIRY_CHECK_DIGIT);
    }

    /**
     * @see #getDocumentNumber()
     * @see #getDocumentNumberCheckDigit()
     * @see #isDocumentNumberCheckDigitCorrect()
     */
    @Override
    @NonNull
    public String getDocumentCode() {
        return getField(DOCUMENT_CODE);
    }

    /**
     * @see #getDocumentCode()
     */
    @Override
    @Nullable
    public Bitmap getDocumentCodeBitmap() {
        return getBitmapFromField(DOCUMENT_CODE);
    }

    /**
     * @see #getDocumentNumberCheckDigit()
     * @see #isDocumentNumberCheckDigitCorrect()
     */
    @Override
    @NonNull
    public String getDocumentNumber() {
        return getField(DOCUMENT_NUMBER);
    }

    /**
     * @see #getDocumentNumber()
     */
    @Override
    @Nullable
    public Bitmap getDocumentNumberBitmap() {
        return getBitmapFromField(DOCUMENT_NUMBER);
    }

    /**
     * @see #getDocumentNumber()
     * @see #isDocumentNumberCheckDigitCorrect()
     */
    @Override
    @NonNull
    public String getDocumentNumberCheckDigit() {
        return getField(DOCUMENT_NUMBER_CHECK_DIGIT);
    }

    /**
     * @see #getDocumentNumberCheckDigit()
     */
    @Override
    @Nullable
    public Bitmap getDocumentNumberCheckDigitBitmap() {
        return getBitmapFromField(DOCUMENT_NUMBER_CHECK_DIGIT);
    }

    /**
     * @see #getName()
     */
    @Override
    @NonNull
    public String getFirstName() {
        // Index 1 of the name field is taken as the first name; getLastName() uses index 0.
        return getName(getName(), 1);
    }

    /**
     * @see #getFirstName()
     */
    @Override
    @Nullable
    public Bitmap getFirstNameBitmap() {
        return getNameBitmap(1, NAME);
    }

    /**
     * @see #getDateOfBirth()
     * @see #getDateOfBirthCheckDigit()
     * @see #getDateOfExpiry()
     * @see #getDateOfExpiryCheckDigit()
     */
    @Override
    @NonNull
    public String getGender() {
        return getField(GENDER);
    }

    /**
     * @see #getGender()
     */
    @Override
    @Nullable
    public Bitmap getGenderBitmap() {
        return getBitmapFromField(GENDER);
    }

    /**
     * @see #getDocumentNumber()
     * @see #getDocumentNumberCheckDigit()
     * @see #isDocumentNumberCheckDigitCorrect()
     */
    @Override
    @NonNull
    public String getIssuingCountry() {
        return getField(ISSUING_COUNTRY);
    }

    /**
     * @see #getIssuingCountry()
     */
    @Override
    @Nullable
    public Bitmap getIssuingCountryBitmap() {
        return getBitmapFromField(ISSUING_COUNTRY);
    }

    /**
     * @see #getName()
     */
    @Override
    @NonNull
    public String getLastName() {
        return getName(getName(), 0);
    }

    /**
     * @see #getLastName()
     */
    @Override
    @Nullable
    public Bitmap getLastNameBitmap() {
        return getNameBitmap(0, NAME);
    }

    /**
     * @see #getFirstName()
     * @see #getLastName()
     */
    @NonNull
    @Override
    public String getName() {
        return getField(NAME);
    }

    /**
     * @see #getName()
     */
    @Override
    @Nullable
    public Bitmap getNameBitmap() {
        return getBitmapFromField(NAME);
    }

    /**
     * @see #getGender()
     */
    @Override
    @NonNull
    public String getNationality() {
        return getField(NATIONALITY);
    }

    /**
     * @see #getNationality()
     */
    @Override
    @Nullable
    public Bitmap getNationalityBitmap() {
        return getBitmapFromField(NATIONALITY);
    }

    /**
     * @see #getOptionalDataCheckDigit()
     */
    @Override
    @NonNull
    public String getOptionalData() {
        return getField(OPTIONAL_DATA);
    }

    /**
     * @see #getOptionalData()
     */
    @Override
    @Nullable
    public Bitmap getOptionalDataBitmap() {
        return getBitmapFromField(OPTIONAL_DATA);
    }

    /**
     * @see #getOptionalData()
     */
    @NonNull
    public String getOptionalDataCheckDigit() {
        return getField(OPTIONAL_DATA_CHECK_DIGIT);
    }

    /**
     * @see #getOptionalDataCheckDigit()
     */
    @Nullable
    public Bitmap getOptionalDataCheckDigitBitmap() {
        return getBitmapFromField(OPTIONAL_DATA_CHECK_DIGIT);
    }

    /**
     * @see #getCompositeCheckDigit()
     * @see #getCompositeInput()
     */
    @Override
    public boolean isCompositeCheckDigitCorrect() {
        // The composite digit is checked against the concatenation from getCompositeInput(), so
        // its result depends on every field that method reads.
        String input = getCompositeInput();
        String compositeCheckDigit = getField(COMPOSITE_CHECK_DIGIT);
        return isCorrectCheckDigit(input, compositeCheckDigit);
    }

    @Override
    public boolean isCompositeCheckDigitScoreHigh() {
        return isScoreHigh(COMPOSITE_CHECK_DIGIT);
    }

    /**
     * @see #getDateOfBirth()
     * @see #getDateOfBirthCheckDigit()
     */
    @Override
    public boolean isDateOfBirthCheckDigitCorrect() {
        return isCorrectCheckDigit(getDateOfBirth(), getDateOfBirthCheckDigit());
    }

    /**
     * @see #isDateOfBirthCheckDigitCorrect()
     */
    @Override
    public boolean isDateOfBirthCheckDigitScoreHigh() {
        return isScoreHigh(DATE_OF_BIRTH_CHECK_DIGIT);
    }

    /**
     * @see #getDateOfBirth()
     */
    @Override
    public boolean isDateOfBirthScoreHigh() {
        return isScoreHigh(DATE_OF_BIRTH);
    }

    /**
     * @see #getDateOfExpiry()
     * @see #getDateOfExpiryCheckDigit()
     */
    @Override
    public boolean isDateOfExpiryCheckDigitCorrect() {
        return isCorrectCheckDigit(getDateOfExpiry(), getDateOfExpiryCheckDigit());
    }

    /**
     * @see #isDateOfExpiryCheckDigitCorrect()
     */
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

    /**
     * @see #getDocumentNumber()
     * @see #getDocumentNumberCheckDigit()
     */
    @Override
    public boolean isDocumentNumberCheckDigitCorrect() {
        return isCorrectCheckDigit(getDocumentNumber(), getDocumentNumberCheckDigit());
    }

    /**
     * @see #isDocumentNumberScoreHigh()
     * @see #isDocumentNumberCheckDigitCorrect()
     */
    @Override
    public boolean isDocumentNumberCheckDigitScoreHigh() {
        return isScoreHigh(DOCUMENT_NUMBER_CHECK_DIGIT);
    }

    @Override
    public boolean isDocumentNumberScoreHigh() {
        return isScoreHigh(DOCUMENT_NUMBER);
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

    /**
     * @see #getOptionalData()
     */
    public boolean isOptionalDataCheckDigitCorrect() {
        String personalNumber = getOptionalData();
        String personalNumberCheckDigit = getOptionalDataCheckDigit();
        // Delegates to the private overload, which also accepts filler-only optional data with '0'
        // or '<' as check digit.
        return isOptionalDataCheckDigitCorrect(personalNumber, personalNumberCheckDigit);
    }

    public boolean isOptionalDataCheckDigitScoreHigh() {
        return isScoreHigh(OPTIONAL_DATA_CHECK_DIGIT);
    }

    @Override
    public boolean isOptionalDataScoreHigh() {
        return isScoreHigh(OPTIONAL_DATA);
    }

    /**
     * Merges this data with the data from the provided data field.
     *
     * @param data data to be merged into this one
     * @return true when this data object has changed
     */
    @Override
    public boolean merge(@Nullable MRZData data) {
        // Null, or data from another MRZ layout, is rejected without changing this object, because
        // instanceof is false for null.
        if (!(data instanceof TD3Data)) {
            return false;
        }
        boolean mergeResult = false;
        // Only the composite check digit and the fields that feed getCompositeInput() set this
        // flag. Document code, issuing country, gender, nationality and name never trigger the
        // rebuild.
        boolean rebuildData = false;
        // The blocks below run in a fixed order, and each one reads this object's state as the
        // blocks above left it. Once the composite check digit or a composite field has been
        // copied, later calls to isCompositeCheckDigitCorrect() on this object test the mixed
        // result. Reordering the blocks can therefore change which scan wins a field.
        TD3Data other = (TD3Data) data;

        // Merge composite check digit
        if (isNewFieldResultBetter(other, COMPOSITE_CHECK_DIGIT,
                isCompositeCheckDigitCorrect(), other.isCompositeCheckDigitCorrect())) {
            // Composite check digit
            mergeResult = true;
            // The composite check digit is merged first, so every later composite comparison on
            // this object already uses the digit taken here.
            rebuildData = true;
            setCompositeCheckDigit(other.getCompositeCheckDigit());
            setScores(other.getScores(COMPOSITE_CHECK_DIGIT), COMPOSITE_CHECK_DIGIT);
        }

        // Merge document code
        if (isNewFieldResultBetter(other, DOCUMENT_CODE)) {
            // Document code
            mergeResult = true;
            setDocumentCode(other.getDocumentCode());
            setScores(other.getScores(DOCUMENT_CODE), DOCUMENT_CODE);
        }

        // Merge issuing country
        if (isNewFieldResultBetter(other, ISSUING_COUNTRY)) {
            // Issuing country
            mergeResult = true;
            setIssuingCountry(other.getIssuingCountry());
            setScores(other.getScores(ISSUING_COUNTRY), ISSUING_COUNTRY);
        }

        // Merge document number
        if (isNewFieldResultBetter(other, DOCUMENT_NUMBER, DOCUMENT_NUMBER_CHECK_DIGIT,
                isCompositeCheckDigitCorrect(), other.isCompositeCheckDigitCorrect())) {
            // Document number
            mergeResult = true;
            rebuildData = true;
            // A value is always copied together with its check digit and both sets of scores, so a
            // field is never left paired with a check digit from a different scan.
            setDocumentNumber(other.getDocumentNumber());
            setScores(other.getScores(DOCUMENT_NUMBER), DOCUMENT_NUMBER);

            // Document number check digit
            setDocumentNumberCheckDigit(other.getDocumentNumberCheckDigit());
            setScores(other.getScores(DOCUMENT_NUMBER_CHECK_DIGIT), DOCUMENT_NUMBER_CHECK_DIGIT);
        }

        // Merge optional data
        if (isNewFieldResultBetter(other, OPTIONAL_DATA, OPTIONAL_DATA_CHECK_DIGIT,
                isCompositeCheckDigitCorrect(), other.isCompositeCheckDigitCorrect())) {
            // Optional data
            mergeResult = true;
            rebuildData = true;
            // Copied as a pair with its check digit, like the document number above.
            setOptionalData(other.getOptionalData());
            setScores(other.getScores(OPTIONAL_DATA), OPTIONAL_DATA);

            // Optional data check digit
            setOptionalDataCheckDigit(other.getOptionalDataCheckDigit());
            setScores(other.getScores(OPTIONAL_DATA_CHECK_DIGIT), OPTIONAL_DATA_CHECK_DIGIT);
        }

        // Merge date of birth
        if (isNewFieldResultBetter(other, DATE_OF_BIRTH, DATE_OF_BIRTH_CHECK_DIGIT,
                isCompositeCheckDigitCorrect(), other.isCompositeCheckDigitCorrect())) {
            // Date of birth
            mergeResult = true;
            rebuildData = true;
            setDateOfBirth(other.getDateOfBirth());
            setScores(other.getScores(DATE_OF_BIRTH), DATE_OF_BIRTH);

            // Date of birth check digit
            setDateOfBirthCheckDigit(other.getDateOfBirthCheckDigit());
            setScores(other.getScores(DATE_OF_BIRTH_CHECK_DIGIT), DATE_OF_BIRTH_CHECK_DIGIT);
        }

        // Merge gender
        if (isNewFieldResultBetter(other, GENDER)) {
            // Gender
            mergeResult = true;
            setGender(other.getGender());
            setScores(other.getScores(GENDER), GENDER);
        }

        // Merge date of expiry
        if (isNewFieldResultBetter(other, DATE_OF_EXPIRY, DATE_OF_EXPIRY_CHECK_DIGIT,
                isCompositeCheckDigitCorrect(), other.isCompositeCheckDigitCorrect())) {
            // Date of expiry
            mergeResult = true;
            rebuildData = true;
            setDateOfExpiry(other.getDateOfExpiry());
            setScores(other.getScores(DATE_OF_EXPIRY), DATE_OF_EXPIRY);

            // Date of expiry check digit
            setDateOfExpiryCheckDigit(other.getDateOfExpiryCheckDigit());
            setScores(other.getScores(DATE_OF_EXPIRY_CHECK_DIGIT), DATE_OF_EXPIRY_CHECK_DIGIT);
        }

        // Merge nationality
        if (isNewFieldResultBetter(other, NATIONALITY)) {
            // Nationality
            mergeResult = true;
            setNationality(other.getNationality());
            setScores(other.getScores(NATIONALITY), NATIONALITY);
        }

        // Merge name
        if (isNewFieldResultBetter(other, NAME)) {
            // Name
            mergeResult = true;
            setName(other.getName());
            setScores(other.getScores(NAME), NAME);
        }

        // Rebuild data when certain fields have been merged
        if (rebuildData) {
            // The replacement is built only from the other scan's lines, scores, positioned
            // characters, binary bitmap and VIZ image. Nothing from this object's previous OCR
            // result goes into it, even for fields that were not taken over.
            OCRResult otherOcrResult = data.getOCRResult();
            this.ocrResult = new OCRResult(
                    otherOcrResult.getLines(),
                    otherOcrResult.getScores(),
                    otherOcrResult.getPositionedCharacters(),
                    otherOcrResult.getBinaryBitmap(),
                    otherOcrResult.getVIZImage()
            );
        }

        // True when any field was taken, including fields that do not trigger the rebuild.
        return mergeResult;
    }

    /**
     * @see #doAssumptions()
     * @see #getCompositeCheckDigit()
     */
    public void setCompositeCheckDigit(@NonNull String value) {
        setField(value, COMPOSITE_CHECK_DIGIT);
    }

    /**
     * @see #setDateOfBirthCheckDigit(String)
     */
    @Override
    public void setDateOfBirth(@NonNull String value) {
        setField(value, DATE_OF_BIRTH);
    }

    /**
     * @see #setDateOfBirth(String)
     */
    @Override
    public void setDateOfBirthCheckDigit(@NonNull String value) {
        setField(value, DATE_OF_BIRTH_CHECK_DIGIT);
    }

    /**
     * @see #setDateOfExpiryCheckDigit(String)
     */
    @Override
    public void setDateOfExpiry(@NonNull String value) {
        setField(value, DATE_OF_EXPIRY);
    }

    /**
     * @see #setDateOfExpiry(String)
     */
    @Override
    public void setDateOfExpiryCheckDigit(@NonNull String value) {
        setField(value, DATE_OF_EXPIRY_CHECK_DIGIT);
    }

    /**
     * @see #setDocumentNumber(String)
     * @see #setDocumentNumberCheckDigit(String)
     */
    @Override
    public void setDocumentCode(@NonNull String value) {
        setField(value, DOCUMENT_CODE);
    }

    /**
     * @see #doAssumptions()
     * @see #setDocumentNumberCheckDigit(String)
     */
    @Override
    public void setDocumentNumber(@NonNull String value) {
        setField(value, DOCUMENT_NUMBER);
    }

    /**
     * @see #setDocumentNumber(String)
     * @see #setDocumentNumberCheckDigit(String)
     */
    @Override
    public void setDocumentNumberCheckDigit(@NonNull String value) {
        setField(value, DOCUMENT_NUMBER_CHECK_DIGIT);
    }

    /**
     * @see #setName(String)
     */
    @Override
    public void setFirstName(String value) {
        // The whole NAME field is rewritten from the new first name and the current last name. The
        // last name is read before the write, so it is kept.
        setField(toName(value, getLastName()), NAME, true);
    }

    /**
     * @see #setDateOfBirth(String)
     * @see #setDateOfBirthCheckDigit(String)
     * @see #setDateOfExpiry(String)
     * @see #setDateOfExpiryCheckDigit(String)
     */
    @Override
    public void setGender(@NonNull String value) {
        setField(value, GENDER);
    }

    /**
     * @see #setDocumentNumber(String)
     * @see #setDocumentNumberCheckDigit(String)
     */
    @Override
    public void setIssuingCountry(@NonNull String value) {
        setField(value, ISSUING_COUNTRY);
    }

    /**
     * @see #setName(String)
     */
    @Override
    public void setLastName(String value) {
        // This mirrors setFirstName(String): the current first name is kept and the whole NAME
        // field is rewritten.
        setField(toName(getFirstName(), value), NAME, true);
    }

    /**
     * @see #setFirstName(String)
     * @see #setLastName(String)
     */
    @Override
    public void setName(@NonNull String value) {
        setField(value, NAME);
    }

    /**
     * @see #setGender(String)
     */
    @Override
    public void setNationality(@NonNull String value) {
        setField(value, NATIONALITY);
    }

    /**
     * @see #setDocumentNumberCheckDigit(String)
     * @see #setDocumentNumber(String)
     * @see #setOptionalDataCheckDigit(String)
     */
    @Override
    public void setOptionalData(@NonNull String value) {
        // This passes true as the third argument, like the name setters and unlike the other
        // single-field setters.
        setField(value, OPTIONAL_DATA, true);
    }

    /**
     * @see #setDocumentNumberCheckDigit(String)
     * @see #setDocumentNumber(String)
     * @see #setOptionalData(String)
     */
    public void setOptionalDataCheckDigit(@NonNull String value) {
        setField(value, OPTIONAL_DATA_CHECK_DIGIT);
    }

}
