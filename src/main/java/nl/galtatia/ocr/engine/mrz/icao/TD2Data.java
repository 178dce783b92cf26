package nl.galtatia.ocr.engine.mrz.icao;

import android.graphics.Bitmap;

import androidx.annotation.Keep;
import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import nl.galtatia.ocr.engine.OCRResult;
import nl.galtatia.ocr.engine.mrz.MRZData;
import nl.galtatia.ocr.engine.mrz.MRZField;

/**
 * TD2Data contains the OCR results in the same way as is defined in ICAO 9303 for the TD2 form
 * factor.
 *
 * <p>
 * An OCR result is supplied in the ICAO defined structure so all relevant information is available
 * as logical fields.
 * </p>
 */
@Keep
public final class TD2Data extends TDData {
    // Declare the fields
    static final MRZField DOCUMENT_CODE = new MRZField(0, 0, 2);
    /**
     * Read as (line, start, length) and together with DOCUMENT_CODE, the fields tile both lines
     * with no gap. Line 0 ends with the name at 5 + 31 = 36, and line 1 ends with the composite
     * digit at 35. That width of 36 is what TD2DataFactory requires.
     */
    static final MRZField ISSUING_COUNTRY = new MRZField(0, 2, 3);
    static final MRZField NAME = new MRZField(0, 5, 31);
    /**
     * Only 9 characters fit here. Longer numbers spill into OPTIONAL_DATA, which is why several
     * document number methods take that field too.
     */
    static final MRZField DOCUMENT_NUMBER = new MRZField(1, 0, 9);
    static final MRZField DOCUMENT_NUMBER_CHECK_DIGIT = new MRZField(1, 9, 1);
    static final MRZField NATIONALITY = new MRZField(1, 10, 3);
    static final MRZField DATE_OF_BIRTH = new MRZField(1, 13, 6);
    static final MRZField DATE_OF_BIRTH_CHECK_DIGIT = new MRZField(1, 19, 1);
    static final MRZField GENDER = new MRZField(1, 20, 1);
    static final MRZField DATE_OF_EXPIRY = new MRZField(1, 21, 6);
    static final MRZField DATE_OF_EXPIRY_CHECK_DIGIT = new MRZField(1, 27, 1);
    static final MRZField OPTIONAL_DATA = new MRZField(1, 28, 7);
    /**
     * This is the last character of line 1; it checks the concatenation built in
     * getCompositeInput().
     */
    static final MRZField COMPOSITE_CHECK_DIGIT = new MRZField(1, 35, 1);

    /**
     * Creates a new TD2Data object.
     *
     * @param ocrResult Object containing the OCR result
     * @param performAssumptions automatically replace any incorrect or questionable values. If
     *                           false, none of the values are touched.
     */
    TD2Data(@NonNull final OCRResult ocrResult, final boolean performAssumptions) {
        // The constructor is package-private, so instances come from TD2DataFactory, which checks
        // line count, width and first character. This constructor itself does not check them.
        super(ocrResult, performAssumptions);
    }

    @Override
    public boolean assumptionsCorrect() {
        // These are the same rules as the parent, plus one for the field only this layout has.
        return super.assumptionsCorrect() &&
                isNumeric(getCompositeCheckDigit(), false);    // Composite check digit should be numeric
    }

    @Override
    protected void doAssumptions() {
        // Parent assumptions run first. The composite digit is then forced into the numeric form
        // that assumptionsCorrect() tests.
        super.doAssumptions();
        
        // Assume composite check digit is numeric
        setCompositeCheckDigit(interpretAsNumeric(getCompositeCheckDigit(), false));
    }

    /**
     * Get the composite check digit.
     *
     * @return The composite check digit, or an empty string if it could not be read
     */
    @Override
    @NonNull
    public String getCompositeCheckDigit() {
        return getField(COMPOSITE_CHECK_DIGIT);
    }

    /**
     * Get a bitmap of the OCR input image containing the composite check digit.
     *
     * @return The composite check digit in bitmap form or null if no bitmap is available
     */
    @Nullable
    @Override
    public Bitmap getCompositeCheckDigitBitmap() {
        return getBitmapFromField(COMPOSITE_CHECK_DIGIT);
    }

