// Stands in for the WeChat open SDK's factory (WeChat sign-in and WeChat Pay, services that talk
// to the WeChat app). There is no WeChat app here: sign-in answers at once with an auth code
// that names this phone's WeChat user (an id made once per install and kept), so a WeChat
// identity bound once is known again; payment takes no money and answers "user cancelled" (-2)
// unless a test sets payAnswersPaid. The answer is started as the app's
// <package>.wxapi.WXEntryActivity (sign-in) or <package>.wxapi.WXPayEntryActivity (payment),
// which hands its intent to handleIntent.
package com.tencent.mm.opensdk.openapi;

import android.app.Activity;
import android.content.ActivityNotFoundException;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;

import com.tencent.mm.opensdk.constants.ConstantsAPI;
import com.tencent.mm.opensdk.modelbase.BaseReq;
import com.tencent.mm.opensdk.modelbase.BaseResp;
import com.tencent.mm.opensdk.modelmsg.SendAuth;
import com.tencent.mm.opensdk.modelpay.PayReq;
import com.tencent.mm.opensdk.modelpay.PayResp;

import java.util.UUID;

public class WXAPIFactory {
    /** Test-only: only test code may set this, to make payments answer paid (errCode 0). */
    public static volatile boolean payAnswersPaid = false;

    private static final String EXTRA_TYPE = "wxstandin_type";
    private static final String EXTRA_ERR = "wxstandin_errcode";
    private static final String EXTRA_CODE = "wxstandin_code";
    private static final String EXTRA_STATE = "wxstandin_state";

    public static IWXAPI createWXAPI(final Context context, String appId) {
        return new IWXAPI() {
            @Override
            public boolean registerApp(String appId) {
                return true;
            }

            @Override
            public boolean isWXAppInstalled() {
                return true;
            }

            @Override
            public boolean sendReq(BaseReq req) {
                String pkg = context.getPackageName();
                Intent answer = new Intent();
                answer.putExtra(EXTRA_TYPE, req.getType());
                if (req instanceof SendAuth.Req) {
                    answer.setComponent(new ComponentName(pkg, pkg + ".wxapi.WXEntryActivity"));
                    answer.putExtra(EXTRA_ERR, BaseResp.ErrCode.ERR_OK);
                    answer.putExtra(EXTRA_CODE, wechatUser(context));
                    answer.putExtra(EXTRA_STATE, ((SendAuth.Req) req).state);
                } else if (req instanceof PayReq) {
                    answer.setComponent(new ComponentName(pkg, pkg + ".wxapi.WXPayEntryActivity"));
                    answer.putExtra(EXTRA_ERR, payAnswersPaid ? BaseResp.ErrCode.ERR_OK : BaseResp.ErrCode.ERR_USER_CANCEL);
                } else {
                    return false;
                }
                if (!(context instanceof Activity)) {
                    answer.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                }
                try {
                    context.startActivity(answer);
                    return true;
                } catch (ActivityNotFoundException e) {
                    return false;
                }
            }

            @Override
            public boolean handleIntent(Intent intent, IWXAPIEventHandler handler) {
                if (intent == null || !intent.hasExtra(EXTRA_TYPE)) {
                    return false;
                }
                BaseResp resp;
                if (intent.getIntExtra(EXTRA_TYPE, 0) == ConstantsAPI.COMMAND_SENDAUTH) {
                    SendAuth.Resp auth = new SendAuth.Resp();
                    auth.code = intent.getStringExtra(EXTRA_CODE);
                    auth.state = intent.getStringExtra(EXTRA_STATE);
                    resp = auth;
                } else {
                    resp = new PayResp();
                }
                resp.errCode = intent.getIntExtra(EXTRA_ERR, BaseResp.ErrCode.ERR_USER_CANCEL);
                handler.onResp(resp);
                return true;
            }
        };
    }

    private static String wechatUser(Context context) {
        SharedPreferences prefs = context.getSharedPreferences("wxstandin", Context.MODE_PRIVATE);
        String user = prefs.getString("user", null);
        if (user == null) {
            user = UUID.randomUUID().toString().replace("-", "");
            prefs.edit().putString("user", user).apply();
        }
        return user;
    }
}
