package com.renrivia.guguche_pe.activity;

import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.EditText;

import com.renrivia.guguche_pe.R;
import com.renrivia.guguche_pe.base.AppConfig;
import com.renrivia.guguche_pe.bean.IntentAction;
import com.renrivia.guguche_pe.fragment.MyTabFragment;
import com.renrivia.guguche_pe.utils.BusProvider;
import com.renrivia.guguche_pe.utils.CallBack;
import com.renrivia.guguche_pe.utils.KeyBoardUtils;
import com.renrivia.guguche_pe.utils.OkhttpStringCallback;
import com.renrivia.guguche_pe.utils.PerfectClickListener;
import com.renrivia.guguche_pe.utils.ToastUtils;
import com.squareup.otto.Subscribe;
import com.zhy.http.okhttp.OkHttpUtils;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * 维修保养查询: orders a maintenance report for a VIN (vinreport/order), pays for it with a prize,
 * VIP count or RechargeActivity, buys it (vinreport/buy) on the "recharge_result" answer and then
 * shows the report list.
 */
public class MaintenanceQueryActivity extends BaseActivity {

    private EditText vin_et;
    private String relationshipId;
    /**
     * The report whose payment this screen started; only its "recharge_result" is acted on here.
     */
    private String pendingReportId = "";

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_maintenance_query);
        relationshipId = getIntent().getStringExtra("relationshipId");
        BusProvider.getInstance().register(this);
        initView();
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        BusProvider.getInstance().unregister(this);
    }

    private void initView() {
        initToolBar("维修保养查询", true);
        vin_et = (EditText) findViewById(R.id.vin_et);
        // VinvalidateResultActivity hands over the VIN it shows.
        String vin = getIntent().getStringExtra("vin");
        if (vin != null) {
            vin_et.setText(vin);
        }
        findViewById(R.id.agreement_tv).setOnClickListener(listener);
        findViewById(R.id.query_btn).setOnClickListener(listener);
    }

    private PerfectClickListener listener = new PerfectClickListener() {
        @Override
        protected void onNoDoubleClick(View view) {
            switch (view.getId()) {
                case R.id.agreement_tv:
                    Intent agreement = new Intent(MaintenanceQueryActivity.this, UserAgreementActivity.class);
                    agreement.putExtra("from", "MaintenanceQueryActivity");
                    startActivity(agreement);
                    break;
                case R.id.query_btn:
                    KeyBoardUtils.HideKeyboard(MaintenanceQueryActivity.this);
                    String vin = vin_et.getText().toString().trim().toUpperCase();
                    if (VinQueryActivity.checkVin(MaintenanceQueryActivity.this, vin) && isNetConnected()) {
                        createOrder(vin);
                    }
                    break;
            }
        }
    };

    private void createOrder(final String vin) {
        creatProgressBar();
        OkHttpUtils.post().url(AppConfig.APP_HTTP_VINREPORTORDER)
                .params(baseParms)
                .addParams("vin", vin)
                .addParams("relationshipId", relationshipId == null ? "" : relationshipId)
                .addParams("source", "3")
                .build()
                .execute(new OkhttpStringCallback(this, new CallBack() {
                    @Override
                    public void backString(String backdata) {
                        dismissProgressbar();
                        try {
                            JSONObject jsonObject = new JSONObject(backdata);
                            if (jsonObject.getInt("code") == 200) {
                                JSONObject result = jsonObject.getJSONObject("result");
                                getPrizeVipCount(result.getString("id"), vin, result.optString("salesdesc"));
                            } else {
                                ToastUtils.showToast(MaintenanceQueryActivity.this, jsonObject.getString("message"));
                            }
                        } catch (JSONException e) {
                            e.printStackTrace();
                        }
                    }
                }));
    }

    private void getPrizeVipCount(final String reportId, final String vin, final String salesdesc) {
        OkHttpUtils.post().url(AppConfig.APP_HTTP_PRIZEVALIDATE)
                .addParams("pwd", MyTabFragment.signedPwd)
                .addParams("customcode", MyTabFragment.customkey)
                .addParams("cellphone", MyTabFragment.cellphone)
                .addParams("funcId", "2")
                .build()
                .execute(new OkhttpStringCallback(this, new CallBack() {
                    @Override
                    public void backString(String backdata) {
                        try {
                            JSONObject result = new JSONObject(backdata);
                            if (result.optInt("code") != 200) {
                                ToastUtils.showToast(MaintenanceQueryActivity.this, result.optString("message"));
                                return;
                            }
                            JSONObject resultA = result.optJSONObject("result");
                            MyTabFragment.prizeCount = resultA.optInt("prizeCount");
                            MyTabFragment.vipCount = resultA.optInt("vipCount");
                            pendingReportId = reportId;
                            String value = vin + "\n " + salesdesc;
                            if (MyTabFragment.prizeCount <= 0 && MyTabFragment.vipCount <= 0) {
                                Intent pay = new Intent(MaintenanceQueryActivity.this, RechargeActivity.class);
                                pay.putExtra("reportId", reportId);
                                pay.putExtra("value", value);
                                pay.putExtra("productid", "0");
                                pay.putExtra("functionid", "2");
                                startActivity(pay);
                            } else {
                                Intent queryIntent = new Intent(MaintenanceQueryActivity.this, RechargeVinQueryActivity.class);
                                queryIntent.putExtra("type", MyTabFragment.prizeCount > 0 ? "prize" : "vip");
                                queryIntent.putExtra("reportId", reportId);
                                queryIntent.putExtra("value", value);
                                queryIntent.putExtra("fromType", 1);
                                queryIntent.putExtra("vipCount", MyTabFragment.vipCount);
                                startActivity(queryIntent);
                            }
                        } catch (JSONException e) {
                            e.printStackTrace();
                        }
                    }
                }));
    }

    @Subscribe
    public void otherAction(IntentAction action) {
        try {
            if (!"recharge_result".equals(action.getCallfrom())) {
                return;
            }
            JSONObject parameter = new JSONObject(action.getCallParameter());
            String reportId = parameter.getString("reportId");
            if (parameter.getString("functionid").equals("2") && reportId.equals(pendingReportId)) {
                pendingReportId = "";
                buyReport(reportId, parameter.getString("useType"));
            }
        } catch (JSONException e) {
            e.printStackTrace();
        }
    }

    /**
     * 601 means the report was bought already; both it and 200 lead to the report list.
     */
    private void buyReport(String reportId, String useType) {
        setMaskIsShow(true);
        creatProgressBar();
        OkHttpUtils.post().url(AppConfig.APP_HTTP_VINREPORT_BUY)
                .params(baseParms)
                .addParams("id", reportId)
                .addParams("useType", useType)
                .addParams("source1", "3")
                .build()
                .execute(new OkhttpStringCallback(this, new CallBack() {
                    @Override
                    public void backString(String backdata) {
                        dismissProgressbar();
                        try {
                            JSONObject result = new JSONObject(backdata);
                            int code = result.optInt("code");
                            if (code == 200 || code == 601) {
                                startActivity(new Intent(MaintenanceQueryActivity.this, MaintenanceReportHistory.class));
                                finish();
                            } else {
                                ToastUtils.showToast(MaintenanceQueryActivity.this, result.getString("message"));
                            }
                        } catch (JSONException e) {
                            e.printStackTrace();
                        }
                    }
                }));
    }
}
