/*
 * Reads a 17-character VIN from a bitmap. The bitmap is first denoised in place. Tesseract then
 * reads it as one text line, and the 17-symbol window with the highest summed top-choice
 * confidence is kept; weak reads are rejected. Some characters are then corrected with pixel
 * checks on their connected components, and others are swapped for look-alikes under position
 * rules. A call succeeds only when its corrected read matches the earlier reads kept in the
 * history queue, so getText is meant to be called repeatedly on successive frames after init.
 */
package com.evmenex.filick.vin_scanner;

import android.graphics.Bitmap;
import android.graphics.Color;
import android.util.Pair;

import com.googlecode.leptonica.android.Pix;
import com.googlecode.leptonica.android.Pixa;
import com.googlecode.leptonica.android.WriteFile;
import com.googlecode.tesseract.android.ResultIterator;
import com.googlecode.tesseract.android.TessBaseAPI;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Iterator;
import java.util.LinkedList;
import java.util.List;
import java.util.Queue;

public class TessRecognizer {
    /**
     * Tesseract engine created by init. getText and getBinaryImageOtus both set their image on
     * this one instance, so each replaces the other's image.
     */
    private TessBaseAPI baseApi = null;

    /**
     * Corrected reads from earlier calls that passed the confidence checks, oldest first. getText
     * keeps at most maxLengthOfHistroy of them and succeeds only when they all equal the newest.
     */
    private Queue<String> fineHistroy = new LinkedList<>();
    int maxLengthOfHistroy = 2;

    /**
     * Parallel tables: the character at each index of similar is the substitute offered for the
     * character at the same index of lookup, for example 'I' gives '1' and 'O' gives 'D'.
     */
    private static String lookup = "ABCDEFGHIJKLMNOPQRSTUVWXYZ0123456789";
    private static String similar = "A800BPCH1JKLMNDF0R57VUQXY2D1ZS4S61B9";

    public TessRecognizer(String dataRoot) {
        init(dataRoot);
    }

    public void init(String dataRoot) {
        baseApi = new TessBaseAPI();
        // Loads the language data named vin4 from under dataRoot.
        baseApi.init(dataRoot, "vin4");
        // treat the image as a single text line
        baseApi.setPageSegMode(7);
    }

