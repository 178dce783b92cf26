package nl.galtatia.ocr.engine.mrz;

import android.graphics.Bitmap;

import androidx.annotation.Keep;
import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import java.io.Serializable;
import java.util.Arrays;

import nl.galtatia.ocr.engine.OCRResult;

/**
 * Base of all typed MRZ results. It keeps its own copy of the MRZ lines and of the scores per
 * character, taken from the {@link OCRResult} it was created from; the setters of the subclasses
 * write into that copy, so {@link #getLines()} and {@link #toString()} give the corrected text
 * while the OCR result stays as it was read.
 */
@Keep
public abstract class MRZData implements Serializable {

    /**
     * ICAO 9303 check digit weights, repeated over the input.
     */
    private static final int[] CHECK_DIGIT_WEIGHTS = {7, 3, 1};

    /**
     * OCR-B look-alikes: a letter at index i of LOOK_ALIKE_LETTERS is often read for the digit at
     * the same index of LOOK_ALIKE_DIGITS, and the other way round.
     */
    private static final String LOOK_ALIKE_LETTERS = "OQDUILJZASGTB";
    private static final String LOOK_ALIKE_DIGITS = "0000111245678";
    /**
     * Letters often read for 'M' and for 'F'.
     */
    private static final String LOOK_ALIKE_MALE = "NHW";
    private static final String LOOK_ALIKE_FEMALE = "EP";

    /**
     * The OCR result the data was read from. Subclasses replace it in merge when they take fields
     * covered by a check digit from another read, so the bitmaps follow that read.
     */
    protected OCRResult ocrResult;

    private final char[][] lines;
    private final float[][] scores;

    /**
     * @param ocrResult          the OCR result to read the fields from.
     * @param performAssumptions automatically replace any incorrect or questionable values. If
     *                           false, none of the values are touched.
     */
    protected MRZData(@NonNull OCRResult ocrResult, boolean performAssumptions) {
        this.ocrResult = ocrResult;
        String[] ocrLines = ocrResult.getLines();
        float[][] ocrScores = ocrResult.getScores();
        lines = new char[ocrLines.length][];
        scores = new float[ocrScores.length][];
        for (int i = 0; i < ocrLines.length; i++) {
            lines[i] = ocrLines[i].toCharArray();
            scores[i] = ocrScores[i].clone();
        }
        if (performAssumptions) {
            doAssumptions();
        }
    }

    /**
     * @return true when every field holds the kind of characters it should (digits in dates and
     * check digits, letters in names and country codes, and so on).
     */
    public abstract boolean assumptionsCorrect();

    /**
     * Replaces look-alike characters in every field by the kind of character the field should
     * hold, so that {@link #assumptionsCorrect()} holds where it can.
     */
    protected abstract void doAssumptions();

    /**
     * Takes every field that is better in other over into this object.
     *
     * @param other the data to merge into this one; only data of the same type is merged.
     * @return true when any field was taken from other.
     */
    public abstract boolean merge(@Nullable MRZData other);

    /**
     * @return the OCR result this data currently refers to.
     */
    @NonNull
    public OCRResult getOCRResult() {
        return ocrResult;
    }

    /**
     * @return the (corrected) MRZ lines.
     */
    @NonNull
    public String[] getLines() {
        String[] result = new String[lines.length];
        for (int i = 0; i < lines.length; i++) {
            result[i] = new String(lines[i]);
        }
        return result;
    }

    /**
     * @return the binary bitmap of the MRZ, or null if there is none.
     */
    @Nullable
    public Bitmap getBitmap() {
        return ocrResult.getBinaryBitmap();
    }

    /**
     * @return the image of the Visual Inspection Zone, or null if there is none.
     */
    @Nullable
    public Bitmap getVIZImage() {
        return ocrResult.getVIZImage();
    }

    /**
     * @return the (corrected) MRZ lines separated by "\n", without a trailing newline.
     */
    @NonNull
    @Override
    public String toString() {
        StringBuilder result = new StringBuilder();
        for (int i = 0; i < lines.length; i++) {
            if (i > 0) {
                result.append("\n");
            }
            result.append(lines[i]);
        }
        return result.toString();
    }

    private boolean isInRange(@NonNull MRZField field) {
        return field.getLine() >= 0 && field.getLine() < lines.length && field.getOffset() >= 0
                && field.getLength() >= 0 && field.getOffset() + field.getLength() <= lines[field.getLine()].length;
    }

