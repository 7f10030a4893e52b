/*
 * Checks a VIN with vinValidate and branches on the answer. No vehicle key gives a toast, several
 * comma-separated keys open car-type selection, an already paid vehicle goes straight to
 * getVinQueryResult, and any other goes to getPekAndVipInfo. Each path that hands the VIN to
 * another screen records it in pendingVin. otherAction accepts a "recharge_result" only for that
 * VIN with functionid "1", clears it and calls getVinQueryResult. That method either posts the
 * vehicle on the bus and finishes, or opens VinvalidateResultActivity. Bus registration lasts from
 * onCreate to onDestroy.
 */
package com.renrivia.guguche_pe.activity;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.EditText;

import com.evmenex.filick.vin_scanner.ScanActivity;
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

import java.util.HashMap;
import java.util.Map;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * 车架号查询: a VIN typed, scanned or picked from the recognised list is checked with vinValidate.
 * One vehicle already paid for shows its detail; an unpaid one goes to payment first, and several
 * candidate vehicles go to SelectCarTypeActivity. When opened from ValuationQueryActivity the
 * vehicle goes back there on the bus instead of opening the detail.
 */
public class VinQueryActivity extends BaseActivity {
    /**
     * Points at the most recently created screen.
     */
    public static VinQueryActivity instance;
    /**
     * Request code matched in onActivityResult, so only the scanner's result fills the VIN field.
     */
    private static final int REQUEST_SCAN = 1;

