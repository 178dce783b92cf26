/*
 * Holds the logic shared by the concrete machine-readable-zone layouts, which supply field
 * positions as MRZField values and implement the abstract getters and setters. doAssumptions
 * coerces each recognised field into its expected character class, and assumptionsCorrect checks
 * those same fields. A document number longer than its main field spills into an additional field,
 * and the check-digit slot then holds '<'. The parse, score, set and bitmap helpers all decode
 * that layout the same way: they find the last non-filler character before the trailing '<' run,
 * which is the real check digit. Name helpers split the name field on a "<<" separator into last
 * name (part 0) and first name (part 1).
 */
package nl.galtatia.ocr.engine.mrz.icao;

import android.content.res.Resources;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;

import androidx.annotation.IntRange;
import androidx.annotation.Keep;
import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import nl.galtatia.ocr.engine.OCRResult;
import nl.galtatia.ocr.engine.mrz.MRZData;
import nl.galtatia.ocr.engine.mrz.MRZField;

@Keep
public abstract class TDData extends MRZData {

    /**
     * The constructor is package-private, so only subclasses in this package can be instantiated.
     */
    TDData(OCRResult ocrResult, boolean performAssumptions) {
        super(ocrResult, performAssumptions);
    }

    @Override
    public boolean assumptionsCorrect() {
        // The nine fields and their boolean flags match those passed to the interpretAs calls in
        // doAssumptions, so a change to one method needs the same change in the other; the birth
        // and expiry check digits use false while the document-number check digit uses true.
        return isNumeric(getDateOfBirth(), true) && isNumeric(getDateOfExpiry(), true) && isGender(getGender(), true) && isAlpha(getIssuingCountry(), true) && isAlpha(getNationality(), true) && isAlpha(getName(), true) && isNumeric(getDocumentNumberCheckDigit(), true) && isNumeric(getDateOfBirthCheckDigit(), false) && isNumeric(getDateOfExpiryCheckDigit(), false);
    }

    @Override
    protected void doAssumptions() {
        // Each corrected value is written back through the subclass setter, so it lands in the
        // same field positions it was read from.
        setDateOfBirth(interpretAsNumeric(getDateOfBirth(), true));
        setDateOfExpiry(interpretAsNumeric(getDateOfExpiry(), true));
        setGender(interpretAsGender(getGender(), true));
        setIssuingCountry(interpretAsAlpha(getIssuingCountry(), true));
        setNationality(interpretAsAlpha(getNationality(), true));
        setName(interpretAsAlpha(getName(), true));
        setDocumentNumberCheckDigit(interpretAsNumeric(getDocumentNumberCheckDigit(), true));
        setDateOfBirthCheckDigit(interpretAsNumeric(getDateOfBirthCheckDigit(), false));
        setDateOfExpiryCheckDigit(interpretAsNumeric(getDateOfExpiryCheckDigit(), false));
    }

    /**
     * When the check-digit field is "<", the number has overflowed, and the check digit is scored
     * as the single character at truncatePos of the given number field. Otherwise the dedicated
     * check-digit field is scored.
     */
    protected boolean documentNumberCheckDigitScoreHigh(@NonNull MRZField documentNumberCheckDigit, @NonNull MRZField documentNumber) {
        String documentNumberCheckDigitField = getField(documentNumberCheckDigit);
        String documentNumberField = getField(documentNumber);
        // For "7890<<<<" the last '<' is at 7, so the scan starts at 6 and walks back over '<' to
        // 3, the final '0'; a field with no '<' gives -2 and falls through to the non-overflow
        // branch.
        int truncatePos = documentNumberField.lastIndexOf("<") - 1;
        while (truncatePos > -1 && documentNumberField.charAt(truncatePos) == '<') {
            truncatePos--;
        }
        if (documentNumberCheckDigitField.equals("<") && truncatePos > -1) {
            return isScoreHigh(new MRZField(documentNumber.getLine(), documentNumber.getOffset() + truncatePos, 1));
        } else {
            return isScoreHigh(documentNumberCheckDigit);
        }
    }

