package nl.galtatia.ocr.engine.mrz.edl;

import android.graphics.Bitmap;

import androidx.annotation.Keep;
import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import nl.galtatia.ocr.engine.OCRResult;
import nl.galtatia.ocr.engine.mrz.MRZData;
import nl.galtatia.ocr.engine.mrz.MRZField;

/**
 * This class can parse French EDL MRZ and holds the person and document data.
 *
 * If you want to parse non-French EDL data see {@link EDLData}.
 *
 * It contains methods for retrieving all data fields and the confidence scores.
 *
 * The raw MRZ is stored inside the OCRResult.
 *
 * Use the {@link EDLFraDataFactory} to instantiate new instances.
 *
 * @see EDLData
 * @see EDLFraDataFactory
 */
@Keep
public final class EDLFraData extends EDLData {

    /**
     * These fields sit on the same 30-character line: country at 2-4, document number at 5-13,
     * check digit 1 at 14 over characters 0-13, expiry at 15-20 and last name at 21-28. The
     * inherited composite digit at 29 still covers all of them, and the inherited discretionary
     * data overlaps every one.
     */
    static final MRZField ISSUING_COUNTRY = new MRZField(0, 2, 3);
    static final MRZField DOCUMENT_NUMBER = new MRZField(0, 5, 9);
    static final MRZField COMPOSITE_INPUT_1 = new MRZField(0, 0, 14);
    static final MRZField COMPOSITE_CHECK_DIGIT_1 = new MRZField(0, 14, 1);
    static final MRZField DATE_OF_EXPIRY = new MRZField(0, 15, 6);
    static final MRZField LAST_NAME = new MRZField(0, 21, 8);

    /**
     * Package-private; instances come from EDLFraDataFactory, which checks the "D1FRA" prefix
     * first.
     */
    EDLFraData(@NonNull OCRResult ocrResult, boolean doAssumptions) {
        super(ocrResult, doAssumptions);
    }

    /**
     * Get the composite input 1 which is the concatenation of the MRZ fields used to calculate the
     * composite check digit 1.
     *
     * @return The concatenated fields.
     */
    @NonNull
    private String getCompositeInput1() {
        return getField(COMPOSITE_INPUT_1);
    }

    @Override
    public boolean assumptionsCorrect() {
        // Base checks run first. Then the country must be alphabetic, the expiry numeric, the last
        // name alphabetic and check digit 1 numeric. The first failure makes the result false. The
        // document number and the composite check digit are not tested here.
        boolean result = true;
        if (!super.assumptionsCorrect()) {
            result = false;
        } else {
            // Issuing Country
            if (!isAlpha(getIssuingCountry(), true)) {
                result = false;
            }
        }

        if (result) {
            // Date of Expiry
            if (!isNumeric(getDateOfExpiry(), true)) {
                result = false;
            } else {
                // Last Name
                if (!isAlpha(getLastName(), true)) {
                    result = false;
                } else {
                    // Composite Check Digit 1
                    if (!isNumeric(getCompositeCheckDigit1(), true)) {
                        result = false;
                    } else {
                        result = true;
                    }
                }
            }
        }
        return result;
    }

    @Override
    protected void doAssumptions() {
        // The parent runs first so the composite check digit is coerced as well. Each field is
        // then forced to the class its assumptionsCorrect rule expects. The document number is
        // left as read.
        super.doAssumptions();

        // Issuing Country
        {
            String f = interpretAsAlpha(getIssuingCountry(), true);
            setIssuingCountry(f);
        }

        // Date of Expiry
        {
            String f = interpretAsNumeric(getDateOfExpiry(), true);
            setDateOfExpiry(f);
        }

        // Last Name
        {
            String f = interpretAsAlpha(getLastName(), true);
            setLastName(f);
        }

        // Composite Check Digit 1
        {
            String f = interpretAsNumeric(getCompositeCheckDigit1(), true);
            setCompositeCheckDigit1(f);
        }
    }

    /**
     * Get the composite check digit 1 field.
     *
     * @return The field or empty String if not found.
     */
    @NonNull
    public String getCompositeCheckDigit1() {
        return getField(COMPOSITE_CHECK_DIGIT_1);
    }

    /**
     * Get the bitmap image of the composite check digit 1 field.
     *
     * @return The bitmap of the field or null if it is not present in the OCRResult.
     */
    @Nullable
    public Bitmap getCompositeCheckDigit1Bitmap() {
        return getBitmapFromField(COMPOSITE_CHECK_DIGIT_1);
    }

    /**
     * Get the date of expiry field.
     *
     * @return The field or empty String if not found.
     */
    @NonNull
    public String getDateOfExpiry() {
        return getField(DATE_OF_EXPIRY);
    }

    /**
     * Get the bitmap image of the date of expiry field.
     *
     * @return The bitmap of the field or null if it is not present in the OCRResult.
     */
    @Nullable
    public Bitmap getDateOfExpiryBitmap() {
        return getBitmapFromField(DATE_OF_EXPIRY);
    }

