/*
 * Takes WeChat's answer to a sign-in request and turns it into an app login using two server
 * calls. onResp passes the auth code to wechatValidate. parseReturnJson then either sends an
 * unbound user to BindPhoneActivity, or stores the user's fields and push alias and calls
 * getCustomKey. getCustomKey encrypts the phone, fetches the custom key, saves the signed password
 * and broadcasts LOGIN_SUCCESS. The pwd field carries the password from the first reply to the
 * second call's callback. finish is called on every path through onResp and parseReturnJson, and
 * after getCustomKey's reply.
 */
package com.renrivia.guguche_pe.wxapi;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;

import cn.jpush.android.api.JPushInterface;

import com.renrivia.guguche_pe.activity.BindPhoneActivity;
import com.renrivia.guguche_pe.activity.LoginActivity;
import com.renrivia.guguche_pe.base.AppConfig;
import com.renrivia.guguche_pe.base.BaseApplication;
import com.renrivia.guguche_pe.fragment.MyTabFragment;
import com.renrivia.guguche_pe.service.BroadcastActions;
import com.renrivia.guguche_pe.utils.Base64Utils;
import com.renrivia.guguche_pe.utils.CallBack;
import com.renrivia.guguche_pe.utils.OkhttpStringCallback;
import com.renrivia.guguche_pe.utils.RSAUtils;
import com.renrivia.guguche_pe.utils.SharedPrefsUtils;
import com.renrivia.guguche_pe.utils.ToastUtils;
import com.tencent.mm.opensdk.constants.ConstantsAPI;
import com.tencent.mm.opensdk.modelbase.BaseReq;
import com.tencent.mm.opensdk.modelbase.BaseResp;
import com.tencent.mm.opensdk.modelmsg.SendAuth;
import com.tencent.mm.opensdk.openapi.IWXAPI;
import com.tencent.mm.opensdk.openapi.IWXAPIEventHandler;
import com.tencent.mm.opensdk.openapi.WXAPIFactory;
import com.zhy.http.okhttp.OkHttpUtils;

import java.security.PublicKey;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * WeChat sign-in answers here (login_flag 3). The auth code goes to wechatValidate: a WeChat
 * account already bound to a phone comes back as the user (non-empty cellphone), who is stored
 * and logged in; otherwise the WeChat user's openid, unionid, nickname and headimgurl come back
 * and BindPhoneActivity binds a phone.
 */
