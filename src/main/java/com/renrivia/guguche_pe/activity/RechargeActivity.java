/*
 * Takes payment for one purchased function, chosen by the "functionid" extra, which also picks the
 * extras read, the toolbar title, the item text and whether coin payment is offered. onCreate asks
 * the server for an order, whose reply fills orderId, realPrice, subject and body; onResume
 * refreshes the coin balance. The user picks Alipay, WeChat or coins, and the confirm button
 * disables itself until a result arrives: Alipay results come back through mHandler from a worker
 * thread, and WeChat results arrive by broadcast. Every successful path ends in
 * excuteBusinessLogic, which acts according to functionid.
 */
package com.renrivia.guguche_pe.activity;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.text.TextUtils;
import android.view.View;
import android.widget.CheckBox;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.alipay.sdk.app.PayTask;
import com.renrivia.guguche_pe.R;
import com.renrivia.guguche_pe.base.AppConfig;
import com.renrivia.guguche_pe.bean.IntentAction;
import com.renrivia.guguche_pe.fragment.MyTabFragment;
import com.renrivia.guguche_pe.utils.BusProvider;
import com.renrivia.guguche_pe.utils.CallBack;
import com.renrivia.guguche_pe.utils.DialogUtils;
import com.renrivia.guguche_pe.utils.NetUtil;
import com.renrivia.guguche_pe.utils.OkhttpStringCallback;
import com.renrivia.guguche_pe.utils.PerfectClickListener;
import com.renrivia.guguche_pe.utils.SharedPrefsUtils;
import com.renrivia.guguche_pe.utils.ToastUtils;
import com.renrivia.guguche_pe.utils.alipay.PayResult;
import com.renrivia.guguche_pe.utils.alipay.SignUtils;
import com.tencent.mm.opensdk.modelpay.PayReq;
import com.tencent.mm.opensdk.openapi.IWXAPI;
import com.tencent.mm.opensdk.openapi.WXAPIFactory;
import com.zhy.http.okhttp.OkHttpUtils;

import java.io.UnsupportedEncodingException;
import java.net.URLEncoder;

import org.json.JSONException;
import org.json.JSONObject;

//充值中心、车架号查询、维保查询、精准定价

public class RechargeActivity extends BaseActivity {
    public static final String RSA_PUBLIC = "";
    //商户PID
    public static String PARTNER = "";
    //    商户收款账号
    public static String SELLER = "";
    //商户私钥
    public static String RSA_PRIVATE = "";

    /**
     * Bound in initView, which onCreate calls after the extras are read; the click listener is
     * attached only there, so its callbacks can rely on these views being set.
     */
    private TextView tv_content;
    private TextView price_tv;
    private LinearLayout wechat_pay_ll;
    private CheckBox wetchat_pay_cb;
    private LinearLayout alipay_ll;
    private CheckBox alipay_cb;
    private LinearLayout confirm_btn;
    private LinearLayout gugubi_pay_ll;
    private CheckBox gugubi_pay_cb;
    private View view;

    private String product_code = "QUICK_MSECURITY_PAY";
    //支付回调地址
    String callBackUrl = "";

    /**
     * Sent as "productid" to both the order request and the WeChat parameter request.
     */
    private String productId = "";
    private String subject = "";
    /**
     * Price string from the order reply; it stays empty until getOrderId succeeds, and it is used
     * both as the Alipay total_fee and in the coin balance check.
     */
    private String realPrice = "";
    /**
     * Empty until the order reply arrives; while it is empty, an Alipay tap only re-enables the
     * button.
     */
    private String orderId = "";

    /**
     * Required extra, because equals is called on it directly. The values "1", "2", "3", "4", "5"
     * and "-2" are handled; any other value leaves the title unset and the item text unchanged,
     * and excuteBusinessLogic does nothing for it.
     */
    private String functionid = "";
    private String productName;
    private String from;
    private String pid;