    public Response getText(Bitmap bitmap) {
        String text, originalText;

        try {

            // Tesseract is then given this same bitmap, so the preprocessing writes into it.
            getDenoisedImage(bitmap);

            baseApi.setImage(bitmap);
            originalText = baseApi.getUTF8Text();
            // Strips all whitespace so that each remaining character should match one recognised
            // symbol. A VIN has 17 characters and up to 6 extra are tolerated around it; any other
            // length fails with confidence 0.
            text = originalText.replaceAll("\\s*", "");
            if (text.length() < 17 || text.length() > 23)
                return new Response(false, text, 0);

            ResultIterator resultIterator = baseApi.getResultIterator();
            // iterate at symbol level
            int level = 4;
            resultIterator.begin();
            List<List<Pair<String, Double>>> symbolChoices = new ArrayList<>(text.length());
            do {
                List<Pair<String, Double>> symbolChoice =
                        resultIterator.getChoicesAndConfidence(level);
                // Symbols with no choices are skipped, so the list can end up shorter than the
                // text; the check below rejects that case.
                if (symbolChoice.size() > 0)
                    symbolChoices.add(symbolChoice);
            } while (resultIterator.next(level));
            resultIterator.delete();

            // Entry i of symbolChoices must correspond to character i of text, or the window sums
            // and the substring below would not line up.
            if (symbolChoices.size() != text.length())
                return new Response(false, text, 0);

            double sum = 0, max = 0;
            double[] confidence = new double[17];
            int pos = 0;
            int symbolStartPos = 0;

            // slide a 17-symbol window and keep the one with the highest total confidence
            for (pos = 0; pos < 17; ++pos)
                sum += symbolChoices.get(pos).get(0).second;
            max = sum;
            // With 19 characters the windows start at 0, 1 and 2. Each step adds the symbol
            // entering at pos+16 and drops the one leaving at pos-1. Only a strictly larger sum
            // moves the start, so ties keep the earliest window.
            if (text.length() > 17) {
                for (pos = 1; pos < text.length() - 16; ++pos) {
                    sum += symbolChoices.get(pos + 16).get(0).second -
                            symbolChoices.get(pos - 1).get(0).second;
                    if (sum > max) {
                        max = sum;
                        symbolStartPos = pos;
                    }
                }
            }

            for (pos = 0; pos < 17; ++pos)
                confidence[pos] = symbolChoices.get(pos + symbolStartPos).get(0).second;
            // Mean top-choice confidence over the chosen window. The read is rejected unless the
            // mean is at least 75 and every symbol is at least 65; for example, a mean of 80 with
            // one symbol at 60 still fails.
            double meanConfi = max / 17;
            text = text.substring(symbolStartPos, symbolStartPos + 17);

            if (meanConfi < 75)
                return new Response(false, text, (int)meanConfi);
            for (pos = 0; pos < 17; ++pos)
                if (confidence[pos] < 65)
                    return new Response(false, text, (int)meanConfi);

            int symIndex = 0;
            char[] textArray = text.toCharArray();
            Pix pix = null;
            // symIndex is the symbol's position in the whole line and picks the connected
            // component; pos is its position within the 17-character read.
            for (pos = 0, symIndex = pos + symbolStartPos; pos < 17; ++pos, ++symIndex) {
                char c = textArray[pos];
                Pixa components = null;

                // An 'O' is fetched but left unchanged here. isValid always rejects it below, and
                // getSimilar turns it into 'D' wherever the position allows a letter.
                if (c == 'O'){
                    pix = (components = baseApi.getConnectedComponents()).getPix(symIndex);
                }else if (c == 'D') {
                    pix = (components = baseApi.getConnectedComponents()).getPix(symIndex);
                    c = checkD(pix);
                }else if (c == 'Z'){
                    pix = (components = baseApi.getConnectedComponents()).getPix(symIndex);
                    c = checkZ(pix);
                }else if (c == 'T'){
                    pix = (components = baseApi.getConnectedComponents()).getPix(symIndex);
                    c = checkT(pix);
                }
                // components is set only when a glyph was fetched in this pass, so the release
                // covers exactly the images taken for this symbol.
                if (components != null) {
                    pix.recycle();
                    components.recycle();
                }
                // A character that breaks the position rules is swapped for its look-alike only if
                // the look-alike obeys them; otherwise it stays as read. A character absent from
                // lookup makes getSimilar throw, and the catch below turns that into a failed
                // Response.
                if (!isValid(pos, c)) {
                    char replace = getSimilar(c);
                    if (isValid(pos, replace))
                        c = replace;
                }
                textArray[pos] = c;
            }

            String fined = new String(textArray);
            // Adding and then trimming keeps the queue at most maxLengthOfHistroy long. Until the
            // queue is full, the call reports failure even for a good read.
            fineHistroy.offer(fined);
            if (fineHistroy.size() > maxLengthOfHistroy)
                fineHistroy.poll();
            if (fineHistroy.size() != maxLengthOfHistroy)
                return new Response(false, fined, (int)meanConfi);

            // succeed only when all recent results agree
            for (String cache : fineHistroy)
                if (!cache.equals(fined))
                    return new Response(false, fined, (int)meanConfi);
            return new Response(true, fined, (int)meanConfi);
        } catch (Exception e) {
            e.printStackTrace();
            return new Response(false, "", 0);
        }
    }

    public void destroy() {
        if (baseApi != null)
            baseApi.end();
    }

    /**
     * Sets img on the shared engine and returns the engine's thresholded image as a new bitmap.
     */
    public Bitmap getBinaryImageOtus(Bitmap img){
        baseApi.setImage(img);
        Pix binary = baseApi.getThresholdedImage();
        Bitmap bmp = WriteFile.writeBitmap(binary);

        return bmp;
    }

    /**
     * Position rules for the 17-character read: I, O and Q are rejected everywhere, positions 11
     * to 16 must not be letters, and position 9 must not be '0', 'U' or 'Z'.
     */
    private static boolean isValid(int index, char c) {
        return c != 'I' && c != 'O' && c != 'Q' &&
                (index < 11 || index >= 17 || !Character.isLetter(c)) &&
                (index != 9 || c != '0' && c != 'U' && c != 'Z');
    }

    /**
     * Finds c's index in lookup and returns the character at that index in similar. A c missing
     * from lookup gives index -1, and charAt then throws.
     */
    private static char getSimilar(char c) {
        return similar.charAt(lookup.indexOf(c));
    }