    /**
     * @return the text of the field, or empty String if not found.
     */
    @NonNull
    protected String getField(@NonNull MRZField field) {
        if (!isInRange(field)) {
            return "";
        }
        return new String(lines[field.getLine()], field.getOffset(), field.getLength());
    }

    /**
     * Writes value into the field. Characters beyond the field length are dropped.
     */
    protected void setField(@NonNull String value, @NonNull MRZField field) {
        setField(value, field, false);
    }

    /**
     * Writes value into the field. Characters beyond the field length are dropped; with pad, the
     * rest of the field is filled with '<', otherwise it keeps its characters.
     */
    protected void setField(@NonNull String value, @NonNull MRZField field, boolean pad) {
        if (!isInRange(field)) {
            return;
        }
        char[] line = lines[field.getLine()];
        for (int i = 0; i < field.getLength(); i++) {
            if (i < value.length()) {
                line[field.getOffset() + i] = value.charAt(i);
            } else if (pad) {
                line[field.getOffset() + i] = '<';
            }
        }
    }

    /**
     * @return a copy of the scores of the field, empty if not found.
     */
    @NonNull
    protected float[] getScores(@NonNull MRZField field) {
        if (!isInRange(field)) {
            return new float[0];
        }
        return Arrays.copyOfRange(scores[field.getLine()], field.getOffset(), field.getOffset() + field.getLength());
    }

    protected void setScores(@NonNull float[] fieldScores, @NonNull MRZField field) {
        if (!isInRange(field)) {
            return;
        }
        System.arraycopy(fieldScores, 0, scores[field.getLine()], field.getOffset(), Math.min(fieldScores.length, field.getLength()));
    }

    /**
     * @return the part of the binary bitmap showing the field, or null if it is not available.
     */
    @Nullable
    protected Bitmap getBitmapFromField(@NonNull MRZField field) {
        try {
            return ocrResult.getBitmapRange(field.getOffset(), field.getLine(), field.getLength(), 1);
        } catch (IllegalArgumentException | IllegalStateException e) {
            return null;
        }
    }

    /**
     * @return true iff every character of the field scored at least
     * {@link OCRResult#DEFAULT_MIN_HIGH_SCORE}; false if the field is not found.
     */
    protected boolean isScoreHigh(@NonNull MRZField field) {
        if (!isInRange(field)) {
            return false;
        }
        for (float score : getScores(field)) {
            if (score < OCRResult.DEFAULT_MIN_HIGH_SCORE) {
                return false;
            }
        }
        return true;
    }

    private float getAverageScore(@NonNull MRZField... fields) {
        float total = 0f;
        int count = 0;
        for (MRZField field : fields) {
            for (float score : getScores(field)) {
                total += score;
                count++;
            }
        }
        // No characters gives NaN, which is never better.
        return total / count;
    }

    /**
     * @return true when other has a higher average score for the field than this object.
     */
    protected boolean isNewFieldResultBetter(@NonNull MRZData other, @NonNull MRZField field) {
        return other.getAverageScore(field) > getAverageScore(field);
    }

    /**
     * The side whose field matches its check digit wins; when both or neither do, the higher
     * average score over field and check digit wins.
     */
    protected boolean isNewFieldResultBetter(@NonNull MRZData other, @NonNull MRZField field, @NonNull MRZField checkDigit) {
        boolean thisCorrect = isCorrectCheckDigit(getField(field), getField(checkDigit));
        boolean otherCorrect = isCorrectCheckDigit(other.getField(field), other.getField(checkDigit));
        if (thisCorrect != otherCorrect) {
            return otherCorrect;
        }
        return other.getAverageScore(field, checkDigit) > getAverageScore(field, checkDigit);
    }

    /**
     * The side whose covering check digit (e.g. the composite) is correct wins; when both or
     * neither are, the higher average score wins.
     */
    protected boolean isNewFieldResultBetter(@NonNull MRZData other, @NonNull MRZField field, boolean thisCorrect, boolean otherCorrect) {
        if (thisCorrect != otherCorrect) {
            return otherCorrect;
        }
        return isNewFieldResultBetter(other, field);
    }

    /**
     * The covering check digit decides first, then the field's own check digit, then the scores.
     */
    protected boolean isNewFieldResultBetter(@NonNull MRZData other, @NonNull MRZField field, @NonNull MRZField checkDigit, boolean thisCorrect, boolean otherCorrect) {
        if (thisCorrect != otherCorrect) {
            return otherCorrect;
        }
        return isNewFieldResultBetter(other, field, checkDigit);
    }

