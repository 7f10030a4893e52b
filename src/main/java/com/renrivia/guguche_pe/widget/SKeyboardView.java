/*
 * Builds an on-screen keyboard from rows of Buttons and wires every key to one shared click
 * listener that edits the EditText passed to attach. attach first removes any earlier rows, so
 * calling it again rebuilds the keyboard for the new field and mode. Each key inserts its label at
 * the cursor, lowercased unless upperCase is set, and the delete key removes the character just
 * before the cursor.
 */
package com.renrivia.guguche_pe.widget;

import android.content.Context;
import android.text.Editable;
import android.util.AttributeSet;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.LinearLayout;

/**
 * On-screen keyboard built from plain buttons: a row of digits, three rows of letters unless the
 * field takes digits only, and a delete key. Keys type into the EditText given to attach.
 */
public class SKeyboardView extends LinearLayout {

    private static final String DELETE = "删除";

    public SKeyboardView(Context context) {
        super(context);
        setOrientation(VERTICAL);
    }

    public SKeyboardView(Context context, AttributeSet attrs) {
        super(context, attrs);
        setOrientation(VERTICAL);
    }

    void attach(final EditText editText, boolean numberOnly, final boolean upperCase) {
        removeAllViews();
        String[] rows = numberOnly ? new String[]{"1234567890"}
                : new String[]{"1234567890", "QWERTYUIOP", "ASDFGHJKL", "ZXCVBNM"};
        OnClickListener onKey = new OnClickListener() {
            @Override
            public void onClick(View v) {
                String key = ((Button) v).getText().toString();
                Editable text = editText.getText();
                // A negative selection start means the field has no cursor, so typing goes to the
                // end; for example, with text "12" and no selection, the key is inserted at 2.
                int at = editText.getSelectionStart() < 0 ? text.length() : editText.getSelectionStart();
                if (DELETE.equals(key)) {
                    // At position 0 there is nothing before the cursor, so delete does nothing
                    // there.
                    if (at > 0) {
                        text.delete(at - 1, at);
                    }
                } else {
                    text.insert(at, upperCase ? key : key.toLowerCase());
                }
            }
        };
        for (int r = 0; r < rows.length; r++) {
            LinearLayout row = new LinearLayout(getContext());
            for (int i = 0; i < rows[r].length(); i++) {
                addKey(row, String.valueOf(rows[r].charAt(i)), onKey);
            }
            // The delete key is added only to the last row, so in digits-only mode it sits right
            // after the 0.
            if (r == rows.length - 1) {
                addKey(row, DELETE, onKey);
            }
            addView(row, new LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.WRAP_CONTENT));
        }
    }

    private void addKey(LinearLayout row, String key, OnClickListener onKey) {
        Button button = new Button(getContext());
        button.setText(key);
        button.setAllCaps(false);
        button.setMinWidth(0);
        button.setPadding(0, 0, 0, 0);
        button.setOnClickListener(onKey);
        // Keys share the row width by weight, and delete gets weight 2; on the ten-digit row it
        // takes 2/12 of the width.
        row.addView(button, new LayoutParams(0, LayoutParams.WRAP_CONTENT, DELETE.equals(key) ? 2 : 1));
    }
}
