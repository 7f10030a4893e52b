package com.renrivia.guguche_pe.utils;

import android.os.SystemClock;
import android.view.View;

/**
 * Passes a click on to onNoDoubleClick unless the same view was clicked less than
 * MIN_CLICK_DELAY_TIME ms before; a click on another view always passes.
 */
public abstract class PerfectClickListener implements View.OnClickListener {
    public static final long MIN_CLICK_DELAY_TIME = 1000;
    private long lastClickTime = -MIN_CLICK_DELAY_TIME;
    private int lastId = View.NO_ID;

    @Override
    public void onClick(View v) {
        long now = SystemClock.uptimeMillis();
        if (v.getId() != lastId || now - lastClickTime >= MIN_CLICK_DELAY_TIME) {
            lastId = v.getId();
            lastClickTime = now;
            onNoDoubleClick(v);
        }
    }

    protected abstract void onNoDoubleClick(View v);
}
