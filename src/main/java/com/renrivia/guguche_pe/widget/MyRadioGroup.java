/*
 * Single-choice group for RadioButtons at any depth. After inflation it walks the view tree and
 * gives every RadioButton one shared listener. A button turning on calls setCheckedId, which
 * records the id, turns the previous button off and notifies the group listener. check(id) only
 * turns a button on and lets that same path do the rest.
 */
package com.renrivia.guguche_pe.widget;

import android.content.Context;
import android.util.AttributeSet;
import android.view.View;
import android.view.ViewGroup;
import android.widget.CompoundButton;
import android.widget.LinearLayout;
import android.widget.RadioButton;

/**
 * RadioGroup that also works when its RadioButtons sit inside child layouts. Checking one button,
 * by a tap, by setChecked or by check(id), unchecks the others and reports the new id.
 */
public class MyRadioGroup extends LinearLayout {

    private int mCheckedId = View.NO_ID;
    private OnCheckedChangeListener mOnCheckedChangeListener;

    /**
     * Only a button turning on matters; the false callback from unchecking the old button is
     * ignored, so there is no loop.
     */
    private final CompoundButton.OnCheckedChangeListener mChildListener = new CompoundButton.OnCheckedChangeListener() {
        @Override
        public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
            if (isChecked) {
                setCheckedId(buttonView.getId());
            }
        }
    };

    public MyRadioGroup(Context context) {
        super(context);
    }

    public MyRadioGroup(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    @Override
    protected void onFinishInflate() {
        super.onFinishInflate();
        // Buttons are collected once, here. Each needs a distinct id, because the previous button
        // is later found again by its id.
        attachButtons(this);
    }

    private void attachButtons(ViewGroup group) {
        for (int i = 0; i < group.getChildCount(); i++) {
            View child = group.getChildAt(i);
            if (child instanceof RadioButton) {
                RadioButton button = (RadioButton) child;
                button.setOnCheckedChangeListener(mChildListener);
                // If the layout checks more than one button, each later one unchecks the one
                // before it, leaving the last one checked.
                if (button.isChecked()) {
                    setCheckedId(button.getId());
                }
            } else if (child instanceof ViewGroup) {
                attachButtons((ViewGroup) child);
            }
        }
    }

    private void setCheckedId(int id) {
        int oldId = mCheckedId;
        // mCheckedId is updated before the old button is unchecked, so the group's state is
        // already final when that callback runs.
        mCheckedId = id;
        if (oldId != View.NO_ID && oldId != id) {
            View old = findViewById(oldId);
            if (old instanceof RadioButton) {
                ((RadioButton) old).setChecked(false);
            }
        }
        // The listener is called on every new check, including ones made by attachButtons if a
        // listener is already set by then.
        if (mOnCheckedChangeListener != null) {
            mOnCheckedChangeListener.onCheckedChanged(this, id);
        }
    }

    public void check(int id) {
        // Checking the current id again does nothing; an id that is not a RadioButton in this
        // group is ignored.
        if (id == mCheckedId) {
            return;
        }
        View view = findViewById(id);
        if (view instanceof RadioButton) {
            ((RadioButton) view).setChecked(true);
        }
    }

    public void setOnCheckedChangeListener(OnCheckedChangeListener listener) {
        mOnCheckedChangeListener = listener;
    }

    public interface OnCheckedChangeListener {
        void onCheckedChanged(MyRadioGroup group, int checkedId);
    }
}
