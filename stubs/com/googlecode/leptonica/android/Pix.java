// Stands in for tess-two's Leptonica Pix (its natives exist only for Android): an image held as
// ARGB pixels. In a thresholded image ink is white and background opaque black.
package com.googlecode.leptonica.android;

public class Pix {
    private final int width;
    private final int height;
    final int[] pixels;

    public Pix(int width, int height, int[] pixels) {
        this.width = width;
        this.height = height;
        this.pixels = pixels;
    }

    public int getWidth() {
        return width;
    }

    public int getHeight() {
        return height;
    }

    /** The ARGB colour at (x, y). */
    public int getPixel(int x, int y) {
        return pixels[y * width + x];
    }

    /** Frees the image's native memory; this stand-in holds none. */
    public void recycle() {
    }
}
