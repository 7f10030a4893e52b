/*
 * Binds a phone number to an account and logs the user in with it, using identity values passed in
 * the launching intent. The user requests an SMS code, which starts a 60-second countdown on the
 * button and posts the RSA-encrypted, Base64-encoded number. Confirming posts the phone, code,
 * unionid and headimgurl to the quick-login endpoint. A 200 reply has its profile fields saved to
 * shared preferences and the phone registered as the push alias. A temporary key is then fetched
 * for that phone and handed to a main-thread Handler, which saves it with the password, reloads
 * user data and closes both this screen and the login screen.
 */
package com.renrivia.guguche_pe.activity;

import android.os.Bundle;
import android.os.CountDownTimer;
import android.os.Handler;
import android.os.Message;
import android.view.View;
import android.widget.Button;
import android.widget.Toast;

import cn.jpush.android.api.JPushInterface;

import com.renrivia.guguche_pe.R;
import com.renrivia.guguche_pe.base.AppConfig;
import com.renrivia.guguche_pe.base.BaseApplication;
import com.renrivia.guguche_pe.fragment.MyTabFragment;
import com.renrivia.guguche_pe.utils.Base64Utils;
import com.renrivia.guguche_pe.utils.CallBack;
import com.renrivia.guguche_pe.utils.KeyBoardUtils;
import com.renrivia.guguche_pe.utils.NetUtil;
import com.renrivia.guguche_pe.utils.OkhttpStringCallback;
import com.renrivia.guguche_pe.utils.PerfectClickListener;
import com.renrivia.guguche_pe.utils.RSAUtils;
import com.renrivia.guguche_pe.utils.SharedPrefsUtils;
import com.renrivia.guguche_pe.utils.StringUtil;
import com.renrivia.guguche_pe.widget.ClearEditText;
import com.zhy.http.okhttp.OkHttpUtils;

import java.security.PublicKey;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * 绑定手机号码界面
 */
public class BindPhoneActivity extends BaseActivity {

    private ClearEditText phone_et;
    private ClearEditText sms_code_et;
    private Button get_sms_code_btn;
    private Button confirm_btn;
    /**
     * Created anew for each accepted SMS request; onDestroy cancels it if one was ever created.
     */
    private MyCount myCount;
    /**
     * Message.what value that tags the Handler message carrying the temporary key.
     */
    private static final int GET_CUSTOM_KEY = 1002;
    /**
     * Set by the Handler from the key request's reply, then saved to preferences and passed to
     * savePwd.
     */
    private String customKey = "";
    /**
     * Holds the password from the login reply until the key arrives, because savePwd in the
     * Handler needs both values.
     */
    private String pwd = "";


