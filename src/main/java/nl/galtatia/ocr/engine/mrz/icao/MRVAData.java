package nl.galtatia.ocr.engine.mrz.icao;

import android.graphics.Bitmap;

import androidx.annotation.Keep;
import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import nl.galtatia.ocr.engine.OCRResult;
import nl.galtatia.ocr.engine.mrz.MRZData;
import nl.galtatia.ocr.engine.mrz.MRZField;

/**
 * Machine Readable Zone data, with the assumption that the results are in a 2 x 44 Machine Readable Zone Document Format A
 */
@Keep
public final class MRVAData extends TDData {

    // Field declarations
    static final MRZField DOCUMENT_CODE = new MRZField(0, 0, 2);
    /**
     * The second and third arguments tile the first line without gaps: 0+2=2, 2+3=5, 5+39=44. This
     * matches the 44-character width that MRVADataFactory checks.
     */
    static final MRZField ISSUING_COUNTRY = new MRZField(0, 2, 3);
    static final MRZField NAME = new MRZField(0, 5, 39);
    /**
     * The second line is tiled the same way: 9+1+3+6+1+1+6+1+16 = 44. Changing any width or offset
     * here means shifting every later field on the line.
     */
    static final MRZField DOCUMENT_NUMBER = new MRZField(1, 0, 9);
    static final MRZField DOCUMENT_NUMBER_CHECK_DIGIT = new MRZField(1, 9, 1);
    static final MRZField NATIONALITY = new MRZField(1, 10, 3);
    static final MRZField DATE_OF_BIRTH = new MRZField(1, 13, 6);
    static final MRZField DATE_OF_BIRTH_CHECK_DIGIT = new MRZField(1, 19, 1);
    static final MRZField GENDER = new MRZField(1, 20, 1);
    static final MRZField DATE_OF_EXPIRY = new MRZField(1, 21, 6);
    static final MRZField DATE_OF_EXPIRY_CHECK_DIGIT = new MRZField(1, 27, 1);
    /**
     * Runs from offset 28 to the end of the 44-character line, so it takes up whatever the fixed
     * fields before it leave.
     */
    static final MRZField OPTIONAL_DATA = new MRZField(1, 28, 16);

    /**
     * Takes the OCR result and makes a MRVA out of it.
     *
     * @param ocrResult The optical character recognizer results
     * @param validate  true iff you want the MRZData instance to perform consistency tests
     */
    MRVAData(@NonNull final OCRResult ocrResult, final boolean validate) {
        // The constructor is package-private, so instances come from MRVADataFactory, which has
        // already checked the line count, the line width and the leading "V".
        super(ocrResult, validate);
    }

    /**
     * Composite checkdigits are not available in the MRVA, so any choice is appropriate.
     *
     * @return Null, because the method isn't supported.
     * @deprecated This MRZFormat doesn't support the usage of this method.
     */
    @Deprecated
    @Nullable
    @Override
    public String getCompositeCheckDigit() {
        // Callers must expect null here. isCompositeCheckDigitCorrect reports true without using
        // this value.
        return null;
    }

    /**
     * Composite checkdigits are not available in the MRVA, so any choice is appropriate.
     *
     * @return null Because the method isn't supported in this format.
     * @deprecated This MRZFormat doesn't support the usage of this method.
     */
    @Deprecated
    @Nullable
    @Override
    public Bitmap getCompositeCheckDigitBitmap() {
        // Always null, matching getCompositeCheckDigit; there is no composite field to take an
        // image from.
        return null;
    }

    /**
     * Composite checkdigits are not available in the MRVA, so any choice is appropriate.
     *
     * @return Null, because the method isn't supported.
     * @see #getCompositeCheckDigit()
     * @deprecated This MRZFormat doesn't support the usage of this method.
     */
    @Deprecated
    @Nullable
    @Override
    protected String getCompositeInput() {
        // Always null, so any code that builds a composite from this input must handle the
        // absence.
        return null;
    }

    /**
     * @return The field from the MRVA as a string
     */
    @NonNull
    @Override
    public String getDateOfBirth() {
        // Returns the six characters at offsets 13 to 18 of the second line, as stored, with no
        // date parsing.
        return getField(DATE_OF_BIRTH);
    }

