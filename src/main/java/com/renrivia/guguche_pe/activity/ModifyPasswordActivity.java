/*
 * Lets the user change the account password and then forces a new login. The old-password row is
 * shown only when MyTabFragment.pwd is non-empty, and save applies the same test to decide whether
 * an old password is read and required. After its local checks, save posts the old password and
 * both new passwords with the stored credentials. A 200 reply marks the user as logged out, resets
 * the message count, closes the settings screen and opens LoginActivity.
 */
package com.renrivia.guguche_pe.activity;

import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.Toast;

import com.renrivia.guguche_pe.R;
import com.renrivia.guguche_pe.base.AppConfig;
import com.renrivia.guguche_pe.fragment.MyTabFragment;
import com.renrivia.guguche_pe.utils.CallBack;
import com.renrivia.guguche_pe.utils.OkhttpStringCallback;
import com.renrivia.guguche_pe.utils.SharedPrefsUtils;
import com.zhy.http.okhttp.OkHttpUtils;

/**
 * 设置密码
 */
public class ModifyPasswordActivity extends BaseActivity {

    private EditText confirm_new_pwd_et;
    private String oldPwd = "";
    private EditText old_pwd_et;
    private EditText new_pwd_et;

    private int login_flag = 0;

    private LinearLayout old_pwd_ll;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_modify_password);
        login_flag = SharedPrefsUtils.getIntegerPreference(this, "login_flag", 0);
        initView();
    }

    private void initView() {
        initToolBar("修改密码", true);

        confirm_new_pwd_et = (EditText) findViewById(R.id.confirm_new_pwd_et);
        old_pwd_et = (EditText) findViewById(R.id.old_pwd_et);
        new_pwd_et = (EditText) findViewById(R.id.new_pwd_et);

        old_pwd_ll = (LinearLayout) findViewById(R.id.old_pwd_ll);

        if (!MyTabFragment.pwd.isEmpty()) {
            old_pwd_ll.setVisibility(View.VISIBLE);
        } else {
            old_pwd_ll.setVisibility(View.GONE);
        }

    }

    /**
     * Checks run in order and stop at the first failure: a missing old password when one is
     * required, both new fields empty, then the two new fields differing. One empty field and one
     * filled field fail the last check, since "" never equals a non-empty string.
     */
    public void save(View v) {

        if (!MyTabFragment.pwd.isEmpty()) {
            oldPwd = old_pwd_et.getText().toString().trim();
        } else {
            // With no stored password, oldPwd takes that empty value and the old-password check
            // below is skipped.
            oldPwd = MyTabFragment.pwd;
        }
        String newPwd1 = new_pwd_et.getText().toString().trim();
        String newPwd2 = confirm_new_pwd_et.getText().toString().trim();

        if (oldPwd.length() == 0 && !MyTabFragment.pwd.isEmpty()) {
            Toast.makeText(this, "请输入旧密码", Toast.LENGTH_SHORT).show();
        } else if (newPwd1.length() == 0 && newPwd2.length() == 0) {
            Toast.makeText(this, "请输入新密码", Toast.LENGTH_SHORT).show();
        } else if (!newPwd1.equals(newPwd2)) {
            Toast.makeText(this, "请输入相同新密码", Toast.LENGTH_SHORT).show();
        } else {
            // Without a connection, save does nothing further.
            if (isNetConnected()) {
                creatProgressBar();
                String url = AppConfig.APP_HTTP_SETNEWPWD;
                // xpwd carries the old password; newPwd2 carries the first new field, and pwd2
                // carries the second.
                OkHttpUtils.post()
                        .url(url)
                        .addParams("cellphone", MyTabFragment.cellphone)
                        .addParams("pwd", MyTabFragment.signedPwd)
                        .addParams("xpwd", oldPwd)
                        .addParams("newPwd2", newPwd1)
                        .addParams("pwd2", newPwd2)
                        .addParams("customcode", MyTabFragment.customkey)
                        .build()
                        .execute(new OkhttpStringCallback(this, new CallBack() {
                            @Override
                            public void backString(String backdata) {
                                int code = parseJson(backdata);
                                // Any other code leaves this screen open.
                                if (code == 200) {
                                    SharedPrefsUtils.setBooleanPreference(ModifyPasswordActivity.this, "is_login", false);
                                    MainActivity.instance.setMsgCount(0);

                                    // Closes the settings screen through its static instance
                                    // before LoginActivity opens with "from" set to this screen's
                                    // name.
                                    SettingActivity.instance.finish();

                                    Intent intent = new Intent(ModifyPasswordActivity.this, LoginActivity.class);
                                    intent.putExtra("from", "ModifyPasswordActivity");
                                    startActivity(intent);
                                    finish();
                                }
                            }
                        }));
            }
        }

    }

}
