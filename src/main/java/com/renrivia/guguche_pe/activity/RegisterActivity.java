/*
 * Registers a new account from a phone number, SMS code and password. getMsgCode validates the
 * phone and starts a 60-second MyCount that locks the code button. It then RSA-encrypts a JSON
 * object holding the phone with MyTabFragment.publicKey, Base64-encodes it and posts it as
 * "reqdata". register validates the four fields through checkInputInfor and posts them as plain
 * form parameters with source "3", closing the screen when parseJson returns 200. onDestroy
 * cancels any running timer so its callbacks stop once the screen is gone.
 */
package com.renrivia.guguche_pe.activity;

import android.os.Bundle;
import android.os.CountDownTimer;
import android.view.View;
import android.widget.Button;
import android.widget.Toast;

import com.renrivia.guguche_pe.R;
import com.renrivia.guguche_pe.base.AppConfig;
import com.renrivia.guguche_pe.fragment.MyTabFragment;
import com.renrivia.guguche_pe.utils.Base64Utils;
import com.renrivia.guguche_pe.utils.NetUtil;
import com.renrivia.guguche_pe.utils.PerfectClickListener;
import com.renrivia.guguche_pe.utils.RSAUtils;
import com.renrivia.guguche_pe.utils.StringUtil;
import com.renrivia.guguche_pe.widget.ClearEditText;
import com.zhy.http.okhttp.OkHttpUtils;
import com.zhy.http.okhttp.callback.StringCallback;

import java.security.PublicKey;

import okhttp3.Call;

import org.json.JSONObject;

/**
 * 注册界面
 */
public class RegisterActivity extends BaseActivity {
    private ClearEditText phone_et, sms_code_et, new_pwd_et, confirm_new_pwd_et;
    private Button get_sms_code_btn, confirm_btn;
    /**
     * Holds the timer from the most recent code request, so onDestroy can cancel it; it stays null
     * until a valid phone passes the network check.
     */
    private MyCount myCount;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        setContentView(R.layout.activity_register);

