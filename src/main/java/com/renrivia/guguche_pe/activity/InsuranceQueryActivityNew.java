package com.renrivia.guguche_pe.activity;

import android.content.Intent;

import com.renrivia.guguche_pe.R;
import com.renrivia.guguche_pe.base.AppConfig;
import com.renrivia.guguche_pe.bean.IntentAction;
import com.squareup.otto.Subscribe;

/**
 * 保险理赔报告查询: orders an insurance report for a VIN (insureReport/order), pays for it with a
 * prize, VIP count or RechargeActivity, buys it (insureReport/buy) on the "recharge_result" answer
 * and then shows the report list, as MaintenanceQueryActivity does. The agreement and a sample
 * report open as web pages.
 */
public class InsuranceQueryActivityNew extends MaintenanceQueryActivity {

    public InsuranceQueryActivityNew() {
        layout = R.layout.activity_insurance_query_new;
        title = "保险理赔查询";
        orderUrl = AppConfig.APP_HTTP_INSURANCEREPORTORDER;
        buyUrl = AppConfig.APP_HTTP_INSUREREPORT_BUY;
        functionId = "5";
        fromType = 3;
        historyActivity = InsuranceHistoryActivityNew.class;
        showBoughtAlready = false;
    }

    @Override
    protected void initView() {
        findViewById(R.id.sample_tv).setOnClickListener(listener);
    }

    @Override
    protected void openPage(int viewId) {
        boolean sample = viewId == R.id.sample_tv;
        Intent intent = new Intent(this, WebviewActivity.class);
        intent.putExtra("url", sample ? AppConfig.APP_HTTP_INSUREEXAMPLE : AppConfig.APP_HTTP_INSURERENCE_GETAGREEMENT);
        intent.putExtra("title", sample ? "报告样本" : "保险报告协议");
        startActivity(intent);
    }

    /**
     * otto takes @Subscribe methods from the registered object's own class only, not from its
     * superclasses, so the payment answer is subscribed to here again.
     */
    @Subscribe
    @Override
    public void otherAction(IntentAction action) {
        super.otherAction(action);
    }
}
