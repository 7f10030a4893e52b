/*
 * Sells top-up packages of the in-app balance shown from `MyTabFragment.GuGuBiNum`, paid through
 * Alipay or WeChat Pay. On start it loads the package list into a grid. A grid tap fills
 * `productId`, `body` and `credit`; a tap on a method row sets `PAY_FLAG`; confirm then calls
 * `pay()`, which asks the server for an order of that kind, and `parseReturnData` branches on a
 * request tag. The Alipay path signs a local order string and runs `PayTask` on a worker thread,
 * posting the outcome to `mHandler`. The WeChat path sends a `PayReq` and learns the outcome
 * through `MyBroadCastReceiver`. Both success paths add `credit` to the shared balance and finish
 * the activity.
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
import android.widget.AdapterView;
import android.widget.CheckBox;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.alipay.sdk.app.PayTask;
import com.renrivia.guguche_pe.R;
import com.renrivia.guguche_pe.adapter.GuGuBiSetAdapter;
import com.renrivia.guguche_pe.base.AppConfig;
import com.renrivia.guguche_pe.fragment.MyTabFragment;
import com.renrivia.guguche_pe.utils.CallBack;
import com.renrivia.guguche_pe.utils.NetUtil;
import com.renrivia.guguche_pe.utils.OkhttpStringCallback;
import com.renrivia.guguche_pe.utils.PerfectClickListener;
import com.renrivia.guguche_pe.utils.alipay.PayResult;
import com.renrivia.guguche_pe.utils.alipay.SignUtils;
import com.renrivia.guguche_pe.widget.MyGridView;
import com.tencent.mm.opensdk.modelpay.PayReq;
import com.tencent.mm.opensdk.openapi.IWXAPI;
import com.tencent.mm.opensdk.openapi.WXAPIFactory;
import com.zhy.http.okhttp.OkHttpUtils;

import java.io.UnsupportedEncodingException;
import java.net.URLEncoder;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/*************************************
 * Description: 充值中心页面
 ************************************
 */
public class RechargeCenterActivity extends BaseActivity implements AdapterView.OnItemClickListener {
    //微信支付
    private LinearLayout wechat_pay_ll;
    //微信选择框
    private CheckBox wetchat_pay_cb;
    //支付宝支付
    private LinearLayout alipay_ll;
    //支付宝选择框
    private CheckBox alipay_cb;
    /**
     * Purchase button; `setBuyBackgroundALpha` dims and disables it while an order is in flight
     * and restores it on each handled outcome.
     */
    private LinearLayout confirm_btn;
    //隐式调用支付的字段
    private String product_code = "QUICK_MSECURITY_PAY";
    public static final String RSA_PUBLIC = "";
    // 合作身份者id
    public static String PARTNER = "";
    // 商户收款账号
    public static String SELLER = "";
    // 商户（RSA）私钥
    public static String RSA_PRIVATE = "";
    //涉及支付字段
    private String realPrice;
    /**
     * Order subject, later overwritten from the server's `taocandesc` before the Alipay order
     * string is built.
     */
    private String subject = "";
    /**
     * Set from the tapped package, then replaced by `taocandesc` when an Alipay order comes back.
     */
    private String body;
    /**
     * Assigned in `onCreate` and sent as `notify_url` in the Alipay order string.
     */
    String callBackUrl = "";
    //当前支付页面携带的数据
    private String productId = "";
    /**
     * Set to "-1" on every package tap and sent unchanged with both order requests.
     */
    private String functionid = "";
    /**
     * Credit value of the tapped package as text; it is parsed with `Integer.parseInt` and added
     * to the balance when either payment path reports success.
     */
    private String credit;
    //套餐信息容器
    private MyGridView gugubiSetGridView;
    //套餐适配器
    private GuGuBiSetAdapter guGuBiSetAdapter;
    //套餐背景集合
    private int[] bububiSetBackGroundNoramalIds = {R.drawable.round_view_green_normal,
            R.drawable.round_view_yellow_normal, R.drawable.round_view_red1_normal, R.drawable.round_view_red2_normal};
    //选择时的背景集合
    private int[] bububiSetBackGroundSeclectedIds = {R.drawable.round_view_green_selected,
            R.drawable.round_view_yellow_seclected, R.drawable.round_view_red1_seclected, R.drawable.round_view_red2_seclected};
    //套餐列表数据源
    private List<Map<String, Object>> gugubiSetData = new ArrayList<>();
    //UI界面刷新
    private final int UPDATE_GUGUBI_SET = 100;
    //支付宝支付标志
    private final int SDK_PAY_FLAG = 1;

