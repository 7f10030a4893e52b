package com.renrivia.guguche_pe.utils;

import java.nio.charset.Charset;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;

public class Encrypt {
    // Signed value = lowercase hex MD5 of the UTF-8 bytes of pwd + customkey (pwd first, no separator).
    public static String signParams(String pwd, String customkey) {
        try {
            byte[] digest = MessageDigest.getInstance("MD5").digest((pwd + customkey).getBytes(Charset.forName("UTF-8")));
            StringBuilder sb = new StringBuilder();
            for (byte b : digest) {
                sb.append(String.format("%02x", b & 0xff));
            }
            return sb.toString();
        } catch (NoSuchAlgorithmException e) {
            throw new IllegalStateException(e);
        }
    }
}
