package nl.galtatia.ocr.engine;

import android.graphics.Bitmap;

import androidx.annotation.IntRange;
import androidx.annotation.Keep;
import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import java.io.Serializable;
import java.util.List;

/**
 * Holds one OCR pass. The constructor guarantees at least one line and that every line and every
 * score row have the same length. The bitmaps are transient, so after deserialization both bitmap
 * getters return null.
 */
@Keep
public final class OCRResult implements Serializable {
    /**
     * The threshold is inclusive: a score of exactly 0.75 still counts as high.
     */
    public static final float DEFAULT_MIN_HIGH_SCORE = 0.75f;

    private final String[] lines;
    private final float[][] scores;
    private final List<PositionedCharacter> positionedCharacters;
    private final boolean isScoreHigh;
    private final float averageScore;

    private transient Bitmap binaryBitmap = null;
    private transient Bitmap vizImage = null;

    public OCRResult(@NonNull String[] lines,
                     @NonNull float[][] scores,
                     @Nullable List<PositionedCharacter> positionedCharacters,
                     @Nullable Bitmap binaryBitmap,
                     @Nullable Bitmap vizImage) {

        // Because at least one line is required, lines[0] is always present for getLineWidth and
        // getBitmapRange.
        if (lines.length == 0 || scores.length == 0) {
            throw new IllegalArgumentException("lines and scores may not be empty!");
        }
        if (lines.length != scores.length) {
            throw new IllegalArgumentException("lines and scores may not have different lengths!");
        }
        // Every line and score row must match the first line in length. A null line throws
        // NullPointerException here.
        int lineWidth = lines[0].length();
        for (int i = 0; i < lines.length; i++) {
            if (lines[i].length() != lineWidth || scores[i].length != lineWidth) {
                throw new IllegalArgumentException("All strings in lines and arrays in scores must have the same length!");
            }
        }
        // The arrays are stored, not copied, and getLines and getScores return them as they are.
        // Changing them later does not update the cached isScoreHigh and averageScore.
        this.lines = lines;
        this.scores = scores;
        this.isScoreHigh = isScoreHigh(scores);
        this.averageScore = getAverageScore(scores);

        this.positionedCharacters = positionedCharacters;
        this.binaryBitmap = binaryBitmap;
        this.vizImage = vizImage;
    }

    /**
     * Calculates the average score.
     *
     * @param scores the 2D matrix of scores.
     * @return the average score.
     */
    private float getAverageScore(@NonNull float[][] scores) {
        float total = 0.0f;
        int cnt = 0;
        for (float[] line : scores) {
            for (float score : line) {
                total += score;
                cnt++;
            }
        }
        // When all lines have length 0, cnt stays 0 and 0f / 0 gives NaN.
        return total / cnt;
    }

    /**
     * Checks if the score is high enough for all lines.
     *
     * @param scores the 2D matrix of scores.
     * @return {@code false} or {@code true}.
     */
    private boolean isScoreHigh(@NonNull float[][] scores) {
        // Returns true for a matrix whose rows are all empty.
        for (float[] line : scores) {
            for (float score : line) {
                if (score < DEFAULT_MIN_HIGH_SCORE) {
                    return false;
                }
            }
        }
        return true;
    }

    /**
     * Retrieves the average score over all scores in the matrix.
     *
     * @return the average score.
     */
    public float getAverageScore() {
        return averageScore;
    }

    /**
     * Gets a copy of the binary bitmap of the original image.
     *
     * @return the binary bitmap, or {@code null} if there is none.
     */
    @Nullable
    public Bitmap getBinaryBitmap() {
        // A fresh mutable copy is returned on every call, so callers cannot alter the stored
        // bitmap.
        if (this.binaryBitmap != null) {
            return this.binaryBitmap.copy(this.binaryBitmap.getConfig(), true);
        } else {
            return null;
        }
    }

