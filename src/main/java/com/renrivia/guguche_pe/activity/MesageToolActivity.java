/*
 * Shows the tool message screen: it sets its layout and a toolbar with a fixed title, passing true
 * to the base helper.
 */
package com.renrivia.guguche_pe.activity;

import android.os.Bundle;

import com.renrivia.guguche_pe.R;

public class MesageToolActivity extends BaseActivity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_message_tool);

        initView();
    }

    private void initView() {
        initToolBar("工具消息", true);
    }
}
