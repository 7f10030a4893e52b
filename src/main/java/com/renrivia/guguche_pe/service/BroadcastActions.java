/*
 * Action names for app broadcasts: network connected and disconnected (both sent by MainService),
 * login success, and WeChat Pay failure and success.
 */
package com.renrivia.guguche_pe.service;

public class BroadcastActions {


    //网络变化广播
    public static final String AT_NET_CONNECTED = "AT_NET_CONNECTEDcom.renrivia.testdemo";
    public static final String AT_NET_DISSCONNECT = "AT_NET_DISSCONNECTcom.renrivia.testdemo";

    public static final String LOGIN_SUCCESS = "LOGIN_SUCCESScom.renrivia.testdemo";


    public static final String WECHATPAY_FAILURE= "WECHATPAY_FAILUREcom.renrivia.testdemo";
    public static final String WECHATPAY_SUCCESS= "WECHATPAY_SUCCESScom.renrivia.testdemo";



}
