/*
 * Holds the fields of a CNIS machine-readable zone whose positions cover two rows of 36
 * characters, reading and writing them through the getField, setField, getBitmapFromField and
 * isScoreHigh helpers inherited from MRZData. The constructor hands the scan and the assumptions
 * flag to MRZData, while assumptionsCorrect and doAssumptions supply this layout's per-field
 * alphabetic, numeric and gender checks and corrections. Check-digit methods validate the document
 * number, the date of birth and a composite over both rows. merge lets another CNISData replace
 * individual fields, together with their scores, whenever MRZData.isNewFieldResultBetter prefers
 * the other reading.
 */
package nl.galtatia.ocr.engine.mrz.cnis;

import android.graphics.Bitmap;

import androidx.annotation.Keep;
import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import nl.galtatia.ocr.engine.OCRResult;
import nl.galtatia.ocr.engine.mrz.MRZData;
import nl.galtatia.ocr.engine.mrz.MRZField;

/**
 * Representation of MRZ information that can be found on CNIS.
 */
@Keep
public final class CNISData extends MRZData {

    /**
     * Each triple reads as row, start column and length: the row 0 spans chain 0+2, 2+3, 5+25,
     * 30+3 and 33+3 to end at column 36, and the row 1 spans from column 12 on chain the same way
     * up to 35+1.
     */
    static final MRZField DOCUMENT_CODE = new MRZField( 0, 0, 2);
    static final MRZField ISSUING_COUNTRY = new MRZField( 0, 2, 3);
    static final MRZField LAST_NAME = new MRZField( 0, 5, 25);
    static final MRZField ISSUING_DEPARTMENT = new MRZField( 0, 30, 3);
    static final MRZField ISSUING_OFFICE = new MRZField( 0, 33, 3);
    static final MRZField DATE_OF_ISSUE = new MRZField( 1, 0, 4);
    static final MRZField ISSUING_DEPARTMENT_2 = new MRZField( 1, 4, 3);
    /**
     * Covers row 1 columns 0 to 11, which include the spans of DATE_OF_ISSUE (columns 0 to 3) and
     * ISSUING_DEPARTMENT_2 (columns 4 to 6), so these three fields read overlapping characters
     * rather than separate columns.
     */
    static final MRZField DOCUMENT_NUMBER = new MRZField( 1, 0, 12);
    static final MRZField DOCUMENT_NUMBER_CHECK_DIGIT = new MRZField( 1, 12, 1);
    static final MRZField FIRST_NAME = new MRZField( 1, 13, 14);
    static final MRZField DATE_OF_BIRTH = new MRZField( 1, 27, 6);
    static final MRZField DATE_OF_BIRTH_CHECK_DIGIT = new MRZField( 1, 33, 1);
    static final MRZField GENDER = new MRZField( 1, 34, 1);
    /**
     * The last column of row 1; getCompositeInput stops one column before it, so the digit is
     * never part of its own input.
     */
    static final MRZField COMPOSITE_CHECK_DIGIT = new MRZField( 1, 35, 1);

    /**
     * Create the data based on the result of an OCR scan.
     * @param ocrResult are we basing the data on.
     * @param performAssumptions automatically replace any incorrect or questionable values.
     */
    CNISData( @NonNull final OCRResult ocrResult, boolean performAssumptions ) {
        super( ocrResult, performAssumptions );
    }

    /**
     * The concatenated MRZ data used to calculate the composite check digit.
     * @return the concatenation used as input for the composite check digit.
     */
    @NonNull
    private String getCompositeInput() {
        // Joins all 36 characters of row 0 with the first 35 of row 1, 71 characters in all, so
        // every column except the composite check digit at row 1 column 35 feeds the composite
        // check.
        return new StringBuilder()
                .append( getField( new MRZField( 0, 0, 36 ) ) )
                .append( getField( new MRZField( 1, 0, 35 ) ) )
                .toString();
    }

    @Override
    public boolean assumptionsCorrect() {
        // Only the named fields are tested; the issuing department, second department, issuing
        // office and document number are not. The true flag goes with content fields and false
        // with the three check digits, the same split doAssumptions passes to the interpret
        // methods.
        return isAlpha( getDocumentCode(), true ) &&
               isAlpha( getIssuingCountry(), true ) &&
               isAlpha( getLastName(), true) &&
               isNumeric( getDateOfIssue(), true) &&
               isAlpha( getFirstName(), true) &&
               isNumeric( getDateOfBirth(), true) &&
               isGender( getGender(), true ) &&
               isNumeric( getDocumentNumberCheckDigit(), false ) &&
               isNumeric( getDateOfBirthCheckDigit(), false ) &&
               isNumeric( getCompositeCheckDigit(), false );
    }

