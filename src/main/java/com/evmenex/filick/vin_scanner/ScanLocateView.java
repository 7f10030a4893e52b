/*
 * Darkens everything outside a centered horizontal scan window and draws a black frame around it.
 * onSizeChanged derives the window from the view size: 8/9 of the width wide, and a seventh of
 * that tall. ScanActivity reads these public fields to crop each camera frame, and RATIO to size
 * the focus area.
 */
package com.evmenex.filick.vin_scanner;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.util.AttributeSet;
import android.view.View;

public class ScanLocateView extends View {

    public int width;
    public int height;

    static final int RATIO = 7;
    static final int WIDTH_UNIT = 8;
    static final int SUM_WIDTH_UNIT = 9;

    public int windowWidth;
    public int windowHeight;
    public int windowLeft;
    public int windowTop;
    public int windowRight;
    public int windowBottom;

    Paint paint = new Paint();

    public ScanLocateView(Context context) //Constructor
    {
        super(context);
    }

    public ScanLocateView(Context context, AttributeSet attrs) //Constructor
    {
        super(context, attrs);
    }

    @Override
    protected void onSizeChanged(int w, int h, int oldw, int oldh) {
        super.onSizeChanged(w, h, oldw, oldh);
        width = getWidth();
        height = getHeight();
        // Example: a 1080x1440 view gives a 960x137 window with left 60, top 651, right 1020 and
        // bottom 788.
        windowWidth = width * WIDTH_UNIT / SUM_WIDTH_UNIT;
        windowHeight = windowWidth / RATIO;
        windowLeft = (width - windowWidth) / 2;
        windowRight = windowLeft + windowWidth;
        windowTop = (height - windowHeight) / 2;
        windowBottom = windowTop + windowHeight;
    }

    @Override
    protected void onDraw(Canvas canvas) {
        super.onDraw(canvas);
        // Black at alpha 50 of 255 dims the four strips around the window. The +1 bounds keep
        // windowRight and windowBottom inside the window.
        paint.setColor(Color.argb(50, 0, 0, 0));

        canvas.drawRect(
                0, 0, width, windowTop, paint
        );
        canvas.drawRect(
                0, windowTop, windowLeft, windowBottom + 1, paint
        );
        canvas.drawRect(
                windowRight + 1, windowTop, width, windowBottom + 1, paint
        );
        canvas.drawRect(
                0, windowBottom + 1, width, height, paint
        );

        // Border strips are 2 pixels thick and sit just inside the window edges.
        paint.setColor(Color.BLACK);
        canvas.drawRect(
                windowLeft, windowTop, windowRight + 1, windowTop + 2, paint
        );
        canvas.drawRect(
                windowLeft, windowTop + 2, windowLeft + 2, windowBottom - 1, paint
        );
        canvas.drawRect(
                windowRight - 1, windowTop, windowRight + 1, windowBottom - 1, paint
        );
        canvas.drawRect(
                windowLeft, windowBottom - 1, windowRight + 1, windowBottom + 1, paint
        );
    }
}
