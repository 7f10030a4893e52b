/*
 * Drives a HeaderWaveView. It sets the two colours once, then an endless linear animator feeds a
 * shift from 0 to 1 every two seconds into the view, which redraws on each update.
 */
package com.renrivia.guguche_pe.widget;

import android.animation.ValueAnimator;
import android.view.animation.LinearInterpolator;

/**
 * Colours a HeaderWaveView and keeps its waves moving between start() and cancel().
 */
public class HeaderWaveHelper {

    private ValueAnimator animator;

    public HeaderWaveHelper(final HeaderWaveView waveView, int frontColor, int behindColor) {
        waveView.setWaveColor(frontColor, behindColor);
        animator = ValueAnimator.ofFloat(0f, 1f);
        animator.setDuration(2000);
        // A shift of 1 draws the same wave as 0, one full period along, so each restart continues
        // without a visible jump.
        animator.setRepeatCount(ValueAnimator.INFINITE);
        animator.setInterpolator(new LinearInterpolator());
        animator.addUpdateListener(new ValueAnimator.AnimatorUpdateListener() {
            @Override
            public void onAnimationUpdate(ValueAnimator animation) {
                waveView.setWaveShift((Float) animation.getAnimatedValue());
            }
        });
    }

    public void start() {
        animator.start();
    }

    /**
     * The animator repeats forever, so cancel has to be called to end the updates.
     */
    public void cancel() {
        animator.cancel();
    }
}
