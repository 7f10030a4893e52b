/*
 * Turns a checked VIN into a bought report through three posts and one bus answer. The query
 * button calls createOrder, and its report id goes to getPrizeVipCount, which records the id in
 * pendingReportId and opens a payment screen. When otherAction later receives a matching
 * "recharge_result", buyReport posts to buyUrl and, on success, replaces this screen with
 * historyActivity. The protected fields are read only after construction, so a subclass that
 * reassigns them in its constructor changes every step. Bus registration in onCreate and its
 * removal in onDestroy bound the time a payment answer can reach this screen.
 */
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
import com.zhy.http.okhttp.builder.PostFormBuilder;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * 维修保养查询: orders a maintenance report for a VIN (vinreport/order), pays for it with a prize,
 * VIP count or RechargeActivity, buys it (vinreport/buy) on the "recharge_result" answer and then
 * shows the report list. InsuranceQueryActivityNew does the same for an insurance report.
 */
public class MaintenanceQueryActivity extends BaseActivity {

    // InsuranceQueryActivityNew sets these to its own report's.
    protected int layout = R.layout.activity_maintenance_query;
    protected String title = "维修保养查询";
    protected String orderUrl = AppConfig.APP_HTTP_VINREPORTORDER;
    protected String buyUrl = AppConfig.APP_HTTP_VINREPORT_BUY;
    /** funcId of the prize check and functionid of the payment. */
    protected String functionId = "2";
    /** RechargeVinQueryActivity's fromType. */
    protected int fromType = 1;
    protected Class<?> historyActivity = MaintenanceReportHistory.class;
    /** 601 means the report was bought already; here it leads to the report list as 200 does. */
    protected boolean showBoughtAlready = true;

    /**
     * Assigned in onCreate before initView runs, so initView may read or fill it.
     */
    protected EditText vin_et;
    /** Only the maintenance order names one; it stays null on InsuranceQueryActivityNew. */
    private String relationshipId;
    /**
     * The report whose payment this screen started; only its "recharge_result" is acted on here.
     */
    private String pendingReportId = "";