    /**
     * Filled by getBundle from the intent extras; unionid and headimgurl are sent in the
     * quick-login request.
     */
    private String nickname;
    private String openid;
    private String headimgurl;
    private String unionid;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_bind_phone);

        // Must run before any login, since login reads unionid and headimgurl from these fields.
        getBundle();

        initView();
    }

    private void getBundle() {
        // getExtras returns null when the intent carries no extras, so the launching screen must
        // supply this bundle; getString gives null for an absent key.
        Bundle bundle = getIntent().getExtras();
        nickname = bundle.getString("nickname");
        openid = bundle.getString("openid");
        headimgurl = bundle.getString("headimgurl");
        unionid = bundle.getString("unionid");

    }

    private void initView() {
        initToolBar("绑定手机号", true);

        phone_et = (ClearEditText) findViewById(R.id.phone_et);
        sms_code_et = (ClearEditText) findViewById(R.id.sms_code_et);
        get_sms_code_btn = (Button) findViewById(R.id.get_sms_code_btn);
        confirm_btn = (Button) findViewById(R.id.confirm_btn);


        get_sms_code_btn.setOnClickListener(listener);
        confirm_btn.setOnClickListener(listener);
    }

    private PerfectClickListener listener = new PerfectClickListener() {
        @Override
        protected void onNoDoubleClick(View view) {
            switch (view.getId()) {
                case R.id.get_sms_code_btn:
                    // 获取验证码
                    getMsgCode();
                    break;
                case R.id.confirm_btn:

                    // 登录
                    login(3);
                    // Hides the keyboard right after the request is sent; the reply arrives later
                    // through the callback.
                    KeyBoardUtils.HideKeyboard(BindPhoneActivity.this);

                    break;
            }
        }
    };

    /**
     * 便捷登录
     */
    private void login(final int login_flag) {
        // The progress bar is dismissed in parseReturnJson once the reply's code and message have
        // been parsed.
        creatProgressBar();
        String url = AppConfig.APP_HTTP_USER_QUICKLY_LOGIN;
        String cellphone = phone_et.getText().toString().trim();
        String sms_code = sms_code_et.getText().toString().trim();

        // "reg" carries the trimmed SMS code and "source" is fixed at "3"; both inputs are sent
        // without the phone check that the SMS request applies.
        OkHttpUtils.post().url(url)
                .addParams("reg", sms_code)
                .addParams("cellphone", cellphone)
                .addParams("source", "3")
                .addParams("unionid", unionid)
                .addParams("headimgurl", headimgurl)
                .build()
                .execute(new OkhttpStringCallback(BindPhoneActivity.this, new CallBack() {
                    @Override
                    public void backString(String backdata) {

                        // Forwards the flag unchanged so parseReturnJson can store it.
                        parseReturnJson(backdata, login_flag);
                    }
                }));
    }

    private void parseReturnJson(String response, int login_flag) {
        try {
            JSONObject jsonObject = new JSONObject(response);
            int code = jsonObject.getInt("code");
            String msg = jsonObject.getString("message");
            // Every reply that parses reaches this point, so the server message is shown for
            // failures as well as success.
            dismissProgressbar();
            Toast.makeText(BindPhoneActivity.this, msg, Toast.LENGTH_SHORT).show();

            // All fields are read before any preference is written, so a 200 reply missing any
            // field throws JSONException and nothing is saved.
            if (code == 200) {
                JSONObject singleResult = jsonObject.getJSONObject("result");
                String balance = singleResult.getString("balance");
                String cellphone = singleResult.getString("cellphone");
                String createtime = singleResult.getString("createtime");
                singleResult.getString("customcode");
                int id = singleResult.getInt("id");
                int isNew = singleResult.getInt("isNew");
                int isvip = singleResult.getInt("isvip");
                int lottery = singleResult.getInt("lottery");
                String modifytime = singleResult.getString("modifytime");
                // This local shadows the pwd field; the field is assigned from it further down.
                String pwd = singleResult.getString("pwd");
                String realName = singleResult.getString("realName");
                int source = singleResult.getInt("source");
                int status = singleResult.getInt("status");
                String unicode = singleResult.getString("unicode");
                String vipendtime = singleResult.getString("vipendtime");
                int vipsource = singleResult.getInt("vipsource");
                String wechatid = singleResult.getString("wechatid");
                String picUrl = singleResult.getString("picUrl");

                // These writes mark the user as logged in before the temporary key exists; the key
                // is saved later by the Handler.
                SharedPrefsUtils.setBooleanPreference(BindPhoneActivity.this, "is_login", true);
                SharedPrefsUtils.setIntegerPreference(BindPhoneActivity.this, "login_flag", login_flag);
                SharedPrefsUtils.setStringPreference(BindPhoneActivity.this, "balance", balance);
                SharedPrefsUtils.setStringPreference(BindPhoneActivity.this, "cellphone", cellphone);
                SharedPrefsUtils.setStringPreference(BindPhoneActivity.this, "createtime", createtime);
                SharedPrefsUtils.setIntegerPreference(BindPhoneActivity.this, "id", id);
                SharedPrefsUtils.setIntegerPreference(BindPhoneActivity.this, "isNew", isNew);
                SharedPrefsUtils.setIntegerPreference(BindPhoneActivity.this, "isvip", isvip);
                SharedPrefsUtils.setIntegerPreference(BindPhoneActivity.this, "lottery", lottery);
                SharedPrefsUtils.setStringPreference(BindPhoneActivity.this, "modifytime", modifytime);
                SharedPrefsUtils.setStringPreference(BindPhoneActivity.this, "realName", realName);
                SharedPrefsUtils.setIntegerPreference(BindPhoneActivity.this, "source", source);
                SharedPrefsUtils.setIntegerPreference(BindPhoneActivity.this, "status", status);
                SharedPrefsUtils.setStringPreference(BindPhoneActivity.this, "unicode", unicode);
                SharedPrefsUtils.setStringPreference(BindPhoneActivity.this, "vipendtime", vipendtime);
                SharedPrefsUtils.setIntegerPreference(BindPhoneActivity.this, "vipsource", vipsource);
                SharedPrefsUtils.setStringPreference(BindPhoneActivity.this, "wechatid", wechatid);
                SharedPrefsUtils.setStringPreference(BindPhoneActivity.this, "picUrl", picUrl);

                // An empty cellphone skips push initialisation and alias registration.
                if (!cellphone.isEmpty()) {
                    JPushInterface.init(getApplicationContext());
                    // 以手机号作为推送别名
                    JPushInterface.setAliasAndTags(getApplicationContext(), cellphone, null, null);
                }

                // 密码在取得密钥后签名保存
                if (null == pwd) {
                    BindPhoneActivity.this.pwd = "";
                } else {
                    BindPhoneActivity.this.pwd = pwd;
                }
                // The field pwd is set just above, before this call, because the Handler reads it
                // once the key arrives; the flag passed here is fixed at 3.
                getCustomKey(cellphone, 3);


            }


        } catch (JSONException e) {
            e.printStackTrace();
        }
    }

    /**
     * 获取临时密钥
     */
    private void getCustomKey(final String cellphone, final int login_flag) {
        // Needs exactly 11 characters that also pass StringUtil.isPhone; anything else only shows
        // a toast and sends nothing.
        if (cellphone.length() == 11 && StringUtil.isPhone(cellphone)) {
            String url = AppConfig.APP_HTTP_URL_GETCUSTOMCODE;
            String afterencrypt = "";
            try {
                // The payload is a JSON object such as {"cellphone":"<number>"}, encrypted with
                // the public key held in MyTabFragment.publicKey.
                JSONObject jsonObject = new JSONObject();
                jsonObject.put("cellphone", cellphone);

                PublicKey publicKey = RSAUtils.loadPublicKey(MyTabFragment.publicKey);
                // 公钥加密
                byte[] encryptByte = RSAUtils.encryptData(jsonObject.toString().getBytes(), publicKey);
                // base64 编码
                afterencrypt = Base64Utils.encode(encryptByte);
            } catch (Exception e) {
                e.printStackTrace();
            }


            // The encrypted text goes in the single "reqdata" parameter.
            OkHttpUtils
                    .post()
                    .url(url)
                    .addParams("reqdata", afterencrypt)
                    .build()
                    .execute(new OkhttpStringCallback(BindPhoneActivity.this, new CallBack() {
                        @Override
                        public void backString(String backdata) {
                            try {
                                JSONObject jsonObject = new JSONObject(backdata);
                                int code = jsonObject.getInt("code");
                                jsonObject.getString("message");
                                // Only a 200 reply posts the key to the Handler; any other code or
                                // a parse error ends here silently.
                                if (code == 200) {
                                    String customKey = jsonObject.getString("result");
                                    // arg1 carries the login flag and obj the key, which the
                                    // Handler unpacks in that form.
                                    Message msg = Message.obtain();
                                    msg.what = GET_CUSTOM_KEY;
                                    msg.arg1 = login_flag;
                                    msg.obj = customKey;
                                    handler.sendMessage(msg);

                                }
                            } catch (JSONException e) {

                                e.printStackTrace();
                            }

                        }
                    }));

        } else {
            Toast.makeText(BindPhoneActivity.this, "请输入正确手机号码", Toast.LENGTH_SHORT).show();
        }

    }

    /**
     * Created while the activity is constructed on the main thread, so it binds to the main looper
     * and the key is handled where UI calls and finish are allowed.
     */
    private Handler handler = new Handler() {

        @Override
        public void handleMessage(Message msg) {
            super.handleMessage(msg);
            switch (msg.what) {
                case GET_CUSTOM_KEY:
                    customKey = (String) msg.obj;
                    int login_flag = msg.arg1;

                    // A null key only shows an error toast; nothing is saved and the screens stay
                    // open.
                    if (customKey == null) {
                        Toast.makeText(BindPhoneActivity.this, "网络获取错误", Toast.LENGTH_SHORT).show();
                    } else {
                        // Stored under "customkey" before the flag check, so it is kept for any
                        // flag.
                        SharedPrefsUtils.setStringPreference(BindPhoneActivity.this, "customkey", customKey);
                        if (login_flag == 3) {
                            BaseApplication myAp = (BaseApplication) getApplication();
                            // Uses the password saved by parseReturnJson together with the new
                            // key, then reloads user data from the stored values.
                            myAp.savePwd(pwd, customKey);
                            myAp.initUserData();
                            // Closes the login screen through its static instance, which must be
                            // non-null at this point, then closes this screen.
                            LoginActivity.singleInstance.finish();
                            finish();
                        }

                    }
                    break;
            }
        }
    };

    /**
     * 获取短信验证码
     */
    private void getMsgCode() {
        final String phone_number = phone_et.getText().toString().trim();
        // The same 11-character and isPhone check used for the key request.
        if (phone_number.length() == 11 && StringUtil.isPhone(phone_number)) {
            // 判断是否有网络
            if (NetUtil.checkNet(BindPhoneActivity.this)) {
                // 60秒计时器
                myCount = new MyCount(60000, 1000);
                myCount.start();
                creatProgressBar();
                String url = AppConfig.APP_HTTP_GET_SMS_CODE;
                String afterencrypt = "";
                try {
                    JSONObject jsonObject = new JSONObject();
                    jsonObject.put("cellphone", phone_number);

                    // Encrypts {"cellphone":"<number>"} exactly as the key request does.
                    PublicKey publicKey = RSAUtils.loadPublicKey(MyTabFragment.publicKey);
                    // 公钥加密
                    byte[] encryptByte = RSAUtils.encryptData(jsonObject.toString().getBytes(), publicKey);
                    // base64 编码
                    afterencrypt = Base64Utils.encode(encryptByte);
                } catch (Exception e) {
                    e.printStackTrace();
                }


                OkHttpUtils
                        .post()
                        .url(url)
                        .addParams("reqdata", afterencrypt)
                        .build()
                        .execute(new OkhttpStringCallback(BindPhoneActivity.this, new CallBack() {
                            @Override
                            public void backString(String backdata) {
                                // The reply is handed to parseJson rather than parseReturnJson.
                                parseJson(backdata);
                            }
                        }));

            } else {
                // With no network the timer is not started, so the button stays usable.
                NetUtil.checkNetShowDialog(BindPhoneActivity.this);
            }

        } else {
            Toast.makeText(BindPhoneActivity.this, "请输入正确手机号码", Toast.LENGTH_SHORT).show();
        }
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        //离开界面时停止计时器
        if (myCount != null) {
            // Stops further onTick calls touching the button after the activity is gone.
            myCount.cancel();
        }
    }

    /**
     * 计时检查 重新获取按钮
     */
    class MyCount extends CountDownTimer {

        /**
         * Times are in milliseconds, as CountDownTimer expects.
         */
        public MyCount(long millisInFuture, long countDownInterval) {
            super(millisInFuture, countDownInterval);
        }

        @Override
        public void onTick(long millisUntilFinished) {
            get_sms_code_btn.setEnabled(false);
            // Integer division drops the fraction, e.g. 42,300 ms left shows "42s后可试".
            get_sms_code_btn.setText(millisUntilFinished / 1000 + "s后可试");
            // Disabling and graying are repeated on every tick, so the button stays locked for the
            // whole countdown.
            get_sms_code_btn.setBackgroundResource(R.drawable.round_button01_gray);
        }

        @Override
        public void onFinish() {
            myCount.cancel();
            // Restores the enabled state, label and background that onTick replaced, so a new code
            // can be requested.
            get_sms_code_btn.setEnabled(true);
            get_sms_code_btn.setText("获取验证码");
            get_sms_code_btn.setBackgroundResource(R.drawable.round_button01);
        }
    }
}
