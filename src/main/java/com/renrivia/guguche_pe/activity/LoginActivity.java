/*
 * Signs a user in either with phone number and password or with phone number and SMS code, then
 * stores the returned profile and notifies the rest of the app. The two tabs toggle which input
 * panel is visible, and login() picks the mode from that visibility. Password login must first
 * fetch a per-phone key through getCustomKey, which the handler stores before execute_httplogin(1)
 * signs the password with it. SMS login calls execute_httplogin(2) first and fetches the key only
 * after the server accepts the code. Both paths meet in parseReturnJson, and the fields cellphone,
 * password, customKey, params and url carry state between these asynchronous steps.
 */
package com.renrivia.guguche_pe.activity;

import android.annotation.SuppressLint;
import android.content.Intent;
import android.os.Bundle;
import android.os.CountDownTimer;
import android.os.Handler;
import android.os.Message;
import android.view.View;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import cn.jpush.android.api.JPushInterface;

import com.renrivia.guguche_pe.R;
import com.renrivia.guguche_pe.base.AppConfig;
import com.renrivia.guguche_pe.base.BaseApplication;
import com.renrivia.guguche_pe.fragment.MyTabFragment;
import com.renrivia.guguche_pe.utils.Base64Utils;
import com.renrivia.guguche_pe.utils.CallBack;
import com.renrivia.guguche_pe.utils.Encrypt;
import com.renrivia.guguche_pe.utils.NetUtil;
import com.renrivia.guguche_pe.utils.OkhttpStringCallback;
import com.renrivia.guguche_pe.utils.PerfectClickListener;
import com.renrivia.guguche_pe.utils.RSAUtils;
import com.renrivia.guguche_pe.utils.SharedPrefsUtils;
import com.renrivia.guguche_pe.utils.StringUtil;
import com.renrivia.guguche_pe.utils.ToastUtils;
import com.renrivia.guguche_pe.widget.ClearEditText;
import com.tencent.mm.opensdk.modelmsg.SendAuth;
import com.tencent.mm.opensdk.openapi.IWXAPI;
import com.tencent.mm.opensdk.openapi.WXAPIFactory;
import com.zhy.http.okhttp.OkHttpUtils;

import java.security.PublicKey;

import org.json.JSONException;
import org.json.JSONObject;

public class LoginActivity extends BaseActivity {
    /**
     * Static handle to the most recently created instance, assigned in onCreate.
     */
    public static LoginActivity singleInstance;

    /**
     * Message.what value used when a fetched custom key is posted to the handler.
     */
    private static final int GET_CUSTOM_KEY = 1002;

    private RelativeLayout tab1;
    private TextView text_tab1_tv;
    private ImageView line1_img;

    private RelativeLayout tab2;
    private TextView text_tab2_tv;
    private ImageView line2_img;

    private ClearEditText pwd_et;//密码输入框
    private ClearEditText sms_code_et;//验证码输入框
    private ClearEditText phone_et;//手机号输入框
    private Button get_sms_code_btn;
    private Button confirm_btn;
    private TextView forget_pwd_tv;//忘记密码
    private TextView register_tv;//立即注册

    private LinearLayout account_login_ll;
    private LinearLayout sms_login_ll;
    private ImageView wechat_img;//微信登录