    /**
     * For more information see {@link #getDateOfBirth()}
     */
    @Nullable
    @Override
    public Bitmap getDateOfBirthBitmap() {
        // May be null, as the annotation allows; callers should not assume an image exists for
        // every field.
        return getBitmapFromField(DATE_OF_BIRTH);
    }

    /**
     * @return The field from the MRVA as a string
     */
    @NonNull
    @Override
    public String getDateOfBirthCheckDigit() {
        return getField(DATE_OF_BIRTH_CHECK_DIGIT);
    }

    /**
     * For more information see {@link #getDateOfBirthCheckDigit()}
     */
    @Nullable
    @Override
    public Bitmap getDateOfBirthCheckDigitBitmap() {
        return getBitmapFromField(DATE_OF_BIRTH_CHECK_DIGIT);
    }

    /**
     * @return The field from the MRVA as a string
     */
    @NonNull
    @Override
    public String getDateOfExpiry() {
        return getField(DATE_OF_EXPIRY);
    }

    /**
     * For more information see {@link #getDateOfExpiry()}
     */
    @Nullable
    @Override
    public Bitmap getDateOfExpiryBitmap() {
        return getBitmapFromField(DATE_OF_EXPIRY);
    }

    /**
     * @return The field from the MRVA as a string
     */
    @NonNull
    @Override
    public String getDateOfExpiryCheckDigit() {
        return getField(DATE_OF_EXPIRY_CHECK_DIGIT);
    }

    /**
     * For more information see {@link #getDateOfExpiryCheckDigit()}
     */
    @Nullable
    @Override
    public Bitmap getDateOfExpiryCheckDigitBitmap() {
        return getBitmapFromField(DATE_OF_EXPIRY_CHECK_DIGIT);
    }

    /**
     * @return The field from the MRVA as a string
     */
    @NonNull
    @Override
    public String getDocumentCode() {
        return getField(DOCUMENT_CODE);
    }

    /**
     * For more information see {@link #getDocumentCode()}
     */
    @Nullable
    @Override
    public Bitmap getDocumentCodeBitmap() {
        return getBitmapFromField(DOCUMENT_CODE);
    }

    /**
     * @return The field from the MRVA as a string
     */
    @NonNull
    @Override
    public String getDocumentNumber() {
        return getField(DOCUMENT_NUMBER);
    }

    /**
     * For more information see {@link #getDocumentNumber()}
     */
    @Nullable
    @Override
    public Bitmap getDocumentNumberBitmap() {
        return getBitmapFromField(DOCUMENT_NUMBER);
    }

    /**
     * @return The field from the MRVA as a string
     */
    @NonNull
    @Override
    public String getDocumentNumberCheckDigit() {
        return getField(DOCUMENT_NUMBER_CHECK_DIGIT);
    }

    /**
     * For more information see {@link #getDocumentNumberCheckDigit()}
     */
    @Nullable
    @Override
    public Bitmap getDocumentNumberCheckDigitBitmap() {
        return getBitmapFromField(DOCUMENT_NUMBER_CHECK_DIGIT);
    }

    /**
     * @return The field from the MRVA
     */
    @NonNull
    @Override
    public String getFirstName() {
        // Index 1 selects the first-name part of NAME and index 0 the last-name part. The same
        // indices are used by the bitmap and score methods, so these must stay in step.
        return getName(getName(), 1);
    }

    /**
     * For more information see {@link #getFirstName()}
     */
    @Nullable
    @Override
    public Bitmap getFirstNameBitmap() {
        // The argument order is (index, field) here but (value, index) in getName; both use index
        // 1 for the first name.
        return getNameBitmap(1, NAME);
    }

    /**
     * @return The field from the MRVA as a string
     */
    @NonNull
    @Override
    public String getGender() {
        return getField(GENDER);
    }

    /**
     * For more information see {@link #getGender()}
     */
    @Nullable
    @Override
    public Bitmap getGenderBitmap() {
        return getBitmapFromField(GENDER);
    }

    /**
     * @return The field from the MRVA as a string
     */
    @NonNull
    @Override
    public String getIssuingCountry() {
        return getField(ISSUING_COUNTRY);
    }

    /**
     * For more information see {@link #getIssuingCountry()}
     */
    @Nullable
    @Override
    public Bitmap getIssuingCountryBitmap() {
        return getBitmapFromField(ISSUING_COUNTRY);
    }

