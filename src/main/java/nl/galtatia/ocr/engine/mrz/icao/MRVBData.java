/*
 * Reads a two-line machine-readable zone whose first line starts with "V", and exposes each
 * field's text, bitmap and score checks through the accessors inherited from TDData. The static
 * MRZField constants fix where each field sits. Every getter, bitmap getter, score check and
 * setter passes the matching constant to an inherited helper, so changing a layout means changing
 * only the constant. Check-digit validation pairs a field value with its check digit, and merge
 * folds a second read into this one, one field group at a time. This layout defines no composite
 * check digit field, so the composite members are stubbed.
 */
package nl.galtatia.ocr.engine.mrz.icao;

import android.graphics.Bitmap;

import androidx.annotation.Keep;
import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import nl.galtatia.ocr.engine.OCRResult;
import nl.galtatia.ocr.engine.mrz.MRZData;
import nl.galtatia.ocr.engine.mrz.MRZField;

@Keep
public final class MRVBData extends TDData {

    /**
     * The second and third arguments tile row 0 without gaps (0+2=2, 2+3=5, 5+31=36). Row 1 tiles
     * the same way: 0..9, 9..10, 10..13, 13..19, 19..20, 20..21, 21..27, 27..28, 28..36. Both rows
     * therefore fill the 36-character width that MRVBDataFactory requires.
     */
    static final MRZField DOCUMENT_CODE = new MRZField(0, 0, 2);
    static final MRZField ISSUING_COUNTRY = new MRZField(0, 2, 3);
    /**
     * NAME holds the last and first name in one 31-character span. The name accessors split it by
     * part index, 0 for the last name and 1 for the first.
     */
    static final MRZField NAME = new MRZField(0, 5, 31);
    static final MRZField DOCUMENT_NUMBER = new MRZField(1, 0, 9);
    static final MRZField DOCUMENT_NUMBER_CHECK_DIGIT = new MRZField(1, 9, 1);
    static final MRZField NATIONALITY = new MRZField(1, 10, 3);
    static final MRZField DATE_OF_BIRTH = new MRZField(1, 13, 6);
    static final MRZField DATE_OF_BIRTH_CHECK_DIGIT = new MRZField(1, 19, 1);
    static final MRZField GENDER = new MRZField(1, 20, 1);
    static final MRZField DATE_OF_EXPIRY = new MRZField(1, 21, 6);
    static final MRZField DATE_OF_EXPIRY_CHECK_DIGIT = new MRZField(1, 27, 1);
    static final MRZField OPTIONAL_DATA = new MRZField(1, 28, 8);

    MRVBData(@NonNull OCRResult ocrResult, boolean performAssumptions) {
        super(ocrResult, performAssumptions);
    }

    @Override
    @Deprecated
    @Nullable
    public String getCompositeCheckDigit() {
        // No composite field constant exists for this layout, so there is nothing to read. The
        // bitmap and input counterparts below return null for the same reason.
        return null;
    }

    @Deprecated
    @Nullable
    @Override
    public Bitmap getCompositeCheckDigitBitmap() {
        return null;
    }

    @Deprecated
    @Nullable
    @Override
    protected String getCompositeInput() {
        return null;
    }

    @Override
    @NonNull
    public String getDateOfBirth() {
        // Each plain getter hands its constant to getField, so the text comes from exactly the
        // span that constant describes.
        return getField(DATE_OF_BIRTH);
    }

    @Override
    @Nullable
    public Bitmap getDateOfBirthBitmap() {
        return getBitmapFromField(DATE_OF_BIRTH);
    }

    @Override
    @NonNull
    public String getDateOfBirthCheckDigit() {
        return getField(DATE_OF_BIRTH_CHECK_DIGIT);
    }

    @Override
    @Nullable
    public Bitmap getDateOfBirthCheckDigitBitmap() {
        return getBitmapFromField(DATE_OF_BIRTH_CHECK_DIGIT);
    }

    @Override
    @NonNull
    public String getDateOfExpiry() {
        return getField(DATE_OF_EXPIRY);
    }

    @Override
    @Nullable
    public Bitmap getDateOfExpiryBitmap() {
        return getBitmapFromField(DATE_OF_EXPIRY);
    }

    @Override
    @NonNull
    public String getDateOfExpiryCheckDigit() {
        return getField(DATE_OF_EXPIRY_CHECK_DIGIT);
    }

    @Override
    @Nullable
    public Bitmap getDateOfExpiryCheckDigitBitmap() {
        return getBitmapFromField(DATE_OF_EXPIRY_CHECK_DIGIT);
    }

    @Override
    @NonNull
    public String getDocumentCode() {
        return getField(DOCUMENT_CODE);
    }

    @Override
    @Nullable
    public Bitmap getDocumentCodeBitmap() {
        return getBitmapFromField(DOCUMENT_CODE);
    }

    @Override
    @NonNull
    public String getDocumentNumber() {
        return getField(DOCUMENT_NUMBER);
    }

    @Override
    @Nullable
    public Bitmap getDocumentNumberBitmap() {
        return getBitmapFromField(DOCUMENT_NUMBER);
    }