    /**
     * In the overflow case the main field and the first truncatePos characters of the additional
     * field must both score high, leaving out the check digit that sits at truncatePos.
     */
    protected boolean documentNumberScoreHigh(@NonNull MRZField documentNumber, @NonNull MRZField documentNumberCheckDigit, @NonNull MRZField additionalDocumentNumber) {
        String documentNumberCheckDigitField = getField(documentNumberCheckDigit);
        String documentNumberField = getField(additionalDocumentNumber);
        int truncatePos = documentNumberField.lastIndexOf("<") - 1;
        while (truncatePos > -1 && documentNumberField.charAt(truncatePos) == '<') {
            truncatePos--;
        }
        if (documentNumberCheckDigitField.equals("<") && truncatePos > -1) {
            return isScoreHigh(documentNumber) && isScoreHigh(new MRZField(additionalDocumentNumber.getLine(), additionalDocumentNumber.getOffset(), truncatePos));
        } else {
            return isScoreHigh(documentNumber);
        }
    }

    public abstract String getName();

    public abstract void setName(String name);

    public abstract void setLastName(String lastName);

    public abstract void setFirstName(String firstName);

    @NonNull
    public abstract String getDocumentNumber();

    @Nullable
    public abstract Bitmap getDocumentNumberBitmap();

    @NonNull
    public abstract String getDocumentNumberCheckDigit();

    @Nullable
    public abstract Bitmap getDocumentNumberCheckDigitBitmap();

    public abstract boolean isDocumentNumberScoreHigh();

    public abstract boolean isDocumentNumberCheckDigitCorrect();

    public abstract boolean isDocumentNumberCheckDigitScoreHigh();

    abstract void setDocumentNumber(String documentNumber);

    /**
     * If the number is longer than the main field, it is split: the first getLength() characters
     * go into the main field, the rest plus the check digit go into the additional field, and the
     * check-digit slot gets '<'. With a main length of 9, "ABC1234567890" and check digit "5", the
     * main field gets "ABC123456" and the additional field gets "78905".
     */
    protected void setDocumentNumberAndCheckDigit(@NonNull MRZField documentNumberField, @NonNull MRZField documentNumberCheckDigitField, @NonNull MRZField additionalDocumentNumberField, @NonNull String documentNumber, @NonNull String documentNumberCheckDigit) {
        if (documentNumber.length() > documentNumberField.getLength()) {
            setField(documentNumber.substring(documentNumberField.getLength()) + documentNumberCheckDigit, additionalDocumentNumberField, true);
            setField(documentNumber.substring(0, documentNumberField.getLength()), documentNumberField);
            setField("<", documentNumberCheckDigitField);
        } else {
            // This reads the number as currently stored, before any write, so a previous overflow
            // is cleared from the additional field before the shorter number replaces it; moving
            // this check after the writes would miss the stale extension.
            if (getDocumentNumber().length() > documentNumberField.getLength()) {
                setField("<", additionalDocumentNumberField, true);
            }
            setField(documentNumber, documentNumberField, true);
            setField(documentNumberCheckDigit, documentNumberCheckDigitField);
        }
    }

    abstract void setDocumentNumberCheckDigit(String documentNumberCheckDigit);