    /**
     * @return The field from the MRVA as a string
     */
    @NonNull
    @Override
    public String getLastName() {
        // Derived from NAME on every call, so any change to NAME, including through merge, is
        // reflected here.
        return getName(getName(), 0);
    }

    /**
     * For more information see {@link #getLastName()}
     */
    @Nullable
    @Override
    public Bitmap getLastNameBitmap() {
        return getNameBitmap(0, NAME);
    }

    /**
     * @return The field from the MRVA as a string
     */
    @NonNull
    @Override
    public String getName() {
        return getField(NAME);
    }

    /**
     * For more information see {@link #getName()}
     */
    @Nullable
    @Override
    public Bitmap getNameBitmap() {
        return getBitmapFromField(NAME);
    }

    /**
     * @return The field from the MRVA as a string
     */
    @NonNull
    @Override
    public String getNationality() {
        return getField(NATIONALITY);
    }

    /**
     * For more information see {@link #getNationality()}
     */
    @Nullable
    @Override
    public Bitmap getNationalityBitmap() {
        return getBitmapFromField(NATIONALITY);
    }

    /**
     * @return The field from the MRVA as a string
     */
    @NonNull
    @Override
    public String getOptionalData() {
        return getField(OPTIONAL_DATA);
    }

    /**
     * For more information see {@link #getOptionalData()}
     */
    @Nullable
    @Override
    public Bitmap getOptionalDataBitmap() {
        return getBitmapFromField(OPTIONAL_DATA);
    }

    /**
     * There is no composite check digit on a MRVA, so we just return true to make sure that no
     * errors come from here.
     *
     * @return true
     * @deprecated This MRZFormat doesn't support the usage of this method.
     */
    @Deprecated
    @Override
    public boolean isCompositeCheckDigitCorrect() {
        // Always true, so a missing composite check digit never makes an MRVA read fail an overall
        // validity check.
        return true;
    }

    /**
     * There is no composite check digit on a MRVA, so we return true so no other parts of the code
     * are adversely affected.
     *
     * @return true.
     * @deprecated This MRZFormat doesn't support the usage of this method.
     */
    @Deprecated
    @Override
    public boolean isCompositeCheckDigitScoreHigh() {
        // Always true for the same reason as isCompositeCheckDigitCorrect.
        return true;
    }

    /**
     * @return true iff the check digit of the date of birth is correct
     */
    @Override
    public boolean isDateOfBirthCheckDigitCorrect() {
        // Compares the check digit computed over the current date-of-birth text with the digit
        // read from the zone. After a merge, both values come from the same read.
        return isCorrectCheckDigit(getDateOfBirth(), getDateOfBirthCheckDigit());
    }

    /**
     * The score is high if there is a relatively high certainty that the check digit calculated
     * over the date of birth is the same as the one given in the MRZ field.
     *
     * @return true if the score is high.
     */
    @Override
    public boolean isDateOfBirthCheckDigitScoreHigh() {
        // This is the recognition score of the single check-digit character itself, not a measure
        // of whether the digit matches.
        return isScoreHigh(DATE_OF_BIRTH_CHECK_DIGIT);
    }

    /**
     * The score is high if there is a relatively high certainty that there is no error in the field
     * reading.
     *
     * @return true if the score is high.
     */
    @Override
    public boolean isDateOfBirthScoreHigh() {
        return isScoreHigh(DATE_OF_BIRTH);
    }

    /**
     * @return true iff the check digit of the date of expiry is correct
     */
    @Override
    public boolean isDateOfExpiryCheckDigitCorrect() {
        return isCorrectCheckDigit(getDateOfExpiry(), getDateOfExpiryCheckDigit());
    }

    /**
     * The score is high if there is a relatively high certainty that the check digit calculated
     * over the date of expiry is the same as the one given in the MRZ field.
     *
     * @return true if the score is high.
     */
    @Override
    public boolean isDateOfExpiryCheckDigitScoreHigh() {
        return isScoreHigh(DATE_OF_EXPIRY_CHECK_DIGIT);
    }