    /**
     * 0 means no method has been chosen yet, and confirm then only shows a toast.
     */
    private int PAY_FLAG = 0;//1:支付宝,2:微信,3:估估币
    private MyBroadCastReceiver myBroadCastReceiver;
    /**
     * Tags passed to parseReturnData to tell it which reply shape it is parsing.
     */
    private int GET_ORDERID_FLAG = 1003;
    private int USE_GUGUBI = 1004;
    private int GET_WECHAT_PAY_ORDERID = 1005;

    //车架号查询
    String vehiclekey = "";
    private String vin;
    //精准定价
    private String url = "";
    private String vehiclename;
    //维保查询
    private String reportId;
    private String value;
    //估估币余额
    private double GuGuBiNum;

    /**
     * The message "what" that tags the Alipay result passed from the payment thread to mHandler.
     */
    private final int SDK_PAY_FLAG = 1;
    private String body;

    private PerfectClickListener listener;


    /**
     * The listener is created before onCreate, but it only touches views when clicked. The three
     * method rows check exactly one box each, so PAY_FLAG and the visible selection stay in step.
     */
    public RechargeActivity() {
        listener = new PerfectClickListener() {
            @Override
            protected void onNoDoubleClick(View view) {
                switch (view.getId()) {
                    case R.id.alipay_ll:
                        PAY_FLAG = 1;
                        wetchat_pay_cb.setChecked(false);
                        alipay_cb.setChecked(true);
                        gugubi_pay_cb.setChecked(false);
                        break;
                    case R.id.wechat_pay_ll:
                        PAY_FLAG = 2;
                        wetchat_pay_cb.setChecked(true);
                        alipay_cb.setChecked(false);
                        gugubi_pay_cb.setChecked(false);
                        break;
                    case R.id.gugubi_pay_ll:
                        PAY_FLAG = 3;
                        gugubi_pay_cb.setChecked(true);
                        wetchat_pay_cb.setChecked(false);
                        alipay_cb.setChecked(false);
                        break;
                    case R.id.confirm_btn:
                        if (PAY_FLAG == 0) {
                            Toast.makeText(RechargeActivity.this, "请选择支付方式", Toast.LENGTH_SHORT).show();
                        } else {
                            pay();
                        }
                        break;
                }
            }
        };
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_recharge);

        // Loaded into static fields that getOrderInfo and sign read, so Alipay can only be used
        // after onCreate has run.
        RSA_PRIVATE = getResources().getString(R.string.rsa_private);
        SELLER = getResources().getString(R.string.seller);
        PARTNER = getResources().getString(R.string.pid);

        callBackUrl = AppConfig.APP_HTTP_URL_CALLBACKURL_ALIPAY_RECHARGEACTIVITY;

        // The starting Intent must carry extras; with none, getExtras returns null and the next
        // line throws.
        Bundle bundle = getIntent().getExtras();
        //功能
        functionid = bundle.getString("functionid");
        productId = bundle.getString("productid");
        //按功能读取充值内容
        if (functionid.equals("3")) {
            url = bundle.getString("url");
            vehiclename = bundle.getString("vehiclename");
            initToolBar("精准定价支付", true);
        } else if (functionid.equals("1")) {
            vehiclekey = bundle.getString("vehiclekey");
            vin = bundle.getString("vin");
            initToolBar("车架号查询支付", true);
        } else if (functionid.equals("2")) {
            reportId = bundle.getString("reportId");
            value = bundle.getString("value");
            initToolBar("维保查询支付", true);
        } else if (functionid.equals("-2")) {
            initToolBar("会员支付", true);
        } else if (functionid.equals("4")) {
            productName = bundle.getString("productName");
            pid = bundle.getString("pid");
            from = bundle.getString("from");
            initToolBar("支付中心", true);
        } else if (functionid.equals("5")) {
            reportId = bundle.getString("reportId");
            value = bundle.getString("value");
            initToolBar("保险理赔查询支付", true);
        }

