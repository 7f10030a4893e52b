// Stands in for tess-two's TessBaseAPI (Tesseract built for Android; its natives exist only for
// Android). It hands the work to the system's Tesseract (Debian libtesseract5) through tess4j.
package com.googlecode.tesseract.android;

import android.graphics.Bitmap;
import android.graphics.Color;

import com.googlecode.leptonica.android.Pix;
import com.googlecode.leptonica.android.Pixa;
import com.sun.jna.Pointer;

import net.sourceforge.tess4j.ITessAPI;
import net.sourceforge.tess4j.TessAPI;

import java.io.File;
import java.nio.ByteBuffer;
import java.nio.IntBuffer;
import java.util.ArrayList;
import java.util.List;

public class TessBaseAPI {
    /** The system's libtesseract, bound function by function (a tess4j direct binding needs
     *  every function of the newest release). */
    static final TessAPI TESS = TessAPI.INSTANCE;
    private static final int LEVEL_SYMBOL = 4;

    private ITessAPI.TessBaseAPI handle = TESS.TessBaseAPICreate();
    private ResultIterator lastIterator;
    private int width;
    private int height;
    /** The image last set, one grey value (0-255) per pixel. */
    private int[] gray;

    /** Loads the model dataPath/tessdata/&lt;language&gt;.traineddata. */
    public boolean init(String dataPath, String language) {
        File tessdata = new File(dataPath, "tessdata");
        if (!new File(tessdata, language + ".traineddata").isFile()) {
            throw new IllegalArgumentException("no " + language + ".traineddata in " + tessdata);
        }
        return TESS.TessBaseAPIInit3(handle, tessdata.getPath(), language) == 0;
    }

    public void setPageSegMode(int mode) {
        TESS.TessBaseAPISetPageSegMode(handle, mode);
    }

    /**
     * Tesseract gets an 8-bit grey copy here (red, green and blue weighted 299, 587 and 114 per
     * thousand, so pure red 255 gives 76), not the colour image tess-two passes.
     */
    public void setImage(Bitmap bitmap) {
        releaseIterator();
        width = bitmap.getWidth();
        height = bitmap.getHeight();
        int[] argb = new int[width * height];
        bitmap.getPixels(argb, 0, width, 0, 0, width, height);
        gray = new int[argb.length];
        ByteBuffer bytes = ByteBuffer.allocateDirect(argb.length);
        for (int i = 0; i < argb.length; i++) {
            gray[i] = (299 * Color.red(argb[i]) + 587 * Color.green(argb[i]) + 114 * Color.blue(argb[i])) / 1000;
            bytes.put(i, (byte) gray[i]);
        }
        TESS.TessBaseAPISetImage(handle, bytes, width, height, 1, width);
    }

    public String getUTF8Text() {
        Pointer text = TESS.TessBaseAPIGetUTF8Text(handle);
        if (text == null) {
            return "";
        }
        String result = text.getString(0, "UTF-8");
        TESS.TessDeleteText(text);
        return result;
    }

    /** Iterates the last recognition; valid until the next image. */
    public ResultIterator getResultIterator() {
        releaseIterator();
        ITessAPI.TessResultIterator it = TESS.TessBaseAPIGetIterator(handle);
        lastIterator = it == null ? null : new ResultIterator(it);
        return lastIterator;
    }

    /** The image last set, split at Otsu's threshold: ink white, background black. */
    public Pix getThresholdedImage() {
        int[] histogram = new int[256];
        long sumAll = 0;
        for (int g : gray) {
            histogram[g]++;
            sumAll += g;
        }
        long countDark = 0;
        long sumDark = 0;
        double best = -1;
        int threshold = 0;
        for (int t = 0; t < 256; t++) {
            countDark += histogram[t];
            sumDark += (long) t * histogram[t];
            long countLight = gray.length - countDark;
            if (countDark == 0 || countLight == 0) {
                continue;
            }
            double diff = (double) sumDark / countDark - (double) (sumAll - sumDark) / countLight;
            double between = (double) countDark * countLight * diff * diff;
            if (between > best) {
                best = between;
                threshold = t;
            }
        }
        int[] pixels = new int[gray.length];
        for (int i = 0; i < gray.length; i++) {
            pixels[i] = gray[i] <= threshold ? Color.WHITE : Color.BLACK;
        }
        return new Pix(width, height, pixels);
    }

    /** One thresholded image per recognised symbol, in reading order. */
    public Pixa getConnectedComponents() {
        Pix page = getThresholdedImage();
        List<Pix> symbols = new ArrayList<>();
        ITessAPI.TessResultIterator it = TESS.TessBaseAPIGetIterator(handle);
        if (it != null) {
            ITessAPI.TessPageIterator pageIt = TESS.TessResultIteratorGetPageIterator(it);
            IntBuffer box = ByteBuffer.allocateDirect(16).order(java.nio.ByteOrder.nativeOrder()).asIntBuffer();
            do {
                if (TESS.TessPageIteratorBoundingBox(pageIt, LEVEL_SYMBOL, slot(box, 0), slot(box, 1),
                        slot(box, 2), slot(box, 3)) != 0) {
                    symbols.add(crop(page, box.get(0), box.get(1), box.get(2), box.get(3)));
                }
            } while (TESS.TessResultIteratorNext(it, LEVEL_SYMBOL) != 0);
            TESS.TessResultIteratorDelete(it);
        }
        return new Pixa(symbols);
    }

    public void end() {
        releaseIterator();
        if (handle != null) {
            TESS.TessBaseAPIEnd(handle);
            TESS.TessBaseAPIDelete(handle);
            handle = null;
        }
    }

    private void releaseIterator() {
        if (lastIterator != null) {
            lastIterator.delete();
            lastIterator = null;
        }
    }

    private static IntBuffer slot(IntBuffer box, int index) {
        box.position(index);
        return box.slice();
    }

    private static Pix crop(Pix page, int left, int top, int right, int bottom) {
        int w = right - left;
        int h = bottom - top;
        int[] pixels = new int[w * h];
        for (int y = 0; y < h; y++) {
            for (int x = 0; x < w; x++) {
                pixels[y * w + x] = page.getPixel(left + x, top + y);
            }
        }
        return new Pix(w, h, pixels);
    }
}