    @Nullable
    protected Bitmap getExtendedDocumentNumberBitmap(@NonNull MRZField documentNumberField, @NonNull MRZField additionalDocumentNumberField) {
        // The extension length is the full number length minus the main field length, for example
        // 13 - 9 = 4 characters at the start of the additional field.
        MRZField extendedDocumentNumberField = new MRZField(additionalDocumentNumberField.getLine(), additionalDocumentNumberField.getOffset(), getDocumentNumber().length() - documentNumberField.getLength());
        Bitmap documentNumberBitmap = getBitmapFromField(documentNumberField);
        Bitmap extendedBitmap = getBitmapFromField(extendedDocumentNumberField);
        if (documentNumberBitmap == null || extendedBitmap == null) {
            return null;
        }
        // Three density-independent pixels converted with the system display density, so a density
        // of 2.0 gives a 6-pixel gap between the two crops.
        int spacing = Math.round(3f * Resources.getSystem().getDisplayMetrics().density);
        // The combined image is as wide as both crops plus the gap and as tall as the taller crop;
        // each crop is centred vertically on a white background.
        Bitmap bitmap = Bitmap.createBitmap(documentNumberBitmap.getWidth() + extendedBitmap.getWidth() + spacing, Math.max(documentNumberBitmap.getHeight(), extendedBitmap.getHeight()), documentNumberBitmap.getConfig());
        Canvas canvas = new Canvas(bitmap);
        canvas.drawColor(Color.WHITE);
        canvas.drawBitmap(documentNumberBitmap, 0f, Math.round(bitmap.getHeight() / 2f - documentNumberBitmap.getHeight() / 2f), null);
        canvas.drawBitmap(extendedBitmap, documentNumberBitmap.getWidth() + spacing, Math.round(bitmap.getHeight() / 2f - extendedBitmap.getHeight() / 2f), null);
        return bitmap;
    }

    @Nullable
    protected Bitmap getExtendedDocumentNumberCheckDigitBitmap(@NonNull MRZField documentNumberField, @NonNull MRZField documentNumberCheckDigitField, @NonNull MRZField additionalDocumentNumberField) {
        // The check digit directly follows the extension in the additional field, so with a
        // 13-character number and a main length of 9 it starts 4 characters into that field.
        MRZField shiftedCheckDigitField = new MRZField(additionalDocumentNumberField.getLine(), additionalDocumentNumberField.getOffset() + getDocumentNumber().length() - documentNumberField.getLength(), documentNumberCheckDigitField.getLength());
        return getBitmapFromField(shiftedCheckDigitField);
    }

    @NonNull
    public abstract String getDateOfBirth();

    @Nullable
    public abstract Bitmap getDateOfBirthBitmap();

    @NonNull
    public abstract String getDateOfBirthCheckDigit();

    @Nullable
    public abstract Bitmap getDateOfBirthCheckDigitBitmap();

    public abstract boolean isDateOfBirthScoreHigh();

    public abstract boolean isDateOfBirthCheckDigitCorrect();

    public abstract boolean isDateOfBirthCheckDigitScoreHigh();

    public abstract void setDateOfBirth(String dateOfBirth);

    public abstract void setDateOfBirthCheckDigit(String dateOfBirthCheckDigit);

    @NonNull
    public abstract String getDateOfExpiry();

    @Nullable
    public abstract Bitmap getDateOfExpiryBitmap();

    @NonNull
    public abstract String getDateOfExpiryCheckDigit();

    @Nullable
    public abstract Bitmap getDateOfExpiryCheckDigitBitmap();

    public abstract boolean isDateOfExpiryScoreHigh();

    public abstract boolean isDateOfExpiryCheckDigitCorrect();

    public abstract boolean isDateOfExpiryCheckDigitScoreHigh();

    public abstract void setDateOfExpiry(String dateOfExpiry);

    public abstract void setDateOfExpiryCheckDigit(String dateOfExpiryCheckDigit);

    @NonNull
    public abstract String getGender();

    @Nullable
    public abstract Bitmap getGenderBitmap();

    public abstract boolean isGenderScoreHigh();

    public abstract void setGender(String gender);

    @NonNull
    public abstract String getIssuingCountry();

    @Nullable
    public abstract Bitmap getIssuingCountryBitmap();

    public abstract boolean isIssuingCountryScoreHigh();

    public abstract void setIssuingCountry(String issuingCountry);

    @NonNull
    public abstract String getNationality();

    @Nullable
    public abstract Bitmap getNationalityBitmap();

    public abstract boolean isNationalityScoreHigh();

    public abstract void setNationality(String nationality);

    @NonNull
    public abstract String getOptionalData();

    @Nullable
    public abstract Bitmap getOptionalDataBitmap();

    public abstract boolean isOptionalDataScoreHigh();