    @Override
    protected void doAssumptions() {
        // Each field is read, reinterpreted and written back in place, so the corrected text
        // replaces the scanned one; the document number and both department fields are left as
        // scanned, while the issuing office is reinterpreted as numeric even though
        // assumptionsCorrect does not test it.
        setDocumentCode( interpretAsAlpha( getDocumentCode(), true ) );
        setIssuingCountry( interpretAsAlpha( getIssuingCountry(), true ) );
        setLastName( interpretAsAlpha( getLastName(), true ) );
        setIssuingOffice( interpretAsNumeric( getIssuingOffice(), true ) );
        setDateOfIssue( interpretAsNumeric( getDateOfIssue(), true ) );
        setFirstName( interpretAsAlpha( getFirstName(), true ) );
        setDateOfBirth( interpretAsNumeric( getDateOfBirth(), true ) );
        setGender( interpretAsGender( getGender(), true ) );
        setDocumentNumberCheckDigit( interpretAsNumeric( getDocumentNumberCheckDigit(), false) );
        setDateOfBirthCheckDigit( interpretAsNumeric( getDateOfBirthCheckDigit(), false) );
        setCompositeCheckDigit( interpretAsNumeric( getCompositeCheckDigit(), false ) );
    }

    @NonNull
    public String getCompositeCheckDigit() {
        return getField( COMPOSITE_CHECK_DIGIT );
    }

    @Nullable
    public Bitmap getCompositeCheckDigitBitmap() {
        // Bitmap getters are nullable while the text getters are non-null; both kinds look up the
        // same MRZField position.
        return getBitmapFromField( COMPOSITE_CHECK_DIGIT );
    }

    @NonNull
    public String getDateOfBirth() {
        return getField( DATE_OF_BIRTH );
    }

    @Nullable
    public Bitmap getDateOfBirthBitmap() {
        return getBitmapFromField( DATE_OF_BIRTH );
    }

    @NonNull
    public String getDateOfBirthCheckDigit() {
        return getField( DATE_OF_BIRTH_CHECK_DIGIT );
    }

    @Nullable
    public Bitmap getDateOfBirthCheckDigitBitmap() {
        return getBitmapFromField( DATE_OF_BIRTH_CHECK_DIGIT );
    }

    @NonNull
    public String getDateOfIssue() {
        return getField( DATE_OF_ISSUE );
    }

    @Nullable
    public Bitmap getDateOfIssueBitmap() {
        return getBitmapFromField( DATE_OF_ISSUE );
    }

    @NonNull
    public String getDocumentCode() {
        return getField( DOCUMENT_CODE );
    }

    @Nullable
    public Bitmap getDocumentCodeBitmap() {
        return getBitmapFromField( DOCUMENT_CODE );
    }

    @NonNull
    public String getDocumentNumber() {
        return getField( DOCUMENT_NUMBER );
    }

    @Nullable
    public Bitmap getDocumentNumberBitmap() {
        return getBitmapFromField( DOCUMENT_NUMBER);
    }

    @NonNull
    public String getDocumentNumberCheckDigit() {
        return getField( DOCUMENT_NUMBER_CHECK_DIGIT );
    }

    @Nullable
    public Bitmap getDocumentNumberCheckDigitBitmap() {
        return getBitmapFromField( DOCUMENT_NUMBER_CHECK_DIGIT);
    }

    @NonNull
    public String getFirstName() {
        return getField( FIRST_NAME );
    }

    @Nullable
    public Bitmap getFirstNameBitmap() {
        return getBitmapFromField( FIRST_NAME);
    }

    @NonNull
    public String getGender() {
        return getField( GENDER );
    }

    @Nullable
    public Bitmap getGenderBitmap() {
        return getBitmapFromField( GENDER );
    }

    @NonNull
    public String getIssuingCountry() {
        return getField( ISSUING_COUNTRY );
    }

    @Nullable
    public Bitmap getIssuingCountryBitmap() {
        return getBitmapFromField( ISSUING_COUNTRY );
    }

    @NonNull
    public String getIssuingDepartment() {
        return getField( ISSUING_DEPARTMENT );
    }

    @NonNull
    public String getIssuingDepartment2() {
        return getField( ISSUING_DEPARTMENT_2);
    }

