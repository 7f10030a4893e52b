// Stands in for tess-two's Leptonica Pixa (its natives exist only for Android): a list of images.
package com.googlecode.leptonica.android;

import java.util.List;

public class Pixa {
    private final List<Pix> pixs;

    public Pixa(List<Pix> pixs) {
        this.pixs = pixs;
    }

    public Pix getPix(int index) {
        return pixs.get(index);
    }

    /** Frees the list's native memory; this stand-in holds none. */
    public void recycle() {
    }
}
