/*
 * Base activity that every screen extends, giving shared toolbar setup, permission checks, a
 * full-screen progress overlay with a timeout, and broadcast handling. onCreate registers the
 * activity with AppManager, creates the timeout handler, loads the shared request parameters and
 * registers a receiver that onDestroy unregisters. creatProgressBar and dismissProgressbar share
 * mProgressBarView and the handler's pending timeout message. A login-success broadcast makes only
 * the topmost activity fetch the home activity info, and that fetch can chain into a lottery-count
 * request and a prize dialog.
 */
package com.renrivia.guguche_pe.activity;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.PackageManager;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;
import android.support.annotation.NonNull;
import android.support.v4.app.ActivityCompat;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.Toolbar;
import android.view.Display;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.WindowManager;
import android.widget.FrameLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.renrivia.guguche_pe.R;
import com.renrivia.guguche_pe.base.AppConfig;
import com.renrivia.guguche_pe.base.BaseApplication;
import com.renrivia.guguche_pe.fragment.MyTabFragment;
import com.renrivia.guguche_pe.utils.AppManager;
import com.renrivia.guguche_pe.utils.CallBack;
import com.renrivia.guguche_pe.utils.DialogUtils;
import com.renrivia.guguche_pe.utils.KeyBoardUtils;
import com.renrivia.guguche_pe.utils.NetUtil;
import com.renrivia.guguche_pe.utils.OkhttpStringCallback;
import com.renrivia.guguche_pe.utils.ToastUtils;
import com.umeng.analytics.MobclickAgent;
import com.zhy.http.okhttp.OkHttpUtils;
import com.zhy.http.okhttp.callback.StringCallback;

import java.util.Map;

import okhttp3.Call;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * activity基类avtivity
 * 提供的方法有：
 * 1.检测权限
 * 2.初始化标题栏的toolbar
 * 3.动态添加progressbar
 */