    @Nullable
    public Bitmap getIssuingDepartment2Bitmap() {
        return getBitmapFromField( ISSUING_DEPARTMENT_2);
    }

    @Nullable
    public Bitmap getIssuingDepartmentBitmap() {
        return getBitmapFromField( ISSUING_DEPARTMENT);
    }

    @NonNull
    public String getIssuingOffice() {
        return getField( ISSUING_OFFICE );
    }

    @Nullable
    public Bitmap getIssuingOfficeBitmap() {
        return getBitmapFromField( ISSUING_OFFICE);
    }

    @NonNull
    public String getLastName() {
        return getField( LAST_NAME );
    }

    @Nullable
    public Bitmap getLastNameBitmap() {
        return getBitmapFromField( LAST_NAME);
    }

    public boolean isCompositeCheckDigitCorrect() {
        // The digit at row 1 column 35 is checked against the 71-character concatenation from
        // getCompositeInput, so a misread in any other column of either row can turn this false.
        return isCorrectCheckDigit( getCompositeInput(), getCompositeCheckDigit() );
    }

    public boolean isCompositeCheckDigitScoreHigh() {
        // Score checks pass only the field position to MRZData.isScoreHigh, so no check-digit
        // result enters that decision.
        return isScoreHigh( COMPOSITE_CHECK_DIGIT );
    }

    public boolean isDateOfBirthCheckDigitCorrect() {
        // The six date-of-birth characters at row 1 columns 27 to 32 are checked against the
        // single digit at column 33.
        return isCorrectCheckDigit( getDateOfBirth(), getDateOfBirthCheckDigit() );
    }

    public boolean isDateOfBirthCheckDigitScoreHigh() {
        return isScoreHigh( DATE_OF_BIRTH_CHECK_DIGIT );
    }

    public boolean isDateOfBirthScoreHigh() {
        return isScoreHigh( DATE_OF_BIRTH );
    }

    public boolean isDateOfIssueScoreHigh() {
        return isScoreHigh( DATE_OF_ISSUE );
    }

    public boolean isDocumentCodeScoreHigh() {
        return isScoreHigh( DOCUMENT_CODE );
    }

    public boolean isDocumentNumberCheckDigitCorrect() {
        // The twelve document-number characters at row 1 columns 0 to 11 are checked against the
        // digit at column 12.
        return isCorrectCheckDigit( getDocumentNumber(), getDocumentNumberCheckDigit() );
    }

    public boolean isDocumentNumberCheckDigitScoreHigh() {
        return isScoreHigh( DOCUMENT_NUMBER_CHECK_DIGIT );
    }

    public boolean isDocumentNumberScoreHigh() {
        return isScoreHigh( DOCUMENT_NUMBER );
    }

    public boolean isFirstNameScoreHigh() {
        return isScoreHigh( FIRST_NAME );
    }

    public boolean isGenderScoreHigh() {
        return isScoreHigh( GENDER );
    }

    public boolean isIssuingCountryScoreHigh() {
        return isScoreHigh( ISSUING_COUNTRY );
    }

    public boolean isIssuingDepartment2ScoreHigh() {
        return isScoreHigh( ISSUING_DEPARTMENT_2 );
    }

    public boolean isIssuingDepartmentScoreHigh() {
        return isScoreHigh( ISSUING_DEPARTMENT );
    }

    public boolean isIssuingOfficeScoreHigh() {
        return isScoreHigh( ISSUING_OFFICE);
    }

    public boolean isLastNameScoreHigh() {
        return isScoreHigh( LAST_NAME );
    }

