/*
 * Resets a forgotten password in two steps: the user first asks for an SMS code for their phone
 * number, then sends the phone number, that code and a new password. The code request wraps the
 * phone number in JSON, encrypts it with the RSA public key held statically in MyTabFragment, and
 * sends it Base64-encoded as one "reqdata" field. The same request starts a 60-second MyCount
 * countdown that keeps the request button disabled. The reset request is sent only after
 * checkInputInfor accepts every field, and it closes the screen when the parsed reply code is 200.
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
 * 忘记密码界面
 */
public class ForgetPasswordActivity extends BaseActivity {

    private ClearEditText phone_et;
    private ClearEditText new_pwd_et;
    private ClearEditText confirm_new_pwd_et;
    private ClearEditText sms_code_et;
    private Button get_sms_code_btn;
    private Button confirm_btn;
    private MyCount myCount;


    /**
     * Both buttons share this listener, and onNoDoubleClick tells them apart by view id.
     */
    private PerfectClickListener listener = new PerfectClickListener() {
        @Override
        protected void onNoDoubleClick(View v) {
            switch (v.getId()) {
                case R.id.get_sms_code_btn:
                    getMsgCode();
                    break;
                case R.id.confirm_btn:
                    excute_http();
                    break;
                default:
                    break;
            }
        }
    };

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_forget_password);
        initView();
    }

    private void initView() {
        initToolBar("找回密码", true);
        phone_et = (ClearEditText) findViewById(R.id.phone_et);
        sms_code_et = (ClearEditText) findViewById(R.id.sms_code_et);
        get_sms_code_btn = (Button) findViewById(R.id.get_sms_code_btn);
        new_pwd_et = (ClearEditText) findViewById(R.id.new_pwd_et);
        confirm_new_pwd_et = (ClearEditText) findViewById(R.id.confirm_new_pwd_et);
        confirm_btn = (Button) findViewById(R.id.confirm_btn);

        get_sms_code_btn.setOnClickListener(listener);
        confirm_btn.setOnClickListener(listener);
    }

    /**
     * 修改密码http
     */
    private void excute_http() {
        // Values are trimmed, so input made only of spaces counts as empty in checkInputInfor.
        String cellphone = phone_et.getText().toString().trim();
        String sms_code = sms_code_et.getText().toString().trim();
        String new_pwd = new_pwd_et.getText().toString().trim();
        String confirm_new_pwd = confirm_new_pwd_et.getText().toString().trim();
        // Nothing is sent unless validation passes, and checkInputInfor shows its own toast on
        // failure.
        if (checkInputInfor(cellphone, sms_code, new_pwd, confirm_new_pwd)) {
            String url = AppConfig.APP_HTTP_URL_FORGETPWD;
            if (NetUtil.checkNet(this)) {
                // The SMS code goes in the "reg" parameter and only new_pwd is sent, because the
                // confirmation field is only compared on the device.
                OkHttpUtils.post()
                        .url(url)
                        .addParams("cellphone", cellphone)
                        .addParams("reg", sms_code)
                        .addParams("pwd", new_pwd)
                        .build()
                        .execute(new StringCallback() {
                            @Override
                            public void onError(Call call, Exception e, int id) {

                            }

                            @Override
                            public void onResponse(String response, int id) {
                                // Only a parsed code of 200 closes the screen, so any other code
                                // leaves the form open with its contents.
                                int code = parseJson(response);
                                if (code == 200) {
                                    finish();
                                }
                            }
                        });
            } else {
                // With no network, a dialog is shown instead and no request is made.
                NetUtil.checkNetShowDialog(this);
            }
        }
    }

    /**
     * Checks the fields in a fixed order and stops at the first problem, so only one message is
     * shown. For example, an empty phone together with mismatched passwords shows only "请输入手机号".
     * Returns true only when all four values are non-empty and the two passwords match exactly
     * after trimming.
     */
    private boolean checkInputInfor(String cellphone, String sms_code, String new_pwd, String confirm_new_pwd) {
        String tip_str = "";
        boolean flag = true;
        if (cellphone.length() == 0) {
            flag = false;
            tip_str = "请输入手机号";
        } else if (sms_code.length() == 0) {
            flag = false;
            tip_str = "请输入验证码";
        } else if (new_pwd.length() == 0) {
            flag = false;
            tip_str = "请输入新密码";
        } else if (confirm_new_pwd.length() == 0) {
            flag = false;
            tip_str = "请确认新密码";
        } else if (!new_pwd.equals(confirm_new_pwd)) {
            flag = false;
            tip_str = "新密码和确认密码不相同";
        }
        // tip_str is non-empty exactly when flag was set to false.
        if (tip_str.length() > 0) {
            Toast.makeText(this, tip_str, Toast.LENGTH_SHORT).show();
        }
        return flag;
    }

    /**
     * 获取短信验证码
     */
    private void getMsgCode() {
        String phone_number = phone_et.getText().toString().trim();
        // Needs exactly 11 characters that also pass StringUtil.isPhone, so a 10-digit number gets
        // a toast before any network check.
        if (phone_number.length() == 11 && StringUtil.isPhone(phone_number)) {
            if (NetUtil.checkNet(this)) {
                // Runs 60000 ms in 1000 ms ticks. Integer division in onTick floors the seconds
                // shown, so 59,800 ms left reads "59s后可试".
                myCount = new MyCount(60000, 1000);
                myCount.start();
                creatProgressBar();
                String url = AppConfig.APP_HTTP_GET_SMS_CODE;
                // If loading the key or encrypting throws, the stack trace is printed and the
                // request is still sent with reqdata left at this initial value.
                String afterencrypt = "";
                try {
                    JSONObject jsonObject = new JSONObject();
                    jsonObject.put("cellphone", phone_number);
                    // The JSON {"cellphone": ...} is encrypted as bytes with the static public
                    // key, then Base64-encoded so it can travel as a form parameter.
                    PublicKey publicKey = RSAUtils.loadPublicKey(MyTabFragment.publicKey);
                    byte[] encryptByte = RSAUtils.encryptData(jsonObject.toString().getBytes(), publicKey);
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

                            }

                            @Override
                            public void onResponse(String response, int id) {
                                // The int that parseJson returns is ignored here because a code
                                // request needs no follow-up step.
                                parseJson(response);
                            }
                        });
            } else {
                NetUtil.checkNetShowDialog(this);
            }
        } else {
            Toast.makeText(this, "请输入正确手机号码", Toast.LENGTH_SHORT).show();
        }
    }


    @Override
    protected void onDestroy() {
        super.onDestroy();
        //离开界面时停止计时器
        if (myCount != null) {
            myCount.cancel();
        }
    }

    /**
     * 计时器
     */
    class MyCount extends CountDownTimer {

        /**
         * Takes the total duration and tick interval in milliseconds and passes them to
         * CountDownTimer; getMsgCode uses 60000 and 1000.
         */
        public MyCount(long millisInFuture, long countDownInterval) {
            super(millisInFuture, countDownInterval);
        }

        @Override
        public void onTick(long millisUntilFinished) {
            // Each tick keeps the button disabled and gray and shows the whole seconds that
            // remain.
            get_sms_code_btn.setEnabled(false);
            get_sms_code_btn.setText(millisUntilFinished / 1000 + "s后可试");
            get_sms_code_btn.setBackgroundResource(R.drawable.round_button01_gray);
        }

        @Override
        public void onFinish() {
            // Restores the button's text, enabled state and normal background, so a new code can
            // be requested.
            myCount.cancel();
            get_sms_code_btn.setEnabled(true);
            get_sms_code_btn.setText("获取验证码");
            get_sms_code_btn.setBackgroundResource(R.drawable.round_button01);
        }
    }

}
