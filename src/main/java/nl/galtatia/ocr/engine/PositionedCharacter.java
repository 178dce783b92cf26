/*
 * Holds one recognised character: its glyph, bounding box from x0,y0 to x1,y1, confidence, box id,
 * and a centre point x,y used for ordering. compareTo and sameLineAs group characters into one
 * line when their y values lie within lineSlack, and compareTo orders by x inside a line. equals
 * and hashCode depend only on boxId. The visited and member flags stay mutable and
 * package-visible, unlike the values fixed at construction.
 */
package nl.galtatia.ocr.engine;

import androidx.annotation.FloatRange;
import androidx.annotation.IntRange;
import androidx.annotation.Keep;
import androidx.annotation.NonNull;

import java.io.Serializable;

/**
 * POJO class representing a positioned character in a Bitmap.
 */
@Keep
public final class PositionedCharacter implements Serializable, Comparable<PositionedCharacter> {

    final char character;
    final int x, y, w, boxId;
    boolean visited, member;
    final private int h;
    final private int x0, x1, y0, y1;

    final private float conf;

    private float lineSlack;

    /**
     * Sets character to '?', conf to 0 and boxId to 0, and takes x and y as given rather than from
     * the box. All instances built here therefore have boxId 0 and are equal to each other under
     * equals.
     */
    PositionedCharacter(@IntRange(from = 0) int x, @IntRange(from = 0) int y, @IntRange(from = 0) int x0, @IntRange(from = 0) int y0, @IntRange(from = 0) int x1, @IntRange(from = 0) int y1, float lineSlack) {
        this.x = x;
        this.y = y;
        this.w = x1 - x0;
        this.h = y1 - y0;

        this.conf = 0;
        this.boxId = 0;

        this.x0 = x0;
        this.x1 = x1;
        this.y0 = y0;
        this.y1 = y1;

        this.character = '?';
        this.lineSlack = lineSlack;
    }

    PositionedCharacter(byte character, @IntRange(from = 0) int x0, @IntRange(from = 0) int y0, @IntRange(from = 0) int x1, @IntRange(from = 0) int y1, @IntRange(from = 0) int angle, @FloatRange(from = 0.0) float conf, @IntRange(from = 0) int boxId, float lineSlack) {
        // A byte above zero becomes that char, so 65 gives 'A'. Zero and negative bytes give '?'.
        this.character = character > 0 ? Character.toChars(character)[0] : '?';
        // Rotate the rounded centre of the box by -angle degrees
        double centreX = (x0 + x1) / 2d;
        double centreY = (y0 + y1) / 2d;
        double rad = Math.toRadians(-angle);
        // The centre is rounded before rotating. With x0 10 and x1 15, centreX is 12.5 and roundedX
        // is 13, so with angle 0 x ends up as 13.
        double roundedX = (int) (centreX + 0.5d);
        double roundedY = (int) (centreY + 0.5d);
        // Worked case at angle 90: rad is -pi/2, so with roundedX 13 and roundedY 20, x is 20.5
        // truncated to 20 and y is -12.5 truncated toward zero to -12.
        this.x = (int) (Math.cos(rad) * roundedX - Math.sin(rad) * roundedY + 0.5d);
        this.y = (int) (roundedX * Math.sin(rad) + roundedY * Math.cos(rad) + 0.5d);
        this.w = x1 - x0;
        this.h = y1 - y0;
        this.conf = conf;
        this.boxId = boxId;

        this.x0 = x0;
        this.x1 = x1;
        this.y0 = y0;
        this.y1 = y1;
        this.lineSlack = lineSlack;
    }

    @Override
    public int compareTo(@NonNull PositionedCharacter pc) {
        int localY = this.y;
        int otherY = pc.y;

        // Rows come first. With lineSlack 5 and this.y 100, another y of 106 returns -1 and 94
        // returns 1. From 95 to 105 the order falls to x, and then to y when x ties.
        if (otherY > localY + lineSlack) {
            return -1;
        }
        if (otherY < localY - lineSlack) {
            return 1;
        }

        int localX = this.x;
        int otherX = pc.x;
        int xDiff = localX - otherX;
        if (xDiff == 0) {
            return localY - otherY;
        }
        return xDiff;
    }

    @Override
    public boolean equals(Object o) {
        if (o == null) {
            return false;
        }
        if ((o instanceof PositionedCharacter)) {
            PositionedCharacter other = (PositionedCharacter) o;
            return other.boxId == this.boxId;
        }
        return false;
    }

    public int getX0() {
        return x0;
    }

    public int getX1() {
        return x1;
    }

    public int getY0() {
        return y0;
    }

    public int getY1() {
        return y1;
    }

    @Override
    public int hashCode() {
        return boxId;
    }

    public boolean isVisited() {
        return visited;
    }

    boolean sameLineAs(@NonNull PositionedCharacter other) {
        int localY = this.y;
        int otherY = other.y;

        // The bounds are strict, so a y difference of exactly lineSlack is not the same line here,
        // although compareTo still orders such a pair by x.
        return otherY < localY + lineSlack && otherY > localY - lineSlack;
    }

    @Override
    public String toString() {
        return character + " (" + x + "," + y + ")";
    }
}