    /**
     * Get the composite input.
     *
     * @return The composite input
     */
    @Override
    @NonNull
    protected String getCompositeInput() {
        // An unread field returns an empty string and simply adds nothing, so the input becomes
        // shorter instead of failing here.
        String input = "";

        // Document number - if too long, then extract the part that's used for the composite input
        if (getDocumentNumber().length() > DOCUMENT_NUMBER.getLength()) {
            // An extended number continues into optional data, and only its first 9 characters sit
            // at the start of line 1. For "ABCD12345678", "ABCD12345" is taken.
            input += getDocumentNumber().substring(0, DOCUMENT_NUMBER.getLength());
            // For an extended number the position after those 9 characters holds the filler, not a
            // digit. getDocumentNumberCheckDigit() would return the digit found in optional data
            // instead, so '<' is written to match the printed line.
            input += "<";
        } else {
            // With up to 9 characters, the number and its check digit occupy positions 0 to 9 as
            // printed.
            input += getDocumentNumber();
            input += getDocumentNumberCheckDigit();
        }

        // Date of birth
        input += getDateOfBirth();
        input += getDateOfBirthCheckDigit();

        // Date of expiry
        input += getDateOfExpiry();
        input += getDateOfExpiryCheckDigit();

        // Optional fields
        input += getOptionalData();

        // Nationality (10 to 12) and gender (20) are left out. With all fields read, the input is
        // 10 + 7 + 7 + 7 = 31 characters; optional data already holds the rest of an extended
        // number.
        return input;
    }

    /**
     * Get the date of birth. Note that the century is NOT included.
     *
     * @return The date of birth in the format YYMMDD, or an empty string when it could not be read
     */
    @NonNull
    @Override
    public String getDateOfBirth() {
        return getField(DATE_OF_BIRTH);
    }

    /**
     * Get a bitmap of the OCR input image containing the date of birth.
     *
     * @return The date of birth in bitmap form or null if no bitmap is available
     */
    @Nullable
    @Override
    public Bitmap getDateOfBirthBitmap() {
        return getBitmapFromField(DATE_OF_BIRTH);
    }

    /**
     * Get the check digit for the date of birth.
     *
     * @return The check digit for the date of birth, or an empty string it could not be read
     */
    @Override
    @NonNull
    public String getDateOfBirthCheckDigit() {
        return getField(DATE_OF_BIRTH_CHECK_DIGIT);
    }

    /**
     * Get a bitmap of the OCR input image containing the check digit for the date of birth.
     *
     * @return The date of birth check digit in bitmap form or null if no bitmap is available
     */
    @Nullable
    @Override
    public Bitmap getDateOfBirthCheckDigitBitmap() {
        return getBitmapFromField(DATE_OF_BIRTH_CHECK_DIGIT);
    }

    /**
     * Get the date of expiry.
     *
     * @return The date of expiry in the format YYMMDD, or an empty string when it could not be read
     */
    @Override
    @NonNull
    public String getDateOfExpiry() {
        return getField(DATE_OF_EXPIRY);
    }

    /**
     * Get a bitmap of the OCR input image containing the date of expiry.
     *
     * @return The date of expiry in bitmap form or null if no bitmap is available
     */
    @Nullable
    @Override
    public Bitmap getDateOfExpiryBitmap() {
        return getBitmapFromField(DATE_OF_EXPIRY);
    }

    /**
     * Get the check digit for the date of expiry.
     *
     * @return The check digit for the date of expiry, or an empty string it could not be read
     */
    @Override
    @NonNull
    public String getDateOfExpiryCheckDigit() {
        return getField(DATE_OF_EXPIRY_CHECK_DIGIT);
    }

    /**
     * Get a bitmap of the OCR input image containing the check digit for the date of expiry.
     *
     * @return The date of expiry check digit in bitmap form or null if no bitmap is available
     */
    @Nullable
    @Override
    public Bitmap getDateOfExpiryCheckDigitBitmap() {
        return getBitmapFromField(DATE_OF_EXPIRY_CHECK_DIGIT);
    }

    /**
     * Get the document code.
     *
     * @return The document code, or an empty string if it could not be read
     */
    @Override
    @NonNull
    public String getDocumentCode() {
        return getField(DOCUMENT_CODE);
    }

    /**
     * Get a bitmap of the OCR input image containing the document code.
     *
     * @return The document code in bitmap form or null if no bitmap is available
     */
    @Nullable
    @Override
    public Bitmap getDocumentCodeBitmap() {
        return getBitmapFromField(DOCUMENT_CODE);
    }