    public abstract void setOptionalData(String optionalData);

    /**
     * Returns part i of a name line, with '<' turned into spaces and trimmed. "SMITH<<JOHN<<<<"
     * gives "SMITH" for 0 and "JOHN" for 1. A line with no separator gives "" for part 1.
     */
    @NonNull
    protected String getName(@NonNull String nameLine, @IntRange(from = 0, to = 1) int i) {
        // Both sides of the "<<" need word boundaries, so filler runs after a word and a leading
        // "<<" do not split the line; "SMITH<<JOHN<<PAUL" still yields three parts.
        String[] namesArray = nameLine.split("\\b[<]{2}\\b");
        if (namesArray.length == 0) {
            return "";
        }
        String selectedName;
        // A leading "<<" means there is no last name: part 0 is "", and part 1 comes from array
        // index 0, so "<<JOHN" gives "JOHN".
        if (namesArray[0].startsWith("<<")) {
            if (i == 0) {
                return "";
            }
            selectedName = namesArray[i - 1];
        } else {
            if (namesArray.length == 1 && i > 0) {
                return "";
            } else if (i < 0 || namesArray.length <= i) {
                return nameLine;
            } else {
                selectedName = namesArray[i];
            }
        }
        return selectedName.replace("<", " ").trim();
    }

    @NonNull
    protected String toName(@NonNull String firstName, @NonNull String lastName) {
        return lastName.replaceAll(" ", "<") + "<<" + firstName.replaceAll(" ", "<");
    }

    @NonNull
    protected String parseDocumentNumber(@NonNull MRZField documentNumberField, @NonNull MRZField documentNumberCheckDigitField, @NonNull MRZField additionalDocumentNumberField) {
        String documentNumberFieldText = getField(documentNumberField);
        String documentNumberCheckDigitFieldText = getField(documentNumberCheckDigitField);
        String additionalDocumentNumberFieldText = getField(additionalDocumentNumberField);
        int truncatePos = additionalDocumentNumberFieldText.lastIndexOf("<") - 1;
        while (truncatePos > -1 && additionalDocumentNumberFieldText.charAt(truncatePos) == '<') {
            truncatePos--;
        }
        if (documentNumberCheckDigitFieldText.equals("<") && truncatePos > -1) {
            return documentNumberFieldText + additionalDocumentNumberFieldText.substring(0, truncatePos);
        } else {
            return documentNumberFieldText;
        }
    }

    /**
     * The second argument is the field that holds the overflow; in the overflow case the digit is
     * taken from its truncatePos, otherwise the check-digit field text is returned as is.
     */
    protected String parseDocumentNumberCheckDigit(@NonNull MRZField documentNumberCheckDigitField, @NonNull MRZField documentNumberField) {
        String documentNumberCheckDigitFieldText = getField(documentNumberCheckDigitField);
        String documentNumberFieldText = getField(documentNumberField);
        int truncatePos = documentNumberFieldText.lastIndexOf("<") - 1;
        while (truncatePos > -1 && documentNumberFieldText.charAt(truncatePos) == '<') {
            truncatePos--;
        }
        if (documentNumberCheckDigitFieldText.equals("<") && truncatePos > -1) {
            return documentNumberFieldText.substring(truncatePos, truncatePos + 1);
        } else {
            return documentNumberCheckDigitFieldText;
        }
    }

    @Deprecated
    @Nullable
    protected abstract String getCompositeInput();

    @Deprecated
    @Nullable
    public abstract String getCompositeCheckDigit();

    @Deprecated
    @Nullable
    public abstract Bitmap getCompositeCheckDigitBitmap();

    @Deprecated
    public abstract boolean isCompositeCheckDigitCorrect();

    @Deprecated
    public abstract boolean isCompositeCheckDigitScoreHigh();

    @NonNull
    public abstract String getDocumentCode();

    @Nullable
    public abstract Bitmap getDocumentCodeBitmap();

    public abstract boolean isDocumentCodeScoreHigh();

    public abstract void setDocumentCode(String documentCode);

