/*
 * Holds a width and height pair set once through of, and orders dimensions by their diagonal
 * length rather than by either side.
 */
package nl.galtatia.logging.data;

import java.io.Serializable;

import lombok.EqualsAndHashCode;
import lombok.ToString;

@EqualsAndHashCode
@ToString
public class Dimension implements Serializable, Comparable<Dimension> {

    private static final long serialVersionUID = 364161L;

    private static final double POW_2 = 2.0d;

    private Integer width;
    private Integer height;

    private Dimension(final Integer width, final Integer height) {
        this.width = width;
        this.height = height;
    }

    public static Dimension of (final Integer width, final Integer height) { return new Dimension(width, height); }

    /**
     * Dimensions with equal diagonals compare as 0 even when their sides differ, e.g. (3,4) and
     * (5,0) both give 5.0; a null argument throws NullPointerException.
     */
    @Override
    public int compareTo(final Dimension other) {
        if (other == null) {
            throw new NullPointerException("Provided dimension is null");
        }

        final double thisLength = this.length();
        final double otherLength = other.length();

        if(thisLength == otherLength) {
            return 0;
        } else if (otherLength < thisLength) {
            return 1;
        } else {
            return -1;
        }
    }

    public double length() {
        // Null sides count as 0, so of(null, 4) has length 4.0.
        final int w = width != null ? width : 0;
        final int h = height != null ? height : 0;

        // The ints are widened to double before squaring, so large sides do not overflow int
        // arithmetic.
        final double powerWidth = Math.pow(w, POW_2);
        final double powerHeight = Math.pow(h, POW_2);

        return Math.sqrt(powerWidth + powerHeight);
    }
}
