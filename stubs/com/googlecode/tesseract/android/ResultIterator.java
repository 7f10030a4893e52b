// Stands in for tess-two's ResultIterator (its natives exist only for Android): it walks the
// last recognition of the system's Tesseract through tess4j. It is valid until the next image.
package com.googlecode.tesseract.android;

import android.util.Pair;

import com.sun.jna.Pointer;

import net.sourceforge.tess4j.ITessAPI;
import net.sourceforge.tess4j.TessAPI;

import java.util.ArrayList;
import java.util.List;

public class ResultIterator {
    private ITessAPI.TessResultIterator it;

    ResultIterator(ITessAPI.TessResultIterator it) {
        this.it = it;
    }

    public void begin() {
        TessBaseAPI.TESS.TessPageIteratorBegin(TessBaseAPI.TESS.TessResultIteratorGetPageIterator(it));
    }

    /** Moves to the next element at level (4: symbol); false at the end. */
    public boolean next(int level) {
        return TessBaseAPI.TESS.TessResultIteratorNext(it, level) != 0;
    }

    /** The recognised text at level with its confidence (0-100); empty if there is none. */
    public List<Pair<String, Double>> getChoicesAndConfidence(int level) {
        List<Pair<String, Double>> choices = new ArrayList<>();
        Pointer text = TessBaseAPI.TESS.TessResultIteratorGetUTF8Text(it, level);
        if (text != null) {
            choices.add(new Pair<>(text.getString(0, "UTF-8"),
                    (double) TessBaseAPI.TESS.TessResultIteratorConfidence(it, level)));
            TessBaseAPI.TESS.TessDeleteText(text);
        }
        return choices;
    }

    /** Releases the iterator; the caller of TessBaseAPI.getResultIterator does this when done. */
    public void delete() {
        if (it != null) {
            TessBaseAPI.TESS.TessResultIteratorDelete(it);
            it = null;
        }
    }
}