    private EditText vin_et;
    /**
     * The caller's "from" extra; "ValuationQueryActivity" makes getVinQueryResult post the vehicle
     * back instead of opening the detail, and the value is forwarded to VinQueryHistory.
     */
    private String from;
    /**
     * The VIN whose payment this screen started; only its "recharge_result" is acted on here.
     */
    private String pendingVin = "";

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_vin_query);
        instance = this;
        from = getIntent().getStringExtra("from");
        // Registered before any payment or selection screen can answer.
        BusProvider.getInstance().register(this);
        initView();
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        BusProvider.getInstance().unregister(this);
    }

    private void initView() {
        initToolBar("车架号查询", true);
        vin_et = (EditText) findViewById(R.id.edit_vin);
        findViewById(R.id.scan_btn).setOnClickListener(listener);
        findViewById(R.id.vin_list_tv).setOnClickListener(listener);
        findViewById(R.id.history_tv).setOnClickListener(listener);
        findViewById(R.id.agreement_tv).setOnClickListener(listener);
        findViewById(R.id.query_btn).setOnClickListener(listener);
    }

    private PerfectClickListener listener = new PerfectClickListener() {
        @Override
        protected void onNoDoubleClick(View view) {
            switch (view.getId()) {
                case R.id.scan_btn:
                    // Started for a result; onActivityResult copies the scanner's "vin" extra into
                    // the field.
                    startActivityForResult(new Intent(VinQueryActivity.this, ScanActivity.class), REQUEST_SCAN);
                    break;
                case R.id.vin_list_tv:
                    startActivity(new Intent(VinQueryActivity.this, VinQueryedListActivity.class));
                    break;
                case R.id.history_tv:
                    // Payments started from the history screen are answered there.
                    pendingVin = "";
                    Intent history = new Intent(VinQueryActivity.this, VinQueryHistory.class);
                    history.putExtra("from", from);
                    startActivity(history);
                    break;
                case R.id.agreement_tv:
                    Intent agreement = new Intent(VinQueryActivity.this, UserAgreementActivity.class);
                    agreement.putExtra("from", "VinQueryActivity");
                    startActivity(agreement);
                    break;
                case R.id.query_btn:
                    KeyBoardUtils.HideKeyboard(VinQueryActivity.this);
                    // Upper-cased before checking because checkVin's pattern rejects lower-case
                    // letters.
                    String vin = vin_et.getText().toString().trim().toUpperCase();
                    if (checkVin(VinQueryActivity.this, vin) && isNetConnected()) {
                        validateVin(vin);
                    }
                    break;
            }
        }
    };

    /**
     * A VIN has 17 characters and never contains I, O or Q; otherwise the reason is toasted.
     */
    public static boolean checkVin(Activity activity, String vin) {
        // Length is tested first so a wrong length gets its own message; for example, 16
        // characters toasts 请输入17位车架号 before the pattern is tried.
        if (vin.length() != 17) {
            ToastUtils.showToast(activity, "请输入17位车架号");
            return false;
        }
        // The class allows digits and capital letters except I, O and Q.
        if (!vin.matches("[A-HJ-NPR-Z0-9]{17}")) {
            ToastUtils.showToast(activity, "车架号只含数字和字母，且不含I、O、Q");
            return false;
        }
        return true;
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // A cancelled scan, or one returning no data, leaves the field as it was.
        if (requestCode == REQUEST_SCAN && resultCode == RESULT_OK && data != null) {
            vin_et.setText(data.getStringExtra("vin"));
        }
    }

    private void validateVin(final String vin) {
        // The bar is dismissed in the callback before parsing.
        creatProgressBar();
        OkHttpUtils.post().url(AppConfig.APP_HTTP_URL_VINVALIDATE)
                .params(baseParms)
                .addParams("vin", vin)
                .build()
                .execute(new OkhttpStringCallback(this, new CallBack() {
                    @Override
                    public void backString(String backdata) {
                        dismissProgressbar();
                        parseValidateData(backdata, vin);
                    }
                }));
    }

    private void parseValidateData(String backdata, String vin) {
        try {
            JSONObject jsonObject = new JSONObject(backdata);
            // getInt throws on a missing code; the catch only logs it.
            if (jsonObject.getInt("code") != 200) {
                ToastUtils.showToast(this, jsonObject.getString("message"));
                return;
            }
            JSONObject result = jsonObject.getJSONObject("result");
            String vehiclekey = result.optString("vehiclekey");
            // optString gives "" for a missing key, so an answer without vehiclekey also shows the
            // not-found toast.
            if (vehiclekey.isEmpty()) {
                ToastUtils.showToast(this, "未查询到该车架号对应的车型");
                return;
            }
            // For example, "k1,k2" splits into 2 keys and goes to selection, while "k1," yields
            // length 1 because split drops trailing empty strings.
            if (vehiclekey.split(",").length > 1) {
                // 多个车型：根据配置选择车型
                pendingVin = vin;
                Intent goSelectCar = new Intent(this, SelectCarTypeActivity.class);
                goSelectCar.putExtra("result", result.toString());
                goSelectCar.putExtra("vin", vin);
                goSelectCar.putExtra("functionid", "1");
                startActivity(goSelectCar);
            } else if (result.optInt("ispayed") == 2) {
                getVinQueryResult("0", vehiclekey, vin);
            } else {
                getPekAndVipInfo(vehiclekey, vin);
            }
        } catch (JSONException e) {
            e.printStackTrace();
        }
    }

    /**
     * A prize or VIP balance pays on RechargeVinQueryActivity, otherwise RechargeActivity takes
     * the payment. Both answer with "recharge_result".
     */
    private void getPekAndVipInfo(final String vehiclekey, final String vin) {
        // The same balance check as the report screens, but with funcId "1"; the counts stay local
        // here and are passed on to RechargeVinQueryActivity.
        OkHttpUtils.post().url(AppConfig.APP_HTTP_PRIZEVALIDATE)
                .addParams("pwd", MyTabFragment.signedPwd)
                .addParams("customcode", MyTabFragment.customkey)
                .addParams("cellphone", MyTabFragment.cellphone)
                .addParams("funcId", "1")
                .build()
                .execute(new OkhttpStringCallback(this, new CallBack() {
                    @Override
                    public void backString(String backdata) {
                        try {
                            JSONObject result = new JSONObject(backdata);
                            if (result.optInt("code") != 200) {
                                ToastUtils.showToast(VinQueryActivity.this, result.optString("message"));
                                return;
                            }
                            JSONObject resultA = result.optJSONObject("result");
                            int prizeCount = resultA.optInt("prizeCount");
                            int vipCount = resultA.optInt("vipCount");
                            // Recorded before either payment screen starts, so its answer for this
                            // VIN is accepted.
                            pendingVin = vin;
                            // Any positive balance avoids cash payment; prize is chosen over vip
                            // when both are positive.
                            if (prizeCount > 0 || vipCount > 0) {
                                Intent intentA = new Intent(VinQueryActivity.this, RechargeVinQueryActivity.class);
                                intentA.putExtra("type", prizeCount > 0 ? "prize" : "vip");
                                intentA.putExtra("vechilekey", vehiclekey);
                                intentA.putExtra("value", vin);
                                intentA.putExtra("prizeCount", prizeCount);
                                intentA.putExtra("vipCount", vipCount);
                                intentA.putExtra("fromType", 0);
                                startActivity(intentA);
                            } else {
                                Intent goPay = new Intent(VinQueryActivity.this, RechargeActivity.class);
                                goPay.putExtra("productid", "0");
                                goPay.putExtra("vehiclekey", vehiclekey);
                                goPay.putExtra("vin", vin);
                                goPay.putExtra("functionid", "1");
                                startActivity(goPay);
                            }
                        } catch (JSONException e) {
                            e.printStackTrace();
                        }
                    }
                }));
    }

    /**
     * Public; called with useType "0" for an already paid vehicle, or with the payment answer's
     * useType. It sends the MyTabFragment credentials with the vehicle key and VIN.
     */
    public void getVinQueryResult(String useType, final String vehiclekey, final String vin) {
        setMaskIsShow(true);
        creatProgressBar();
        OkHttpUtils.post().url(AppConfig.APP_HTTP_VINDETAIL)
                .addParams("lastVehiclekey", vehiclekey)
                .addParams("pwd", MyTabFragment.signedPwd)
                .addParams("customcode", MyTabFragment.customkey)
                .addParams("cellphone", MyTabFragment.cellphone)
                .addParams("vin", vin)
                .addParams("useType", useType)
                .addParams("source", "3")
                .build()
                .execute(new OkhttpStringCallback(this, new CallBack() {
                    @Override
                    public void backString(String backdata) {
                        try {
                            // Dismissed inside the try before parsing, so a malformed body still
                            // hides the bar.
                            dismissProgressbar();
                            JSONObject result = new JSONObject(backdata);
                            if (result.optInt("code") != 200) {
                                ToastUtils.showToast(VinQueryActivity.this, result.optString("message"));
                                return;
                            }
                            // equals on the constant tolerates a null from, which takes the detail
                            // branch.
                            if ("ValuationQueryActivity".equals(from)) {
                                JSONObject jsonObject = result.getJSONObject("result");
                                Map<String, Object> map = new HashMap<String, Object>();
                                map.put("vehiclekey", vehiclekey);
                                // familyname and salesdesc are joined with no separator; a
                                // makeyear that is not an integer makes getInt throw, and then
                                // nothing is posted.
                                map.put("vehiclename", jsonObject.getString("familyname") + jsonObject.getString("salesdesc"));
                                map.put("familyid", jsonObject.getString("familyid"));
                                map.put("makeyear", jsonObject.getInt("makeyear"));
                                IntentAction intentAction = new IntentAction();
                                // This screen is registered too and receives its own post, but
                                // otherAction has no case for this callfrom and ignores it.
                                intentAction.setCallfrom("VinQueryActivity");
                                intentAction.setParams(map);
                                BusProvider.getInstance().post(intentAction);
                                finish();
                            } else {
                                // The detail's "query again" answers here too.
                                pendingVin = vin;
                                Intent vinDetail = new Intent(VinQueryActivity.this, VinvalidateResultActivity.class);
                                // optString hands the result object over as JSON text, or "" if it
                                // is absent.
                                vinDetail.putExtra("result", result.optString("result"));
                                vinDetail.putExtra("vechilekey", vehiclekey);
                                vinDetail.putExtra("vin", vin);
                                startActivity(vinDetail);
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
            String callfrom = action.getCallfrom();
            String callParameter = action.getCallParameter();
            // Two answers are handled; every other callfrom reaches default and is ignored.
            switch (callfrom) {
                case "selected_vin_code":
                    // Only fills the field; the user still presses query to validate it.
                    vin_et.setText(new JSONObject(callParameter).getString("vincode"));
                    break;
                case "recharge_result":
                    JSONObject parameter = new JSONObject(callParameter);
                    String vin = parameter.getString("vin");
                    // Acts only on an answer for the VIN query and for pendingVin; a missing vin
                    // or functionid throws and is only logged.
                    if (parameter.getString("functionid").equals("1") && vin.equals(pendingVin)) {
                        // Cleared first, so a repeated answer fetches the detail once.
                        pendingVin = "";
                        // Takes vehiclekey and useType from the answer rather than from this
                        // screen's own state.
                        getVinQueryResult(parameter.getString("useType"), parameter.getString("vehiclekey"), vin);
                    }
                    break;
                default:
                    break;
            }
        } catch (JSONException e) {
            e.printStackTrace();
        }
    }
}
