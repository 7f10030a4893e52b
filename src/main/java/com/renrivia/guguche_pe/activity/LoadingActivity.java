/*
 * Acts as the launch screen. It starts MainService, records the screen size and device brand on
 * the application object, binds the stored phone number as the JPush alias when the user is logged
 * in, and starts Umeng analytics with the channel read by PackerNg. A one-second fade-in on the
 * background then schedules the route onward. initWelcomPayger sends the user to WelcomActivity
 * once per app version and to MainActivity otherwise, finishing this screen either way.
 */
package com.renrivia.guguche_pe.activity;

import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.support.v7.app.AppCompatActivity;
import android.util.DisplayMetrics;
import android.view.Window;
import android.view.WindowManager;
import android.view.animation.AlphaAnimation;
import android.view.animation.Animation;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;

import cn.jpush.android.api.JPushInterface;

import com.renrivia.guguche_pe.R;
import com.renrivia.guguche_pe.base.BaseApplication;
import com.renrivia.guguche_pe.service.MainService;
import com.renrivia.guguche_pe.utils.SharedPrefsUtils;
import com.mcxiaoke.packer.helper.PackerNg;
import com.umeng.analytics.MobclickAgent;

public class LoadingActivity extends AppCompatActivity {

    private RelativeLayout loading_bg_layout;
    private AlphaAnimation alpAnimation;
    private ProgressBar progressBar;
    private BaseApplication myAp;
    private int versionCode;
    private String versionName;

    private final int GET_DAILY_DATA_SUCCESS = 100;
    private final int GET_DAILY_DATA_FAILED = 101;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        Intent serviceIntent = new Intent();
        serviceIntent.setClass(LoadingActivity.this, MainService.class);
        startService(serviceIntent);

        initView();
        // Must be set before initDeviceInfo, which writes into it; initView above does not use it.
        myAp = (BaseApplication) getApplication();
        //初始化设备信息
        initDeviceInfo();

        String cellPhone = SharedPrefsUtils.getStringPreference(this,"cellphone");
        boolean is_login = SharedPrefsUtils.getBooleanPreference(this,"is_login",false);

        // JPush is initialised only for a logged-in user with a non-empty stored number. That
        // number becomes the alias, and tags are left null.
        if(true == is_login && (cellPhone !=null && !cellPhone.isEmpty())){
            JPushInterface.init(getApplicationContext());
            JPushInterface.setAliasAndTags(getApplicationContext(), cellPhone, null, null);
        }
        String channel = PackerNg.getChannel(getApplicationContext());

        MobclickAgent.startWithConfigure(
                new MobclickAgent.UMAnalyticsConfig(getApplicationContext(), "UMENG_APPKEY_PLACEHOLDER", channel));

        // Turns on encryption of the data the analytics library sends.
        MobclickAgent.enableEncrypt(true);

    }


    private void initView() {
        // requestWindowFeature has to run before setContentView, or the platform throws. The
        // full-screen flag hides the status bar during the splash.
        requestWindowFeature(Window.FEATURE_NO_TITLE);
        getWindow().setFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN,
                WindowManager.LayoutParams.FLAG_FULLSCREEN);
        setContentView(R.layout.activity_loading);

        loading_bg_layout = (RelativeLayout) findViewById(R.id.loading_bg_layout);

        // Fades the background from nearly transparent to opaque over 1000 ms. With fill-after
        // off, the animation does not hold the view at its end frame.
        alpAnimation = new AlphaAnimation(0.01f, 1.0f);
        alpAnimation.setDuration(1000);
        alpAnimation.setFillAfter(false);
        loading_bg_layout.setAnimation(alpAnimation);

        alpAnimation.setAnimationListener(new Animation.AnimationListener() {

            @Override
            public void onAnimationStart(Animation animation) {

            }

            @Override
            public void onAnimationEnd(Animation animation) {
                // Drops the references once the fade is done; nothing afterwards reads these
                // fields.
                alpAnimation = null;
                loading_bg_layout = null;
                // Routes 1.5 s after the 1 s fade, about 2.5 s in all, without holding the UI
                // thread.
                new Handler().postDelayed(new Runnable() {
                    @Override
                    public void run() {
                        initWelcomPayger();
                    }
                }, 1500);
            }

            @Override
            public void onAnimationRepeat(Animation animation) {

            }
        });

    }

    /**
     * FIRST holds the versionName that last went through the welcome flow, with "0" as the
     * default. Example: stored "2.0" and installed "2.1" do not match, so WelcomActivity opens and
     * "2.1" is saved. The next launch matches and goes straight to MainActivity.
     */
    private void initWelcomPayger() {

        PackageManager packageManger = getPackageManager();

        try {
            PackageInfo packageInfo = packageManger
                    .getPackageInfo(getPackageName(), 0);
            versionName = packageInfo.versionName;
            versionCode = packageInfo.versionCode;
        } catch (PackageManager.NameNotFoundException e) {
            e.printStackTrace();
        }
        SharedPreferences setting = getSharedPreferences("APP_TAG", MODE_PRIVATE);

        String first = setting.getString("FIRST", "0");

        if (first.equals(versionName)) {
            Intent intent = new Intent();
            intent.setClass(LoadingActivity.this, MainActivity.class);
            startActivity(intent);
            finish();

        } else {
            Intent intent = new Intent();
            intent.setClass(LoadingActivity.this, WelcomActivity.class);
            startActivity(intent);
            // commit writes synchronously, so the value is stored before this activity finishes.
            setting.edit().putString("FIRST", versionName).commit();
            finish();
        }
    }

    public void initDeviceInfo() {

        getWindowManager().getDefaultDisplay();

        DisplayMetrics dm = new DisplayMetrics();
        // heightPixels and widthPixels come from the default display's metrics in the current
        // orientation.
        getWindowManager().getDefaultDisplay().getMetrics(dm);


        String brand = android.os.Build.BRAND;
        myAp.setScreenHeight(dm.heightPixels);
        myAp.setScreenWidth(dm.widthPixels);
        myAp.setDeviceBrand(brand);

    }

    private Handler handler = new Handler() {
        @Override
        public void handleMessage(Message msg) {
            super.handleMessage(msg);
            switch (msg.what) {
            }
        }

    };
}
