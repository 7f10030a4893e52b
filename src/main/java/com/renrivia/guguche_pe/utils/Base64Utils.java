package com.renrivia.guguche_pe.utils;

import android.util.Base64;

public class Base64Utils {
    // Standard Base64 alphabet with padding and no line breaks.
    public static String encode(byte[] data) {
        return Base64.encodeToString(data, Base64.NO_WRAP);
    }
}