    @Override
    @NonNull
    public String getDocumentNumberCheckDigit() {
        return getField(DOCUMENT_NUMBER_CHECK_DIGIT);
    }

    @Override
    @Nullable
    public Bitmap getDocumentNumberCheckDigitBitmap() {
        return getBitmapFromField(DOCUMENT_NUMBER_CHECK_DIGIT);
    }

    @Override
    @NonNull
    public String getFirstName() {
        // The first name is derived from the whole NAME value rather than from a field of its own.
        // It therefore reflects the latest setName, setFirstName or setLastName.
        return getName(getName(), 1);
    }

    @Override
    @Nullable
    public Bitmap getFirstNameBitmap() {
        // Uses part index 1 of the NAME span, the same index getFirstName uses, so the bitmap
        // matches the returned text.
        return getNameBitmap(1, NAME);
    }

    @Override
    @NonNull
    public String getGender() {
        return getField(GENDER);
    }

    @Override
    @Nullable
    public Bitmap getGenderBitmap() {
        return getBitmapFromField(GENDER);
    }

    @Override
    @NonNull
    public String getIssuingCountry() {
        return getField(ISSUING_COUNTRY);
    }

    @Override
    @Nullable
    public Bitmap getIssuingCountryBitmap() {
        return getBitmapFromField(ISSUING_COUNTRY);
    }

    @Override
    @NonNull
    public String getLastName() {
        return getName(getName(), 0);
    }

    @Override
    @Nullable
    public Bitmap getLastNameBitmap() {
        return getNameBitmap(0, NAME);
    }

    @Override
    @NonNull
    public String getName() {
        return getField(NAME);
    }

    @Override
    @Nullable
    public Bitmap getNameBitmap() {
        return getBitmapFromField(NAME);
    }

    @Override
    @NonNull
    public String getNationality() {
        return getField(NATIONALITY);
    }

    @Override
    @Nullable
    public Bitmap getNationalityBitmap() {
        return getBitmapFromField(NATIONALITY);
    }

    @Override
    @NonNull
    public String getOptionalData() {
        return getField(OPTIONAL_DATA);
    }

    @Override
    @Nullable
    public Bitmap getOptionalDataBitmap() {
        return getBitmapFromField(OPTIONAL_DATA);
    }

    @Deprecated
    @Override
    public boolean isCompositeCheckDigitCorrect() {
        // Always true, so a caller that combines all check-digit results gets no failure from the
        // composite check. The composite score check below also returns true.
        return true;
    }

    @Deprecated
    @Override
    public boolean isCompositeCheckDigitScoreHigh() {
        return true;
    }

    @Override
    public boolean isDateOfBirthCheckDigitCorrect() {
        // Validity is recomputed from the current field texts on every call, so it follows any
        // setter or merge.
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
        return isCorrectCheckDigit(getDocumentNumber(), getDocumentNumberCheckDigit());
    }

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
        // Scores only part 1 of NAME, the same part getFirstName returns.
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
        // Scores only part 0 of NAME, matching getLastName.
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

    @Override
    public boolean isOptionalDataScoreHigh() {
        return isScoreHigh(OPTIONAL_DATA);
    }

