package com.renrivia.guguche_pe.widget;

import android.content.Context;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.View;
import android.widget.EditText;

/**
 * Input field that types through an SKeyboardView instead of the system keyboard. The keyboard's
 * panel opens when the field is tapped or clicked, and hide closes it.
 */
public class RichEditText extends EditText {

    private View keyboardLayout;

    public RichEditText(Context context) {
        super(context);
        setShowSoftInputOnFocus(false);
    }

    public RichEditText(Context context, AttributeSet attrs) {
        super(context, attrs);
        setShowSoftInputOnFocus(false);
    }

    /**
     * Binds the keyboard. keyboardLayout is the panel holding keyboardView; numberOnly leaves out
     * the letter keys and upperCase types letters in capitals.
     */
    public void setEditView(View keyboardLayout, SKeyboardView keyboardView, boolean numberOnly, boolean upperCase) {
        this.keyboardLayout = keyboardLayout;
        keyboardView.attach(this, numberOnly, upperCase);
        hide(true);
    }

    /**
     * Closes the keyboard panel: gone frees its space, otherwise it only turns invisible.
     */
    public void hide(boolean gone) {
        if (keyboardLayout != null) {
            keyboardLayout.setVisibility(gone ? View.GONE : View.INVISIBLE);
        }
    }

    private void show() {
        if (keyboardLayout != null) {
            keyboardLayout.setVisibility(View.VISIBLE);
        }
    }

    /**
     * The text as entered, without surrounding spaces.
     */
    public String getRealText() {
        return getText().toString().trim();
    }

    @Override
    public boolean performClick() {
        show();
        return super.performClick();
    }

    @Override
    public boolean onTouchEvent(MotionEvent event) {
        if (event.getAction() == MotionEvent.ACTION_UP) {
            show();
        }
        return super.onTouchEvent(event);
    }
}