    /**
     * The score is high if there is a relatively high certainty that there is no error in the field
     * reading.
     *
     * @return true if the score is high.
     */
    @Override
    public boolean isDateOfExpiryScoreHigh() {
        return isScoreHigh(DATE_OF_EXPIRY);
    }

    /**
     * Checks whether or not there is a high certainty that the document code was read correctly.
     *
     * @return true iff there is a relatively high certainty that the reading wasn't wrong
     */
    @Override
    public boolean isDocumentCodeScoreHigh() {
        return isScoreHigh(DOCUMENT_CODE);
    }

    /**
     * @return true iff the check digit of the document number is correct
     */
    @Override
    public boolean isDocumentNumberCheckDigitCorrect() {
        return isCorrectCheckDigit(getDocumentNumber(), getDocumentNumberCheckDigit());
    }

    /**
     * The score is high if there is a relatively high certainty that the check digit calculated
     * over the document number is the same as the one given in the MRZ field.
     *
     * @return true if the score is high.
     */
    @Override
    public boolean isDocumentNumberCheckDigitScoreHigh() {
        return isScoreHigh(DOCUMENT_NUMBER_CHECK_DIGIT);
    }

    /**
     * The score is high if there is a relatively high certainty that there is no error in the field
     * reading.
     *
     * @return true if the score is high.
     */
    @Override
    public boolean isDocumentNumberScoreHigh() {
        return isScoreHigh(DOCUMENT_NUMBER);
    }

    /**
     * There is a relatively high certainty that the first name part of the name field doesn't
     * contain an error.
     *
     * @return true iff the first name was highly certain to not contain errors
     */
    @Override
    public boolean isFirstNameScoreHigh() {
        // Scores only the first-name part of NAME, using index 1 as in getFirstName.
        return isNameScoreHigh(NAME, 1);
    }

    /**
     * The score is high iff there is relatively high certainty that the field was error
     * free in interpretation
     *
     * @return true iff the field was highly certain to not contain errors
     */
    @Override
    public boolean isGenderScoreHigh() {
        return isScoreHigh(GENDER);
    }

    /**
     * The score is high iff there is relatively high certainty that the field was error
     * free in interpretation
     *
     * @return true iff the field was highly certain to not contain errors
     */
    @Override
    public boolean isIssuingCountryScoreHigh() {
        return isScoreHigh(ISSUING_COUNTRY);
    }

    /**
     * There is a relatively high certainty that the last name part of the name field doesn't
     * contain an error.
     *
     * @return true iff the last name was highly certain to not contain errors
     */
    @Override
    public boolean isLastNameScoreHigh() {
        return isNameScoreHigh(NAME, 0);
    }

    /**
     * There is a relatively high certainty that the name field doesn't contain an error.
     *
     * @return true iff the field was highly certain to not contain errors
     */
    @Override
    public boolean isNameScoreHigh() {
        return isScoreHigh(NAME);
    }

    /**
     * The score is high iff there is relatively high certainty that the field was error
     * free in interpretation
     *
     * @return true iff the field was highly certain to not contain errors
     */
    @Override
    public boolean isNationalityScoreHigh() {
        return isScoreHigh(NATIONALITY);
    }

    /**
     * The score is high iff there is relatively high certainty that the field was error
     * free in interpretation
     *
     * @return true iff the field was highly certain to not contain errors
     */
    @Override
    public boolean isOptionalDataScoreHigh() {
        return isScoreHigh(OPTIONAL_DATA);
    }