    @Override
    public boolean merge(@Nullable MRZData mrzData) {
        // Returns false without changing anything for null or for any other MRZData type, because
        // the field constants describe only this layout.
        if (!(mrzData instanceof MRVBData)) {
            return false;
        }
        MRVBData other = (MRVBData) mrzData;

        // changed reports whether any field group was taken from the other read. ocrResultChanged
        // becomes true only for the three groups that carry a check digit.
        boolean changed = false;
        boolean ocrResultChanged = false;

        if (isNewFieldResultBetter(other, DOCUMENT_CODE)) {
            setDocumentCode(other.getDocumentCode());
            // The text is written before its scores, and every group follows this order.
            setScores(other.getScores(DOCUMENT_CODE), DOCUMENT_CODE);
            changed = true;
        }
        if (isNewFieldResultBetter(other, ISSUING_COUNTRY)) {
            setIssuingCountry(other.getIssuingCountry());
            setScores(other.getScores(ISSUING_COUNTRY), ISSUING_COUNTRY);
            changed = true;
        }
        // A value and its check digit are judged and replaced together, so the pair always comes
        // from one read. Replacing only one could leave a digit that no longer matches its value
        // in isDocumentNumberCheckDigitCorrect.
        if (isNewFieldResultBetter(other, DOCUMENT_NUMBER, DOCUMENT_NUMBER_CHECK_DIGIT)) {
            setDocumentNumber(other.getDocumentNumber());
            setScores(other.getScores(DOCUMENT_NUMBER), DOCUMENT_NUMBER);
            setDocumentNumberCheckDigit(other.getDocumentNumberCheckDigit());
            setScores(other.getScores(DOCUMENT_NUMBER_CHECK_DIGIT), DOCUMENT_NUMBER_CHECK_DIGIT);
            changed = true;
            ocrResultChanged = true;
        }
        if (isNewFieldResultBetter(other, OPTIONAL_DATA)) {
            setOptionalData(other.getOptionalData());
            setScores(other.getScores(OPTIONAL_DATA), OPTIONAL_DATA);
            changed = true;
        }
        if (isNewFieldResultBetter(other, DATE_OF_BIRTH, DATE_OF_BIRTH_CHECK_DIGIT)) {
            setDateOfBirth(other.getDateOfBirth());
            setScores(other.getScores(DATE_OF_BIRTH), DATE_OF_BIRTH);
            setDateOfBirthCheckDigit(other.getDateOfBirthCheckDigit());
            setScores(other.getScores(DATE_OF_BIRTH_CHECK_DIGIT), DATE_OF_BIRTH_CHECK_DIGIT);
            changed = true;
            ocrResultChanged = true;
        }
        if (isNewFieldResultBetter(other, GENDER)) {
            setGender(other.getGender());
            setScores(other.getScores(GENDER), GENDER);
            changed = true;
        }
        if (isNewFieldResultBetter(other, DATE_OF_EXPIRY, DATE_OF_EXPIRY_CHECK_DIGIT)) {
            setDateOfExpiry(other.getDateOfExpiry());
            setScores(other.getScores(DATE_OF_EXPIRY), DATE_OF_EXPIRY);
            setDateOfExpiryCheckDigit(other.getDateOfExpiryCheckDigit());
            setScores(other.getScores(DATE_OF_EXPIRY_CHECK_DIGIT), DATE_OF_EXPIRY_CHECK_DIGIT);
            changed = true;
            ocrResultChanged = true;
        }
        if (isNewFieldResultBetter(other, NATIONALITY)) {
            setNationality(other.getNationality());
            setScores(other.getScores(NATIONALITY), NATIONALITY);
            changed = true;
        }
        if (isNewFieldResultBetter(other, NAME)) {
            setName(other.getName());
            setScores(other.getScores(NAME), NAME);
            changed = true;
        }

        // The OCR result is replaced only when a check-digit group was taken from the other read.
        // For example, a better document number pulls in the other read's lines, scores,
        // positioned characters, binary bitmap and VIZ image. A better gender on its own leaves
        // the current result in place.
        if (ocrResultChanged) {
            OCRResult otherOcrResult = mrzData.getOCRResult();
            ocrResult = new OCRResult(
                    otherOcrResult.getLines(),
                    otherOcrResult.getScores(),
                    otherOcrResult.getPositionedCharacters(),
                    otherOcrResult.getBinaryBitmap(),
                    otherOcrResult.getVIZImage()
            );
        }

        // Returns true if at least one group was replaced, even when the OCR result was kept.
        return changed;
    }

    @Override
    public void setDateOfBirth(@NonNull String dateOfBirth) {
        setField(dateOfBirth, DATE_OF_BIRTH);
    }

    @Override
    public void setDateOfBirthCheckDigit(@NonNull String dateOfBirthCheckDigit) {
        setField(dateOfBirthCheckDigit, DATE_OF_BIRTH_CHECK_DIGIT);
    }

    @Override
    public void setDateOfExpiry(@NonNull String dateOfExpiry) {
        setField(dateOfExpiry, DATE_OF_EXPIRY);
    }

    @Override
    public void setDateOfExpiryCheckDigit(@NonNull String dateOfExpiryCheckDigit) {
        setField(dateOfExpiryCheckDigit, DATE_OF_EXPIRY_CHECK_DIGIT);
    }

    @Override
    public void setDocumentCode(@NonNull String documentCode) {
        setField(documentCode, DOCUMENT_CODE);
    }

    @Override
    public void setDocumentNumber(@NonNull String documentNumber) {
        setField(documentNumber, DOCUMENT_NUMBER);
    }

    @Override
    public void setDocumentNumberCheckDigit(@NonNull String documentNumberCheckDigit) {
        setField(documentNumberCheckDigit, DOCUMENT_NUMBER_CHECK_DIGIT);
    }

    @Override
    public void setFirstName(String newFirstName) {
        // Reads the current last name before writing, so toName joins the new first name with the
        // unchanged last name into one NAME value.
        setField(toName(newFirstName, getLastName()), NAME, true);
    }

    @Override
    public void setGender(@NonNull String gender) {
        setField(gender, GENDER);
    }

    @Override
    public void setIssuingCountry(@NonNull String issuingCountry) {
        setField(issuingCountry, ISSUING_COUNTRY);
    }

    @Override
    public void setLastName(String newLastName) {
        // Reads the current first name before writing, mirroring setFirstName.
        setField(toName(getFirstName(), newLastName), NAME, true);
    }

    @Override
    public void setName(@NonNull String name) {
        setField(name, NAME);
    }

    @Override
    public void setNationality(@NonNull String nationality) {
        setField(nationality, NATIONALITY);
    }

    @Override
    public void setOptionalData(@NonNull String optionalData) {
        // Passes the extra true flag as the name setters do, unlike the other single-field
        // setters.
        setField(optionalData, OPTIONAL_DATA, true);
    }
}
