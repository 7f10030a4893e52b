/*
 * Hides the soft keyboard right away, or keeps it from opening when a screen starts.
 */
package com.renrivia.guguche_pe.utils;

import android.app.Activity;
import android.content.Context;
import android.view.View;
import android.view.WindowManager;
import android.view.inputmethod.InputMethodManager;

public class KeyBoardUtils {
    // 隐藏当前弹出的软键盘
    public static void HideKeyboard(Activity activity) {
        View view = activity.getCurrentFocus();
        // With nothing focused, the decor view still gives this window's token, which is all
        // hideSoftInputFromWindow needs.
        if (view == null) {
            view = activity.getWindow().getDecorView();
        }
        InputMethodManager imm = (InputMethodManager) activity.getSystemService(Context.INPUT_METHOD_SERVICE);
        if (imm != null) {
            imm.hideSoftInputFromWindow(view.getWindowToken(), 0);
        }
    }

    // 进入页面时不自动弹出软键盘
    public static void HideKeyboardAlways(Activity activity) {
        // The mode applies when the window gains input focus, so the keyboard stays closed even if
        // a text field is focused on entry.
        activity.getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_STATE_ALWAYS_HIDDEN);
    }
}