    @Override
    public boolean merge( @Nullable final MRZData other ) {
        // Only another CNISData can be merged; for any other type or for null the instanceof test
        // fails, false is returned and nothing changes.
        if ( !( other instanceof CNISData ) ) {
            return false;
        }
        // updated reports that any field was taken over; updatedInternally marks only the
        // composite digit, document number and date of birth, after which the whole OCR result is
        // replaced below.
        boolean updated = false;
        boolean updatedInternally = false;
        final CNISData otherCNISData = (CNISData)other;

        // Every comparison passes both objects' composite check results, which are recomputed from
        // the current fields on each call; since this block runs first and may take over the
        // composite digit, every later comparison sees this object's composite result after that
        // change.
        if ( isNewFieldResultBetter( otherCNISData, COMPOSITE_CHECK_DIGIT,
                isCompositeCheckDigitCorrect(), otherCNISData.isCompositeCheckDigitCorrect() ) ) {
            setCompositeCheckDigit( otherCNISData.getCompositeCheckDigit() );
            setScores( otherCNISData.getScores( COMPOSITE_CHECK_DIGIT ), COMPOSITE_CHECK_DIGIT );
            updated = true;
            updatedInternally = true;
        }

        // Single-field blocks like this one move only the value and its scores and leave
        // updatedInternally untouched, so on their own they keep this object's OCR result.
        if ( isNewFieldResultBetter( otherCNISData, DOCUMENT_CODE,
                isCompositeCheckDigitCorrect(), otherCNISData.isCompositeCheckDigitCorrect() ) ) {
            setDocumentCode( otherCNISData.getDocumentCode() );
            setScores( otherCNISData.getScores( DOCUMENT_CODE ), DOCUMENT_CODE );
            updated = true;
        }

        if ( isNewFieldResultBetter( otherCNISData, ISSUING_COUNTRY,
                isCompositeCheckDigitCorrect(), otherCNISData.isCompositeCheckDigitCorrect() ) ) {
            setIssuingCountry( otherCNISData.getIssuingCountry() );
            setScores( otherCNISData.getScores( ISSUING_COUNTRY ), ISSUING_COUNTRY );
            updated = true;
        }

        if ( isNewFieldResultBetter( otherCNISData, ISSUING_DEPARTMENT,
                isCompositeCheckDigitCorrect(), otherCNISData.isCompositeCheckDigitCorrect() ) ) {
            setIssuingDepartment( otherCNISData.getIssuingDepartment() );
            setScores( otherCNISData.getScores( ISSUING_DEPARTMENT ), ISSUING_DEPARTMENT );
            updated = true;
        }

        if ( isNewFieldResultBetter( otherCNISData, ISSUING_DEPARTMENT_2,
                isCompositeCheckDigitCorrect(), otherCNISData.isCompositeCheckDigitCorrect() ) ) {
            setIssuingDepartment2( otherCNISData.getIssuingDepartment2() );
            setScores( otherCNISData.getScores( ISSUING_DEPARTMENT_2), ISSUING_DEPARTMENT_2 );
            updated = true;
        }

        if ( isNewFieldResultBetter( otherCNISData, ISSUING_OFFICE,
                isCompositeCheckDigitCorrect(), otherCNISData.isCompositeCheckDigitCorrect() ) ) {
            setIssuingOffice( otherCNISData.getIssuingOffice() );
            setScores( otherCNISData.getScores( ISSUING_OFFICE ), ISSUING_OFFICE );
            updated = true;
        }

        if ( isNewFieldResultBetter( otherCNISData, DATE_OF_ISSUE,
                isCompositeCheckDigitCorrect(), otherCNISData.isCompositeCheckDigitCorrect() ) ) {
            setDateOfIssue( otherCNISData.getDateOfIssue() );
            setScores( otherCNISData.getScores( DATE_OF_ISSUE ), DATE_OF_ISSUE );
            updated = true;
        }

        // The document number and its check digit are judged together by the overload that takes
        // both fields, and are taken over as a pair with both score sets, so value and check digit
        // come from the same scan.
        if ( isNewFieldResultBetter( otherCNISData, DOCUMENT_NUMBER,
                DOCUMENT_NUMBER_CHECK_DIGIT, isCompositeCheckDigitCorrect(), otherCNISData.isCompositeCheckDigitCorrect() ) ) {
            setDocumentNumber( otherCNISData.getDocumentNumber() );
            setScores( otherCNISData.getScores( DOCUMENT_NUMBER ), DOCUMENT_NUMBER );
            setDocumentNumberCheckDigit( otherCNISData.getDocumentNumberCheckDigit() );
            setScores( otherCNISData.getScores( DOCUMENT_NUMBER_CHECK_DIGIT ), DOCUMENT_NUMBER_CHECK_DIGIT );
            updated = true;
            updatedInternally = true;
        }

        // Same pairing for the date of birth and its check digit, moved together with both score
        // sets.
        if ( isNewFieldResultBetter( otherCNISData, DATE_OF_BIRTH, DATE_OF_BIRTH_CHECK_DIGIT,
                isCompositeCheckDigitCorrect(), otherCNISData.isCompositeCheckDigitCorrect() ) ) {
            setDateOfBirth( otherCNISData.getDateOfBirth() );
            setScores( otherCNISData.getScores( DATE_OF_BIRTH), DATE_OF_BIRTH );
            setDateOfBirthCheckDigit( otherCNISData.getDateOfBirthCheckDigit() );
            setScores( otherCNISData.getScores( DATE_OF_BIRTH_CHECK_DIGIT ), DATE_OF_BIRTH_CHECK_DIGIT );
            updated = true;
            updatedInternally = true;
        }

        // Gender and both names are compared last, after the composite digit, document number and
        // date of birth may already have changed the composite result they are judged with.
        if ( isNewFieldResultBetter( otherCNISData, GENDER,
                isCompositeCheckDigitCorrect(), otherCNISData.isCompositeCheckDigitCorrect() ) ) {
            setGender( otherCNISData.getGender() );
            setScores( otherCNISData.getScores( GENDER ), GENDER );
            updated = true;
        }

        if ( isNewFieldResultBetter( otherCNISData, FIRST_NAME,
                isCompositeCheckDigitCorrect(), otherCNISData.isCompositeCheckDigitCorrect() ) ) {
            setFirstName( otherCNISData.getFirstName() );
            setScores( otherCNISData.getScores( FIRST_NAME), FIRST_NAME );
            updated = true;
        }

        if ( isNewFieldResultBetter( otherCNISData, LAST_NAME,
                isCompositeCheckDigitCorrect(), otherCNISData.isCompositeCheckDigitCorrect() ) ) {
            setLastName( otherCNISData.getLastName() );
            setScores( otherCNISData.getScores( LAST_NAME), LAST_NAME );
            updated = true;
        }

        // When the composite check digit, document number or date of birth were taken over,
        // take over the other's OCR result as well.
        if ( updatedInternally ) {
            OCRResult otherOcrResult = other.getOCRResult();
            // The constructor receives the other's lines, scores, positioned characters, binary
            // bitmap and VIZ image, giving this object its own OCRResult instance around those
            // parts.
            ocrResult = new OCRResult(
                    otherOcrResult.getLines(),
                    otherOcrResult.getScores(),
                    otherOcrResult.getPositionedCharacters(),
                    otherOcrResult.getBinaryBitmap(),
                    otherOcrResult.getVIZImage()
            );
        }

        // True when at least one field was taken over, even if only fields that leave the OCR
        // result in place were changed.
        return updated;
    }

