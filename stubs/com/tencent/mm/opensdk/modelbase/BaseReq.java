// Stands in for the WeChat open SDK's request base (a sign-in and billing service).
package com.tencent.mm.opensdk.modelbase;

public abstract class BaseReq {
    /** One of the ConstantsAPI command types. */
    public abstract int getType();
}