    /**
     * Get the document number.
     *
     * @return The document number, or an empty string if it could not be read
     */
    @Override
    @NonNull
    public String getDocumentNumber() {
        // This reads across DOCUMENT_NUMBER and OPTIONAL_DATA, so the result can be longer than 9
        // characters.
        return parseDocumentNumber(DOCUMENT_NUMBER, DOCUMENT_NUMBER_CHECK_DIGIT, OPTIONAL_DATA);
    }

    /**
     * Get a bitmap of the OCR input image containing the document number.
     *
     * @return The document number in bitmap form or null if no bitmap is available
     */
    @Override
    @Nullable
    public Bitmap getDocumentNumberBitmap() {
        // The same length test as getCompositeInput() decides whether the number is extended. An
        // extended number's image is assembled from both fields.
        if (getDocumentNumber().length() > DOCUMENT_NUMBER.getLength()) {
            return getExtendedDocumentNumberBitmap(DOCUMENT_NUMBER, OPTIONAL_DATA);
        } else {
            return getBitmapFromField(DOCUMENT_NUMBER);
        }
    }

    /**
     * Get the check digit. Note that in case of an extended document number, the check digit is
     * contained in the optional data.
     *
     * @return The document number check digit, or an empty string it could not be read
     */
    @Override
    @NonNull
    public String getDocumentNumberCheckDigit() {
        return parseDocumentNumberCheckDigit(DOCUMENT_NUMBER_CHECK_DIGIT, OPTIONAL_DATA);
    }

    /**
     * Get a bitmap of the OCR input image containing the check digit for the document number.
     *
     * @return The document number check digit in bitmap form or null if no bitmap is available
     */
    @Override
    @Nullable
    public Bitmap getDocumentNumberCheckDigitBitmap() {
        // In the extended case the digit lies inside optional data, so its image is located using
        // all three fields.
        if (getDocumentNumber().length() > DOCUMENT_NUMBER.getLength()) {
            return getExtendedDocumentNumberCheckDigitBitmap(DOCUMENT_NUMBER,
                    DOCUMENT_NUMBER_CHECK_DIGIT, OPTIONAL_DATA);
        } else {
            return getBitmapFromField(DOCUMENT_NUMBER_CHECK_DIGIT);
        }
    }

    /**
     * Get the first name from the name field.
     *
     * @return The first name, or an empty string if it could not be read
     */
    @Override
    @NonNull
    public String getFirstName() {
        // Index 1 is the first name and 0 the last name, as the name field starts with the last
        // name.
        return getName(getName(), 1);
    }

    /**
     * Get a bitmap of the OCR input image containing the first name.
     *
     * @return The first name in bitmap form or null if no bitmap is available
     */
    @Override
    @Nullable
    public Bitmap getFirstNameBitmap() {
        return getNameBitmap(1, NAME);
    }

    /**
     * Get the sex of the document holder. This gives the recognized character, which can also be
     * something unexpected like '<' or 'P', etc.
     *
     * @return 'M' for male, 'F' for female, or one of the other characters if the character is not
     * recognized, or an empty string if the character could not be read
     */
    @Override
    @NonNull
    public String getGender() {
        return getField(GENDER);
    }

    /**
     * Get a bitmap of the OCR input image containing the gender.
     *
     * @return The gender in bitmap form or null if no bitmap is available
     */
    @Nullable
    @Override
    public Bitmap getGenderBitmap() {
        return getBitmapFromField(GENDER);
    }

    /**
     * Get the ISO 3166-1-alpha-3 code of the issuing country.
     *
     * @return The issuing country, or an empty string if it could not be read
     */
    @NonNull
    @Override
    public String getIssuingCountry() {
        return getField(ISSUING_COUNTRY);
    }

    /**
     * Get a bitmap of the OCR input image containing the issuing country.
     *
     * @return The issuing country in bitmap form or null if no bitmap is available
     */
    @Nullable
    @Override
    public Bitmap getIssuingCountryBitmap() {
        return getBitmapFromField(ISSUING_COUNTRY);
    }

    /**
     * Get the last name from the name field.
     *
     * @return The last name, or an empty string if it could not be read
     */
    @Override
    @NonNull
    public String getLastName() {
        return getName(getName(), 0);
    }