public class BaseActivity extends AppCompatActivity {
    /**
     * Each activity has its own handler. It holds at most the delayed timeout message that hides a
     * progress overlay left showing too long.
     */
    private ProgressBarCancelHanlder myHanlder;
    public static final int MESSAGE_WHAT_TIMMING_CANCEL = 1;
    //6.0以后内存卡读取权限
    public static final int REQUEST_PERMISSION_STORAGE = 1;
    //6.0以后摄像头读取权限
    public static final int REQUEST_PERMISSION_CAMERA = 2;
    /**
     * The timeout is in milliseconds: 30 * 1000 = 30000, so an overlay still visible after 30
     * seconds is hidden with a timeout toast.
     */
    public static int POSTDELAY_TIME = 30 * 1000;
    public View mProgressBarView;
    /**
     * This flag is read only when the overlay is first inflated. Changing it after the first
     * creatProgressBar call has no effect on the view that already exists.
     */
    private boolean maskShow = false;
    //网络请求的公共参数
    public Map<String,String> baseParms;
    private Display display;
    private MyBroadCastReceiver myBroadCastReceiver;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Adds this activity to the AppManager list, and the login broadcast handler relies on
        // that list through topActivity().
        AppManager.getAppManager().addActivity(this);
        myHanlder = new ProgressBarCancelHanlder();
        WindowManager wm = this.getWindowManager();
        display = wm.getDefaultDisplay();
        //初始化广播接受器
        initReceiver();
        // Taken once from the application instance when the activity is created.
        baseParms = BaseApplication.getInstance().getBaseParms();
    }

    @Override
    protected void onResume() {
        super.onResume();
        // Tells the analytics agent about this activity. The calls in onResume and onPause must
        // stay paired.
        MobclickAgent.onResume(this);
    }

    @Override
    protected void onPause() {
        super.onPause();
        MobclickAgent.onPause(this);
    }

    /**
     * 检查某项权限 不给于弹框
     *
     * @param permissionName
     * @return
     */
    public boolean checkPermission(@NonNull String permissionName) {
        // Only reads the current grant state and never prompts the user; check_Permission is the
        // method that asks.
        return ActivityCompat.checkSelfPermission(BaseActivity.this, permissionName) == PackageManager.PERMISSION_GRANTED;
    }
    /**
     * 改变MaskIsShow的属性，决定透明布局是否显示
     * @param MaskIsShow
     */
    public void setMaskIsShow(boolean MaskIsShow){
        // Set this before the first creatProgressBar call so the translucent mask view is shown or
        // hidden when the overlay is inflated.
        this.maskShow = MaskIsShow;
    }
    /**
     * 初始化标题栏 设置起标题
     *
     * @param title                  标题
     * @param backUpButtonEnabled 左上角小三角 是否可以返回上一页
     */
    public void initToolBar(String title, Boolean backUpButtonEnabled) {
        // If the layout has no view with the toolbar id, nothing is set up. When the toolbar
        // exists, the title TextView is expected inside the same layout.
        View toolbar = findViewById(R.id.toolbar);
        TextView toolbar_title = (TextView)findViewById(R.id.toolbar_title_tv);
        if (toolbar != null) {
            ((Toolbar) toolbar).setTitle("");
            toolbar_title.setText(title);
            this.setSupportActionBar((Toolbar) toolbar);
            this.getSupportActionBar().setDisplayHomeAsUpEnabled(backUpButtonEnabled);
            ((Toolbar) toolbar).setNavigationOnClickListener(
                    new View.OnClickListener() {
                        @Override
                        public void onClick(View v) {
                            // The keyboard is hidden before finish so it does not stay open over
                            // the previous screen.
                            KeyBoardUtils.HideKeyboard(BaseActivity.this);
                            finish();
                        }
                    });
        }

    }
    /**
     * 添加progressbar
     */
    public void creatProgressBar() {
        //如果mProgressBarView为空 ，就创建一个对象，进行初始化。
        if (mProgressBarView == null) {

            // First call: inflate the overlay and attach it with addContentView as a full-size
            // layer above the content. It is shown and a timeout message is queued.
            LayoutInflater inflater = LayoutInflater.from(this);
            mProgressBarView = inflater.inflate(R.layout.progressbar_custom, null);
            FrameLayout.LayoutParams params = new FrameLayout.LayoutParams(
                    FrameLayout.LayoutParams.MATCH_PARENT,
                    FrameLayout.LayoutParams.MATCH_PARENT);
            TextView tv_prograss = (TextView)mProgressBarView.findViewById(R.id.tv_mask);
            if (maskShow){
                //设置为半透明效果
                tv_prograss.setVisibility(View.VISIBLE);
            }else {
                tv_prograss.setVisibility(View.GONE);
            }
            params.gravity = Gravity.CENTER;
            this.addContentView(mProgressBarView, params);
            mProgressBarView.setVisibility(View.VISIBLE);
            myHanlder.sendEmptyMessageDelayed(MESSAGE_WHAT_TIMMING_CANCEL, POSTDELAY_TIME);

        } else if (mProgressBarView.getVisibility() == View.GONE) {
            // A later call re-shows a hidden overlay and queues a new timeout. If the overlay is
            // already visible, nothing happens and the earlier timeout stays as it was.
            mProgressBarView.setVisibility(View.VISIBLE);
            myHanlder.sendEmptyMessageDelayed(MESSAGE_WHAT_TIMMING_CANCEL, POSTDELAY_TIME);
        }
    }
    /**
     * 关闭progress
     */
    public void dismissProgressbar() {
        if (mProgressBarView != null) {
            if (mProgressBarView.getVisibility()==View.VISIBLE) {
                // Hiding also removes the queued timeout message so it cannot fire later and show
                // the timeout toast after a normal finish.
                mProgressBarView.setVisibility(View.GONE);
                if (myHanlder.hasMessages(BaseActivity.MESSAGE_WHAT_TIMMING_CANCEL)){
                    myHanlder.removeMessages(BaseActivity.MESSAGE_WHAT_TIMMING_CANCEL);
                }
            }

        }
    }
    /**
     * progressbar取消的handler类，内部分别为停止计时后进行的操作
     */
    public class ProgressBarCancelHanlder extends Handler {
        public ProgressBarCancelHanlder() {

        }

        public ProgressBarCancelHanlder(Looper loop) {

        }

        @Override
        public void handleMessage(Message msg) {
            // Only the timeout message is handled: it shows the connect-timeout toast and then
            // hides the overlay through dismissProgressbar.
            switch (msg.what) {
                case MESSAGE_WHAT_TIMMING_CANCEL:
                    ToastUtils.showToast(BaseActivity.this, getString(R.string.connect_timeout));
                    dismissProgressbar();
                    break;
            }
            super.handleMessage(msg);

        }
    }
    public int parseJson(String info) {
        // Returns -1 when the text is not JSON or has no integer code. If code is present but
        // message is missing, the code is returned without a toast and the overlay stays visible.
        int code = -1;
        try {
            JSONObject jObject = new JSONObject(info);
            code = jObject.getInt("code");
            String message =jObject.getString("message");
            // On success the server message is shown as a toast and the progress overlay is
            // hidden.
            Toast.makeText(this,message,Toast.LENGTH_SHORT).show();
            dismissProgressbar();
        } catch (JSONException e) {
            e.printStackTrace();
        }
        return code;
    }
    //===========================广播的使用===========================
    public class MyBroadCastReceiver extends BroadcastReceiver {

        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            // The action strings must match the ones added in initReceiver. A disconnect shows a
            // toast, and a reconnect is ignored.
            if (action.equals("AT_NET_DISSCONNECTcom.renrivia.testdemo")) {
                Toast.makeText(BaseActivity.this,"当前网络不可用，请连接网络",Toast.LENGTH_SHORT).show();

            } else if (action.equals("AT_NET_CONNECTEDcom.renrivia.testdemo")) {
                //网络恢复时不做处理
            }else if (action.equals("LOGIN_SUCCESScom.renrivia.testdemo")) {
                //判断是否有活动的接口；每个界面都收到广播，只由最上层的界面处理一次
                if (AppManager.getAppManager().topActivity() == BaseActivity.this) {
                    // Every live BaseActivity has its own receiver, so only the activity at the
                    // top of AppManager's list fetches the activity info. This keeps the request
                    // from being repeated by each screen.
                    getActivityImg();
                }
            }
        }
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        // If the overlay is still visible, this also removes its pending timeout message before
        // the activity goes away.
        dismissProgressbar();
        // The receiver is registered in onCreate and must be removed here to match that
        // registration.
        if (myBroadCastReceiver != null)
            unregisterReceiver(myBroadCastReceiver);
    }

    /**
     * 请求尚未授予的权限
     *
     * @param permiss
     */
    public void check_Permission(String[] permiss) {
        // Works only above API level 16. If any permission in the array is missing, the whole
        // array is requested at once; if all are granted, no dialog is shown.
        if (Build.VERSION.SDK_INT > 16) {
            // 检查权限，没有权限时会有弹框显示
            boolean bo = true;
            for (int i = 0; i < permiss.length; i++) {
                if (!checkPermission(permiss[i])) {
                    bo = false;
                }
            }
            if (!bo) {
                // The request always uses the REQUEST_PERMISSION_CAMERA code, whatever permissions
                // are passed in.
                ActivityCompat.requestPermissions(this, permiss,
                        REQUEST_PERMISSION_CAMERA);
            }
        }
    }

    public void initReceiver() {
        // Called from onCreate. The receiver gets the disconnect, connect and login-success
        // actions that onReceive checks.
        myBroadCastReceiver = new MyBroadCastReceiver();
        IntentFilter filter = new IntentFilter();
        //网络变化
        filter.addAction("AT_NET_DISSCONNECTcom.renrivia.testdemo");
        filter.addAction("AT_NET_CONNECTEDcom.renrivia.testdemo");
        filter.addAction("LOGIN_SUCCESScom.renrivia.testdemo");
        this.registerReceiver(myBroadCastReceiver, filter);
    }
    /**
     * 判断网络是否连接
     *
     * @return
     * @throws
     */
    public boolean isNetConnected() {

        // Callers get false and the user sees a toast when NetUtil reports no connection.
        if (NetUtil.checkNet(BaseActivity.this)) {
            return true;
        } else {
            Toast.makeText(BaseActivity.this, "当前网络不可用，请连接网络", Toast.LENGTH_SHORT).show();
            return false;
        }
    }

    /**获取当前弹窗信息
     * @param url 弹窗图片地址
     */
    private void getLotteryInfo(final String url){
        // Does nothing when the custom key is empty or the user is not logged in. Otherwise it
        // posts phone, signed password and custom code to use up one lottery chance.
        if (MyTabFragment.customkey.length() == 0) return;
        //消耗抽奖次数
        String addCountUrl = AppConfig.APP_HTTP_ADDCOUNT;
        if (MyTabFragment.is_login){
            OkHttpUtils.post()
                    .url(addCountUrl)
                    .addParams("cellphone",MyTabFragment.cellphone)
                    .addParams("pwd",MyTabFragment.signedPwd)
                    .addParams("customcode",MyTabFragment.customkey)
                    .build().execute(new OkhttpStringCallback(this, new CallBack() {
                @Override
                public void backString(String backdata) {
                    try {
                        JSONObject jsonObject = new JSONObject(backdata);
                        int code = jsonObject.getInt("code");
                        final String message =jsonObject.getString("message");
                        // The prize dialog is shown only when the count call returns code 200, and
                        // it displays the image URL passed in. Any other code does nothing.
                        if (code == 200){
                            DialogUtils.showLotteryDialog(BaseActivity.this, url, new DialogUtils.OnClickListener() {
                                @Override
                                public void OnClickPositiveButton() {
                                    Intent goEst = new Intent(BaseActivity.this,WebviewActivity.class);
                                    // Builds a GET query from the same login values plus source=3
                                    // and opens it in WebviewActivity titled 抽奖.
                                    goEst.putExtra("url", AppConfig.APP_HTTP_GOPRIZE
                                            + "?cellphone="+MyTabFragment.cellphone
                                            + "&customcode="+MyTabFragment.customkey
                                            + "&pwd="+MyTabFragment.signedPwd
                                            + "&source=3");
                                    goEst.putExtra("title","抽奖");
                                    startActivity(goEst);
                                }

                                @Override
                                public void OnClickNegativeButton() {

                                }
                            });
                        }

                    } catch (JSONException e) {
                        e.printStackTrace();
                    }
                }
            }));
        }
    }

    /**
     * 获取首页活动图标，显示限定次数的弹窗
     */
    private void getActivityImg(){
        // Network errors are ignored, so a failed request shows nothing.
        OkHttpUtils.post().url(AppConfig.APP_HTTP_GETACTIVITY).build().execute(new StringCallback() {
            @Override
            public void onError(Call call, Exception e, int id) {

            }

            @Override
            public void onResponse(String response, int id) {
                try {
                    JSONObject jsonObject = new JSONObject(response);
                    int code = jsonObject.getInt("code");
                    /**
                     * code
                     200	OK	成功
                     * */
                    String message =jsonObject.getString("message");
                    if (code == 200){
                        JSONArray jsonArray= jsonObject.getJSONArray("result");
                        // Only the first element of result is read. An empty array throws
                        // JSONException, which is caught and printed.
                        JSONObject item = jsonArray.getJSONObject(0);
                        JSONObject activity = item.getJSONObject("activity@2x");
                        final String url = activity.optString("picUrl");
                        //=1 抽过奖 =0 可以继续抽奖
                        final int useable = activity.optInt("useable");
                        // Goes on to the lottery call only when there is a picture URL and useable
                        // is 0. A missing useable is read as 0 by optInt.
                        if (url.length() >0 && useable == 0){
                            getLotteryInfo(url);
                        }
                    }
                } catch (JSONException e) {
                    e.printStackTrace();
                }
            }
        });
    }
}