    /**
     * Returns '7' when the bottom quarter has fewer than 70% of the top quarter's stroke pixels,
     * since a Z has a bar at both ends. For example, 100 pixels on top and 60 below gives '7',
     * while 75 below keeps 'Z'.
     */
    private char checkZ(Pix pixZ){
        int h = pixZ.getHeight()/4;

        int blackup = countBlack(pixZ,  0,  0, pixZ.getWidth(), h);
        int blackbottom = countBlack(pixZ,  0, pixZ.getHeight()-h, pixZ.getWidth(), h);

        if(blackbottom < blackup * 0.7)
            return '7';
        return 'Z';
    }


    /**
     * Samples a one-pixel column at mid-width covering 4/9 to 5/9 of the height; for a height of
     * 36 that is rows 16 to 19. Any stroke pixel there is read as '0'.
     */
    private char checkD(Pix pixD){

        int blackcenter = countBlack(pixD, pixD.getWidth()/2, (int)(pixD.getHeight()/9.0*4),1,
                pixD.getHeight()/9);

        if(blackcenter > 0)
            return '0';
        return 'D';
    }

    private char checkO(Pix pixO){
        return checkD(pixO);
    }

    /**
     * Scans rows from 2 up to half the height and, in each row, finds the first stroke pixel from
     * the left. If that pixel lies right of the middle, the result is '7'; if it lies at or left
     * of the middle, the scan moves to the next row.
     */
    private char checkT(Pix pixT){
        int middleWidth = pixT.getWidth()/2;
        for(int j = 2; j < pixT.getHeight()/2; j++)
            for(int i = 0; i < pixT.getWidth(); i++){
                if(isStroke(pixT.getPixel(i, j))) {
                    if (i > middleWidth)
                        return '7';
                    else
                        break;
                }
            }
        return 'T';
    }


    /**
     * Counts the pixels isStroke accepts in the rectangle starting at (startX, startY); callers
     * keep the rectangle inside the image.
     */
    private int countBlack(Pix pix, int startX, int startY, int width, int height){

        int count = 0;
        for(int i = startX; i < startX+width; i++)
            for(int j = startY; j < startY+height; j++){
                if(isStroke(pix.getPixel(i, j))) {
                    count++;
                }
            }
        return count;
    }

    /**
     * Any colour other than opaque black counts as stroke, so glyph images are expected on a black
     * background.
     */
    private boolean isStroke(int color){
        if(color != Color.BLACK)
            return true;
        return false;
    }

    public native void getGrayImage(Bitmap bitmap);
    public native void getBinaryImage(Bitmap bitmap);

    /**
     * Turns the bitmap grey in place and takes the median of each pixel's 3x3 neighbourhood,
     * which removes single-pixel specks and keeps stroke edges.
     */
    public void getDenoisedImage(Bitmap bitmap) {
        int w = bitmap.getWidth(), h = bitmap.getHeight();
        int[] argb = new int[w * h], grey = new int[w * h], window = new int[9];
        bitmap.getPixels(argb, 0, w, 0, 0, w, h);
        // Integer luminance with weights of 299, 587 and 114 per thousand; white (255, 255, 255)
        // gives 255.
        for (int i = 0; i < argb.length; i++)
            grey[i] = (299 * Color.red(argb[i]) + 587 * Color.green(argb[i]) + 114 * Color.blue(argb[i])) / 1000;
        for (int y = 0; y < h; y++)
            for (int x = 0; x < w; x++) {
                // Neighbour coordinates are clamped to the image, so border pixels reuse their
                // edge neighbours instead of reading out of range.
                for (int k = 0; k < 9; k++)
                    window[k] = grey[Math.min(h - 1, Math.max(0, y + k / 3 - 1)) * w
                            + Math.min(w - 1, Math.max(0, x + k % 3 - 1))];
                // After the nine values are sorted, index 4 holds the median.
                Arrays.sort(window);
                // Results go into argb while reads come from grey, so already filtered pixels
                // never feed into their neighbours.
                argb[y * w + x] = Color.rgb(window[4], window[4], window[4]);
            }
        // Writing back needs a mutable bitmap; otherwise Android throws IllegalStateException.
        bitmap.setPixels(argb, 0, w, 0, 0, w, h);
    }

    /**
     * Outcome of getText. text is the whitespace-stripped, windowed or corrected string, depending
     * on where the call stopped. confidence is the integer mean, or 0 when no mean was computed.
     */
    static class Response {
        boolean success;
        String text;
        int confidence;

        Response(boolean success, String text, int confidence) {
            this.success = success;
            this.text = text;
            this.confidence = confidence;
        }
    }
}
