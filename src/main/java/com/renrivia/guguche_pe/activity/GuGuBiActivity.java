/*
 * Shows the user's GuGuBi balance and opens the recharge and transaction-history screens. On
 * creation it posts the password, customer key and phone number held in MyTabFragment's static
 * fields. On a 200 reply it copies four counts from "result" back into those shared fields and
 * displays the balance. The header wave animation runs only between onResume and onPause.
 */
package com.renrivia.guguche_pe.activity;

import android.content.Intent;
import android.graphics.Color;
import android.os.Bundle;
import android.view.View;
import android.widget.Button;
import android.widget.TextView;

import com.renrivia.guguche_pe.R;
import com.renrivia.guguche_pe.base.AppConfig;
import com.renrivia.guguche_pe.fragment.MyTabFragment;
import com.renrivia.guguche_pe.utils.CallBack;
import com.renrivia.guguche_pe.utils.OkhttpStringCallback;
import com.renrivia.guguche_pe.utils.PerfectClickListener;
import com.renrivia.guguche_pe.utils.ToastUtils;
import com.renrivia.guguche_pe.widget.HeaderWaveHelper;
import com.renrivia.guguche_pe.widget.HeaderWaveView;
import com.zhy.http.okhttp.OkHttpUtils;

import org.json.JSONException;
import org.json.JSONObject;

public class GuGuBiActivity extends BaseActivity {

    private Button recharge_btn;
    private Button deal_history_btn;
    private TextView balance_tv;
    private HeaderWaveView waveView;
    private HeaderWaveHelper headerWaveHelper;

    /**
     * Each button opens its own screen with an explicit Intent that carries no extras.
     */
    private PerfectClickListener listener = new PerfectClickListener() {
        @Override
        protected void onNoDoubleClick(View v) {
            Intent intent;
            switch (v.getId()) {
                case R.id.recharge_btn:
                    intent = new Intent(GuGuBiActivity.this, RechargeCenterActivity.class);
                    startActivity(intent);
                    break;

                case R.id.deal_history_btn:
                    intent = new Intent(GuGuBiActivity.this, RechargeHistoryActivity.class);
                    startActivity(intent);
                    break;
                default:
                    break;
            }
        }
    };

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_gugubi);
        initView();
        // initView must run first, because the response handler writes into balance_tv.
        getPrizeVipCount();
    }

    private void getPrizeVipCount() {
        // When backString runs, it dismisses the progress bar before parsing, so the bar closes
        // even if the reply is not valid JSON.
        creatProgressBar();
        // Sends whatever values the MyTabFragment static fields hold at this moment.
        OkHttpUtils.post()
                .url(AppConfig.APP_HTTP_PRIZEVALIDATE)
                .addParams("pwd", MyTabFragment.signedPwd)
                .addParams("customcode", MyTabFragment.customkey)
                .addParams("cellphone", MyTabFragment.cellphone)
                .build()
                .execute(new OkhttpStringCallback(this, new CallBack() {
                    @Override
                    public void backString(String backdata) {
                        try {
                            dismissProgressbar();
                            JSONObject jsonObject = new JSONObject(backdata);
                            // getInt and getString throw JSONException when the key is missing.
                            // That exception is caught below and leaves the balance text
                            // unchanged.
                            int code = jsonObject.getInt("code");
                            String message = jsonObject.getString("message");
                            if (code == 200) {
                                JSONObject resultA = jsonObject.getJSONObject("result");
                                // optInt gives 0 for a missing or non-numeric key. For example, a
                                // result without "lottery" sets MyTabFragment.lottery to 0.
                                MyTabFragment.prizeCount = resultA.optInt("prizeCount");
                                MyTabFragment.vipCount = resultA.optInt("vipCount");
                                MyTabFragment.GuGuBiNum = resultA.optInt("gugubi");
                                MyTabFragment.lottery = resultA.optInt("lottery");
                                // Adding "" turns the int into text, because setText with a bare
                                // int would treat it as a resource id.
                                balance_tv.setText(MyTabFragment.GuGuBiNum + "");
                            } else {
                                // On any code other than 200, the server's message is shown and
                                // the shared counts keep their earlier values.
                                ToastUtils.showToast(GuGuBiActivity.this, message);
                            }
                        } catch (JSONException e) {
                            e.printStackTrace();
                        }
                    }
                }));
    }

    private void initView() {
        initToolBar("估估币", true);
        waveView = (HeaderWaveView) findViewById(R.id.header_wave_view);
        // The helper is created here but starts animating only in onResume.
        headerWaveHelper = new HeaderWaveHelper(waveView, Color.parseColor("#9972D2FF"), Color.parseColor("#4035bfff"));
        recharge_btn = (Button) findViewById(R.id.recharge_btn);
        deal_history_btn = (Button) findViewById(R.id.deal_history_btn);
        balance_tv = (TextView) findViewById(R.id.balance_tv);

        recharge_btn.setOnClickListener(listener);
        deal_history_btn.setOnClickListener(listener);
    }

    @Override
    public void onResume() {
        super.onResume();
        // The animation starts each time the screen comes to the front and is cancelled in
        // onPause, so it does not run while the screen is hidden.
        headerWaveHelper.start();
    }

    @Override
    public void onPause() {
        super.onPause();
        headerWaveHelper.cancel();
    }
}