        initView();
    }

    private void initView() {
        initToolBar("注册", true);

        this.phone_et = (ClearEditText) findViewById(R.id.phone_et);
        this.sms_code_et = (ClearEditText) findViewById(R.id.sms_code_et);
        this.get_sms_code_btn = (Button) findViewById(R.id.get_sms_code_btn);
        this.new_pwd_et = (ClearEditText) findViewById(R.id.new_pwd_et);
        this.confirm_new_pwd_et = (ClearEditText) findViewById(R.id.confirm_new_pwd_et);
        this.confirm_btn = (Button) findViewById(R.id.confirm_btn);

        this.get_sms_code_btn.setOnClickListener(listener);
        this.confirm_btn.setOnClickListener(listener);
    }

    /**
     * Both buttons share one debounced listener, so a rapid double tap sends at most one request.
     */
    private PerfectClickListener listener = new PerfectClickListener() {
        @Override
        protected void onNoDoubleClick(View v) {
            switch (v.getId()) {
                case R.id.get_sms_code_btn:   // 获取验证码
                    getMsgCode();
                    break;

                case R.id.confirm_btn:
                    register();
                    break;
            }
        }
    };

    private void register() {
        // Every field is trimmed, so input of only spaces counts as empty, and leading or trailing
        // spaces of a password are dropped before comparing and sending.
        String cellphone = RegisterActivity.this.phone_et.getText().toString().trim();
        String sms_code = RegisterActivity.this.sms_code_et.getText().toString().trim();
        String new_pwd = RegisterActivity.this.new_pwd_et.getText().toString().trim();
        String confirm_new_pwd = RegisterActivity.this.confirm_new_pwd_et.getText().toString().trim();
        if (checkInputInfor(cellphone, sms_code, new_pwd, confirm_new_pwd)) {
            String url = AppConfig.APP_HTTP_URL_REGISTER;
            // The network is checked only after the input is valid, so an empty form shows its
            // toast even when offline.
            if (NetUtil.checkNet(RegisterActivity.this)) {
                OkHttpUtils.post()
                        .url(url)
                        .addParams("cellphone", cellphone)
                        .addParams("reg", sms_code)
                        .addParams("pwd", new_pwd)
                        .addParams("source", "3")
                        .build()
                        .execute(new StringCallback() {
                            @Override
                            public void onError(Call call, Exception e, int id) {
                                Toast.makeText(RegisterActivity.this, "服务器开小差了，请稍后再试", Toast.LENGTH_SHORT).show();
                            }

                            @Override
                            public void onResponse(String response, int id) {
                                // Only a parsed code of 200 closes the screen; any other code
                                // leaves the form filled in for another try.
                                int errcode = parseJson(response);
                                if (errcode == 200)
                                    RegisterActivity.this.finish();
                            }
                        });
            } else {
                NetUtil.checkNetShowDialog(RegisterActivity.this);
            }
        }
    }

    /**
     * Checks run in field order and stop at the first failure, so only one toast shows; e.g. an
     * empty code together with mismatched passwords reports only the missing code.
     */
    private boolean checkInputInfor(String cellphone, String sms_code, String new_pwd, String confirm_new_pwd) {
        boolean flag = true;
        String message = "";
        if (cellphone.length() == 0) {
            flag = false;
            message = "请输入手机号";
        } else if (sms_code.length() == 0) {
            flag = false;
            message = "请输入验证码";
        } else if (new_pwd.length() == 0) {
            flag = false;
            message = "请输入新密码";
        } else if (confirm_new_pwd.length() == 0) {
            flag = false;
            message = "请确认新密码";
        } else if (!new_pwd.equals(confirm_new_pwd)) {
            flag = false;
            message = "新密码和确认密码不相同";
        }
        // message is non-empty exactly when flag is false, so the toast appears only on failure.
        if (message.length() > 0)
            Toast.makeText(RegisterActivity.this, message, Toast.LENGTH_SHORT).show();
        return flag;
    }

    // 获取短信验证码
    private void getMsgCode() {
        String phone_number = this.phone_et.getText().toString().trim();
        // Exactly 11 characters are required before StringUtil.isPhone is consulted; a 10-digit
        // entry fails here without any network check.
        if (phone_number.length() == 11 && StringUtil.isPhone(phone_number)) {
            if (NetUtil.checkNet(this)) {
                // The countdown starts before the request is sent, so the button locks for 60 s
                // with a tick each 1000 ms whether or not the request succeeds.
                this.myCount = new MyCount(60000, 1000);
                this.myCount.start();

                creatProgressBar();
                String url = AppConfig.APP_HTTP_GET_SMS_CODE;
                String afterencrypt = "";
                try {
                    JSONObject jsonObject = new JSONObject();
                    jsonObject.put("cellphone", phone_number);
                    // The phone is encrypted with the public key held in MyTabFragment, so that
                    // key must already be loaded when this runs.
                    PublicKey publicKey = RSAUtils.loadPublicKey(MyTabFragment.publicKey);
                    byte[] encryptByte = RSAUtils.encryptData(jsonObject.toString()
                            .getBytes(), publicKey);
                    // Base64 turns the ciphertext bytes into text so it can travel as a form
                    // parameter.
                    afterencrypt = Base64Utils.encode(encryptByte);
                } catch (Exception e) {
                    e.printStackTrace();
                }

                OkHttpUtils.post()
                        .url(url)
                        .addParams("reqdata", afterencrypt)
                        .build()
                        .execute(new StringCallback() {
                            @Override
                            public void onError(Call call, Exception e, int id) {
                                // The progress bar shown before the request is dismissed here on a
                                // network error.
                                dismissProgressbar();
                                Toast.makeText(RegisterActivity.this, "服务器开小差了，请稍后再试", Toast.LENGTH_SHORT).show();
                            }

                            @Override
                            public void onResponse(String response, int id) {
                                parseJson(response);
                            }
                        });
            } else {
                NetUtil.checkNetShowDialog(this);
            }
        } else {
            Toast.makeText(RegisterActivity.this, "请输入正确手机号码", Toast.LENGTH_SHORT).show();
        }

    }

    @Override
    protected void onDestroy() {
        if (myCount != null) {
            // Cancelling stops further onTick and onFinish calls, which would otherwise keep
            // updating the button of a destroyed screen.
            myCount.cancel();
        }
        super.onDestroy();
    }

    class MyCount extends CountDownTimer {
        /**
         * @param millisInFuture    The number of millis in the future from the call to {@link #start()}  until the countdown is done and {@link #onFinish()} is called.
         * @param countDownInterval The interval along the way to receive {@link #onTick(long)} callbacks.
         */
        public MyCount(long millisInFuture, long countDownInterval) {
            super(millisInFuture, countDownInterval);
        }

        @Override
        public void onTick(long millisUntilFinished) {
            get_sms_code_btn.setEnabled(false);
            // Integer division truncates, e.g. 59400 ms left shows 59 seconds on the button.
            get_sms_code_btn.setText(millisUntilFinished / 1000 + "s后可试");
            get_sms_code_btn.setBackgroundResource(R.drawable.round_button01_gray);
        }

        @Override
        public void onFinish() {
            // Restores the button's enabled state, label and background so another code can be
            // requested.
            myCount.cancel();
            get_sms_code_btn.setEnabled(true);
            get_sms_code_btn.setText("获取验证码");
            get_sms_code_btn.setBackgroundResource(R.drawable.round_button01);
        }
    }
}
