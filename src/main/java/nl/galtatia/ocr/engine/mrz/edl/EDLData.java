package nl.galtatia.ocr.engine.mrz.edl;

import android.graphics.Bitmap;

import androidx.annotation.Keep;
import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import nl.galtatia.ocr.engine.OCRResult;
import nl.galtatia.ocr.engine.mrz.MRZData;
import nl.galtatia.ocr.engine.mrz.MRZField;

/**
 * This class can parse EDL MRZ and holds the person and document data.
 *
 * It contains methods for retrieving all data fields and the confidence scores.
 *
 * The raw MRZ is stored inside the OCRResult.
 *
 * Use the {@link EDLDataFactory} to instantiate new instances.
 *
 * @see EDLDataFactory
 */
@Keep
public class EDLData extends MRZData {

    /**
     * Fields sit on the single 30-character line. The composite input takes the first 29
     * characters and its check digit the 30th. Document code, configuration and discretionary data
     * all lie inside that input, and configuration is the document code's second character.
     */
    static final MRZField DOCUMENT_CODE = new MRZField(0, 0, 2);
    static final MRZField CONFIGURATION = new MRZField(0, 1, 1);
    static final MRZField DISCRETIONARY_DATA = new MRZField(0, 2, 27);
    static final MRZField COMPOSITE_INPUT = new MRZField(0, 0, 29);
    static final MRZField COMPOSITE_CHECK_DIGIT = new MRZField(0, 29, 1);

    EDLData(@NonNull OCRResult ocrResult, boolean doAssumptions) {
        super(ocrResult, doAssumptions);
    }

    @Override
    public boolean assumptionsCorrect() {
        // The base EDL layout sets no character-class rules, so its assumptions always hold.
        // EDLFraData adds its own checks on top of this.
        return true;
    }

    @Override
    protected void doAssumptions() {

        // Composite Check Digit
        {
            // Only the check digit is coerced to a digit; the other fields keep their OCR text.
            String f = interpretAsNumeric(getCompositeCheckDigit(), true);
            setCompositeCheckDigit(f);
        }
    }

    /**
     * Get the composite check digit field.
     *
     * @return The field or empty String if not found.
     */
    @NonNull
    public String getCompositeCheckDigit() {
        return getField(COMPOSITE_CHECK_DIGIT);
    }

    /**
     * Get the bitmap image of the composite check digit field.
     *
     * @return The bitmap of the field or null if it is not present in the OCRResult.
     */
    @Nullable
    public Bitmap getCompositeCheckDigitBitmap() {
        return getBitmapFromField(COMPOSITE_CHECK_DIGIT);
    }

    /**
     * Get the composite input which is the concatenation of the MRZ fields used to calculate the composite check digit.
     *
     * @return The concatenated fields.
     */
    @NonNull
    protected String getCompositeInput() {
        return getField(COMPOSITE_INPUT);
    }

    /**
     * Get the EDL configuration field.
     *
     * @return The field or empty String if not found.
     */
    @NonNull
    public String getConfiguration() {
        return getField(CONFIGURATION);
    }

    /**
     * Get the bitmap image of the configuration field.
     *
     * @return The bitmap of the field or null if it is not present in the OCRResult.
     */
    @Nullable
    public Bitmap getConfigurationBitmap() {
        return getBitmapFromField(CONFIGURATION);
    }

    /**
     * Get the EDL discretionary data field.
     *
     * @return The field or empty String if not found.
     */
    @NonNull
    public String getDiscretionaryData() {
        return getField(DISCRETIONARY_DATA);
    }

    /**
     * Get the bitmap image of the discretionary data field.
     *
     * @return The bitmap of the field or null if it is not present in the OCRResult.
     */
    @Nullable
    public Bitmap getDiscretionaryDataBitmap() {
        return getBitmapFromField(DISCRETIONARY_DATA);
    }

    /**
     * Get the document code.
     *
     * @return The document code field or empty String if not found.
     */
    @NonNull
    public String getDocumentCode() {
        return getField(DOCUMENT_CODE);
    }

    /**
     * Get the bitmap image of the document code field.
     *
     * @return The bitmap of the field or null if it is not present in the OCRResult.
     */
    @Nullable
    public Bitmap getDocumentCodeBitmap() {
        return getBitmapFromField(DOCUMENT_CODE);
    }

    /**
     * Check if the parsed composite check digit of the MRZ is correct.
     *
     * @return True if the check digit is correct, false otherwise.
     */
    public boolean isCompositeCheckDigitCorrect() {
        // Tests the digit against the composite input. Merge uses this result to decide most
        // fields.
        return isCorrectCheckDigit(getCompositeInput(), getCompositeCheckDigit());
    }

    /**
     * Check if the score for the composite check digit field read is above the average threshold.
     *
     * @return True if the score is above the average, false otherwise.
     */
    public boolean isCompositeCheckDigitScoreHigh() {
        return isScoreHigh(COMPOSITE_CHECK_DIGIT);
    }