    @NonNull
    public abstract String getFirstName();

    @Nullable
    public abstract Bitmap getFirstNameBitmap();

    public abstract boolean isFirstNameScoreHigh();

    @NonNull
    public abstract String getLastName();

    @Nullable
    public abstract Bitmap getLastNameBitmap();

    public abstract boolean isLastNameScoreHigh();

    public abstract boolean isNameScoreHigh();

    @Nullable
    abstract public Bitmap getNameBitmap();

    /**
     * This follows the same branches as getName(String, int), but returns a crop of the name field
     * for the chosen part instead of its text.
     */
    @Nullable
    protected Bitmap getNameBitmap(@IntRange(from = 0, to = 1) int i, @NonNull MRZField nameField) {
        String[] namesArray = getName().split("\\b[<]{2}\\b");
        if (namesArray.length == 0) {
            // Empty parts get a 1-pixel-wide placeholder with the full name bitmap's height, so
            // callers still receive a bitmap when the full name crop is available.
            return createEmptyNameBitmap();
        }
        if (namesArray[0].startsWith("<<")) {
            if (i == 0) {
                return createEmptyNameBitmap();
            } else {
                String name = namesArray[i - 1];
                // The crop length uses the trimmed part, so trailing filler is left out of the
                // image.
                int length = name.replace("<", " ").trim().length();
                if (length == 0) {
                    return createEmptyNameBitmap();
                } else {
                    // Offset 2 skips the leading "<<" that marks a missing last name.
                    int offset = 2;
                    MRZField subNameField = new MRZField(nameField.getLine(), nameField.getOffset() + offset, length);
                    return getBitmapFromField(subNameField);
                }
            }
        } else {
            if (namesArray.length == 1 && i > 0) {
                return createEmptyNameBitmap();
            } else if (i < 0 || namesArray.length <= i) {
                return getNameBitmap();
            } else {
                // Get the subname at index i, but make sure the end spaces are trimmed.
                int length = namesArray[i].replace("<", " ").trim().length();
                if (i == 0) {
                    MRZField subNameField = new MRZField(nameField.getLine(), nameField.getOffset(), length);
                    return getBitmapFromField(subNameField);
                } else if (i > 0) {
                    // The offset uses the untrimmed first part plus the two separator characters,
                    // so for "SMITH<<JOHN" the first-name crop starts 7 characters in and is 4
                    // long.
                    int offset = namesArray[0].length() + 2;
                    MRZField subNameField = new MRZField(nameField.getLine(), nameField.getOffset() + offset, length);
                    return getBitmapFromField(subNameField);
                } else {
                    return getNameBitmap();
                }
            }
        }
    }

    @Nullable
    private Bitmap createEmptyNameBitmap() {
        // With no full name crop there is no height to copy, so the placeholder is also null.
        Bitmap nameBitmap = getNameBitmap();
        if (nameBitmap == null) {
            return null;
        }
        // A new ARGB_8888 bitmap starts with all pixels zero, so the placeholder is transparent.
        return Bitmap.createBitmap(1, nameBitmap.getHeight(), Bitmap.Config.ARGB_8888);
    }

    /**
     * The offset is computed on the raw field text: part 1 starts two characters after the first
     * "<<", so "SMITH<<JOHN<<<" scores 4 characters from offset 7, and a leading "<<" gives offset
     * 2.
     */
    protected boolean isNameScoreHigh(@NonNull MRZField nameField, @IntRange(from = 0, to = 1) int i) {
        String nameFieldText = getField(nameField);
        int nameLength = getName(nameFieldText, i).length();
        int offset;
        if (i == 0) {
            offset = 0;
        } else {
            offset = nameFieldText.indexOf("<<") + 2;
        }
        // A part that would run past the recognised line width counts as not high, so no field is
        // built beyond the line.
        if (nameField.getOffset() + offset + nameLength > ocrResult.getLineWidth()) {
            return false;
        }
        return isScoreHigh(new MRZField(nameField.getLine(), nameField.getOffset() + offset, nameLength));
    }

}
