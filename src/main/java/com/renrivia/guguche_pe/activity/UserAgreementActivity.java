/*
 * Shows one of several fixed texts chosen by the "from" extra, which names the screen that opened
 * it. initView maps each known caller to a toolbar title and a string resource, and shows the app
 * icon only for the AboutUsActivity text.
 */
package com.renrivia.guguche_pe.activity;

import android.os.Bundle;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import com.renrivia.guguche_pe.R;

/**
 * 用户协议
 */
public class UserAgreementActivity extends BaseActivity {
    /**
     * Caller name from the intent extras, read in onCreate before initView compares it.
     */
    private String from;

    private TextView textview;
    private ImageView app_icon;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_agreement);
        from = getIntent().getExtras().getString("from");
        initView();
    }

    private void initView() {
        textview = (TextView) findViewById(R.id.textview);
        app_icon = (ImageView) findViewById(R.id.app_icon);
        // Three callers share the same title with their own agreement text, YanBaoActivity gets a
        // different title, and a value matching no branch sets nothing here.
        if (from.equals("PrecisePriceActivity")) {
            initToolBar("用户协议", true);
            textview.setText(R.string.precise_price_agreement);
            app_icon.setVisibility(View.GONE);
        } else if (from.equals("MaintenanceQueryActivity")) {
            initToolBar("用户协议", true);
            textview.setText(R.string.maintenance_query_agreement);
            app_icon.setVisibility(View.GONE);
        } else if (from.equals("AboutUsActivity")) {
            initToolBar("估车车商版介绍", true);
            textview.setText(R.string.app_introduce);
            app_icon.setVisibility(View.VISIBLE);
        }else if(from.equals("VinQueryActivity")){
            initToolBar("用户协议", true);
            textview.setText(R.string.vin_query_agreement);
            app_icon.setVisibility(View.GONE);
        }else if(from.equals("YanBaoActivity")){
            initToolBar("服务条款", true);
            textview.setText(R.string.yanbao_agreement);
            app_icon.setVisibility(View.GONE);
        }
    }
}
