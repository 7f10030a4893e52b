// Stands in for the WeChat open SDK's answer base (a sign-in and billing service).
package com.tencent.mm.opensdk.modelbase;

public abstract class BaseResp {
    public interface ErrCode {
        int ERR_OK = 0;
        int ERR_USER_CANCEL = -2;
    }

    public int errCode;

    /** One of the ConstantsAPI command types. */
    public abstract int getType();
}
