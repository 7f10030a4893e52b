/*
 * Takes WeChat Pay's answer and turns it into one of two broadcasts: ERR_OK becomes
 * WECHATPAY_SUCCESS, and any other error code, including a cancel, becomes WECHATPAY_FAILURE.
 * Answers of other types send nothing. The activity finishes after every intent it receives,
 * whether or not it handled it.
 */
package com.renrivia.guguche_pe.wxapi;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;

import com.renrivia.guguche_pe.service.BroadcastActions;
import com.tencent.mm.opensdk.constants.ConstantsAPI;
import com.tencent.mm.opensdk.modelbase.BaseReq;
import com.tencent.mm.opensdk.modelbase.BaseResp;
import com.tencent.mm.opensdk.openapi.IWXAPI;
import com.tencent.mm.opensdk.openapi.IWXAPIEventHandler;
import com.tencent.mm.opensdk.openapi.WXAPIFactory;

/**
 * WeChat Pay answers here. The result is broadcast as WECHATPAY_SUCCESS or WECHATPAY_FAILURE to
 * the paying screen (RechargeActivity, RechargeCenterActivity), then this screen closes.
 */
public class WXPayEntryActivity extends Activity implements IWXAPIEventHandler {
    private IWXAPI api;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        api = WXAPIFactory.createWXAPI(this, null);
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
        finish();
    }

    @Override
    public void onResp(BaseResp resp) {
        if (resp.getType() == ConstantsAPI.COMMAND_PAY_BY_WX) {
            Intent intent = new Intent();
            intent.setAction(resp.errCode == BaseResp.ErrCode.ERR_OK
                    ? BroadcastActions.WECHATPAY_SUCCESS : BroadcastActions.WECHATPAY_FAILURE);
            sendBroadcast(intent);
        }
        finish();
    }
}