    /**
     * Retrieves the smallest possible bitmap containing the given range from the binary bitmap.
     *
     * @param x      X-offset inside the binary bitmap.
     * @param y      Y-offset inside the binary bitmap.
     * @param width  the number of values horizontally.
     * @param height the number of values vertically.
     * @return the bitmap range, or null if there is no binary image or no positioned characters available.
     */
    @Nullable
    public Bitmap getBitmapRange(@IntRange(from = 0) int x, @IntRange(from = 0) int y, @IntRange(from = 1) int width, @IntRange(from = 1) int height) {
        // positionedCharacters is read row-major as row * lineWidth + column, matching the lines
        // matrix.
        if (this.binaryBitmap != null && this.positionedCharacters != null) {
            int lineWidth = lines[0].length();
            int yMax = y + height;
            int xMax = x + width;
            // This is one past the last cell of the range. With lineWidth 44, x 0, y 1, width 44
            // and height 1, it gives (2 - 1) * 44 + 44 = 88, so the list needs at least 88
            // entries.
            int index = (yMax - 1) * lineWidth + xMax;

            if (this.positionedCharacters.isEmpty()) {
                throw new IllegalArgumentException("Empty character list");
            }
            if (index > this.positionedCharacters.size()) {
                throw new IllegalArgumentException("Out of bounds of the bitmap");
            }

            // Top-left corner of all characters, which is the origin of the binary bitmap
            int originX = Integer.MAX_VALUE, originY = Integer.MAX_VALUE;
            // Null entries stand for characters that were not found and are skipped.
            for (PositionedCharacter pc : this.positionedCharacters) {
                if (pc != null) {
                    originX = Math.min(originX, pc.getX0());
                    originY = Math.min(originY, pc.getY0());
                }
            }

            if (originX == Integer.MAX_VALUE) {
                throw new IllegalStateException("Positioned character list only contains null objects");
            }

            // Starting the maxima at 0 assumes box coordinates are never negative.
            int minX = Integer.MAX_VALUE;
            int maxX = 0;
            int minY = Integer.MAX_VALUE;
            int maxY = 0;
            for (int py = y; py < yMax; py++) {
                for (int px = x; px < xMax; px++) {
                    PositionedCharacter pc = this.positionedCharacters.get(py * lineWidth + px);
                    if (pc != null) {
                        minX = Math.min(minX, pc.getX0());
                        minY = Math.min(minY, pc.getY0());
                        maxX = StrictMath.max(maxX, pc.getX1());
                        maxY = StrictMath.max(maxY, pc.getY1());
                    }
                }
            }

            int w = maxX - minX;
            int h = maxY - minY;
            // A range holding only null characters yields a 1×1 blank bitmap instead of null.
            if (minX == Integer.MAX_VALUE) {
                return Bitmap.createBitmap(1, 1, Bitmap.Config.ARGB_8888);
            }
            // Offsets are relative to the origin found above. createBitmap throws
            // IllegalArgumentException when the rectangle leaves the binary bitmap or when w or h
            // is 0.
            return Bitmap.createBitmap(this.binaryBitmap, minX - originX, minY - originY, w, h);
        }
        // No information available
        return null;
    }

    /**
     * Retrieves the amount of lines that were recognized.
     *
     * @return the amount of lines, at least 1.
     */
    public int getLineCount() {
        return this.lines.length;
    }

    /**
     * Retrieves the length of the lines.
     *
     * @return the length of a line.
     */
    public int getLineWidth() {
        return lines[0].length();
    }

    /**
     * Retrieves all the lines, separated into an array.
     *
     * @return the recognized characters in a matrix of characters. Will at least have one row.
     */
    @NonNull
    public String[] getLines() {
        return lines;
    }

    /**
     * Gets a list of the positioned characters in the image.
     * <p>
     * The list contains a character corresponding to every index of the character OCR matrix.
     * Characters that are not found are <code>null</code>.
     *
     * @return a {@link List} instance.
     */
    @Nullable
    public List<PositionedCharacter> getPositionedCharacters() {
        return this.positionedCharacters;
    }

    /**
     * Gets all the scores for each line, as a matrix of floating point values.
     * <p>
     * Array size is equal to the matrix size of the lines.
     *
     * @return a 2-dimensional array.
     */
    @NonNull
    public float[][] getScores() {
        return scores;
    }

    /**
     * Gets a copy of the image of the Visual Inspection Zone of the original image.
     *
     * @return the visual image, or {@code null} if there is none.
     */
    @Nullable
    public Bitmap getVIZImage() {
        if (this.vizImage != null) {
            return this.vizImage.copy(vizImage.getConfig(), true);
        } else {
            return null;
        }
    }

    /**
     * Checks if the score of all characters is at least equal to {@link #DEFAULT_MIN_HIGH_SCORE}.
     *
     * @return {@code true} if all matrix values are at least {@link #DEFAULT_MIN_HIGH_SCORE} and {@code false} otherwise.
     */
    public boolean isScoreHigh() {
        return isScoreHigh;
    }

    /**
     * Gets all recognized lines as newline separated String.
     * <p>
     * Lines are separated by {@code \n} only (LF).
     * <p>
     * The last line has no trailing newline separator.
     *
     * @return the lines as a newline separated String.
     */
    @NonNull
    @Override
    public String toString() {
        // Lines "AB" and "CD" give "AB\nCD".
        StringBuilder result = new StringBuilder();
        for (int i = 0; i < this.lines.length; i++) {
            if (i > 0) {
                result.append("\n");
            }
            result.append(this.lines[i]);
        }
        return result.toString();
    }
}
