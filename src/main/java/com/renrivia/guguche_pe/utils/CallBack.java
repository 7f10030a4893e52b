package com.renrivia.guguche_pe.utils;

/**
 * Receives response bodies that OkhttpStringCallback did not handle itself, i.e. codes other than
 * 502 and 504.
 */
public interface CallBack {
    /**
     * get back String
     */
    public void backString(String data);
}
