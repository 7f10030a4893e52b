/*
 * Displays the activity_scope_cover layout below a toolbar set up by the inherited initToolBar
 * helper, and holds no state.
 */
package com.renrivia.guguche_pe.activity;

import android.os.Bundle;

import com.renrivia.guguche_pe.R;

/**
 * 保障范围等
 */
public class ScopeCoverActivity  extends BaseActivity{

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_scope_cover);
        initToolBar("合同",true);
    }

}