    /**
     * Get a bitmap of the OCR input image containing the last name.
     *
     * @return The last name in bitmap form or null if no bitmap is available
     */
    @Override
    @Nullable
    public Bitmap getLastNameBitmap() {
        return getNameBitmap(0, NAME);
    }

    /**
     * Get the name of the document holder. This can include multiple parts.
     *
     * @return The name, or an empty string if it could not be read
     */
    @NonNull
    @Override
    public String getName() {
        return getField(NAME);
    }

    /**
     * Get a bitmap of the OCR input image containing the name. Note that the name may consist of a
     * last name and first name divided by '<' characters.
     *
     * @return The name in bitmap form or null if no bitmap is available
     */
    @Override
    @Nullable
    public Bitmap getNameBitmap() {
        return getBitmapFromField(NAME);
    }

    /**
     * Get the ISO 3166-1-alpha-3 code of the nationality.
     *
     * @return The nationality, or an empty string if it could not be read
     */
    @Override
    @NonNull
    public String getNationality() {
        return getField(NATIONALITY);
    }

    /**
     * Get a bitmap of the OCR input image containing the nationality.
     *
     * @return The nationality in bitmap form or null if no bitmap is available
     */
    @Nullable
    @Override
    public Bitmap getNationalityBitmap() {
        return getBitmapFromField(NATIONALITY);
    }

    /**
     * Get the optional data.
     *
     * @return The optional data, or an empty string if it could not be read
     */
    @NonNull
    @Override
    public String getOptionalData() {
        return getField(OPTIONAL_DATA);
    }

    /**
     * Get a bitmap of the OCR input image containing the optional data.
     *
     * @return The optional data in bitmap form or null if no bitmap is available
     */
    @Nullable
    @Override
    public Bitmap getOptionalDataBitmap() {
        return getBitmapFromField(OPTIONAL_DATA);
    }

    /**
     * Verify the composite check digit.
     *
     * @return True if the OCR result is correct (according to the check digit)
     */
    @Override
    public boolean isCompositeCheckDigitCorrect() {
        // This depends on every field in getCompositeInput(), so changing any of them, including
        // optional data, can flip the result.
        return isCorrectCheckDigit(getCompositeInput(),
                getCompositeCheckDigit());
    }

    /**
     * Indicate whether the score for the OCR of the composite check digit is high, which is a good
     * indication that it is correct.
     *
     * @return True if the score for the OCR of the composite check digit is high, which is a good
     * indication that it is correct.
     */
    @Override
    public boolean isCompositeCheckDigitScoreHigh() {
        return isScoreHigh(COMPOSITE_CHECK_DIGIT);
    }

    /**
     * Verify the date of birth check digit.
     *
     * @return True if the OCR result is correct (according to the check digit)
     */
    @Override
    public boolean isDateOfBirthCheckDigitCorrect() {
        return isCorrectCheckDigit(getDateOfBirth(),
                getDateOfBirthCheckDigit());
    }

    /**
     * Indicate whether the score for the OCR of the date of birth check digit is high, which is a
     * good indication that it is correct.
     *
     * @return True if the score for the OCR of the date of birth check digit is high, which is a
     * good indication that it is correct.
     */
    @Override
    public boolean isDateOfBirthCheckDigitScoreHigh() {
        return isScoreHigh(DATE_OF_BIRTH_CHECK_DIGIT);
    }

    /**
     * Indicate whether the score for the OCR of the date of birth is high, which is a good
     * indication that it is correct.
     *
     * @return True if the score for the OCR of the date of birth is high, which is a good
     * indication that it is correct.
     */
    @Override
    public boolean isDateOfBirthScoreHigh() {
        return isScoreHigh(DATE_OF_BIRTH);
    }

    /**
     * Verify the date of expiry check digit.
     *
     * @return True if the OCR result is correct (according to the check digit)
     */
    @Override
    public boolean isDateOfExpiryCheckDigitCorrect() {
        return isCorrectCheckDigit(getDateOfExpiry(),
                getDateOfExpiryCheckDigit());
    }

    /**
     * Indicate whether the score for the OCR of the date of expiry check digit is high, which is a
     * good indication that it is correct.
     *
     * @return True if the score for the OCR of the date of expiry check digit is high, which is a
     * good indication that it is correct.
     */
    @Override
    public boolean isDateOfExpiryCheckDigitScoreHigh() {
        return isScoreHigh(DATE_OF_EXPIRY_CHECK_DIGIT);
    }

