/*
 * Declares one operation that turns a bitmap into recognised text.
 */
package com.evmenex.filick.vin_scanner.recogn;

import android.graphics.Bitmap;

public interface Recognizer {
    String run(Bitmap bitmap);
}
