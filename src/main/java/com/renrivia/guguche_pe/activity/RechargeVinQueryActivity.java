/*
 * A payment confirmation screen for one of four query kinds, chosen by the integer extra
 * "fromType". setData reads the extras once in onCreate. It sets the toolbar title, keeps the id
 * that kind needs (vechilekey, reportId or url), and maps the "type" extra to useType and the
 * banner texts. On a debounced click of the confirm button, kinds 0, 1 and 3 post an IntentAction
 * tagged "recharge_result" with a JSON payload on the event bus. Kind 2 returns its result through
 * setResult, and each branch that completes then finishes the activity.
 */
package com.renrivia.guguche_pe.activity;

import android.content.Intent;
import android.os.Bundle;
import android.support.v4.content.ContextCompat;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.renrivia.guguche_pe.R;
import com.renrivia.guguche_pe.bean.IntentAction;
import com.renrivia.guguche_pe.utils.BusProvider;
import com.renrivia.guguche_pe.utils.PerfectClickListener;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * 充值界面
 */
public class RechargeVinQueryActivity extends BaseActivity {
    private TextView tv_tag01, car_detail_tv, free_num_tv;
    private LinearLayout maitenance_query_ll, vin_query_ll, precise_pricing_ll, vip_ll, confirm_btn;

    /**
     * All strings start empty, and setData then overwrites them from the launching intent, so an
     * absent string extra turns its field into null.
     */
    private String type = "", vechilekey = "", value = "", useType = "", reportId = "", url = "";
    /**
     * fromType selects both the toolbar title and the confirm-button branch; a value outside 0 to
     * 3 sets no title and makes the confirm button only show the progress bar.
     */
    private int vipCount = 0, fromType = 0; // fromType: 0:车架号查询 1:维修保养查询

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        setContentView(R.layout.activity_recharge_vin_query);