    /**
     * Indicate whether the score for the OCR of the date of expiry is high, which is a good
     * indication that it is correct.
     *
     * @return True if the score for the OCR of the date of expiry is high, which is a good
     * indication that it is correct.
     */
    @Override
    public boolean isDateOfExpiryScoreHigh() {
        return isScoreHigh(DATE_OF_EXPIRY);
    }

    /**
     * Indicate whether the score for the OCR of the document code is high, which is a good
     * indication that it is correct.
     *
     * @return True if the score for the OCR of the document code is high, which is a good
     * indication that it is correct.
     */
    @Override
    public boolean isDocumentCodeScoreHigh() {
        return isScoreHigh(DOCUMENT_CODE);
    }

    /**
     * Verify the document number check digit.
     *
     * @return True if the OCR result is correct (according to the check digit)
     */
    @Override
    public boolean isDocumentNumberCheckDigitCorrect() {
        // For an extended number this compares the full number against the digit read from
        // optional data.
        return isCorrectCheckDigit(getDocumentNumber(),
                getDocumentNumberCheckDigit());
    }

    /**
     * Indicate whether the score for the OCR of the document number check digit is high, which is
     * a good indication that it is correct.
     *
     * @return True if the score for the OCR of the document number check digit is high, which is
     * a good indication that it is correct.
     */
    @Override
    public boolean isDocumentNumberCheckDigitScoreHigh() {
        // Optional data is passed because an extended number keeps its check digit there.
        return documentNumberCheckDigitScoreHigh(DOCUMENT_NUMBER_CHECK_DIGIT, OPTIONAL_DATA);
    }

    /**
     * Indicate whether the score for the OCR of the document number is high, which is a good
     * indication that it is correct.
     *
     * @return True if the score for the OCR of the document is high, which is a good indication
     * that it is correct.
     */
    @Override
    public boolean isDocumentNumberScoreHigh() {
        return documentNumberScoreHigh(DOCUMENT_NUMBER, DOCUMENT_NUMBER_CHECK_DIGIT, OPTIONAL_DATA);
    }

    /**
     * Indicate whether the score for the OCR of the first name is high, which is a good indication
     * that it is correct.
     * @return True if the score for the OCR of the first name is high, which is a good indication
     * that it is correct.
     */
    @Override
    public boolean isFirstNameScoreHigh() {
        return isNameScoreHigh(NAME, 1);
    }

    /**
     * Indicate whether the score for the OCR of the gender is high, which is a good indication that
     * it is correct.
     *
     * @return True if the score for the OCR of the gender is high, which is a good indication that
     * it is correct.
     */
    @Override
    public boolean isGenderScoreHigh() {
        return isScoreHigh(GENDER);
    }

    /**
     * Indicate whether the score for the OCR of the issuing country is high, which is a good
     * indication that it is correct.
     *
     * @return True if the score for the OCR of the issuing country is high, which is a good
     * indication that it is correct.
     */
    @Override
    public boolean isIssuingCountryScoreHigh() {
        return isScoreHigh(ISSUING_COUNTRY);
    }

    /**
     * Indicate whether the score for the OCR of the last name is high, which is a good indication
     * that it is correct.
     * @return True if the score for the OCR of the last name is high, which is a good indication
     * that it is correct.
     */
    @Override
    public boolean isLastNameScoreHigh() {
        return isNameScoreHigh(NAME, 0);
    }

    /**
     * Indicate whether the score for the OCR of the name is high, which is a good indication that it
     * is correct.
     * @return True if the score for the OCR of the name is high, which is a good indication that it
     * is correct.
     */
    @Override
    public boolean isNameScoreHigh() {
        return isScoreHigh(NAME);
    }

    /**
     * Indicate whether the score for the OCR of the nationality is high, which is a good
     * indication that it is correct.
     *
     * @return True if the score for the OCR of the nationality is high, which is a good
     * indication that it is correct.
     */
    @Override
    public boolean isNationalityScoreHigh() {
        return isScoreHigh(NATIONALITY);
    }