    /**
     * Merges two {@link nl.galtatia.ocr.engine.mrz.MRZData} objects. If a field is better in the given {@link MRZData}
     * it is updated in the current instance.
     *
     * @param mrzData The {@link MRZData} to update from
     * @return a boolean indicating whether the current MRZData object has changed
     */
    @Override
    public boolean merge(@Nullable final MRZData mrzData) {
        // Merges only from another MRVAData. Any other type, and null, returns false and leaves
        // this object unchanged.
        if (!(mrzData instanceof MRVAData)) {
            return false;
        }
        boolean hasChanged = false;
        boolean updateOCRResults = false;
        MRVAData mrvaData = (MRVAData) mrzData;
        // Each field is judged separately, so after several merges this object can hold fields
        // taken from different reads. A field and its scores are always copied together.
        if (isNewFieldResultBetter(mrvaData, DOCUMENT_CODE)) {
            hasChanged = true;
            setDocumentCode(mrvaData.getDocumentCode());
            setScores(mrvaData.getScores(DOCUMENT_CODE), DOCUMENT_CODE);
        }
        if (isNewFieldResultBetter(mrvaData, ISSUING_COUNTRY)) {
            hasChanged = true;
            setIssuingCountry(mrvaData.getIssuingCountry());
            setScores(mrvaData.getScores(ISSUING_COUNTRY), ISSUING_COUNTRY);
        }
        // The document number and its check digit are judged and copied as one unit. This keeps a
        // number from being paired with a check digit from another read, which would break
        // isDocumentNumberCheckDigitCorrect.
        if (isNewFieldResultBetter(mrvaData, DOCUMENT_NUMBER, DOCUMENT_NUMBER_CHECK_DIGIT)) {
            hasChanged = true;
            // Only the fields guarded by a check digit set this flag. Taking a better gender, name
            // or other plain field does not replace the stored OCR result.
            updateOCRResults = true;
            setDocumentNumber(mrvaData.getDocumentNumber());
            setScores(mrvaData.getScores(DOCUMENT_NUMBER), DOCUMENT_NUMBER);
            setDocumentNumberCheckDigit(mrvaData.getDocumentNumberCheckDigit());
            setScores(mrvaData.getScores(DOCUMENT_NUMBER_CHECK_DIGIT), DOCUMENT_NUMBER_CHECK_DIGIT);
        }
        if (isNewFieldResultBetter(mrvaData, OPTIONAL_DATA)) {
            hasChanged = true;
            setOptionalData(mrvaData.getOptionalData());
            setScores(mrvaData.getScores(OPTIONAL_DATA), OPTIONAL_DATA);
        }
        // The date of birth and its check digit are taken together for the same reason as the
        // document number.
        if (isNewFieldResultBetter(mrvaData, DATE_OF_BIRTH, DATE_OF_BIRTH_CHECK_DIGIT)) {
            hasChanged = true;
            updateOCRResults = true;
            setDateOfBirth(mrvaData.getDateOfBirth());
            setScores(mrvaData.getScores(DATE_OF_BIRTH), DATE_OF_BIRTH);
            setDateOfBirthCheckDigit(mrvaData.getDateOfBirthCheckDigit());
            setScores(mrvaData.getScores(DATE_OF_BIRTH_CHECK_DIGIT), DATE_OF_BIRTH_CHECK_DIGIT);
        }
        if (isNewFieldResultBetter(mrvaData, GENDER)) {
            hasChanged = true;
            setGender(mrvaData.getGender());
            setScores(mrvaData.getScores(GENDER), GENDER);
        }
        // The date of expiry and its check digit are likewise kept as a pair from a single read.
        if (isNewFieldResultBetter(mrvaData, DATE_OF_EXPIRY, DATE_OF_EXPIRY_CHECK_DIGIT)) {
            hasChanged = true;
            updateOCRResults = true;
            setDateOfExpiry(mrvaData.getDateOfExpiry());
            setScores(mrvaData.getScores(DATE_OF_EXPIRY), DATE_OF_EXPIRY);
            setDateOfExpiryCheckDigit(mrvaData.getDateOfExpiryCheckDigit());
            setScores(mrvaData.getScores(DATE_OF_EXPIRY_CHECK_DIGIT), DATE_OF_EXPIRY_CHECK_DIGIT);
        }
        if (isNewFieldResultBetter(mrvaData, NATIONALITY)) {
            hasChanged = true;
            setNationality(mrvaData.getNationality());
            setScores(mrvaData.getScores(NATIONALITY), NATIONALITY);
        }
        // NAME is copied whole. First and last names are derived from it on demand, so they follow
        // without separate handling.
        if (isNewFieldResultBetter(mrvaData, NAME)) {
            hasChanged = true;
            setName(mrvaData.getName());
            setScores(mrvaData.getScores(NAME), NAME);
        }
        // A new OCRResult is built from the other object's lines, scores, positioned characters,
        // binary bitmap and visual-zone image. This happens once, however many check-digit pairs
        // were taken, and it reflects that other read as a whole.
        if (updateOCRResults) {
            final OCRResult otherOcrResult = mrzData.getOCRResult();
            this.ocrResult = new OCRResult(otherOcrResult.getLines(), otherOcrResult.getScores(), otherOcrResult.getPositionedCharacters(), otherOcrResult.getBinaryBitmap(), otherOcrResult.getVIZImage());
        }

        // True if at least one field was taken from mrzData, even if the OCR result was left
        // unchanged.
        return hasChanged;
    }