    /**
     * Get the document number.
     *
     * @return The document number or empty String if not found.
     */
    @NonNull
    public String getDocumentNumber() {
        return getField(DOCUMENT_NUMBER);
    }

    /**
     * Get the bitmap image of the document number field.
     *
     * @return The bitmap of the field or null if it is not present in the OCRResult.
     */
    @Nullable
    public Bitmap getDocumentNumberBitmap() {
        return getBitmapFromField(DOCUMENT_NUMBER);
    }

    /**
     * Get the issuing country.
     *
     * @return The issuing country or empty String if not found.
     */
    @NonNull
    public String getIssuingCountry() {
        return getField(ISSUING_COUNTRY);
    }

    /**
     * Get the bitmap image of the issuing country field.
     *
     * @return The bitmap of the field or null if it is not present in the OCRResult.
     */
    @Nullable
    public Bitmap getIssuingCountryBitmap() {
        return getBitmapFromField(ISSUING_COUNTRY);
    }

    /**
     * Get the last name field.
     *
     * @return The field or empty String if not found.
     */
    @NonNull
    public String getLastName() {
        return getField(LAST_NAME);
    }

    /**
     * Get the bitmap image of the last name field.
     *
     * @return The bitmap of the field or null if it is not present in the OCRResult.
     */
    @Nullable
    public Bitmap getLastNameBitmap() {
        return getBitmapFromField(LAST_NAME);
    }

    /**
     * Check if the parsed composite check digit 1 of the MRZ is correct.
     *
     * @return True if the composite check digit 1 is correct, false otherwise.
     */
    public boolean isCompositeCheckDigit1Correct() {
        // Tests check digit 1 against the first 14 characters: document code, issuing country and
        // document number.
        return isCorrectCheckDigit(getCompositeInput1(), getCompositeCheckDigit1());
    }

    /**
     * Check if the score for the composite check digit 1 field read is above the average threshold.
     *
     * @return True if the score is above the average, false otherwise.
     */
    public boolean isCompositeCheckDigit1ScoreHigh() {
        return isScoreHigh(COMPOSITE_CHECK_DIGIT_1);
    }

    /**
     * Check if the score for the date of expiry field read is above the average threshold.
     *
     * @return True if the score is above the average, false otherwise.
     */
    public boolean isDateOfExpiryScoreHigh() {
        return isScoreHigh(DATE_OF_EXPIRY);
    }

    /**
     * Check if the score for the document number field read is above the average threshold.
     *
     * @return True if the score is above the average, false otherwise.
     */
    public boolean isDocumentNumberScoreHigh() {
        return isScoreHigh(DOCUMENT_NUMBER);
    }

    /**
     * Check if the score for the issuing country field read is above the average threshold.
     *
     * @return True if the score is above the average, false otherwise.
     */
    public boolean isIssuingCountryScoreHigh() {
        return isScoreHigh(ISSUING_COUNTRY);
    }

    /**
     * Check if the score for the last name field read is above the average threshold.
     *
     * @return True if the score is above the average, false otherwise.
     */
    public boolean isLastNameScoreHigh() {
        return isScoreHigh(LAST_NAME);
    }