    /**
     * Values a subclass constructor assigns are already in place here, because a constructor body
     * runs after the field initialisers; InsuranceQueryActivityNew's layout and title are
     * therefore the ones used.
     */
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(layout);
        // Registered before any payment can start, so the "recharge_result" of a payment begun
        // here can reach otherAction.
        BusProvider.getInstance().register(this);
        initToolBar(title, true);
        vin_et = (EditText) findViewById(R.id.vin_et);
        findViewById(R.id.agreement_tv).setOnClickListener(listener);
        findViewById(R.id.query_btn).setOnClickListener(listener);
        // Runs last because the base version writes into vin_et and the subclass version looks up
        // sample_tv; both need the content view and the listener in place.
        initView();
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        // After this no bus answer reaches the screen, so a payment finished after it closes is
        // never bought here.
        BusProvider.getInstance().unregister(this);
    }

    /**
     * What only this screen has: the VIN and relationship that VinvalidateResultActivity hands over.
     */
    protected void initView() {
        // A missing extra becomes "", so the maintenance order still sends a relationshipId
        // parameter, empty when none was handed over.
        String id = getIntent().getStringExtra("relationshipId");
        relationshipId = id == null ? "" : id;
        String vin = getIntent().getStringExtra("vin");
        if (vin != null) {
            vin_et.setText(vin);
        }
    }

    /**
     * Shared with subclasses: every view other than query_btn is routed to openPage, so a subclass
     * only adds its views to this listener and overrides openPage.
     */
    protected PerfectClickListener listener = new PerfectClickListener() {
        @Override
        protected void onNoDoubleClick(View view) {
            if (view.getId() != R.id.query_btn) {
                openPage(view.getId());
                return;
            }
            KeyBoardUtils.HideKeyboard(MaintenanceQueryActivity.this);
            // Trimmed and upper-cased first, so a VIN typed in lower case with surrounding spaces
            // can still pass checkVin, whose pattern accepts capitals and digits only.
            String vin = vin_et.getText().toString().trim().toUpperCase();
            // checkVin toasts its own reason on failure; the order is posted only when the VIN
            // passes and isNetConnected() also returns true.
            if (VinQueryActivity.checkVin(MaintenanceQueryActivity.this, vin) && isNetConnected()) {
                createOrder(vin);
            }
        }
    };

    /**
     * Opens the agreement (the only link here).
     */
    protected void openPage(int viewId) {
        Intent agreement = new Intent(this, UserAgreementActivity.class);
        agreement.putExtra("from", "MaintenanceQueryActivity");
        startActivity(agreement);
    }

    /**
     * Posts the base parameters plus vin and source "3" to orderUrl; the id in a 200 answer's
     * result is the report id that every later step refers to.
     */
    private void createOrder(final String vin) {
        creatProgressBar();
        PostFormBuilder order = OkHttpUtils.post().url(orderUrl).params(baseParms).addParams("vin", vin);
        // A null id leaves the parameter out entirely rather than sending an empty one.
        if (relationshipId != null) {
            order.addParams("relationshipId", relationshipId);
        }
        order.addParams("source", "3")
                .build()
                .execute(new OkhttpStringCallback(this, new CallBack() {
                    @Override
                    public void backString(String backdata) {
                        // Dismissed before parsing, so a malformed body still hides the bar.
                        dismissProgressbar();
                        try {
                            JSONObject jsonObject = new JSONObject(backdata);
                            // getInt throws when code is missing; the catch below only logs, so no
                            // toast appears.
                            if (jsonObject.getInt("code") == 200) {
                                JSONObject result = jsonObject.getJSONObject("result");
                                // optString gives "" for a missing salesdesc, so the payment text
                                // then ends with the newline and a space.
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

    /**
     * Sends the credentials held in MyTabFragment's static fields with funcId set to functionId,
     * to learn the prize and VIP balances that decide which payment screen opens.
     */
    private void getPrizeVipCount(final String reportId, final String vin, final String salesdesc) {
        OkHttpUtils.post().url(AppConfig.APP_HTTP_PRIZEVALIDATE)
                .addParams("pwd", MyTabFragment.signedPwd)
                .addParams("customcode", MyTabFragment.customkey)
                .addParams("cellphone", MyTabFragment.cellphone)
                .addParams("funcId", functionId)
                .build()
                .execute(new OkhttpStringCallback(this, new CallBack() {
                    @Override
                    public void backString(String backdata) {
                        try {
                            JSONObject result = new JSONObject(backdata);
                            // optInt gives 0 for a missing code, so such a body counts as a
                            // failure and toasts its message, or "" if it has none.
                            if (result.optInt("code") != 200) {
                                ToastUtils.showToast(MaintenanceQueryActivity.this, result.optString("message"));
                                return;
                            }
                            JSONObject resultA = result.optJSONObject("result");
                            // The balances are written into MyTabFragment's static fields,
                            // overwriting whatever was stored there before.
                            MyTabFragment.prizeCount = resultA.optInt("prizeCount");
                            MyTabFragment.vipCount = resultA.optInt("vipCount");
                            // Set before either payment screen starts, so the answer for this
                            // report is accepted; a later order replaces it and the earlier
                            // payment's answer is then ignored.
                            pendingReportId = reportId;
                            String value = vin + "\n " + salesdesc;
                            // Cash payment only when both balances are zero or below; for example,
                            // prizeCount 0 and vipCount 2 go to RechargeVinQueryActivity as "vip".
                            if (MyTabFragment.prizeCount <= 0 && MyTabFragment.vipCount <= 0) {
                                Intent pay = new Intent(MaintenanceQueryActivity.this, RechargeActivity.class);
                                pay.putExtra("reportId", reportId);
                                pay.putExtra("value", value);
                                pay.putExtra("productid", "0");
                                pay.putExtra("functionid", functionId);
                                startActivity(pay);
                            } else {
                                Intent queryIntent = new Intent(MaintenanceQueryActivity.this, RechargeVinQueryActivity.class);
                                // A prize is preferred when both balances are positive.
                                queryIntent.putExtra("type", MyTabFragment.prizeCount > 0 ? "prize" : "vip");
                                queryIntent.putExtra("reportId", reportId);
                                queryIntent.putExtra("value", value);
                                queryIntent.putExtra("fromType", fromType);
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
            // Any other bus answer is ignored; a null callfrom also returns here because equals is
            // called on the constant.
            if (!"recharge_result".equals(action.getCallfrom())) {
                return;
            }
            JSONObject parameter = new JSONObject(action.getCallParameter());
            String reportId = parameter.optString("reportId");
            // Both checks must pass: the insurance screen's "5" ignores an answer carrying "2",
            // and an answer for a report other than pendingReportId is skipped. A missing
            // functionid throws and is only logged.
            if (parameter.getString("functionid").equals(functionId) && reportId.equals(pendingReportId)) {
                // Cleared before buying, so a second identical answer does not post a second
                // purchase.
                pendingReportId = "";
                buyReport(reportId, parameter.getString("useType"));
            }
        } catch (JSONException e) {
            e.printStackTrace();
        }
    }

    /**
     * Posts the base parameters, the report id, the useType taken from the payment answer and
     * source1 "3" to buyUrl.
     */
    private void buyReport(String reportId, String useType) {
        setMaskIsShow(true);
        creatProgressBar();
        OkHttpUtils.post().url(buyUrl)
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
                            // 601 counts as success only while showBoughtAlready is true; on
                            // InsuranceQueryActivityNew it falls through to the toast like any
                            // other code.
                            if (code == 200 || (code == 601 && showBoughtAlready)) {
                                startActivity(new Intent(MaintenanceQueryActivity.this, historyActivity));
                                // Finished so that leaving the report list does not come back to
                                // this query screen.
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