        // initView must run before setData, because setData writes into the text views that
        // initView looks up.
        initView();
        setData();
    }

    private void initView() {
        this.tv_tag01 = (TextView) findViewById(R.id.tv_tag01);
        this.car_detail_tv = (TextView) findViewById(R.id.car_detail_tv);
        this.free_num_tv = (TextView) findViewById(R.id.free_num_tv);
        this.maitenance_query_ll = (LinearLayout) findViewById(R.id.maitenance_query_ll);
        this.vin_query_ll = (LinearLayout) findViewById(R.id.vin_query_ll);
        this.precise_pricing_ll = (LinearLayout) findViewById(R.id.precise_pricing_ll);
        this.vip_ll = (LinearLayout) findViewById(R.id.vip_ll);
        this.confirm_btn = (LinearLayout) findViewById(R.id.confirm_btn);

        // All five rows share one listener, but its switch only has a case for confirm_btn, so
        // taps on the other four rows have no effect.
        this.maitenance_query_ll.setOnClickListener(listener);
        this.vin_query_ll.setOnClickListener(listener);
        this.precise_pricing_ll.setOnClickListener(listener);
        this.vip_ll.setOnClickListener(listener);
        this.confirm_btn.setOnClickListener(listener);
    }

    public void setData() {
        // Only the extra for the chosen kind is read; for example fromType 2 reads url and leaves
        // vechilekey and reportId at their empty defaults.
        this.fromType = getIntent().getIntExtra("fromType", 0);
        if (this.fromType == 0) {
            this.vechilekey = getIntent().getStringExtra("vechilekey");
            initToolBar("车架号查询支付", true);
        } else if (this.fromType == 1) { // 维修保养
            initToolBar("维修保养查询支付", true);
            this.reportId = getIntent().getStringExtra("reportId");
        } else if (this.fromType == 2) { // 精准定价
            initToolBar("精准定价查询支付", true);
            this.url = getIntent().getStringExtra("url");
        } else if (this.fromType == 3) { // 保险理赔
            initToolBar("保险理赔查询支付", true);
            this.reportId = getIntent().getStringExtra("reportId");
        }

        // type, value and vipCount are read for every kind, and value is shown as the car detail
        // text.
        this.type = getIntent().getStringExtra("type");
        this.value = getIntent().getStringExtra("value");
        this.vipCount = getIntent().getIntExtra("vipCount", 0);

        this.car_detail_tv.setText(this.value);

        // useType becomes "1" for "prize" and "2" for "vip"; any other type keeps the layout's
        // default texts and leaves useType empty, and that empty value is what the confirm button
        // then sends.
        if (this.type.equals("prize")) {   // 尊敬的用户
            this.useType = "1";
            this.tv_tag01.setText("尊敬的用户");
            this.free_num_tv.setText("已为您优先使用抵扣券进行抵扣");
            tv_tag01.setTextColor(ContextCompat.getColor(this, R.color.vinquerytextcolor));
        } else if (this.type.equals("vip")) {  // VIP用户
            this.useType = "2";
            this.tv_tag01.setText("您是尊贵的VIP用户");
            // The remaining count is concatenated into the text, e.g. vipCount 3 shows 3 free uses
            // left.
            this.free_num_tv.setText("本次查询免费,您当前还剩" + this.vipCount + "次免费精准定价");
            tv_tag01.setTextColor(ContextCompat.getColor(this, R.color.textcolorred));
        }
    }

    private PerfectClickListener listener = new PerfectClickListener() {
        @Override
        protected void onNoDoubleClick(View v) {
            switch (v.getId()) {
                case R.id.confirm_btn:
                    // The progress bar is shown before branching, so it appears for every
                    // fromType, including ones no branch handles.
                    creatProgressBar();
                    if (fromType == 0) {
                        try {
                            IntentAction action = new IntentAction();
                            action.setCallfrom("recharge_result");
                            JSONObject backdata = new JSONObject();
                            // functionid tells the bus receiver which kind of query was paid for:
                            // "1" here, "2" for maintenance and "5" for insurance claims.
                            backdata.put("functionid", "1");     // 1：车架号查询
                            backdata.put("vehiclekey", vechilekey);
                            backdata.put("vin", value);
                            backdata.put("useType", useType);
                            action.setCallParameter(backdata.toString());
                            // The result reaches its receiver through the bus rather than
                            // setResult, and finish only runs if building the JSON did not throw.
                            BusProvider.getInstance().post(action);
                            finish();
                        } catch (JSONException e) {
                            e.printStackTrace();
                        }

                    } else if (fromType == 1) {
                        try {
                            IntentAction action = new IntentAction();
                            action.setCallfrom("recharge_result");
                            JSONObject backdata = new JSONObject();
                            backdata.put("functionid", "2");     // 2：维修保养
                            backdata.put("reportId", reportId);
                            backdata.put("useType", useType);
                            action.setCallParameter(backdata.toString());
                            BusProvider.getInstance().post(action);
                            finish();
                        } catch (JSONException e) {
                            e.printStackTrace();
                        }
                    } else if (fromType == 2) {
                        Intent intent = new Intent();
                        // The result is the url with useType appended as plain text, e.g. url
                        // "abc" and useType "2" give "abc2"; an empty useType returns the url
                        // unchanged.
                        intent.putExtra("result", url + useType);
                        intent.putExtra("useType", useType);
                        setResult(RESULT_OK, intent);
                        finish();
                    } else if (fromType == 3) {
                        try {
                            IntentAction action = new IntentAction();
                            action.setCallfrom("recharge_result");
                            JSONObject backdata = new JSONObject();
                            backdata.put("functionid", "5");     // 5：保险理赔
                            backdata.put("reportId", reportId);
                            backdata.put("useType", useType);
                            action.setCallParameter(backdata.toString());
                            BusProvider.getInstance().post(action);
                            finish();
                        } catch (JSONException e) {
                            e.printStackTrace();
                        }
                    }
                    break;
            }
        }
    };
}