    /**
     * Check if the score for the configuration field read is above the average threshold.
     *
     * @return True if the score is above the average, false otherwise.
     */
    public boolean isConfigurationScoreHigh() {
        return isScoreHigh(CONFIGURATION);
    }

    /**
     * Check if the score for the discretionary data field read is above the average threshold.
     *
     * @return True if the score is above the average, false otherwise.
     */
    public boolean isDiscretionaryDataScoreHigh() {
        return isScoreHigh(DISCRETIONARY_DATA);
    }

    /**
     * Check if the score for the document code field read is above the average threshold.
     *
     * @return True if the score is above the average, false otherwise.
     */
    public boolean isDocumentCodeScoreHigh() {
        return isScoreHigh(DOCUMENT_CODE);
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
        // Null and non-EDL data return false with no change. An EDLFraData passes this test
        // because it is an EDLData.
        if (!(other instanceof EDLData)) {
            return false;
        }
        boolean hasNewFields = false;
        EDLData otherEDLData = (EDLData) other;
        // If that value of the check digit was already correct, keep it
        {
            // Each field is taken from other when isNewFieldResultBetter prefers it, given which
            // side's composite check digit is correct. The field's scores are copied with it, so
            // later merges compare text and scores from the same read.
            if (isNewFieldResultBetter(otherEDLData, COMPOSITE_CHECK_DIGIT, this.isCompositeCheckDigitCorrect(), otherEDLData.isCompositeCheckDigitCorrect())) {
                setCompositeCheckDigit(otherEDLData.getCompositeCheckDigit());
                setScores(otherEDLData.getScores(COMPOSITE_CHECK_DIGIT), COMPOSITE_CHECK_DIGIT);
                hasNewFields = true;
                updated = true;
            }
        }
        // If that value of the configuration was already correct, keep it
        {
            // Configuration and document code are judged by the composite check as well, but
            // taking them alone does not replace the OCRResult.
            if (isNewFieldResultBetter(otherEDLData, CONFIGURATION, this.isCompositeCheckDigitCorrect(), otherEDLData.isCompositeCheckDigitCorrect())) {
                setConfiguration(otherEDLData.getConfiguration());
                setScores(otherEDLData.getScores(CONFIGURATION), CONFIGURATION);
                updated = true;
            }
        }
        // If that value of the document code was already correct, keep it
        {
            if (isNewFieldResultBetter(otherEDLData, DOCUMENT_CODE, this.isCompositeCheckDigitCorrect(), otherEDLData.isCompositeCheckDigitCorrect())) {
                setDocumentCode(otherEDLData.getDocumentCode());
                setScores(otherEDLData.getScores(DOCUMENT_CODE), DOCUMENT_CODE);
                updated = true;
            }
        }
        // If the other composite input has a higher score, use all that data instead
        {
            // Discretionary data is merged only through this block. The composite input is written
            // as one 29-character span with no scores copied, so it may overwrite the document
            // code and configuration set above.
            if (isNewFieldResultBetter(otherEDLData, COMPOSITE_INPUT, this.isCompositeCheckDigitCorrect(), otherEDLData.isCompositeCheckDigitCorrect())) {
                setField(otherEDLData.getCompositeInput(), COMPOSITE_INPUT);
                hasNewFields = true;
                updated = true;
            }
        }
        // The OCRResult is rebuilt from the other's lines, scores, characters, bitmap and VIZ
        // image only when a check digit or the composite input came from other. After that,
        // bitmaps follow that scan.
        if (hasNewFields) {
            OCRResult otherOcrResult = other.getOCRResult();
            this.ocrResult = new OCRResult(otherOcrResult.getLines(), otherOcrResult.getScores(), otherOcrResult.getPositionedCharacters(), otherOcrResult.getBinaryBitmap(), otherOcrResult.getVIZImage());
        }
        // True when any field was taken, even if the OCRResult was kept.
        return updated;
    }

    /**
     * Set the composite check digit.
     *
     * @param newValue The new digit to set.
     */
    public void setCompositeCheckDigit(@NonNull String newValue) {
        setField(newValue, COMPOSITE_CHECK_DIGIT);
    }

    /**
     * Set the configuration.
     *
     * @param newValue The new configuration to set.
     */
    public void setConfiguration(@NonNull String newValue) {
        setField(newValue, CONFIGURATION);
    }

    /**
     * Set the discretionary data.
     *
     * @param newValue The new discretionary data to set.
     */
    public void setDiscretionaryData(@NonNull String newValue) {
        setField(newValue, DISCRETIONARY_DATA);
    }

    /**
     * Set the document code.
     *
     * @param newValue The new document code to set.
     */
    public void setDocumentCode(@NonNull String newValue) {
        setField(newValue, DOCUMENT_CODE);
    }
}
