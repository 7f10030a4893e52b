/*
 * Index side bar. onDraw spreads the letters evenly down the view's height and colours the chosen
 * one. onTouchEvent maps the finger's y position to a letter, updates the chosen index, shows the
 * letter in the optional TextView and calls the listener. setLetetr replaces the letters and
 * redraws.
 */
package com.renrivia.guguche_pe.widget;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.View;
import android.widget.TextView;

/**
 * Vertical letter index bar. Touching or sliding over a letter reports it to the OnSlidingListener
 * and shows it in the TextView given by setTextView until the finger lifts.
 */
public class MyLetterView extends View {

    private String[] letters = {"A", "B", "C", "D", "E", "F", "G", "H", "I", "J", "K", "L", "M",
            "N", "O", "P", "Q", "R", "S", "T", "U", "V", "W", "X", "Y", "Z", "#"};
    /**
     * Index of the highlighted letter, or -1 when no finger is down.
     */
    private int choose = -1;
    private Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);
    private TextView textView;
    private OnSlidingListener onSlidingListener;

    public MyLetterView(Context context) {
        super(context);
    }

    public MyLetterView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public void setLetetr(String[] letter) {
        this.letters = letter;
        invalidate();
    }

    public void setTextView(TextView textView) {
        this.textView = textView;
    }

    public void setOnSlidingListener(OnSlidingListener onSlidingListener) {
        this.onSlidingListener = onSlidingListener;
    }

    @Override
    protected void onDraw(Canvas canvas) {
        super.onDraw(canvas);
        float cellHeight = (float) getHeight() / letters.length;
        // Text is 70% of a cell but never larger than 14sp, so a tall bar keeps normal-sized
        // letters.
        paint.setTextSize(Math.min(cellHeight * 0.7f, 14 * getResources().getDisplayMetrics().scaledDensity));
        paint.setTextAlign(Paint.Align.CENTER);
        for (int i = 0; i < letters.length; i++) {
            paint.setColor(i == choose ? Color.parseColor("#35BFFF") : Color.parseColor("#666666"));
            // The baseline sits half a text size below the cell's centre, which roughly centres
            // each letter vertically.
            canvas.drawText(letters[i], getWidth() / 2f, cellHeight * i + (cellHeight + paint.getTextSize()) / 2, paint);
        }
    }

    @Override
    public boolean onTouchEvent(MotionEvent event) {
        // Finds the cell under the finger: with height 540 and 27 letters, y = 100 gives 100 / 540
        // * 27 = 5, which is F.
        int index = (int) (event.getY() / getHeight() * letters.length);
        // Clamping keeps a finger dragged above or below the bar on the first or last letter.
        index = Math.max(0, Math.min(letters.length - 1, index));
        switch (event.getAction()) {
            case MotionEvent.ACTION_DOWN:
            case MotionEvent.ACTION_MOVE:
                // Acting only on a new cell means the listener fires once per letter, not on every
                // move event.
                if (index != choose) {
                    choose = index;
                    if (textView != null) {
                        textView.setText(letters[index]);
                        textView.setVisibility(View.VISIBLE);
                    }
                    if (onSlidingListener != null) {
                        onSlidingListener.sliding(letters[index]);
                    }
                    invalidate();
                }
                break;
            // Lift, cancel and any other action clear the choice and hide the popup letter.
            default:
                choose = -1;
                if (textView != null) {
                    textView.setVisibility(View.INVISIBLE);
                }
                invalidate();
                break;
        }
        // Returning true keeps the MOVE and UP events coming to this view.
        return true;
    }

    public interface OnSlidingListener {
        void sliding(String str);
    }
}
