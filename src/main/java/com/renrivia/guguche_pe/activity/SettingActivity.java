/*
 * Shows the settings screen: a push-notification toggle, the cache size with a clear action,
 * logout, and a link to password change. onCreate reads the saved toggle state before initView.
 * initView checks the box from that state, fills the cache label and attaches one shared listener
 * to all four views. The listener dispatches each click by view id inside onNoDoubleClick.
 */
package com.renrivia.guguche_pe.activity;

import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.CheckBox;
import android.widget.RelativeLayout;
import android.widget.TextView;

import cn.jpush.android.api.JPushInterface;

import com.renrivia.guguche_pe.R;
import com.renrivia.guguche_pe.utils.DataCleanUtil;
import com.renrivia.guguche_pe.utils.PerfectClickListener;
import com.renrivia.guguche_pe.utils.SharedPrefsUtils;

public class SettingActivity extends BaseActivity {
    /**
     * Set to this in onCreate, so it holds the last SettingActivity created.
     */
    public static SettingActivity instance;

    private CheckBox sms_switch;
    private RelativeLayout clear_cache_rl;
    private RelativeLayout exit_rl;
    private RelativeLayout modify_pwd_rl;
    private TextView cache_size_tv;

    /**
     * Raw saved value of the "switch_state" preference, read once in onCreate and used only by
     * initSmgSwitch.
     */
    private String switch_state = "";

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_setting);
        instance = this;

        switch_state = SharedPrefsUtils.getStringPreference(this, "switch_state");
        initView();
    }

    private void initView() {
        initToolBar("设置", true);
        sms_switch = (CheckBox) findViewById(R.id.sms_switch);
        clear_cache_rl = (RelativeLayout) findViewById(R.id.clear_cache_rl);
        cache_size_tv = (TextView) findViewById(R.id.cache_size_tv);
        exit_rl = (RelativeLayout) findViewById(R.id.exit_rl);
        modify_pwd_rl = (RelativeLayout) findViewById(R.id.modify_pwd_rl);

        initSmgSwitch();
        cache_size_tv.setText(DataCleanUtil.getTotalCacheSize(this));

        clear_cache_rl.setOnClickListener(listener);
        sms_switch.setOnClickListener(listener);
        exit_rl.setOnClickListener(listener);
        modify_pwd_rl.setOnClickListener(listener);
    }

    private void initSmgSwitch() {
        // An empty value counts as on, so a user who never touched the toggle sees it checked;
        // only a stored value other than "" or "on", such as "off", unchecks it.
        if (switch_state.equals("") || switch_state.equals("on")) {
            sms_switch.setChecked(true);
        } else {
            sms_switch.setChecked(false);
        }
    }

    private void setSwitchState() {
        // Runs from the click listener, after the CheckBox has already flipped, so isChecked gives
        // the new choice; the saved "on"/"off" and the push resume/stop always match each other.
        if (sms_switch.isChecked()) {
            SharedPrefsUtils.setStringPreference(this, "switch_state", "on");
            JPushInterface.resumePush(getApplicationContext());
        } else {
            SharedPrefsUtils.setStringPreference(this, "switch_state", "off");
            JPushInterface.stopPush(getApplicationContext());
        }
    }

    private PerfectClickListener listener = new PerfectClickListener() {
        @Override
        protected void onNoDoubleClick(View v) {
            switch (v.getId()) {
                case R.id.clear_cache_rl:
                    // Clears first, then reads the size again, so the label shows what remains
                    // after clearing.
                    DataCleanUtil.clearAllCache(SettingActivity.this);
                    cache_size_tv.setText(DataCleanUtil.getTotalCacheSize(SettingActivity.this));
                    break;
                case R.id.sms_switch:
                    setSwitchState();
                    break;
                case R.id.exit_rl:
                    // Logout clears the login flag, sets the message count on MainActivity to 0
                    // and stops push before this screen closes.
                    SharedPrefsUtils.setBooleanPreference(SettingActivity.this, "is_login", false);
                    MainActivity.instance.setMsgCount(0);
                    JPushInterface.stopPush(getApplicationContext());
                    finish();
                    break;
                case R.id.modify_pwd_rl:
                    Intent intent = new Intent(SettingActivity.this, ModifyPasswordActivity.class);
                    startActivity(intent);
                    break;
            }
        }
    };
}
