package com.renrivia.guguche_pe.utils;

import android.text.InputFilter;
import android.text.Spanned;
import android.widget.EditText;

public class EditextUtils {
    /**
     * Rejects any edit that would make the number larger than maxValue or give it more than
     * decimals digits after the point. Filters already set on the field are kept.
     */
    public static void setCustomSizeAndTwoDecimal(EditText editText, final double maxValue, final int decimals) {
        InputFilter filter = new InputFilter() {
            @Override
            public CharSequence filter(CharSequence source, int start, int end, Spanned dest, int dstart, int dend) {
                String result = dest.subSequence(0, dstart).toString() + source.subSequence(start, end)
                        + dest.subSequence(dend, dest.length());
                if (result.isEmpty() || result.equals(".")) {
                    return null;
                }
                int dot = result.indexOf('.');
                if (dot >= 0 && result.length() - dot - 1 > decimals) {
                    return "";
                }
                try {
                    return Double.parseDouble(result) > maxValue ? "" : null;
                } catch (NumberFormatException e) {
                    return "";
                }
            }
        };
        InputFilter[] old = editText.getFilters();
        InputFilter[] filters = new InputFilter[old.length + 1];
        System.arraycopy(old, 0, filters, 0, old.length);
        filters[old.length] = filter;
        editText.setFilters(filters);
    }
}