    //当前支付方式 0-无，1-支付宝，2-微信
    private int PAY_FLAG = 0;

    //标记获取套餐成功时使用的判断标志
    private int GET_SET_LIST_FLAG = 1001;
    /**
     * Tag telling `parseReturnData` to read an Alipay order (`tradeNo`, `price`, `taocandesc`).
     */
    private int GET_ORDERID_FLAG = 1003;
    /**
     * Tag telling `parseReturnData` to read WeChat prepay fields into a `PayReq`.
     */
    private int GET_WECHAT_PAY_ORDERID = 1005;

    //当前账户剩余积分
    private TextView integral_tv;
    /**
     * Created and registered in `onCreate`, unregistered in `onDestroy`.
     */
    private RechargeCenterActivity.MyBroadCastReceiver myBroadCastReceiver;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_recharge_center);
        // The signing key, seller and partner come from string resources into static fields, which
        // `getOrderInfo` and `sign` read; they must be set before any Alipay order is built.
        RSA_PRIVATE = getResources().getString(R.string.rsa_private);
        SELLER = getResources().getString(R.string.seller);
        PARTNER = getResources().getString(R.string.pid);
        callBackUrl = AppConfig.APP_HTTP_URL_CALLBACKURL_ALIPAY_RECHARGEACTIVITY;
        // Views and the adapter must exist before `initGuGuBiSetData`, because its response
        // appends to the list that adapter wraps.
        initView();
        registerReceiver();
        initGuGuBiSetData();
    }

    /**
     * Subscribes to the two WeChat result actions; the inner call is the
     * `Context.registerReceiver` overload.
     */
    private void registerReceiver() {
        myBroadCastReceiver = new MyBroadCastReceiver();
        IntentFilter filter = new IntentFilter();
        filter.addAction("WECHATPAY_SUCCESScom.renrivia.testdemo");
        filter.addAction("WECHATPAY_FAILUREcom.renrivia.testdemo");
        registerReceiver(myBroadCastReceiver, filter);
    }

    @Override
    protected void onResume() {
        super.onResume();
        //更新剩余积分
        integral_tv.setText(MyTabFragment.GuGuBiNum + "");
    }

    private void initView() {
        initToolBar("估估币充值中心", true);
        integral_tv = (TextView) findViewById(R.id.integral_tv);
        wechat_pay_ll = (LinearLayout) findViewById(R.id.wechat_pay_ll);
        wetchat_pay_cb = (CheckBox) findViewById(R.id.wetchat_pay_cb);
        alipay_ll = (LinearLayout) findViewById(R.id.alipay_ll);
        alipay_cb = (CheckBox) findViewById(R.id.alipay_cb);
        confirm_btn = (LinearLayout) findViewById(R.id.confirm_btn);
        gugubiSetGridView = (MyGridView) findViewById(R.id.gugubiSetGridView);
        // The adapter is given `gugubiSetData` itself, so rows appended later show up after
        // `notifyDataSetChanged` without rebuilding the adapter.
        guGuBiSetAdapter = new GuGuBiSetAdapter(this, gugubiSetData, bububiSetBackGroundNoramalIds, bububiSetBackGroundSeclectedIds);
        gugubiSetGridView.setAdapter(guGuBiSetAdapter);
        gugubiSetGridView.setOnItemClickListener(this);
        wechat_pay_ll.setOnClickListener(listener);
        alipay_ll.setOnClickListener(listener);
        confirm_btn.setOnClickListener(listener);
    }

    private PerfectClickListener listener = new PerfectClickListener() {
        @Override
        protected void onNoDoubleClick(View v) {
            // The two method rows are set by hand so that exactly one checkbox is checked and
            // `PAY_FLAG` matches it.
            switch (v.getId()) {
                case R.id.wechat_pay_ll:
                    PAY_FLAG = 2;
                    wetchat_pay_cb.setChecked(true);
                    alipay_cb.setChecked(false);
                    break;

                case R.id.alipay_ll:
                    PAY_FLAG = 1;
                    wetchat_pay_cb.setChecked(false);
                    alipay_cb.setChecked(true);
                    break;

                case R.id.confirm_btn:
                    // `productId` starts as "" and is filled only by `onItemClick`, so a non-empty
                    // value means a package was tapped; the method check comes second.
                    if (productId.length() > 0) {
                        if (PAY_FLAG != 0) {
                            pay();
                        } else {
                            Toast.makeText(RechargeCenterActivity.this, "请选择支付方式", Toast.LENGTH_SHORT).show();
                        }
                    } else {
                        Toast.makeText(RechargeCenterActivity.this, "请选择要购买的套餐", Toast.LENGTH_SHORT).show();
                    }
                    break;
            }
        }
    };

    /**
     * 充值
     */
    public void pay() {
        // The button is disabled before the request; each handled outcome re-enables it with flag
        // 2.
        if (isNetConnected()) {
            setBuyBackgroundALpha(1);
            if (PAY_FLAG == 1) {
                getOrderId();
            } else if (PAY_FLAG == 2) {
                getWechatPayParams();
            }
        } else {
            NetUtil.checkNetShowDialog(this);
        }
    }

    /**
     * 获取微信支付订单号
     */
    private void getWechatPayParams() {
        // Posts the stored credentials from `MyTabFragment`, the package id, source "3" and payway
        // "2"; the reply is parsed under `GET_WECHAT_PAY_ORDERID`.
        String url = AppConfig.APP_HTTP_PAYMENTWEICHAT;
        OkHttpUtils
                .post()
                .url(url)
                .addParams("cellphone", MyTabFragment.cellphone)
                .addParams("pwd", MyTabFragment.signedPwd)
                .addParams("productid", productId + "")
                .addParams("source", "3")
                .addParams("payway", "2")
                .addParams("functionid", functionid)
                .addParams("customcode", MyTabFragment.customkey)
                .build()
                .execute(new OkhttpStringCallback(this, new CallBack() {
                    @Override
                    public void backString(String backdata) {
                        if (backdata != null) {
                            parseReturnData(backdata, GET_WECHAT_PAY_ORDERID);
                        }
                    }
                }));
    }

    /**
     * 设置购买按钮状态 1-不可用，2-可用
     */
    public void setBuyBackgroundALpha(int flag) {
        // Flag 1 sets alpha 100 of 255 and disables the button; flag 2 sets alpha 255 and enables
        // it; any other value changes nothing.
        if (flag == 1) {
            confirm_btn.getBackground().setAlpha(100);
            confirm_btn.setEnabled(false);
        } else if (flag == 2) {
            confirm_btn.getBackground().setAlpha(255);
            confirm_btn.setEnabled(true);
        }
    }

    /**
     * 获取支付宝支付订单号
     */
    private void getOrderId() {
        // Same request shape as the WeChat call but with payway "1"; the reply is parsed under
        // `GET_ORDERID_FLAG`.
        String url = AppConfig.APP_HTTP_ALIPAYVOSAVE;
        OkHttpUtils
                .post()
                .url(url)
                .addParams("cellphone", MyTabFragment.cellphone)
                .addParams("pwd", MyTabFragment.signedPwd)
                .addParams("productid", productId)
                .addParams("source", "3")
                .addParams("payway", "1")
                .addParams("customcode", MyTabFragment.customkey)
                .addParams("functionid", functionid)
                .build()
                .execute(new OkhttpStringCallback(this, new CallBack() {
                    @Override
                    public void backString(String backdata) {
                        parseReturnData(backdata, GET_ORDERID_FLAG);
                    }
                }));
    }

    /**
     * 获取套餐
     */
    private void initGuGuBiSetData() {
        // Posts with no parameters; the package list does not depend on the signed-in user.
        String url = AppConfig.APP_HTTP_URL_GUGUBITAOCAN;
        OkHttpUtils
                .post()
                .url(url)
                .build()
                .execute(new OkhttpStringCallback(this, new CallBack() {
                    @Override
                    public void backString(String backdata) {
                        if (backdata != null) {
                            parseReturnData(backdata, GET_SET_LIST_FLAG);
                        }
                    }
                }));
    }

    /**
     * 解析返回结果
     *
     * @param response
     * @param flag
     */
    private void parseReturnData(String response, int flag) {
        try {
            // `code` and `message` are read before branching; if either is missing,
            // `getString`/`getInt` throws and control goes straight to the catch below.
            JSONObject jsonObject = new JSONObject(response);
            int code = jsonObject.getInt("code");
            String message = jsonObject.getString("message");
            if (flag == GET_SET_LIST_FLAG) {
                if (code == 200) {
                    JSONArray jsonArray = jsonObject.getJSONArray("result");
                    // Each package object becomes a map of nine string fields, appended to the
                    // existing list, so a second successful load would list every package twice.
                    for (int i = 0; i < jsonArray.length(); i++) {
                        Map<String, Object> map = new HashMap<>();
                        JSONObject jsonObject1 = jsonArray.getJSONObject(i);
                        map.put("body", jsonObject1.getString("body"));
                        map.put("cash", jsonObject1.getString("cash"));
                        map.put("credit", jsonObject1.getString("credit"));
                        map.put("dealerid", jsonObject1.getString("dealerid"));
                        map.put("id", jsonObject1.getString("id"));
                        map.put("productid", jsonObject1.getString("productid"));
                        map.put("subject", jsonObject1.getString("subject"));
                        map.put("totalFee", jsonObject1.getString("totalFee"));
                        map.put("usableNum", jsonObject1.getString("usableNum"));
                        gugubiSetData.add(map);
                    }
                    // The adapter refresh goes through `handler` rather than being called here.
                    handler.sendEmptyMessage(UPDATE_GUGUBI_SET);
                }
            } else if (flag == GET_ORDERID_FLAG) {
                if (code == 200) {
                    // The price and description are stored in fields that `getOrderInfo` reads, so
                    // they must be set before `alipay(orderId)` runs.
                    JSONObject jsonObject1 = jsonObject.getJSONObject("result");
                    String orderId = jsonObject1.getString("tradeNo");
                    realPrice = jsonObject1.getString("price");
                    subject = jsonObject1.getString("taocandesc");
                    body = jsonObject1.getString("taocandesc");
                    alipay(orderId);
                } else {
                    // A non-200 reply re-enables the button and shows the server's message.
                    setBuyBackgroundALpha(2);
                    Toast.makeText(this, message, Toast.LENGTH_SHORT).show();
                }
            } else if (flag == GET_WECHAT_PAY_ORDERID) {
                if (code == 200) {
                    // The prepay fields from the reply fill the `PayReq` one by one, with `pack`
                    // going to `packageValue`; `sendReq` only hands off the request, and the
                    // result returns as a broadcast to `MyBroadCastReceiver`.
                    IWXAPI api = WXAPIFactory.createWXAPI(RechargeCenterActivity.this, null);
                    api.registerApp("YOUR_WECHAT_APP_ID");
                    JSONObject jsonObject1 = jsonObject.getJSONObject("result");
                    PayReq req = new PayReq();
                    req.appId = jsonObject1.getString("appid");
                    req.partnerId = jsonObject1.getString("partnerid");
                    req.prepayId = jsonObject1.getString("prepayid");
                    req.packageValue = jsonObject1.getString("pack");
                    req.nonceStr = jsonObject1.getString("noncestr");
                    req.timeStamp = jsonObject1.getString("timestamp");
                    req.sign = jsonObject1.getString("sign");
                    api.sendReq(req);
                } else {
                    setBuyBackgroundALpha(2);
                    Toast.makeText(this, message, Toast.LENGTH_SHORT).show();
                }
            }
        } catch (JSONException e) {
            // JSON errors are only printed; no toast is shown and no button state is changed here.
            e.printStackTrace();
        }
    }

    @Override
    public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
        // Marks the tapped cell in the adapter and copies that package's `productid`, `body` and
        // `credit` into the fields the confirm and success paths read.
        guGuBiSetAdapter.setOnItemChecked(position);
        Map<String, Object> map = gugubiSetData.get(position);
        productId = (String) map.get("productid");
        body = (String) map.get("body");
        credit = (String) map.get("credit");
        functionid = "-1";
    }

    /**
     * Builds the order string, RSA-signs it with `RSA_PRIVATE` and URL-encodes only the signature,
     * giving `orderInfo&sign="<encoded>"&sign_type="RSA"`.
     */
    private void alipay(String orderId) {
        // 订单
        String orderInfo = getOrderInfo(orderId);
        // 对订单做RSA 签名
        String sign = sign(orderInfo);
        // 完整的符合支付宝参数规范的订单信息  这里需要采用utf-8编码
        try {
            // 仅需对sign 做URL编码
            sign = URLEncoder.encode(sign, "UTF-8");
        } catch (UnsupportedEncodingException e) {
            e.printStackTrace();
        }
        final String payInfo = orderInfo + "&sign=\"" + sign + "\"&" + getSignType();
        // `PayTask.pay` blocks until the Alipay flow ends, so it runs on a new thread and its raw
        // result string is posted to `mHandler`.
        Runnable payRunnable = new Runnable() {
            @Override
            public void run() {
                // 构造PayTask 对象
                PayTask alipay = new PayTask(RechargeCenterActivity.this);
                // 调用支付接口，获取支付结果
                String result = alipay.pay(payInfo, true);
                Message msg = new Message();
                msg.what = SDK_PAY_FLAG;
                msg.obj = result;
                mHandler.sendMessage(msg);
            }
        };
        // 必须异步调用
        Thread payThread = new Thread(payRunnable);
        payThread.start();
    }

    /**
     * Each field is written as `key="value"` and joined with `&`; for example, trade number T
     * gives `partner="…"&seller_id="…"&out_trade_no="T"…`. The fixed fields set the service name,
     * payment type, UTF-8 charset and a 30-minute limit for unpaid orders.
     */
    private String getOrderInfo(String outTradeNo) {
        // 签约合作者身份ID
        String orderInfo = "partner=" + "\"" + PARTNER + "\"";
        // 签约卖家支付宝账号
        orderInfo += "&seller_id=" + "\"" + SELLER + "\"";
        // 商户网站唯一订单号
        orderInfo += "&out_trade_no=" + "\"" + outTradeNo + "\"";
        // 商品名称
        orderInfo += "&subject=" + "\"" + subject + "\"";
        // 商品详情
        orderInfo += "&body=" + "\"" + body + "\"";
        // 商品金额
        orderInfo += "&total_fee=" + "\"" + realPrice + "\"";
        // 服务器异步通知页面路径
        orderInfo += "&notify_url=" + "\"" + callBackUrl + "\"";
        // 服务接口名称，固定值
        orderInfo += "&service=\"mobile.securitypay.pay\"";
        // 支付类型，固定值
        orderInfo += "&payment_type=\"1\"";
        // 参数编码，固定值
        orderInfo += "&_input_charset=\"utf-8\"";
        // 设置未付款交易的超时时间
        orderInfo += "&it_b_pay=\"30m\"";
        orderInfo += "&return_url=\"m.alipay.com\"";
        return orderInfo;
    }

    /**
     * Delegates to `SignUtils` with the key loaded in `onCreate`; `alipay` URL-encodes the
     * returned signature.
     */
    private String sign(String content) {
        return SignUtils.sign(content, RSA_PRIVATE);
    }

    private String getSignType() {
        return "sign_type=\"RSA\"";
    }

    /**
     * Created while the activity is constructed on the main thread, so `handleMessage` runs there
     * and may touch views.
     */
    private Handler mHandler = new Handler() {
        @Override
        public void handleMessage(Message msg) {
            switch (msg.what) {
                case SDK_PAY_FLAG: {
                    // Status "9000" adds `credit` to the balance and closes the screen, "8000"
                    // reports the result as pending, and any other status reports failure; all
                    // three re-enable the button.
                    PayResult payResult = new PayResult((String) msg.obj);
                    // 支付宝返回此次支付结果及加签
                    payResult.getResult();
                    String resultStatus = payResult.getResultStatus();
                    // 判断resultStatus 为9000则代表支付成功
                    if (TextUtils.equals(resultStatus, "9000")) {
                        MyTabFragment.GuGuBiNum += Integer.parseInt(credit);
                        setBuyBackgroundALpha(2);
                        Toast.makeText(RechargeCenterActivity.this, "支付成功", Toast.LENGTH_SHORT).show();
                        finish();
                    } else if (TextUtils.equals(resultStatus, "8000")) {
                        setBuyBackgroundALpha(2);
                        Toast.makeText(RechargeCenterActivity.this, "支付结果确认中", Toast.LENGTH_SHORT).show();
                    } else {
                        setBuyBackgroundALpha(2);
                        Toast.makeText(RechargeCenterActivity.this, "支付失败", Toast.LENGTH_SHORT).show();
                    }
                    break;
                }
                default:
                    break;
            }
            super.handleMessage(msg);
        }
    };

    /**
     * Its only case refreshes the package grid after `parseReturnData` has appended rows.
     */
    private Handler handler = new Handler() {
        @Override
        public void handleMessage(Message msg) {
            super.handleMessage(msg);
            switch (msg.what) {
                case UPDATE_GUGUBI_SET:
                    guGuBiSetAdapter.notifyDataSetChanged();
                    break;
            }
        }
    };

    @Override
    protected void onDestroy() {
        super.onDestroy();
        // The null check guards `unregisterReceiver` if `onCreate` ended before the receiver was
        // registered.
        if (myBroadCastReceiver != null) {
            unregisterReceiver(myBroadCastReceiver);
        }
    }

    private class MyBroadCastReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            // The button is re-enabled for either action before branching.
            setBuyBackgroundALpha(2);
            // On success this adds the tapped package's credit to the shared balance and finishes;
            // the failure action does nothing beyond the re-enable above.
            if (action.equals("WECHATPAY_SUCCESScom.renrivia.testdemo")) {
                MyTabFragment.GuGuBiNum += Integer.parseInt(credit);
                Toast.makeText(RechargeCenterActivity.this, "支付成功", Toast.LENGTH_SHORT).show();
                finish();
            } else if (action.equals("WECHATPAY_FAILUREcom.renrivia.testdemo")) {

            }
        }
    }
}