        // This order matters: initView reads functionid and the extras loaded above, and the order
        // request fills the price label that initView has just bound.
        initView();
        registerReceiver();
        getOrderId();
    }

    //注册广播
    private void registerReceiver() {
        // Kept in a field so onDestroy can unregister it.
        myBroadCastReceiver = new MyBroadCastReceiver();
        IntentFilter filter = new IntentFilter();
        // MyBroadCastReceiver compares incoming actions against these same two strings.
        filter.addAction("WECHATPAY_SUCCESScom.renrivia.testdemo");
        filter.addAction("WECHATPAY_FAILUREcom.renrivia.testdemo");
        registerReceiver(myBroadCastReceiver, filter);
    }

    @Override
    protected void onResume() {
        // The balance is refreshed on every resume, so coming back from RechargeCenterActivity
        // after a top-up updates GuGuBiNum before the next coin attempt.
        super.onResume();
        //获取余额
        getPrizeVipCount();
    }

    //接口:我的中奖积分VIP查询
    private void getPrizeVipCount() {
        // Credentials come from static fields on MyTabFragment.
        OkHttpUtils.post().url(AppConfig.APP_HTTP_PRIZEVALIDATE)
                .addParams("pwd", MyTabFragment.signedPwd)
                .addParams("customcode", MyTabFragment.customkey)
                .addParams("cellphone", MyTabFragment.cellphone)
                .build().execute(new OkhttpStringCallback(RechargeActivity.this, new CallBack() {
            @Override
            public void backString(String backdata) {
                try {
                    JSONObject jsonObject = new JSONObject(backdata);
                    int code = jsonObject.getInt("code");
                    String message = jsonObject.getString("message");

                    // Only "gugubi" is kept. optDouble returns NaN when the key is missing, and
                    // NaN never passes the >= check in pay(), so coin payment is then refused.
                    if (code == 200) {
                        JSONObject resultA = jsonObject.getJSONObject("result");
                        resultA.optInt("prizeCount");
                        resultA.optInt("vipCount");
                        GuGuBiNum = resultA.optDouble("gugubi");
                        resultA.optInt("lottery");

                    } else {
                        // A non-200 code shows the server message; malformed JSON is only logged.
                        ToastUtils.showToast(RechargeActivity.this, message);
                    }

                } catch (JSONException e) {
                    e.printStackTrace();
                }
            }
        }));
    }

    private void initView() {
        tv_content = (TextView) findViewById(R.id.tv_content);
        price_tv = (TextView) findViewById(R.id.price_tv);
        wechat_pay_ll = (LinearLayout) findViewById(R.id.wechat_pay_ll);
        wetchat_pay_cb = (CheckBox) findViewById(R.id.wetchat_pay_cb);
        alipay_ll = (LinearLayout) findViewById(R.id.alipay_ll);
        alipay_cb = (CheckBox) findViewById(R.id.alipay_cb);
        confirm_btn = (LinearLayout) findViewById(R.id.confirm_btn);
        gugubi_pay_ll = (LinearLayout) findViewById(R.id.gugubi_pay_ll);
        gugubi_pay_cb = (CheckBox) findViewById(R.id.gugubi_pay_cb);
        view = findViewById(R.id.view_line);

//        支付中心和购买会员的时候,不能使用估估币支付
        if (functionid.equals("-2") || functionid.equals("4")) {
            gugubi_pay_ll.setVisibility(View.GONE);
            view.setVisibility(View.GONE);
        } else {
            gugubi_pay_ll.setVisibility(View.VISIBLE);
            view.setVisibility(View.VISIBLE);
        }

        // The "-2" case sets no item text, so the label keeps its layout default.
        if (functionid.equals("1")) {
            tv_content.setText(vin);
        } else if (functionid.equals("2") || functionid.equals("5")) {
            tv_content.setText(value);
        } else if (functionid.equals("3")) {
            tv_content.setText(vehiclename);
        } else if (functionid.equals("4")) {
            tv_content.setText(productName);
        }

        gugubi_pay_ll.setOnClickListener(listener);
        wechat_pay_ll.setOnClickListener(listener);
        alipay_ll.setOnClickListener(listener);
        confirm_btn.setOnClickListener(listener);
    }

    //支付
    public void pay() {
        // The button is disabled before any branch runs. Each failure path restores it with flag
        // 2, and success paths restore it at the start of excuteBusinessLogic.
        if (isNetConnected()) {
            setBuyBackgroundALpha(1);
            if (PAY_FLAG == 1) {//支付宝
                // If no order has loaded yet, the button is simply re-enabled and no message is
                // shown.
                if (orderId.length() > 0) {
                    alipay(orderId);
                } else {
                    setBuyBackgroundALpha(2);
                }
            } else if (PAY_FLAG == 2) {//微信
                // Fresh WeChat parameters are requested on every tap; the outcome arrives later
                // through MyBroadCastReceiver.
                getWechatPayParams();
            } else if (PAY_FLAG == 3) {//估估币支付
                // The length check keeps parseDouble off an empty price. Example: realPrice "9.9"
                // with a balance of 10.0 proceeds with usetype "3" and payway "0"; a balance of
                // 5.0 opens the top-up dialog instead.
                if (realPrice.length() > 0 && GuGuBiNum >= Double.parseDouble(realPrice)) {
                    excuteBusinessLogic("3", "0");
                } else {
                    setBuyBackgroundALpha(2);
                    DialogUtils.showDialog(RechargeActivity.this, "温馨提示", "您的估估币不足，请充值估估币", "现在就去", "取消", new DialogUtils.OnClickListener() {

                        @Override
                        public void OnClickPositiveButton() {
                            // After a top-up there, returning here fires onResume, which reloads
                            // the balance.
                            Intent intent = new Intent(RechargeActivity.this, RechargeCenterActivity.class);
                            startActivity(intent);
                        }

                        @Override
                        public void OnClickNegativeButton() {

                        }
                    });
                }
            }
        } else {
            // When offline, the button was never disabled, so nothing needs restoring.
            NetUtil.checkNetShowDialog(this);
        }

    }

    //获取微信支付参数
    private void getWechatPayParams() {
        // This request uses payway "2", while getOrderId sends payway "1"; both send source "3".
        String url = AppConfig.APP_HTTP_PAYMENTWEICHAT;
        OkHttpUtils.post().url(url)
                .addParams("cellphone", MyTabFragment.cellphone)
                .addParams("pwd", MyTabFragment.signedPwd)
                .addParams("productid", productId + "")
                .addParams("source", 3 + "")
                .addParams("payway", 2 + "")
                .addParams("functionid", functionid)
                .addParams("customcode", MyTabFragment.customkey)
                .build().execute(new OkhttpStringCallback(RechargeActivity.this, new CallBack() {
            @Override
            public void backString(String backdata) {
                if (backdata != null) {
                    parseReturnData(backdata, GET_WECHAT_PAY_ORDERID);
                }
            }
        }));
    }

    //执行各自的业务逻辑
    private void excuteBusinessLogic(String usetype, String payway) {
        // Re-enables the button and shows success before dispatching. From the call sites, usetype
        // is "3" for coins and "4" for Alipay or WeChat, and payway is "0", "1" or "2" for coins,
        // Alipay and WeChat.
        setBuyBackgroundALpha(2);
        Toast.makeText(RechargeActivity.this, "支付成功", Toast.LENGTH_SHORT).show();
        if (functionid.equals("1")) {
            try {
                //车架号查询
                IntentAction intentAction = new IntentAction();
                intentAction.setCallfrom("recharge_result");
                JSONObject backdata = new JSONObject();
                backdata.put("functionid", functionid);
                backdata.put("vehiclekey", vehiclekey);
                backdata.put("vin", vin);
                backdata.put("useType", usetype);
                intentAction.setCallParameter(backdata.toString());
                BusProvider.getInstance().post(intentAction);
                finish();
            } catch (JSONException e) {
                e.printStackTrace();
            }
        } else if (functionid.equals("2") || functionid.equals("5")) {
            try {

                //维保查询
                IntentAction intentAction = new IntentAction();
                intentAction.setCallfrom("recharge_result");
                JSONObject backdata = new JSONObject();
                backdata.put("functionid", functionid);
                backdata.put("reportId", reportId);
                backdata.put("useType", usetype);
                intentAction.setCallParameter(backdata.toString());
                BusProvider.getInstance().post(intentAction);
                finish();
            } catch (JSONException e) {
                e.printStackTrace();
            }

        } else if (functionid.equals("3")) {
            Intent intent = new Intent();
            // The usetype digit is appended directly to url, and it is also sent separately as
            // "useType".
            intent.putExtra("result", url + usetype);
            intent.putExtra("useType", usetype);
            setResult(RESULT_OK, intent);
            finish();
        } else if (functionid.equals("-2")) {
            // VIP status is set to 2 in the shared static field and persisted under "isvip", with
            // no server call made here.
            MyTabFragment.isvip = 2;
            SharedPrefsUtils.setIntegerPreference(RechargeActivity.this, "isvip", MyTabFragment.isvip);
            finish();
        } else if (functionid.equals("4")) {
            buyYanbao(payway);
        }
    }

    //购买延保成功之后
    private void buyYanbao(String payway) {
        // The progress bar is dismissed at the top of the callback, before parsing.
        creatProgressBar();
        OkHttpUtils.post().url(AppConfig.APP_HTTP_GET_BUY)
                .addParams("pid", pid)
                .addParams("cellphone", MyTabFragment.cellphone)
                .addParams("customcode", MyTabFragment.customkey)
                .addParams("pwd", MyTabFragment.signedPwd)
                .addParams("payWay", payway)
                .build().execute(new OkhttpStringCallback(this, new CallBack() {
            @Override
            public void backString(String backdata) {
                try {
                    dismissProgressbar();
                    JSONObject jsonObject = new JSONObject(backdata);
                    int code = jsonObject.getInt("code");
                    String message = jsonObject.getString("message");

                    if (code == 200) {
                        // "from" must be set for functionid "4", since equals is called on it.
                        // "BuyYanbaoActivity" opens the order list and closes that screen through
                        // its static instance; "YanbaoOrderFragment" returns RESULT_OK; any other
                        // value just finishes.
                        if (from.equals("BuyYanbaoActivity")) {
                            Intent intent = new Intent(RechargeActivity.this, YanBaoOrderActivity.class);
                            startActivity(intent);
                            BuyYanbaoActivity.instance.finish();
                        } else if (from.equals("YanbaoOrderFragment")) {
                            Intent intent = new Intent();
                            setResult(RESULT_OK, intent);
                        }
                        finish();

                    } else {
                        ToastUtils.showToast(RechargeActivity.this, message);
                    }

                } catch (JSONException e) {
                    e.printStackTrace();
                }
            }
        }));
    }

    //get Order Id
    private void getOrderId() {
        // Runs once, from onCreate. Its reply supplies the fields that both the Alipay order
        // string and the coin check depend on.
        String url = AppConfig.APP_HTTP_ALIPAYVOSAVE;
        OkHttpUtils.post().url(url)
                .addParams("cellphone", MyTabFragment.cellphone)
                .addParams("pwd", MyTabFragment.signedPwd)
                .addParams("productid", productId)
                .addParams("source", 3 + "")
                .addParams("payway", 1 + "")
                .addParams("customcode", MyTabFragment.customkey)
                .addParams("functionid", functionid)
                .build().execute(new OkhttpStringCallback(RechargeActivity.this, new CallBack() {
            @Override
            public void backString(String backdata) {
                parseReturnData(backdata, GET_ORDERID_FLAG);
            }
        }));

    }

    //解析返回的数据:包括:获取支付订单、获取微信支付参数
    private void parseReturnData(String response, int flag) {
        try {
            JSONObject jsonObject = new JSONObject(response);
            int code = jsonObject.getInt("code");
            String message = jsonObject.getString("message");

            // An order reply carries tradeNo, price and taocandesc; a WeChat reply carries appid,
            // partnerid, prepayid, pack, noncestr, timestamp and sign.
            if (flag == GET_ORDERID_FLAG) {
                if (code == 200) {
                    JSONObject jsonObject1 = jsonObject.getJSONObject("result");
                    orderId = jsonObject1.getString("tradeNo");//tradeNo	支付宝支付订单号	string
                    realPrice = jsonObject1.getString("price");//当前支付的金额
                    subject = jsonObject1.getString("taocandesc");
                    body = jsonObject1.getString("taocandesc");
                    // The price is shown with a yuan sign, for example "￥9.9".
                    price_tv.setText("￥" + realPrice);
                } else {
                    // On failure only a toast is shown; orderId stays empty, so later Alipay taps
                    // just re-enable the button.
                    Toast.makeText(RechargeActivity.this, message, Toast.LENGTH_SHORT).show();
                }
            } else if (flag == GET_WECHAT_PAY_ORDERID) {
                if (code == 200) {
                    // Builds a PayReq from the server-signed fields and hands it to the WeChat
                    // app.
                    IWXAPI msgApi = WXAPIFactory.createWXAPI(this, null);
                    msgApi.registerApp("YOUR_WECHAT_APP_ID");
                    JSONObject jsonObject1 = jsonObject.getJSONObject("result");
                    PayReq req = new PayReq();
                    req.appId = jsonObject1.getString("appid");
                    req.partnerId = jsonObject1.getString("partnerid");
                    req.prepayId = jsonObject1.getString("prepayid");
                    req.packageValue = jsonObject1.getString("pack");
                    req.nonceStr = jsonObject1.getString("noncestr");
                    req.timeStamp = jsonObject1.getString("timestamp");
                    req.sign = jsonObject1.getString("sign");
                    msgApi.sendReq(req);
                } else {
                    setBuyBackgroundALpha(2);
                    Toast.makeText(RechargeActivity.this, message, Toast.LENGTH_SHORT).show();
                }
            }
        } catch (JSONException e) {
            // Malformed replies are only logged.
            e.printStackTrace();
        }
    }

    //设置购买按钮透明度:1:设置为不可点击的样式、2:设置为正常的样式
    public void setBuyBackgroundALpha(int flag) {
        // Flag 1 dims the background to alpha 100 of 255 and disables the button, and flag 2
        // restores full alpha and enables it; any other value does nothing.
        if (flag == 1) {
            confirm_btn.getBackground().setAlpha(100);
            confirm_btn.setEnabled(false);
        } else if (flag == 2) {
            confirm_btn.getBackground().setAlpha(255);
            confirm_btn.setEnabled(true);
        }
    }


    /**
     * 支付宝
     */
    private void alipay(String orderId) {
        // The order string is signed with RSA_PRIVATE, and only the signature is URL-encoded. The
        // result is orderInfo&sign="…"&sign_type="RSA".
        String orderInfo = getOrderInfo(orderId);
        String sign = sign(orderInfo);
        try {
            /**
             * 仅需对sign 做URL编码
             */
            sign = URLEncoder.encode(sign, "UTF-8");
        } catch (UnsupportedEncodingException e) {
            e.printStackTrace();
        }

        /**
         * 完整的符合支付宝参数规范的订单信息
         */
        final String payInfo = orderInfo + "&sign=\"" + sign + "\"&"
                + getSignType();

        // PayTask.pay blocks until the Alipay flow ends, so it runs on a new thread, and its
        // result string is passed back through mHandler.
        Runnable payRunnable = new Runnable() {

            @Override
            public void run() {
                // 构造PayTask 对象
                PayTask alipay = new PayTask(RechargeActivity.this);
                // 调用支付接口，获取支付结果
                String result = alipay.pay(payInfo, true);

                Message msg = new Message();
                msg.what = SDK_PAY_FLAG;
                msg.obj = result;
                // mHandler is created during construction on the main thread, so handleMessage
                // runs there and may touch views.
                mHandler.sendMessage(msg);
            }
        };

        // 必须异步调用
        Thread payThread = new Thread(payRunnable);
        payThread.start();
    }

    /**
     * create the order info. 创建订单信息
     */
    private String getOrderInfo(String orderId) {
        // 签约合作者身份ID
        String orderInfo = "partner=" + "\"" + PARTNER + "\"";

        // 签约卖家支付宝账号
        orderInfo += "&seller_id=" + "\"" + SELLER + "\"";

        // 商户网站唯一订单号
        orderInfo += "&out_trade_no=" + "\"" + orderId + "\"";

        // 商品名称
        orderInfo += "&subject=" + "\"" + subject + "\"";

        // 商品详情
        orderInfo += "&body=" + "\"" + body + "\"";

        // 商品金额
        orderInfo += "&total_fee=" + "\"" + realPrice + "\"";

        // 服务器异步通知页面路径
        orderInfo += "&notify_url=" + "\"" + callBackUrl + "\"";

        // 服务接口名称， 固定值
        orderInfo += "&service=\"mobile.securitypay.pay\"";

        // 支付类型， 固定值
        orderInfo += "&payment_type=\"1\"";

        // 参数编码， 固定值
        orderInfo += "&_input_charset=\"utf-8\"";

        // 设置未付款交易的超时时间
        orderInfo += "&it_b_pay=\"30m\"";

        // 支付宝处理完请求后，当前页面跳转到商户指定页面的路径，可空
        orderInfo += "&return_url=\"m.alipay.com\"";

        // Builds key="value" pairs joined by &, in this fixed order. The signature covers exactly
        // this string, so any change here changes what sign() signs.
        return orderInfo;
    }

    /**
     * sign the order info. 对订单信息进行签名
     *
     * @param content 待签名订单信息
     */
    private String sign(String content) {
        // Depends on RSA_PRIVATE, which onCreate loads from resources.
        return SignUtils.sign(content, RSA_PRIVATE);
    }

    /**
     * get the sign type we use. 获取签名方式
     */
    private String getSignType() {
        // Added after the sign parameter, so it is not part of the signed text.
        return "sign_type=\"RSA\"";
    }

    private Handler mHandler = new Handler() {
        public void handleMessage(Message msg) {
            switch (msg.what) {
                case SDK_PAY_FLAG: {
                    // Parses the raw result string returned by PayTask.pay.
                    PayResult payResult = new PayResult((String) msg.obj);
                    // 支付宝返回此次支付结果及加签，建议对支付宝签名信息拿签约时支付宝提供的公钥做验签
                    payResult.getResult();
                    String resultStatus = payResult.getResultStatus();
                    // 判断resultStatus 为9000则代表支付成功
                    if (TextUtils.equals(resultStatus, "9000")) {
                        excuteBusinessLogic("4", "1");     //执行业务逻辑
                    } else {
                        // 判断resultStatus 为非"9000"则代表可能支付失败
                        // "8000"代表支付结果因为支付渠道原因或者系统原因还在等待支付结果确认，最终交易是否成功以服务端异步通知为准（小概率状态）
                        if (TextUtils.equals(resultStatus, "8000")) {
                            // Both non-success outcomes re-enable the button and differ only in
                            // their toast.
                            setBuyBackgroundALpha(2);
                            Toast.makeText(RechargeActivity.this, "支付结果确认中", Toast.LENGTH_SHORT).show();

                        } else {
                            // 其他值就可以判断为支付失败，包括用户主动取消支付，或者系统返回的错误
                            setBuyBackgroundALpha(2);
                            Toast.makeText(RechargeActivity.this, "支付失败", Toast.LENGTH_SHORT).show();
                        }
                    }
                    break;
                }
                default:
                    break;
            }
            // Base handling runs after the switch, for every message.
            super.handleMessage(msg);
        }
    };

    @Override
    protected void onDestroy() {
        // Unregisters the receiver that registerReceiver() set up in onCreate; the null check
        // covers the case where it was never created.
        super.onDestroy();
        if (myBroadCastReceiver != null) {
            unregisterReceiver(myBroadCastReceiver);
        }
    }

    //微信支付成功与失败的广播
    private class MyBroadCastReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            // Success runs the business logic with usetype "4" and payway "2"; failure only
            // re-enables the button, and any other action is ignored.
            if (action.equals("WECHATPAY_SUCCESScom.renrivia.testdemo")) {
                excuteBusinessLogic("4", "2");
            } else if (action.equals("WECHATPAY_FAILUREcom.renrivia.testdemo")) {
                setBuyBackgroundALpha(2);
            }
        }
    }

}