    /**
     * Indicate whether the score for the OCR of the optional data is high, which is a good
     * indication that it is correct.
     *
     * @return True if the score for the OCR of the optional data is high, which is a good
     * indication that it is correct.
     */
    @Override
    public boolean isOptionalDataScoreHigh() {
        return isScoreHigh(OPTIONAL_DATA);
    }

    /**
     * Use the given MRZData object to improve the current object. Each field is taken over from the
     * given object when its result is better.
     *
     * <p>
     * Note that this implementation only works with TD2Data objects.
     * </p>
     * @param other The object used to improve the current object
     * @return True when any field was improved, false otherwise
     */
    @Override
    public boolean merge(@Nullable final MRZData other) {
        // Null and every other layout fail this test, so they are rejected with no field touched.
        if (!(other instanceof TD2Data)) {
            return false;
        }
        // success reports any change to the caller. ocrResultChanged is raised only by fields
        // guarded by a check digit and decides whether the OCR result is replaced.
        boolean success = false;
        boolean ocrResultChanged = false;
        final TD2Data otherTd2Data = (TD2Data) other;

        // Improve composite check digit
        if (isNewFieldResultBetter(otherTd2Data, COMPOSITE_CHECK_DIGIT,
                isCompositeCheckDigitCorrect(), otherTd2Data.isCompositeCheckDigitCorrect())) {
            // The composite digit is taken first because isCompositeCheckDigitCorrect() recomputes
            // from the current fields on every call. The comparisons for document number, optional
            // data and both dates below then see the updated digit, so moving this block changes
            // which of those fields are taken over.
            setCompositeCheckDigit(otherTd2Data.getCompositeCheckDigit());
            setScores(otherTd2Data.getScores(COMPOSITE_CHECK_DIGIT), COMPOSITE_CHECK_DIGIT);
            success = true;
            ocrResultChanged = true;
        }

        // Improve document code
        if (isNewFieldResultBetter(otherTd2Data, DOCUMENT_CODE)) {
            // Fields outside every check digit input (document code, issuing country, gender,
            // nationality, name) are judged on their own result only and never mark the OCR result
            // as changed.
            setDocumentCode(otherTd2Data.getDocumentCode());
            setScores(otherTd2Data.getScores(DOCUMENT_CODE), DOCUMENT_CODE);
            success = true;
        }

        // Improve issuing country
        if (isNewFieldResultBetter(otherTd2Data, ISSUING_COUNTRY)) {
            setIssuingCountry(otherTd2Data.getIssuingCountry());
            setScores(otherTd2Data.getScores(ISSUING_COUNTRY), ISSUING_COUNTRY);
            success = true;
        }

        // Improve document number, followed by its check digit (optional)
        if (isNewFieldResultBetter(otherTd2Data, DOCUMENT_NUMBER, DOCUMENT_NUMBER_CHECK_DIGIT,
                isCompositeCheckDigitCorrect(), otherTd2Data.isCompositeCheckDigitCorrect())) {
            // The number and its check digit are taken together. setDocumentNumber keeps the
            // current check digit, so the digit is set afterwards to pair the other object's digit
            // with the newly taken number, wherever that digit lives for an extended number.
            setDocumentNumber(otherTd2Data.getDocumentNumber());
            setScores(otherTd2Data.getScores(DOCUMENT_NUMBER), DOCUMENT_NUMBER);
            setDocumentNumberCheckDigit(otherTd2Data.getDocumentNumberCheckDigit());
            setScores(otherTd2Data.getScores(DOCUMENT_NUMBER_CHECK_DIGIT), DOCUMENT_NUMBER_CHECK_DIGIT);
            success = true;
            ocrResultChanged = true;
        }

        // Improve optional data
        if (isNewFieldResultBetter(otherTd2Data, OPTIONAL_DATA, isCompositeCheckDigitCorrect(),
                otherTd2Data.isCompositeCheckDigitCorrect())) {
            // Optional data is also passed to the document number helpers because it can carry an
            // extended number's tail and check digit. Taking it after the number means this write
            // can change what getDocumentNumber() returns.
            setOptionalData(otherTd2Data.getOptionalData());
            setScores(otherTd2Data.getScores(OPTIONAL_DATA), OPTIONAL_DATA);
            success = true;
        }

        // Improve date of birth, followed by its check digit (optional)
        if (isNewFieldResultBetter(otherTd2Data, DATE_OF_BIRTH, DATE_OF_BIRTH_CHECK_DIGIT,
                isCompositeCheckDigitCorrect(), otherTd2Data.isCompositeCheckDigitCorrect())) {
            // Date and check digit move as a pair so the digit always belongs to the date beside
            // it. The same holds for the date of expiry below.
            setDateOfBirth(otherTd2Data.getDateOfBirth());
            setScores(otherTd2Data.getScores(DATE_OF_BIRTH), DATE_OF_BIRTH);
            setDateOfBirthCheckDigit(otherTd2Data.getDateOfBirthCheckDigit());
            setScores(otherTd2Data.getScores(DATE_OF_BIRTH_CHECK_DIGIT), DATE_OF_BIRTH_CHECK_DIGIT);
            success = true;
            ocrResultChanged = true;
        }

        // Improve gender
        if (isNewFieldResultBetter(otherTd2Data, GENDER)) {
            setGender(otherTd2Data.getGender());
            setScores(otherTd2Data.getScores(GENDER), GENDER);
            success = true;
        }

        // Improve date of expiry, followed by its check digit (optional)
        if (isNewFieldResultBetter(otherTd2Data, DATE_OF_EXPIRY, DATE_OF_EXPIRY_CHECK_DIGIT,
                isCompositeCheckDigitCorrect(), otherTd2Data.isCompositeCheckDigitCorrect())) {
            setDateOfExpiry(otherTd2Data.getDateOfExpiry());
            setScores(otherTd2Data.getScores(DATE_OF_EXPIRY), DATE_OF_EXPIRY);
            setDateOfExpiryCheckDigit(otherTd2Data.getDateOfExpiryCheckDigit());
            setScores(otherTd2Data.getScores(DATE_OF_EXPIRY_CHECK_DIGIT), DATE_OF_EXPIRY_CHECK_DIGIT);
            success = true;
            ocrResultChanged = true;
        }

        // Improve nationality
        if (isNewFieldResultBetter(otherTd2Data, NATIONALITY)) {
            setNationality(otherTd2Data.getNationality());
            setScores(otherTd2Data.getScores(NATIONALITY), NATIONALITY);
            success = true;
        }

        // Improve name
        if (isNewFieldResultBetter(otherTd2Data, NAME)) {
            setName(otherTd2Data.getName());
            setScores(otherTd2Data.getScores(NAME), NAME);
            success = true;
        }

        //Assign the OCR results when a field covered by a check digit was taken over
        if (ocrResultChanged) {

            // Lines, scores, positioned characters and both images all come from the other object,
            // even for fields this object kept. A new OCRResult is built from those parts rather
            // than reusing the other object's reference.
            final OCRResult otherOcr = other.getOCRResult();
            ocrResult = new OCRResult(otherOcr.getLines(), otherOcr.getScores(),
                    otherOcr.getPositionedCharacters(), otherOcr.getBinaryBitmap(),
                    otherOcr.getVIZImage());
        }
        return success;
    }

