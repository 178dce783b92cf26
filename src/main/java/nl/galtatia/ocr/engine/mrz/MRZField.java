package nl.galtatia.ocr.engine.mrz;

import androidx.annotation.IntRange;
import androidx.annotation.Keep;

import java.io.Serializable;

/**
 * Position of one field inside the MRZ: the line it is on, the column it starts at and the
 * number of characters it spans. For example {@code new MRZField(1, 13, 6)} is the date of birth
 * of a TD3 passport, columns 13 to 18 of the second line.
 */
@Keep
public final class MRZField implements Serializable {

    private final int line;
    private final int offset;
    private final int length;

    public MRZField(@IntRange(from = 0) int line, @IntRange(from = 0) int offset, @IntRange(from = 0) int length) {
        this.line = line;
        this.offset = offset;
        this.length = length;
    }

    public int getLine() {
        return line;
    }

    public int getOffset() {
        return offset;
    }

    public int getLength() {
        return length;
    }
}
