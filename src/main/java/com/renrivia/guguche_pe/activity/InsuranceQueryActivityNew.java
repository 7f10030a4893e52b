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
 * 保险理赔报告查询: orders an insurance report for a VIN (insureReport/order), pays for it with a
 * prize, VIP count or RechargeActivity, buys it (insureReport/buy) on the "recharge_result" answer
 * and then shows the report list. The agreement and a sample report open as web pages.
 */
public class InsuranceQueryActivityNew extends BaseActivity {

    private EditText vin_et;
    /**
     * The report whose payment this screen started; only its "recharge_result" is acted on here.
     */
    private String pendingReportId = "";

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_insurance_query_new);
        BusProvider.getInstance().register(this);
        initView();
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        BusProvider.getInstance().unregister(this);
    }

    private void initView() {
        initToolBar("保险理赔查询", true);
        vin_et = (EditText) findViewById(R.id.vin_et);
        findViewById(R.id.sample_tv).setOnClickListener(listener);
        findViewById(R.id.agreement_tv).setOnClickListener(listener);
        findViewById(R.id.query_btn).setOnClickListener(listener);
    }

    private PerfectClickListener listener = new PerfectClickListener() {
        @Override
        protected void onNoDoubleClick(View view) {
            switch (view.getId()) {
                case R.id.sample_tv:
                    openPage(AppConfig.APP_HTTP_INSUREEXAMPLE, "报告样本");
                    break;
                case R.id.agreement_tv:
                    openPage(AppConfig.APP_HTTP_INSURERENCE_GETAGREEMENT, "保险报告协议");
                    break;
                case R.id.query_btn:
                    KeyBoardUtils.HideKeyboard(InsuranceQueryActivityNew.this);
                    String vin = vin_et.getText().toString().trim().toUpperCase();
                    if (VinQueryActivity.checkVin(InsuranceQueryActivityNew.this, vin) && isNetConnected()) {
                        createOrder(vin);
                    }
                    break;
            }
        }
    };

    private void openPage(String url, String title) {
        Intent intent = new Intent(this, WebviewActivity.class);
        intent.putExtra("url", url);
        intent.putExtra("title", title);
        startActivity(intent);
    }

    private void createOrder(final String vin) {
        creatProgressBar();
        OkHttpUtils.post().url(AppConfig.APP_HTTP_INSURANCEREPORTORDER)
                .params(baseParms)
                .addParams("vin", vin)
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
                                ToastUtils.showToast(InsuranceQueryActivityNew.this, jsonObject.getString("message"));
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
                .addParams("funcId", "5")
                .build()
                .execute(new OkhttpStringCallback(this, new CallBack() {
                    @Override
                    public void backString(String backdata) {
                        try {
                            JSONObject result = new JSONObject(backdata);
                            if (result.optInt("code") != 200) {
                                ToastUtils.showToast(InsuranceQueryActivityNew.this, result.optString("message"));
                                return;
                            }
                            JSONObject resultA = result.optJSONObject("result");
                            MyTabFragment.prizeCount = resultA.optInt("prizeCount");
                            MyTabFragment.vipCount = resultA.optInt("vipCount");
                            pendingReportId = reportId;
                            String value = vin + "\n " + salesdesc;
                            if (MyTabFragment.prizeCount <= 0 && MyTabFragment.vipCount <= 0) {
                                Intent pay = new Intent(InsuranceQueryActivityNew.this, RechargeActivity.class);
                                pay.putExtra("reportId", reportId);
                                pay.putExtra("value", value);
                                pay.putExtra("productid", "0");
                                pay.putExtra("functionid", "5");
                                startActivity(pay);
                            } else {
                                Intent queryIntent = new Intent(InsuranceQueryActivityNew.this, RechargeVinQueryActivity.class);
                                queryIntent.putExtra("type", MyTabFragment.prizeCount > 0 ? "prize" : "vip");
                                queryIntent.putExtra("reportId", reportId);
                                queryIntent.putExtra("value", value);
                                queryIntent.putExtra("fromType", 3);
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
            if (parameter.getString("functionid").equals("5") && reportId.equals(pendingReportId)) {
                pendingReportId = "";
                buyReport(reportId, parameter.getString("useType"));
            }
        } catch (JSONException e) {
            e.printStackTrace();
        }
    }

    private void buyReport(String reportId, String useType) {
        setMaskIsShow(true);
        creatProgressBar();
        OkHttpUtils.post().url(AppConfig.APP_HTTP_INSUREREPORT_BUY)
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
                            if (code == 200) {
                                startActivity(new Intent(InsuranceQueryActivityNew.this, InsuranceHistoryActivityNew.class));
                                finish();
                            } else {
                                ToastUtils.showToast(InsuranceQueryActivityNew.this, result.getString("message"));
                            }
                        } catch (JSONException e) {
                            e.printStackTrace();
                        }
                    }
                }));
    }
}
