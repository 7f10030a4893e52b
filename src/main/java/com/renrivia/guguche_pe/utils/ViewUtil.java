package com.renrivia.guguche_pe.utils;

import android.view.View;
import android.view.ViewGroup;

public class ViewUtil {
    /**
     * Measures a view that may not be laid out yet, so getMeasuredWidth/Height give its wrapped
     * size (or its fixed layout height).
     */
    public static void measureView(View view) {
        ViewGroup.LayoutParams p = view.getLayoutParams();
        int widthSpec = ViewGroup.getChildMeasureSpec(0, 0, p == null ? ViewGroup.LayoutParams.WRAP_CONTENT : p.width);
        int heightSpec;
        if (p != null && p.height > 0) {
            heightSpec = View.MeasureSpec.makeMeasureSpec(p.height, View.MeasureSpec.EXACTLY);
        } else {
            heightSpec = View.MeasureSpec.makeMeasureSpec(0, View.MeasureSpec.UNSPECIFIED);
        }
        view.measure(widthSpec, heightSpec);
    }
}