    /**
     * Merge this MRZ data with another. This combines the best values per field in this object. If
     * the given MRZData has a higher average score for a field, the data from that field will
     * be used instead of the data which was already present on this object.
     *
     * No merging will take place if the other object is a different type of MRZ compared to this
     * instance on which the merge method is called.
     *
     * Almost always this method can be ignored and you should create new instances of MRZData by
     * using {@link MRZDataFactory#create(OCRResult)}.
     *
     * @param other The MRZData object to merge with this one.
     */
    @Override
    public boolean merge(@Nullable MRZData other) {
        boolean updated = false;
        // Only French data merges here. A plain EDLData returns false, although EDLData.merge
        // accepts this class the other way round. The parent merge is not called, so fields are
        // merged one by one, and discretionary data is not merged on its own.
        if (!(other instanceof EDLFraData)) {
            return false;
        }
        boolean hasNewFields = false;
        EDLFraData otherEDLFraData = (EDLFraData) other;
        // If that value of the check digit was already correct, keep it
        {
            // Either check digit taken from other sets hasNewFields, which later replaces the
            // OCRResult.
            if (isNewFieldResultBetter(otherEDLFraData, COMPOSITE_CHECK_DIGIT, this.isCompositeCheckDigitCorrect(), otherEDLFraData.isCompositeCheckDigitCorrect())) {
                setCompositeCheckDigit(otherEDLFraData.getCompositeCheckDigit());
                setScores(otherEDLFraData.getScores(COMPOSITE_CHECK_DIGIT), COMPOSITE_CHECK_DIGIT);
                hasNewFields = true;
                updated = true;
            }
        }
        // If that value of the check digit was already correct, keep it
        {
            // Check digit 1 is judged by its own correctness, not the composite one.
            if (isNewFieldResultBetter(otherEDLFraData, COMPOSITE_CHECK_DIGIT_1, this.isCompositeCheckDigit1Correct(), otherEDLFraData.isCompositeCheckDigit1Correct())) {
                setCompositeCheckDigit1(otherEDLFraData.getCompositeCheckDigit1());
                setScores(otherEDLFraData.getScores(COMPOSITE_CHECK_DIGIT_1), COMPOSITE_CHECK_DIGIT_1);
                hasNewFields = true;
                updated = true;
            }
        }
        // If that value of the configuration was already correct, keep it
        {
            if (isNewFieldResultBetter(otherEDLFraData, CONFIGURATION, this.isCompositeCheckDigitCorrect(), otherEDLFraData.isCompositeCheckDigitCorrect())) {
                setConfiguration(otherEDLFraData.getConfiguration());
                setScores(otherEDLFraData.getScores(CONFIGURATION), CONFIGURATION);
                updated = true;
            }
        }
        // If that value of the document code was already correct, keep it
        {
            // Document code, issuing country and document number lie inside composite input 1, so
            // check digit 1 decides them.
            if (isNewFieldResultBetter(otherEDLFraData, DOCUMENT_CODE, this.isCompositeCheckDigit1Correct(), otherEDLFraData.isCompositeCheckDigit1Correct())) {
                setDocumentCode(otherEDLFraData.getDocumentCode());
                setScores(otherEDLFraData.getScores(DOCUMENT_CODE), DOCUMENT_CODE);
                updated = true;
            }
        }
        // If that value of the issuing country was already correct, keep it
        {
            if (isNewFieldResultBetter(otherEDLFraData, ISSUING_COUNTRY, this.isCompositeCheckDigit1Correct(), otherEDLFraData.isCompositeCheckDigit1Correct())) {
                setIssuingCountry(otherEDLFraData.getIssuingCountry());
                setScores(otherEDLFraData.getScores(ISSUING_COUNTRY), ISSUING_COUNTRY);
                updated = true;
            }
        }
        // If that value of the document number was already correct, keep it
        {
            if (isNewFieldResultBetter(otherEDLFraData, DOCUMENT_NUMBER, this.isCompositeCheckDigit1Correct(), otherEDLFraData.isCompositeCheckDigit1Correct())) {
                setDocumentNumber(otherEDLFraData.getDocumentNumber());
                setScores(otherEDLFraData.getScores(DOCUMENT_NUMBER), DOCUMENT_NUMBER);
                updated = true;
            }
        }
        // If that value of the date of expiry was already correct, keep it
        {
            // Date of expiry and last name lie outside composite input 1, so only the composite
            // check digit covers them.
            if (isNewFieldResultBetter(otherEDLFraData, DATE_OF_EXPIRY, this.isCompositeCheckDigitCorrect(), otherEDLFraData.isCompositeCheckDigitCorrect())) {
                setDateOfExpiry(otherEDLFraData.getDateOfExpiry());
                setScores(otherEDLFraData.getScores(DATE_OF_EXPIRY), DATE_OF_EXPIRY);
                updated = true;
            }
        }
        // If that value of the last name was already correct, keep it
        {
            if (isNewFieldResultBetter(otherEDLFraData, LAST_NAME, this.isCompositeCheckDigitCorrect(), otherEDLFraData.isCompositeCheckDigitCorrect())) {
                setLastName(otherEDLFraData.getLastName());
                setScores(otherEDLFraData.getScores(LAST_NAME), LAST_NAME);
                updated = true;
            }
        }
        // The OCRResult is rebuilt from the other's parts only when a check digit came over.
        // Merges that take only fields keep this scan's images.
        if (hasNewFields) {
            OCRResult otherOcrResult = other.getOCRResult();
            this.ocrResult = new OCRResult(otherOcrResult.getLines(), otherOcrResult.getScores(), otherOcrResult.getPositionedCharacters(), otherOcrResult.getBinaryBitmap(), otherOcrResult.getVIZImage());
        }
        // True when any field was taken.
        return updated;
    }

    /**
     * Set the composite check digit 1.
     *
     * @param newValue The new digit to set.
     */
    public void setCompositeCheckDigit1(@NonNull String newValue) {
        setField(newValue, COMPOSITE_CHECK_DIGIT_1);
    }

    /**
     * Set the date of expiry.
     *
     * @param newValue The new date of expiry to set.
     */
    public void setDateOfExpiry(@NonNull String newValue) {
        setField(newValue, DATE_OF_EXPIRY);
    }

    /**
     * Set the document number.
     *
     * @param newValue The new document number to set.
     */
    public void setDocumentNumber(@NonNull String newValue) {
        setField(newValue, DOCUMENT_NUMBER);
    }

    /**
     * Set the issuing country.
     *
     * @param newValue The new issuing country to set.
     */
    public void setIssuingCountry(@NonNull String newValue) {
        setField(newValue, ISSUING_COUNTRY);
    }

    /**
     * Set the last name.
     *
     * @param newValue The new last name to set.
     */
    public void setLastName(@NonNull String newValue) {
        setField(newValue, LAST_NAME, true);
    }
}