    /**
     * Set the composite check digit. Note that the input should be a check digit as one would also
     * enter on a keyboard (like '8').
     *
     * @param compositeCheckDigit Composite check digit as one would also enter it on a keyboard
     *                            (like '8')
     */
    public void setCompositeCheckDigit(@NonNull final String compositeCheckDigit) {
        // No setter here recomputes this digit; it changes only when set explicitly or taken over
        // in merge.
        setField(compositeCheckDigit, COMPOSITE_CHECK_DIGIT);
    }

    /**
     * Set the date of birth. Note that the input should have the format YYMMDD.
     *
     * @param dateOfBirth Date of birth as presented on the document, in the format YYMMDD
     */
    @Override
    public void setDateOfBirth(@NonNull final String dateOfBirth) {
        setField(dateOfBirth, DATE_OF_BIRTH);
    }

    /**
     * Set the check digit for the date of birth. Note that the input should be a check digit as one
     * would also enter on a keyboard (like '8').
     *
     * @param dateOfBirthCheckDigit Check digit for the date of birth as one would also enter it on
     *                              a keyboard (like '8')
     */
    @Override
    public void setDateOfBirthCheckDigit(@NonNull final String dateOfBirthCheckDigit) {
        setField(dateOfBirthCheckDigit, DATE_OF_BIRTH_CHECK_DIGIT);
    }