    /**
     * Set the date of birth field. See {@link #getDateOfBirth()} for more information.
     */
    @Override
    public void setDateOfBirth(@NonNull final String dateOfBirth) {
        // Writes into the fixed position of DATE_OF_BIRTH. The check digit is a separate field, so
        // callers must update it as well to keep the pair consistent.
        setField(dateOfBirth, DATE_OF_BIRTH);
    }

    /**
     * Set the date of birth check digit field. See {@link #getDateOfBirthCheckDigit()} for more information.
     */
    @Override
    public void setDateOfBirthCheckDigit(@NonNull final String dateOfBirthCheckDigit) {
        setField(dateOfBirthCheckDigit, DATE_OF_BIRTH_CHECK_DIGIT);
    }

    /**
     * Set the date of expiry field. See {@link #getDateOfExpiry()} for more information.
     */
    @Override
    public void setDateOfExpiry(@NonNull final String dateOfExpiry) {
        setField(dateOfExpiry, DATE_OF_EXPIRY);
    }

    /**
     * Set the date of expiry check digit field. See {@link #getDateOfExpiryCheckDigit()} for more information.
     */
    @Override
    public void setDateOfExpiryCheckDigit(@NonNull final String dateOfExpiryCheckDigit) {
        setField(dateOfExpiryCheckDigit, DATE_OF_EXPIRY_CHECK_DIGIT);
    }

    /**
     * Set the document code field. See {@link #getDocumentCode()} for more information.
     */
    @Override
    public void setDocumentCode(@NonNull final String documentCode) {
        setField(documentCode, DOCUMENT_CODE);
    }

    /**
     * Set the document number field. See {@link #getDocumentNumber()} for more information.
     */
    @Override
    public void setDocumentNumber(@NonNull final String documentNumber) {
        setField(documentNumber, DOCUMENT_NUMBER);
    }

    /**
     * Set the document number check digit field. See {@link #getDocumentNumberCheckDigit()} for more information.
     */
    @Override
    public void setDocumentNumberCheckDigit(@NonNull final String documentNumberCheckDigit) {
        setField(documentNumberCheckDigit, DOCUMENT_NUMBER_CHECK_DIGIT);
    }

    /**
     * Set the first name field. See {@link #getFirstName()} for more information.
     */
    @Override
    public void setFirstName(final String firstName) {
        // Rebuilds the whole NAME field from the new first name and the current last name. The
        // last name is read before the write, so the other part is kept.
        setField(toName(firstName, getLastName()), NAME, true);
    }

    /**
     * Set the gender field. See {@link #getGender()} for more information.
     */
    @Override
    public void setGender(@NonNull final String gender) {
        setField(gender, GENDER);
    }

    /**
     * Set the issuing country field. See {@link #getIssuingCountry()} for more information.
     */
    @Override
    public void setIssuingCountry(@NonNull final String issuingCountry) {
        setField(issuingCountry, ISSUING_COUNTRY);
    }

    /**
     * Set the last name field. See {@link #getLastName()} for more information.
     */
    @Override
    public void setLastName(final String lastName) {
        // Mirrors setFirstName: the current first name is read first and combined with the new
        // last name into a single NAME value.
        setField(toName(getFirstName(), lastName), NAME, true);
    }

    /**
     * Set the name field. See {@link #getName()} for more information.
     */
    @Override
    public void setName(@NonNull final String name) {
        setField(name, NAME);
    }

    /**
     * Set the nationality field. See {@link #getNationality()} for more information.
     */
    @Override
    public void setNationality(final String nationality) {
        setField(nationality, NATIONALITY);
    }

    /**
     * Set the optional data field. See {@link #getOptionalData()} for more information.
     */
    @Override
    public void setOptionalData(@NonNull final String optionalData) {
        // Uses the three-argument setField form, as the name setters do, unlike the other plain
        // field setters.
        setField(optionalData, OPTIONAL_DATA, true);
    }

}