public class WXEntryActivity extends Activity implements IWXAPIEventHandler {
    /**
     * Stored as login_flag to mark a session that came from WeChat sign-in.
     */
    private static final int LOGIN_FLAG_WECHAT = 3;
    private IWXAPI api;
    /**
     * Holds the password from the validate reply until getCustomKey's callback signs it with the
     * key. It stays empty until a bound user's reply arrives.
     */
    private String pwd = "";

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        api = WXAPIFactory.createWXAPI(this, null);
        // handleIntent returns false when the intent is not a WeChat answer; there is nothing to
        // show then, so the screen closes.
        if (!api.handleIntent(getIntent(), this)) {
            finish();
        }
    }

    @Override
    protected void onNewIntent(Intent intent) {
        super.onNewIntent(intent);
        // setIntent keeps getIntent on the newest answer when WeChat delivers it to an activity
        // that is already running.
        setIntent(intent);
        if (!api.handleIntent(intent, this)) {
            finish();
        }
    }

    @Override
    public void onReq(BaseReq req) {
        // Requests that come from WeChat are not handled here; the screen just closes.
        finish();
    }

    @Override
    public void onResp(BaseResp resp) {
        // Only a successful sign-in answer carries a usable code. A cancel, a denial or any other
        // answer type ends with a toast and the screen closing.
        if (resp.getType() == ConstantsAPI.COMMAND_SENDAUTH && resp.errCode == BaseResp.ErrCode.ERR_OK) {
            wechatValidate(((SendAuth.Resp) resp).code);
        } else {
            ToastUtils.showToast(this, "微信授权失败");
            finish();
        }
    }

    private void wechatValidate(String code) {
        OkHttpUtils.post().url(AppConfig.APP_HTTP_WECHATVALIDATE)
                .addParams("code", code)
                .addParams("source", "3")
                .build()
                .execute(new OkhttpStringCallback(this, new CallBack() {
                    @Override
                    public void backString(String backdata) {
                        parseReturnJson(backdata);
                    }
                }));
    }

    private void parseReturnJson(String response) {
        try {
            JSONObject jsonObject = new JSONObject(response);
            // Any reply code other than 200 shows the server's message and ends the sign-in
            // without storing anything.
            if (jsonObject.getInt("code") != 200) {
                ToastUtils.showToast(this, jsonObject.getString("message"));
                finish();
                return;
            }
            JSONObject result = jsonObject.getJSONObject("result");
            String cellphone = result.optString("cellphone");
            // optString returns an empty string for a missing key, so a reply without a cellphone
            // also counts as unbound.
            if (cellphone.isEmpty()) {
                // 未绑定手机号
                Intent intent = new Intent(this, BindPhoneActivity.class);
                // The WeChat profile fields are passed to BindPhoneActivity so the phone bound
                // there can be tied to this WeChat account.
                intent.putExtra("nickname", result.optString("nickname"));
                intent.putExtra("openid", result.optString("openid"));
                intent.putExtra("headimgurl", result.optString("headimgurl"));
                intent.putExtra("unionid", result.optString("unionid"));
                startActivity(intent);
                finish();
                return;
            }
            //保存用户登录状态到SharedPrefs文件
            SharedPrefsUtils.setBooleanPreference(this, "is_login", true);
            SharedPrefsUtils.setIntegerPreference(this, "login_flag", LOGIN_FLAG_WECHAT);
            // getString and getInt throw on a missing key, which lands in the catch below and
            // closes the screen.
            String[] stringKeys = {"balance", "cellphone", "createtime", "modifytime", "realName",
                    "unicode", "vipendtime", "wechatid", "picUrl"};
            for (String key : stringKeys) {
                SharedPrefsUtils.setStringPreference(this, key, result.getString(key));
            }
            String[] intKeys = {"id", "isNew", "isvip", "lottery", "source", "status", "vipsource"};
            for (String key : intKeys) {
                SharedPrefsUtils.setIntegerPreference(this, key, result.getInt(key));
            }
            // 密码在取得密钥后签名保存
            pwd = result.optString("pwd");
            // isFirstOpen defaults to true, so login_time is written only on the first login after
            // that flag was last cleared.
            if (SharedPrefsUtils.getBooleanPreference(this, "isFirstOpen", true)) {
                SharedPrefsUtils.setLongPreference(this, "login_time", System.currentTimeMillis());
                SharedPrefsUtils.setBooleanPreference(this, "isFirstOpen", false);
            }
            //注册极光推送别名
            JPushInterface.init(getApplicationContext());
            JPushInterface.setAliasAndTags(getApplicationContext(), cellphone, null, null);
            // getCustomKey runs last, and its reply completes the login.
            getCustomKey(cellphone);
        } catch (JSONException e) {
            e.printStackTrace();
            finish();
        }
    }

    /**
     * 获取对接密钥, then the stored user is loaded and the login screen closes.
     */
    private void getCustomKey(String cellphone) {
        // If encryption throws, the empty string is still sent as reqdata, and the server's reply
        // decides the outcome.
        String afterencrypt = "";
        try {
            JSONObject jsonObject = new JSONObject();
            jsonObject.put("cellphone", cellphone);
            // The phone is sent as the JSON {"cellphone": ...}, encrypted with the RSA public key
            // held in MyTabFragment and then Base64-encoded for the form field.
            PublicKey publicKey = RSAUtils.loadPublicKey(MyTabFragment.publicKey);
            byte[] encryptByte = RSAUtils.encryptData(jsonObject.toString().getBytes(), publicKey);
            afterencrypt = Base64Utils.encode(encryptByte);
        } catch (Exception e) {
            e.printStackTrace();
        }
        OkHttpUtils.post().url(AppConfig.APP_HTTP_URL_GETCUSTOMCODE)
                .addParams("reqdata", afterencrypt)
                .build()
                .execute(new OkhttpStringCallback(this, new CallBack() {
                    @Override
                    public void backString(String backdata) {
                        try {
                            JSONObject jsonObject = new JSONObject(backdata);
                            if (jsonObject.getInt("code") == 200) {
                                // The key is saved and used to sign pwd before initUserData runs,
                                // so the user data is loaded after both are in place.
                                SharedPrefsUtils.setStringPreference(WXEntryActivity.this, "customkey", jsonObject.getString("result"));
                                ((BaseApplication) getApplication()).savePwd(pwd, jsonObject.getString("result"));
                                ((BaseApplication) getApplication()).initUserData();
                                // The action is set both as the intent action and in the ACTION
                                // extra. The login screen, if still open, is closed directly
                                // through its static instance.
                                Intent intentAction = new Intent();
                                intentAction.putExtra("ACTION", BroadcastActions.LOGIN_SUCCESS);
                                intentAction.setAction(BroadcastActions.LOGIN_SUCCESS);
                                sendBroadcast(intentAction);
                                if (LoginActivity.singleInstance != null) {
                                    LoginActivity.singleInstance.finish();
                                }
                            } else {
                                ToastUtils.showToast(WXEntryActivity.this, jsonObject.getString("message"));
                            }
                        } catch (JSONException e) {
                            e.printStackTrace();
                        }
                        // Runs whatever the reply was, including a reply that fails to parse.
                        finish();
                    }
                }));
    }
}