    /**
     * Set the date of expiry. Note that the input should have the format YYMMDD.
     *
     * @param dateOfExpiry Date of expiry as presented on the document, in the format YYMMDD
     */
    @Override
    public void setDateOfExpiry(@NonNull final String dateOfExpiry) {
        setField(dateOfExpiry, DATE_OF_EXPIRY);
    }

    /**
     * Set the check digit for the date of expiry. Note that the input should be a check digit as
     * one would also enter on a keyboard (like '8').
     *
     * @param dateOfExpiryCheckDigit Check digit for the date of expiry as one would also enter it
     *                               on a keyboard (like '8')
     */
    @Override
    public void setDateOfExpiryCheckDigit(@NonNull final String dateOfExpiryCheckDigit) {
        setField(dateOfExpiryCheckDigit, DATE_OF_EXPIRY_CHECK_DIGIT);
    }

    /**
     * Set the document code.
     *
     * @param documentCode Document code as presented on the document
     */
    @Override
    public void setDocumentCode(@NonNull final String documentCode) {
        setField(documentCode, DOCUMENT_CODE);
    }

    /**
     * Set the document number. Note that the resulting check digit may be different.
     *
     * @param documentNumber Document number as presented on the document
     */
    @Override
    public void setDocumentNumber(final String documentNumber) {
        // Number and digit are written together because an extended number moves the digit into
        // optional data. The current digit is kept.
        setDocumentNumberAndCheckDigit(DOCUMENT_NUMBER, DOCUMENT_NUMBER_CHECK_DIGIT,
                OPTIONAL_DATA, documentNumber, getDocumentNumberCheckDigit());
    }

    /**
     * Set the document number check digit. Note that the resulting document number may be
     * different. Note that the input should be a check digit as one would also enter on a keyboard
     * (like '8').
     *
     * @param documentNumberCheckDigit Document number check digit as one would also enter it on a
     *                                 keyboard (like '8')
     */
    @Override
    public void setDocumentNumberCheckDigit(final String documentNumberCheckDigit) {
        // The current number is rewritten along with the new digit, since both are stored together
        // when the number is extended.
        setDocumentNumberAndCheckDigit(DOCUMENT_NUMBER, DOCUMENT_NUMBER_CHECK_DIGIT,
                OPTIONAL_DATA, getDocumentNumber(), documentNumberCheckDigit);
    }

    /**
     * Set the first name, keeping the current last name.
     *
     * @param firstName First name as presented on the document
     */
    @Override
    public void setFirstName(final String firstName) {
        // toName takes the first name before the last name, the reverse of their order in the
        // field.
        setField(toName(firstName, getLastName()), NAME, true);
    }

    /**
     * Set the gender.
     *
     * @param gender Gender as presented on the document
     */
    @Override
    public void setGender(@NonNull final String gender) {
        setField(gender, GENDER);
    }

    /**
     * Set the issuing country.
     *
     * @param issuingCountry Issuing country as presented on the document. Must be an ISO
     *                       3166-1-alpha-3 code or all chevrons ("<").
     */
    @Override
    public void setIssuingCountry(@NonNull final String issuingCountry) {
        setField(issuingCountry, ISSUING_COUNTRY);
    }

    /**
     * Set the last name, keeping the current first name.
     *
     * @param lastName Last name as presented on the document
     */
    @Override
    public void setLastName(final String lastName) {
        // The argument order is the same as in setFirstName.
        setField(toName(getFirstName(), lastName), NAME, true);
    }
    
    /**
     * Set the name.
     *
     * @param name Name as presented on the document, where name components are separated by '<',
     *             starting with the last name as per ICAO 9303.
     */
    @Override
    public void setName(@NonNull final String name) {
        setField(name, NAME);
    }

    
    /**
     * Set the nationality.
     *
     * @param nationality Nationality as presented on the document. Must be an ISO 3166-1-alpha-3
     *                    code.
     */
    @Override
    public void setNationality(@NonNull final String nationality) {
        setField(nationality, NATIONALITY);
    }

    /**
     * Set the optional data.
     *
     * @param optionalData Optional data as presented on the document.
     */
    @Override
    public void setOptionalData(@NonNull final String optionalData) {
        // Optional data also carries an extended number's tail and check digit, so this can change
        // getDocumentNumber() and getDocumentNumberCheckDigit().
        setField(optionalData, OPTIONAL_DATA, true);
    }
}
