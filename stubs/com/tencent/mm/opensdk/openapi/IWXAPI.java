// Stands in for the WeChat open SDK's API handle (a sign-in and billing service).
package com.tencent.mm.opensdk.openapi;

import android.content.Intent;

import com.tencent.mm.opensdk.modelbase.BaseReq;

public interface IWXAPI {
    boolean registerApp(String appId);

    boolean isWXAppInstalled();

    /** The answer comes back to the app's wxapi.WXEntryActivity or wxapi.WXPayEntryActivity. */
    boolean sendReq(BaseReq req);

    /** Hands the answer carried by intent to handler.onResp; false if intent carries none. */
    boolean handleIntent(Intent intent, IWXAPIEventHandler handler);
}
