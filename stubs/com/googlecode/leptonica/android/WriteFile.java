// Stands in for tess-two's Leptonica WriteFile (its natives exist only for Android).
package com.googlecode.leptonica.android;

import android.graphics.Bitmap;

public class WriteFile {
    public static Bitmap writeBitmap(Pix pix) {
        return Bitmap.createBitmap(pix.pixels, pix.getWidth(), pix.getHeight(), Bitmap.Config.ARGB_8888);
    }
}