    /**
     * Each setter writes through setField at the field's fixed position and leaves scores
     * untouched, which is why merge calls setScores separately after every set.
     */
    public void setCompositeCheckDigit( @NonNull String compositeCheckDigit ) {
        setField( compositeCheckDigit, COMPOSITE_CHECK_DIGIT );
    }

    public void setDateOfBirth( @NonNull String dateOfBirth ) {
        setField( dateOfBirth, DATE_OF_BIRTH );
    }

    public void setDateOfBirthCheckDigit( @NonNull String dateOfBirthCheckDigit ) {
        setField( dateOfBirthCheckDigit, DATE_OF_BIRTH_CHECK_DIGIT );
    }

    public void setDateOfIssue( @NonNull String dateOfIssue ) {
        setField( dateOfIssue, DATE_OF_ISSUE );
    }

    public void setDocumentCode( @NonNull String documentCode ) {
        setField( documentCode, DOCUMENT_CODE );
    }

    public void setDocumentNumber( @NonNull String documentNumber ) {
        setField( documentNumber, DOCUMENT_NUMBER );
    }

    public void setDocumentNumberCheckDigit( @NonNull String documentNumberCheckDigit ) {
        setField( documentNumberCheckDigit, DOCUMENT_NUMBER_CHECK_DIGIT );
    }

    public void setFirstName( @NonNull String firstName ) {
        // The first and last name setters pass an extra true flag to setField, unlike every other
        // setter in this class.
        setField( firstName, FIRST_NAME, true );
    }

    public void setGender( @NonNull String gender ) {
        setField( gender, GENDER );
    }

    public void setIssuingCountry( @NonNull String issuingCountry ) {
        setField( issuingCountry, ISSUING_COUNTRY );
    }

    public void setIssuingDepartment( @NonNull String issuingDepartment ) {
        setField( issuingDepartment, ISSUING_DEPARTMENT );
    }

    public void setIssuingDepartment2( @NonNull String issuingDepartment2 ) {
        setField( issuingDepartment2, ISSUING_DEPARTMENT_2);
    }

    public void setIssuingOffice( @NonNull String issuingOffice ) {
        setField( issuingOffice, ISSUING_OFFICE );
    }

    public void setLastName( @NonNull String lastName ) {
        setField( lastName, LAST_NAME, true );
    }
}
