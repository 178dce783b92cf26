package nl.galtatia.mrtd.model;

import java.io.Serializable;
import java.util.Objects;

/**
 * A width and height in pixels. Ordered by width, then height (null first), in step with equals,
 * so two sizes that differ only in orientation both stay in a sorted set.
 */
public class Dimension implements Serializable, Comparable<Dimension> {

    private static final long serialVersionUID = 1L;

    private Integer width;
    private Integer height;

    public Integer getWidth() {
        return width;
    }

    public void setWidth(Integer width) {
        this.width = width;
    }

    public Integer getHeight() {
        return height;
    }

    public void setHeight(Integer height) {
        this.height = height;
    }

    @Override
    public int compareTo(Dimension other) {
        int result = compare(width, other.width);
        return result != 0 ? result : compare(height, other.height);
    }

    private static int compare(Integer a, Integer b) {
        if (a == null) {
            return b == null ? 0 : -1;
        }
        return b == null ? 1 : a.compareTo(b);
    }

    @Override
    public boolean equals(Object o) {
        if (this == o) {
            return true;
        }
        if (!(o instanceof Dimension)) {
            return false;
        }
        Dimension other = (Dimension) o;
        return Objects.equals(width, other.width) && Objects.equals(height, other.height);
    }

    @Override
    public int hashCode() {
        return Objects.hash(width, height);
    }

    @Override
    public String toString() {
        return width + "x" + height;
    }
}
