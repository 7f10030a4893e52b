/*
 * Shows a screen with a full-width image and four buttons, and each button starts another
 * activity. onCreate inflates the layout before calling initView. initView looks up the views,
 * sizes the image from the screen width held by the application object, and attaches one shared
 * listener to all four buttons. That listener picks the target activity by view id.
 */
package com.renrivia.guguche_pe.activity;

import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.LinearLayout;

import com.renrivia.guguche_pe.R;
import com.renrivia.guguche_pe.base.BaseApplication;
import com.renrivia.guguche_pe.utils.PerfectClickListener;

public class YanBaoActivity extends BaseActivity {

    private Button scope_cover_btn,service_term_btn,contract_inquiry_btn,buy_yanbao_btn;
    private ImageView img_yanbao;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_yanbao);
        // initView must follow setContentView, because findViewById searches the inflated layout
        // and would return null before it.
        initView();
    }

    private void initView(){
        initToolBar("延保服务",true);
        scope_cover_btn = (Button) findViewById(R.id.scope_cover_btn);
        service_term_btn = (Button) findViewById(R.id.service_term_btn);
        contract_inquiry_btn = (Button) findViewById(R.id.contract_inquiry_btn);
        buy_yanbao_btn = (Button) findViewById(R.id.buy_yanbao_btn);

        img_yanbao = (ImageView) findViewById(R.id.img_yanbao);
        BaseApplication baseApplication = (BaseApplication) getApplication();
        // The cast holds only while the image's parent in the layout is a LinearLayout; any other
        // parent makes it throw ClassCastException.
        LinearLayout.LayoutParams iv_params = (LinearLayout.LayoutParams) img_yanbao.getLayoutParams();
        iv_params.width = baseApplication.getScreenWidth();
        // Multiplying before dividing means integer truncation happens only once: a 1080-pixel
        // width gives 1080 * 5588 / 734 = 8222.
        iv_params.height = 5588 * baseApplication.getScreenWidth()/734;
        img_yanbao.setLayoutParams(iv_params);

        scope_cover_btn.setOnClickListener(listener);
        service_term_btn.setOnClickListener(listener);
        contract_inquiry_btn.setOnClickListener(listener);
        buy_yanbao_btn.setOnClickListener(listener);

    }

    private PerfectClickListener listener = new PerfectClickListener() {
        @Override
        protected void onNoDoubleClick(View v) {
            // An id outside the four cases falls through the switch and starts nothing.
            switch (v.getId()){
                case R.id.scope_cover_btn:
                    Intent scopeIntent = new Intent(YanBaoActivity.this,ScopeCoverActivity.class);
                    startActivity(scopeIntent);
                    break;
                case R.id.service_term_btn:
                    Intent intent2 = new Intent(YanBaoActivity.this,UserAgreementActivity.class);
                    // Only this route adds an extra, the key "from" with this activity's name; the
                    // other three routes start their targets with plain intents.
                    intent2.putExtra("from","YanBaoActivity");
                    startActivity(intent2);
                    break;
                case R.id.contract_inquiry_btn:
                    Intent intent3 = new Intent(YanBaoActivity.this,YanbaoContractActivity.class);
                    startActivity(intent3);
                    break;
                case R.id.buy_yanbao_btn:
                    Intent intent4 = new Intent(YanBaoActivity.this,BuyYanbaoActivity.class);
                    startActivity(intent4);
                    break;
            }
        }
    };

}
