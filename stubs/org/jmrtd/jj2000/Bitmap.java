/*
 * Stand-in for org.jmrtd.jj2000.Bitmap (the decoded JPEG 2000 image of jmrtd's jj2000 add-on, which
 * has no served artifact): packed ARGB pixels, row-major, stride equal to the width.
 */
package org.jmrtd.jj2000;

public class Bitmap {

    private final int[] pixels;
    private final int width;
    private final int height;

    public Bitmap(int[] pixels, int width, int height) {
        this.pixels = pixels;
        this.width = width;
        this.height = height;
    }

    public int[] getPixels() {
        return pixels;
    }

    public int getWidth() {
        return width;
    }

    public int getHeight() {
        return height;
    }
}
