/*
 * Draws two filled sine waves, the behind one first so the front one covers it. setWaveColor and
 * setWaveShift store state and request a redraw, and onDraw rebuilds both shapes from the current
 * size.
 */
package com.renrivia.guguche_pe.widget;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.Path;
import android.util.AttributeSet;
import android.view.View;

/**
 * Header background of two filled sine waves across the lower half of the view. The shift (0..1 of
 * a wave length) moves them sideways; HeaderWaveHelper animates it.
 */
public class HeaderWaveView extends View {

    private int frontColor;
    private int behindColor;
    private float shift;
    private Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);
    private Path path = new Path();

    public HeaderWaveView(Context context) {
        super(context);
    }

    public HeaderWaveView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public void setWaveColor(int frontColor, int behindColor) {
        this.frontColor = frontColor;
        this.behindColor = behindColor;
        invalidate();
    }

    public void setWaveShift(float shift) {
        this.shift = shift;
        invalidate();
    }

    @Override
    protected void onDraw(Canvas canvas) {
        super.onDraw(canvas);
        // A quarter-period offset keeps the crests of the two waves apart.
        drawWave(canvas, behindColor, shift + 0.25f);
        drawWave(canvas, frontColor, shift);
    }

    private void drawWave(Canvas canvas, int color, float phase) {
        int w = getWidth();
        int h = getHeight();
        // Each wave rises and falls by 8% of the view height around the middle line.
        float amplitude = h * 0.08f;
        path.reset();
        path.moveTo(0, h);
        // One full period spans the width, sampled every 4 pixels. With w = 400 and phase 0, x =
        // 100 gives sin(π/2) = 1, so y = 0.58h.
        for (int x = 0; x <= w; x += 4) {
            path.lineTo(x, h * 0.5f + amplitude * (float) Math.sin(2 * Math.PI * ((float) x / w + phase)));
        }
        // Going down the right edge and closing back along the bottom turns the curve into a
        // filled shape.
        path.lineTo(w, h);
        path.close();
        paint.setColor(color);
        canvas.drawPath(path, paint);
    }
}