    /**
     * ICAO 9303 check digit: '0'-'9' count 0-9, 'A'-'Z' 10-35 and '<' 0, weighted 7, 3, 1 in turn;
     * the check digit is the sum modulo 10.
     *
     * @return true iff checkDigit is a single digit that matches input.
     */
    protected static boolean isCorrectCheckDigit(@Nullable String input, @Nullable String checkDigit) {
        if (input == null || checkDigit == null || checkDigit.length() != 1
                || checkDigit.charAt(0) < '0' || checkDigit.charAt(0) > '9') {
            return false;
        }
        int sum = 0;
        for (int i = 0; i < input.length(); i++) {
            char c = input.charAt(i);
            int value;
            if (c >= '0' && c <= '9') {
                value = c - '0';
            } else if (c >= 'A' && c <= 'Z') {
                value = c - 'A' + 10;
            } else if (c == '<') {
                value = 0;
            } else {
                return false;
            }
            sum += value * CHECK_DIGIT_WEIGHTS[i % CHECK_DIGIT_WEIGHTS.length];
        }
        return sum % 10 == checkDigit.charAt(0) - '0';
    }

    /**
     * @return true iff every character is a digit, or '<' when allowFiller.
     */
    protected boolean isNumeric(@NonNull String value, boolean allowFiller) {
        for (char c : value.toCharArray()) {
            if (!(c >= '0' && c <= '9') && !(allowFiller && c == '<')) {
                return false;
            }
        }
        return true;
    }

    /**
     * @return true iff every character is a letter 'A'-'Z', or '<' when allowFiller.
     */
    protected boolean isAlpha(@NonNull String value, boolean allowFiller) {
        for (char c : value.toCharArray()) {
            if (!(c >= 'A' && c <= 'Z') && !(allowFiller && c == '<')) {
                return false;
            }
        }
        return true;
    }

    /**
     * @return true iff every character is 'M', 'F' or 'X', or '<' when allowFiller.
     */
    protected boolean isGender(@NonNull String value, boolean allowFiller) {
        for (char c : value.toCharArray()) {
            if (c != 'M' && c != 'F' && c != 'X' && !(allowFiller && c == '<')) {
                return false;
            }
        }
        return true;
    }

    /**
     * Replaces letters that look like digits by those digits ('O' becomes '0', 'B' becomes '8').
     * '<' is kept when allowFiller; other characters are kept as they are.
     */
    @NonNull
    protected String interpretAsNumeric(@NonNull String value, boolean allowFiller) {
        char[] chars = value.toCharArray();
        for (int i = 0; i < chars.length; i++) {
            int index = LOOK_ALIKE_LETTERS.indexOf(chars[i]);
            if (!isNumeric(String.valueOf(chars[i]), allowFiller) && index >= 0) {
                chars[i] = LOOK_ALIKE_DIGITS.charAt(index);
            }
        }
        return new String(chars);
    }

    /**
     * Replaces digits that look like letters by those letters ('0' becomes 'O', '8' becomes 'B').
     * '<' is kept when allowFiller; other characters are kept as they are.
     */
    @NonNull
    protected String interpretAsAlpha(@NonNull String value, boolean allowFiller) {
        char[] chars = value.toCharArray();
        for (int i = 0; i < chars.length; i++) {
            // The first letter for a digit is the usual reading: '0' gives 'O', '1' gives 'I'.
            int index = LOOK_ALIKE_DIGITS.indexOf(chars[i]);
            if (!isAlpha(String.valueOf(chars[i]), allowFiller) && index >= 0) {
                chars[i] = LOOK_ALIKE_LETTERS.charAt(index);
            }
        }
        return new String(chars);
    }

    /**
     * Replaces letters that look like 'M' or 'F' by that letter. '<' is kept when allowFiller;
     * other characters are kept as they are.
     */
    @NonNull
    protected String interpretAsGender(@NonNull String value, boolean allowFiller) {
        char[] chars = value.toCharArray();
        for (int i = 0; i < chars.length; i++) {
            if (!isGender(String.valueOf(chars[i]), allowFiller)) {
                if (LOOK_ALIKE_MALE.indexOf(chars[i]) >= 0) {
                    chars[i] = 'M';
                } else if (LOOK_ALIKE_FEMALE.indexOf(chars[i]) >= 0) {
                    chars[i] = 'F';
                }
            }
        }
        return new String(chars);
    }
}