    /**
     * Per-phone key returned by the key request; set in the handler and used both to sign the
     * password and as the customcode parameter.
     */
    private String customKey = "";
    private String cellphone = "";
    /**
     * For password login this holds the typed password; after an SMS login it is replaced by the
     * pwd value from the server response before savePwd is called.
     */
    private String password = "";
    private String sms_code = "";
    /**
     * Name of the POST parameter that carries the secret, "pwd" for password login and "reg" for
     * SMS login; set together with url in login().
     */
    private String params = "";
    private String url = "";
    /**
     * Value of the "from" extra; when it equals "MainActivity", a successful login also opens the
     * prize web page.
     */
    private String from = "";
    /**
     * Countdown that locks the SMS-code button; kept in a field so onDestroy can cancel it.
     */
    private MyCount myCount;
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_login);
        singleInstance=this;
        // Callers start this activity with an extras bundle holding "from"; the value is later
        // compared with "MainActivity" on success.
        from = getIntent().getExtras().getString("from");
        initView();
        initReceiver();
    }

    @Override
    public void initReceiver() {
        
    }

    /**
     * Looks up the views and routes clicks of both tabs, the code and login buttons, the WeChat
     * icon and the two text links to one shared listener.
     */
    private void initView() {
        initToolBar("登录",true);
        tab1 = (RelativeLayout) findViewById(R.id.tab1);
        text_tab1_tv = (TextView) findViewById(R.id.text_tab1_tv);
        line1_img = (ImageView) findViewById(R.id.line1_img);
        tab2 = (RelativeLayout) findViewById(R.id.tab2);
        text_tab2_tv = (TextView) findViewById(R.id.text_tab2_tv);
        line2_img = (ImageView) findViewById(R.id.line2_img);

        phone_et = (ClearEditText) findViewById(R.id.phone_et);
        pwd_et = (ClearEditText) findViewById(R.id.pwd_et);
        sms_code_et= (ClearEditText) findViewById(R.id.sms_code_et);
        get_sms_code_btn= (Button) findViewById(R.id.get_sms_code_btn);
        confirm_btn = (Button) findViewById(R.id.confirm_btn);
        forget_pwd_tv = (TextView) findViewById(R.id.forget_pwd_tv);
        register_tv = (TextView) findViewById(R.id.register_tv);
        wechat_img = (ImageView) findViewById(R.id.wechat_img);
        account_login_ll= (LinearLayout) findViewById(R.id.account_login_ll);
        sms_login_ll = (LinearLayout) findViewById(R.id.sms_login_ll);

        tab1.setOnClickListener(listener);
        tab2.setOnClickListener(listener);
        get_sms_code_btn.setOnClickListener(listener);
        confirm_btn.setOnClickListener(listener);
        wechat_img.setOnClickListener(listener);
        register_tv.setOnClickListener(listener);
        forget_pwd_tv.setOnClickListener(listener);

    }


    /**
     * Dispatches every registered click by view id. Tab clicks only recolor and swap panels; the
     * panel left visible is what login() later uses to choose the login mode.
     */
    private PerfectClickListener listener = new PerfectClickListener() {
        @Override
        protected void onNoDoubleClick(View view) {
            switch (view.getId()) {
                //密码登录
                case R.id.tab1:
                    setTabBackGround(view);
                    account_login_ll.setVisibility(View.VISIBLE);
                    sms_login_ll.setVisibility(View.GONE);
                    break;
                //快捷登录
                case R.id.tab2:
                    setTabBackGround(view);
                    account_login_ll.setVisibility(View.GONE);
                    sms_login_ll.setVisibility(View.VISIBLE);
                    break;
                //获取验证码
                case R.id.get_sms_code_btn:
                    getMsgCode();
                    break;
                //登录
                case R.id.confirm_btn:
                    login();
                    break;
                //微信登录
                case R.id.wechat_img:
                    // Only when the WeChat app is installed is the app registered and a SendAuth
                    // request sent with scope snsapi_userinfo and a fixed state value; otherwise a
                    // toast asks the user to install it.
                    IWXAPI api = WXAPIFactory.createWXAPI(LoginActivity.this, null);
                    boolean isWXAppInstalled = api.isWXAppInstalled();
                    if(isWXAppInstalled){
                        api.registerApp("YOUR_WECHAT_APP_ID");
                        SendAuth.Req req = new SendAuth.Req();
                        req.scope = "snsapi_userinfo";
                        req.state = "guguche_wechat_login";
                        api.sendReq(req);
                    }else{
                        ToastUtils.showToast(LoginActivity.this,"未检测到微信，请安装微信后再试");
                    }

                    break;
                //立即注册
                case R.id.register_tv:
                    Intent intent = new Intent(LoginActivity.this, RegisterActivity.class);
                    startActivity(intent);
                    break;
                //忘记密码
                case R.id.forget_pwd_tv:
                    Intent intent2 = new Intent(LoginActivity.this, ForgetPasswordActivity.class);
                    startActivity(intent2);
                    break;

            }
        }
    };

    /**
     * Chooses password or SMS login from which panel is visible, sets params and url for
     * execute_httplogin, and checks that the needed fields are non-empty before checking the
     * network. Password login goes through getCustomKey first because the signed password needs
     * the key; SMS login posts directly.
     */
    private void login(){
        cellphone = phone_et.getText().toString().trim();
        if(account_login_ll.getVisibility() == View.VISIBLE){
            password = pwd_et.getText().toString().trim();
            params = "pwd";
            url = AppConfig.APP_HTTP_USER_LOGIN;

            if (cellphone.length() == 0) {
                Toast.makeText(this, "请输入手机号", Toast.LENGTH_SHORT).show();
            } else if (password.length() == 0) {
                Toast.makeText(this, "请输入密码", Toast.LENGTH_SHORT).show();
            } else {
                if (NetUtil.checkNet(this)) {
                    // Flag 1 travels through the key request and the handler's arg1 back into
                    // execute_httplogin(1).
                    getCustomKey(cellphone,1);//普通登录
                } else {
                    NetUtil.checkNetShowDialog(this);
                }
            }
        }else{
            sms_code = sms_code_et.getText().toString().trim();
            params = "reg";
            url = AppConfig.APP_HTTP_USER_QUICKLY_LOGIN;

            if (cellphone.length() == 0) {
                Toast.makeText(this, "请输入手机号", Toast.LENGTH_SHORT).show();
            } else if (sms_code.length() == 0) {
                Toast.makeText(this, "请输入验证码", Toast.LENGTH_SHORT).show();
            } else {
                if (NetUtil.checkNet(this)) {
                    // For SMS login the key is requested only after the server accepts the code,
                    // inside parseReturnJson.
                    execute_httplogin(2);
                } else {
                    NetUtil.checkNetShowDialog(this);
                }
            }
        }
    }

    /**
     * @param login_flag   1为普通登录；2为快捷登录
     */
    public void execute_httplogin(final int login_flag) {
        // Shows the progress bar; parseReturnJson dismisses it when the reply arrives, whatever
        // its code.
        creatProgressBar();
        if(login_flag == 1){
            // Password login sends the password signed with customKey under the name held in
            // params, plus cellphone and customcode, so customKey must already have been set by
            // the handler.
            OkHttpUtils.post()
                .url(url)
                .addParams(params, Encrypt.signParams(password, customKey))
                .addParams("cellphone", cellphone)
                .addParams("customcode", customKey)
                .build()
                .execute(new OkhttpStringCallback(LoginActivity.this, new CallBack() {
                    @Override
                    public void backString(String backdata) {
                        parseReturnJson(backdata, login_flag);
                    }
                }));
        }else if(login_flag == 2){
            // SMS login sends the code itself under params, the phone number and a fixed source of
            // "3"; no key is involved yet.
            OkHttpUtils.post()
                    .url(url)
                    .addParams(params, sms_code)
                    .addParams("cellphone", cellphone)
                    .addParams("source", "3")
                    .build()
                    .execute(new OkhttpStringCallback(LoginActivity.this, new CallBack() {
                        @Override
                        public void backString(String backdata) {
                            parseReturnJson(backdata, login_flag);
                        }
                    }));
        }

    }

    /**
     * 解析返回的json串
     * @param response
     */
    private void parseReturnJson(String response,int login_flag) {
        // Parses code and message, dismisses the progress bar and shows the message for every
        // reply, success or not; only code 200 goes further.
        try {
            JSONObject jsonObject = new JSONObject(response);
            int code = jsonObject.getInt("code");
            String msg = jsonObject.getString("message");
            dismissProgressbar();
            Toast.makeText(this, msg, Toast.LENGTH_SHORT).show();
            if (code == 200) {
                // Every profile field is read before anything is written, so a missing key throws
                // JSONException into the catch and leaves the stored login state unchanged.
                JSONObject singleResult = jsonObject.getJSONObject("result");
                String balance = singleResult.getString("balance");
                String cellphone = singleResult.getString("cellphone");
                String createtime = singleResult.getString("createtime");
                String customcode = singleResult.getString("customcode");
                int id = singleResult.getInt("id");
                int isNew = singleResult.getInt("isNew");
                int isvip = singleResult.getInt("isvip");
                int lottery = singleResult.getInt("lottery");
                String modifytime = singleResult.getString("modifytime");
                String pwd = singleResult.getString("pwd");
                String realName = singleResult.getString("realName");
                int source = singleResult.getInt("source");
                int status = singleResult.getInt("status");
                String unicode = singleResult.getString("unicode");
                String vipendtime = singleResult.getString("vipendtime");
                int vipsource = singleResult.getInt("vipsource");
                String wechatid = singleResult.getString("wechatid");
                String picUrl = singleResult.getString("picUrl");

                //保存用户登录状态到SharedPrefs文件
                SharedPrefsUtils.setBooleanPreference(this, "is_login", true);
                // Records which mode succeeded, 1 for password and 2 for SMS, next to the profile
                // fields.
                SharedPrefsUtils.setIntegerPreference(this,"login_flag",login_flag);
                SharedPrefsUtils.setStringPreference(this, "balance", balance);
                SharedPrefsUtils.setStringPreference(this, "cellphone", cellphone);
                SharedPrefsUtils.setStringPreference(this, "createtime", createtime);
                SharedPrefsUtils.setIntegerPreference(this, "id", id);
                SharedPrefsUtils.setIntegerPreference(this, "isNew", isNew);
                SharedPrefsUtils.setIntegerPreference(this, "isvip", isvip);
                SharedPrefsUtils.setIntegerPreference(this, "lottery", lottery);
                SharedPrefsUtils.setStringPreference(this, "modifytime", modifytime);
                SharedPrefsUtils.setStringPreference(this, "realName", realName);
                SharedPrefsUtils.setIntegerPreference(this, "source", source);
                SharedPrefsUtils.setIntegerPreference(this, "status", status);
                SharedPrefsUtils.setStringPreference(this, "unicode", unicode);
                SharedPrefsUtils.setStringPreference(this, "vipendtime", vipendtime);
                SharedPrefsUtils.setIntegerPreference(this, "vipsource", vipsource);
                SharedPrefsUtils.setStringPreference(this, "wechatid", wechatid);
                SharedPrefsUtils.setStringPreference(this, "picUrl", picUrl);

                // isFirstOpen defaults to true when absent, so login_time is recorded only at the
                // first successful login and the flag is then cleared.
                boolean isFirstOpen = SharedPrefsUtils.getBooleanPreference(this, "isFirstOpen", true);
                if(isFirstOpen){
                    SharedPrefsUtils.setLongPreference(this, "login_time", System.currentTimeMillis());
                    SharedPrefsUtils.setBooleanPreference(this, "isFirstOpen", false);
                }

                //注册极光推送别名
                if(!cellphone.isEmpty()){
                    // Registers the returned phone number as the JPush alias with null tags;
                    // skipped when that number is empty.
                    JPushInterface.init(getApplicationContext());
                    JPushInterface.setAliasAndTags(getApplicationContext(), cellphone,null,null);
                }
                // Password path: the key is already known, so the password and key are saved and
                // user data initialized right away.
                if(login_flag == 1){
                    //走手机号密码登录流程
                    BaseApplication myAp = (BaseApplication) getApplication();
                    myAp.savePwd(password, customKey);
                    //初始化用户数据
                    myAp.initUserData();

                    // When started from MainActivity, opens the prize page with a query built from
                    // MyTabFragment's static cellphone, customkey and signedPwd rather than this
                    // activity's fields, with source fixed at 3.
                    if (from.equals("MainActivity")) {
                        Intent goEst = new Intent(this, WebviewActivity.class);
                        goEst.putExtra("url", AppConfig.APP_HTTP_GOPRIZE + "?cellphone=" + MyTabFragment.cellphone + "&customcode=" + MyTabFragment.customkey + "&pwd="
                                + MyTabFragment.signedPwd + "&source=3");
                        goEst.putExtra("title", "抽奖");
                        startActivity(goEst);
                    }
                    // The success broadcast goes out and the activity closes only after the
                    // password is saved and user data initialized.
                    sendBroadCast();//发送登录成功广播
                    finish();
                }else if(login_flag == 2){
                    //密码在取得密钥后签名保存
                    if(pwd == null){
                        // The server's pwd value becomes the password that the handler later saves
                        // with the new key, with an empty string when it is null; the key request
                        // below uses the cellphone from the result, which shadows the field.
                        password = "";
                    }else{
                        password = pwd;
                    }
                    //走快捷登录流程
                    getCustomKey(cellphone,2);
                }
            }
        } catch (JSONException e) {
            // Malformed JSON only logs and hides the progress bar; no toast is shown and no state
            // is stored.
            e.printStackTrace();
            dismissProgressbar();
        }
    }

    /**
     * 获取对接密钥
     * @param login_flag   登录方式，1为普通登录；2为快捷登录
     */
    private void getCustomKey(String cellphone, final int login_flag) {
        // Requests the per-phone key. The number must be exactly 11 characters and pass
        // StringUtil.isPhone, and either failure shows the same toast and sends nothing. Reached
        // from login() with flag 1 and from parseReturnJson with flag 2.
        if (cellphone.length() == 11) {
            if (StringUtil.isPhone(cellphone)) {
                String url = AppConfig.APP_HTTP_URL_GETCUSTOMCODE;

                String afterencrypt = "";
                try {
                    //加入非对称加密
                    JSONObject jsonObject = new JSONObject();
                    // The body is the JSON object holding cellphone, RSA-encrypted with
                    // MyTabFragment.publicKey and Base64-encoded; if any step throws, the trace is
                    // printed and reqdata is posted as an empty string.
                    jsonObject.put("cellphone",cellphone);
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
                        .execute(new OkhttpStringCallback(this, new CallBack() {
                            @Override
                            public void backString(String backdata) {
                                try {
                                    JSONObject jsonObject = new JSONObject(backdata);
                                    int code = jsonObject.getInt("code");
                                    String message = jsonObject.getString("message");
                                    // On code 200 the key in result goes to the handler with the
                                    // login flag in arg1, so handleMessage continues the flow; any
                                    // other code just shows the server message.
                                    if(code == 200){
                                        String customKey = jsonObject.getString("result");
                                        Message msg = Message.obtain(); //消息结构体
                                        msg.what = GET_CUSTOM_KEY; // 自定义的识别码
                                        msg.arg1 = login_flag;  //存进message的附带数据，arg为int型
                                        msg.obj = customKey;
                                        handler.sendMessage(msg);  //向线程发送消息

                                    }else{
                                        ToastUtils.showToast(LoginActivity.this,message);
                                    }
                                } catch (JSONException e) {
                                    e.printStackTrace();
                                }
                            }
                        }));
            } else {
                Toast.makeText(this, "请输入正确手机号码", Toast.LENGTH_SHORT).show();
            }
        } else {
            Toast.makeText(this, "请输入正确手机号码", Toast.LENGTH_SHORT).show();
        }
    }

    /**
     * Highlights the chosen tab: its text and underline take actionbarcolor while the other tab
     * gets black text and a gray underline, and the matching panel is shown. Any other view leaves
     * everything unchanged.
     */
    @SuppressLint({"NewApi", "ResourceAsColor"})
    public void setTabBackGround(View view) {
        if (view == tab1) {
            text_tab1_tv.setTextColor(getResources().getColor(R.color.actionbarcolor));
            text_tab2_tv.setTextColor(getResources().getColor(R.color.textcolorblack));
            line1_img.setBackgroundColor(getResources().getColor(R.color.actionbarcolor));
            line2_img.setBackgroundColor(getResources().getColor(R.color.backgroundgray));

            account_login_ll.setVisibility(View.VISIBLE);
            sms_login_ll.setVisibility(View.GONE);
        } else if (view == tab2) {
            text_tab1_tv.setTextColor(getResources().getColor(R.color.textcolorblack));
            text_tab2_tv.setTextColor(getResources().getColor(R.color.actionbarcolor));
            line1_img.setBackgroundColor(getResources().getColor(R.color.backgroundgray));
            line2_img.setBackgroundColor(getResources().getColor(R.color.actionbarcolor));

            account_login_ll.setVisibility(View.GONE);
            sms_login_ll.setVisibility(View.VISIBLE);
        }
    }

    /**
     * Runs the step after the key arrives. It stores the key in the customKey field before the
     * null check and persists it under "customkey"; flag 1 then sends the password login request,
     * and flag 2 completes the SMS login that parseReturnJson already accepted.
     */
    private Handler handler = new Handler(){
        public void handleMessage(Message msg) {
            super.handleMessage(msg);
            switch (msg.what) {
                case GET_CUSTOM_KEY:{
                    customKey = (String) msg.obj;
                    int login_flag = msg.arg1;
                    if(customKey != null){
                        SharedPrefsUtils.setStringPreference(LoginActivity.this, "customkey", customKey);
                        if(login_flag == 1){
                            //走普通登录流程
                            execute_httplogin(login_flag);
                        }else if(login_flag == 2){
                            //走快捷登录流程;初始化用户数据
                            BaseApplication myAp = (BaseApplication) getApplication();
                            // Here password is the pwd value copied from the SMS login response.
                            myAp.savePwd(password, customKey);
                            myAp.initUserData();
                            // Same prize-page redirect, broadcast and finish sequence as the
                            // password path in parseReturnJson.
                            if (from.equals("MainActivity")) {
                                Intent goEst = new Intent(LoginActivity.this, WebviewActivity.class);
                                goEst.putExtra("url", AppConfig.APP_HTTP_GOPRIZE + "?cellphone=" + MyTabFragment.cellphone + "&customcode=" + MyTabFragment.customkey + "&pwd="
                                        + MyTabFragment.signedPwd + "&source=3");
                                goEst.putExtra("title", "抽奖");
                                startActivity(goEst);
                            }
                            sendBroadCast();//发送登录成功广播
                            finish();
                        }
                    }else{
                        Toast.makeText(LoginActivity.this, "网络获取错误", Toast.LENGTH_SHORT).show();
                    }
                }
                break;
            }
        }
    };

    /**
     * 获取验证码
     */
    private void getMsgCode() {
        // Requests an SMS code for the typed number after the same 11-character and isPhone checks
        // as getCustomKey, plus a network check.
        String phone_number = phone_et.getText().toString().trim();
        if (phone_number.length() == 11) {
            if (StringUtil.isPhone(phone_number)) {
                if (NetUtil.checkNet(this)) {
                    //开始倒计时
                    myCount = new MyCount(60000, 1000);
                    myCount.start();
                    creatProgressBar();//创建ProgressBar

                    String url = AppConfig.APP_HTTP_GET_SMS_CODE;

                    String afterencrypt = "";
                    try {
                        //加入非对称加密
                        JSONObject jsonObject = new JSONObject();
                        jsonObject.put("cellphone",phone_number);
                        PublicKey publicKey = RSAUtils.loadPublicKey(MyTabFragment.publicKey);
                        byte[] encryptByte = RSAUtils.encryptData(jsonObject.toString().getBytes(), publicKey);
                        afterencrypt = Base64Utils.encode(encryptByte);
                    } catch (Exception e) {
                        e.printStackTrace();
                    }

                    // The encrypted phone number goes out as reqdata, as in getCustomKey, and the
                    // reply text is passed to parseJson.
                    OkHttpUtils.post()
                            .url(url)
                            .addParams("reqdata", afterencrypt)
                            .build()
                            .execute(new OkhttpStringCallback(LoginActivity.this, new CallBack() {
                                @Override
                                public void backString(String backdata) {
                                    parseJson(backdata);
                                }
                            }));
                } else {
                    NetUtil.checkNetShowDialog(this);
                }
            } else {
                Toast.makeText(LoginActivity.this, "请输入正确手机号码", Toast.LENGTH_SHORT).show();
            }
        } else {
            Toast.makeText(LoginActivity.this, "请输入正确手机号码", Toast.LENGTH_SHORT).show();
        }
    }

    /**
     * 发送登录成功广播
     */
    private void sendBroadCast() {
        // Announces success with the same string as both the intent action and the "ACTION" extra;
        // receivers registered for that action are notified.
        Intent intentAction = new Intent();
        intentAction.putExtra("ACTION", "LOGIN_SUCCESScom.renrivia.testdemo");
        intentAction.setAction("LOGIN_SUCCESScom.renrivia.testdemo");
        sendBroadcast(intentAction);
    }

    @Override
    protected void onDestroy() {
        // Cancelling the countdown below stops further ticks from touching the button after the
        // activity is gone.
        super.onDestroy();
        //离开界面时停止计时器
        if (myCount != null) {
            myCount.cancel();
        }
    }

    /**
     * Countdown for the SMS-code button, created in getMsgCode with 60000 ms in total and 1000 ms
     * between ticks.
     */
    class MyCount extends CountDownTimer{
        public MyCount(long millisInFuture, long countDownInterval){
            super(millisInFuture, countDownInterval);
        }
        @Override
        public void onTick(long millisUntilFinished){
            // Each tick disables the button and shows the whole seconds left by integer division,
            // for example 45300 ms remaining shows 45.
            get_sms_code_btn.setEnabled(false);
            get_sms_code_btn.setText(millisUntilFinished/1000+"s后可试");
            get_sms_code_btn.setBackgroundResource(R.drawable.round_button01_gray);
        }
        @Override
        public void onFinish(){
            myCount.cancel();
            // When time runs out, the button is re-enabled with its original label and background.
            get_sms_code_btn.setEnabled(true);
            get_sms_code_btn.setText("获取验证码");
            get_sms_code_btn.setBackgroundResource(R.drawable.round_button01);
        }
    }
}
