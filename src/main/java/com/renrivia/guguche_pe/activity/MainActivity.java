/*
 * Hosts the three-tab main screen: a custom radio group picks an index from 0 to 2, and changeTab
 * shows that tab's fragment, hides the previous one and shows the toolbar only on tab 1. On
 * creation it also requests the unread-message summary, which drives the badge over the message
 * tab, and starts a version check. The version check leads either to an update dialog or to a
 * promotional picture lookup, which can in turn trigger a lottery-count request and a dialog. The
 * chosen index survives recreation through the saved instance state under the key "index".
 */
package com.renrivia.guguche_pe.activity;

import android.Manifest;
import android.content.Intent;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.os.Build;
import android.os.Bundle;
import android.os.Environment;
import android.os.SystemClock;
import android.support.annotation.NonNull;
import android.support.v4.app.ActivityCompat;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentTransaction;
import android.support.v4.content.ContextCompat;
import android.support.v7.widget.Toolbar;
import android.util.Log;
import android.view.KeyEvent;
import android.view.View;
import android.widget.ImageView;
import android.widget.RadioButton;
import android.widget.Toast;

import com.renrivia.guguche_pe.R;
import com.renrivia.guguche_pe.base.AppConfig;
import com.renrivia.guguche_pe.fragment.MHomeTabFragment;
import com.renrivia.guguche_pe.fragment.MessageTabFragment;
import com.renrivia.guguche_pe.fragment.MyTabFragment;
import com.renrivia.guguche_pe.service.UpdateService;
import com.renrivia.guguche_pe.utils.CallBack;
import com.renrivia.guguche_pe.utils.DialogUtils;
import com.renrivia.guguche_pe.utils.OkhttpStringCallback;
import com.renrivia.guguche_pe.utils.SharedPrefsUtils;
import com.renrivia.guguche_pe.utils.ToastUtils;
import com.renrivia.guguche_pe.widget.MyRadioGroup;
import com.zhy.http.okhttp.OkHttpUtils;
import com.zhy.http.okhttp.callback.StringCallback;

import java.util.HashMap;
import java.util.Map;

import okhttp3.Call;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class MainActivity extends BaseActivity implements MyRadioGroup.OnCheckedChangeListener {

    /**
     * Maps tab indexes 0, 1 and 2 to the title that changeTab passes to setTitle; the (String)
     * cast there relies on every value being a String.
     */
    private Map<Integer, Object> bottom_text_map;
    //fragment tab
    private Fragment[] fragments;
    private RadioButton home_page_btn;
    private RadioButton message_btn;
    private RadioButton my_info_btn = null;
    private Fragment fragment0;
    private Fragment fragment1;
    private Fragment fragment2;
    private FragmentManager fragmentManager;
    private MyRadioGroup radio_group;
    private Toolbar toolbar;
    private ImageView img_message_mark;
    private FragmentTransaction transaction;
    /**
     * -1 means no tab has been shown yet, which tells changeTab to skip the hide step on the first
     * switch.
     */
    private int currentTabIndex = -1;
    /**
     * Tab requested by the latest radio change or restored from saved state; changeTab reads this
     * field rather than taking a parameter.
     */
    private int index;
    /**
     * Uptime in milliseconds of the last back press that showed the exit hint; it starts at 0.
     */
    private long system_time_flag;
    /**
     * Total of unread counts shown by the badge; public so other screens can read it, and written
     * through setMsgCount or added to by parseReturnData.
     */
    public int msgCount;
    private UpdateService updateService;
    /**
     * Empty until checkNewVersion fills it; starrtUpdteService will not start the download while
     * it is still empty.
     */
    private String urlString = "";
    private String content = "";
    /**
     * Passed to the update dialog; an isforce value other than 0 or 1 leaves this at its previous
     * value, false by default.
     */
    private boolean isForceUpdate;
    /**
     * Request code matched in onRequestPermissionsResult to recognise the storage permission
     * reply.
     */
    private int MY_PERMISSIONS_REQUEST_READ_WRITE = 1;
    /**
     * Static reference set in onCreate so other classes can reach the running activity, for
     * example to call setMsgCount.
     */
    public static MainActivity instance;
    /**
     * Read from shared preferences with a default of true; it decides which promotional dialog, if
     * any, follows the version check.
     */
    private boolean isFirstOpen;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_main);
        // Must be read before findNewVersion, because its callbacks consult this flag.
        isFirstOpen = SharedPrefsUtils.getBooleanPreference(this, "isFirstOpen", true);
        instance = this;
        // initView runs before the requests below because their callbacks use img_message_mark and
        // the fragment setup.
        initView();
        getMsgInfosByType();
        findNewVersion();
    }

    //activity销毁前保存当前状态
    @Override
    protected void onSaveInstanceState(Bundle outState) {
        outState.putInt("index", index);
        super.onSaveInstanceState(outState);
    }

    @Override
    protected void onRestoreInstanceState(Bundle savedInstanceState) {
        // Runs after onCreate, so fragments and fragmentManager already exist when changeTab
        // switches to the restored tab.
        index = savedInstanceState.getInt("index");
        changeTab();
        super.onRestoreInstanceState(savedInstanceState);
    }

    private void initView() {
        toolbar = (Toolbar) findViewById(R.id.toolbar);
        bottom_text_map = new HashMap<>();
        bottom_text_map.put(0, "首页");
        bottom_text_map.put(1, "消息");
        bottom_text_map.put(2, "我的");

        home_page_btn = (RadioButton) findViewById(R.id.home_page_btn);
        message_btn = (RadioButton) findViewById(R.id.message_btn);
        my_info_btn = (RadioButton) findViewById(R.id.my_info_btn);
        radio_group = (com.renrivia.guguche_pe.widget.MyRadioGroup) findViewById(R.id.radio_group);
        img_message_mark = (ImageView) findViewById(R.id.img_message_mark);
        radio_group.setOnCheckedChangeListener(this);

        //界面重建时沿用FragmentManager已恢复的页卡，不再重复添加
        fragmentManager = getSupportFragmentManager();
        // Tags "0", "1" and "2" match the tag changeTab gives each fragment when adding it, so
        // after recreation the restored instances are reused instead of added twice.
        fragment0 = fragmentManager.findFragmentByTag("0");
        fragment1 = fragmentManager.findFragmentByTag("1");
        fragment2 = fragmentManager.findFragmentByTag("2");
        if (fragment0 == null) {
            fragment0 = new MHomeTabFragment();
        }
        if (fragment1 == null) {
            fragment1 = new MessageTabFragment();
        }
        if (fragment2 == null) {
            fragment2 = new MyTabFragment();
        }
        fragments = new Fragment[]{fragment0, fragment1, fragment2};
        // Marks the home tab as the default selection and hides the toolbar, since it is shown
        // only for tab 1.
        home_page_btn.setChecked(true);
        changeTitleBarView(0);
    }

    @Override
    public void onCheckedChanged(MyRadioGroup group, int checkedId) {
        // Maps each button id to its tab index; any other id leaves index unchanged, so changeTab
        // just re-applies the current tab.
        switch (checkedId) {
            case R.id.home_page_btn:
                index = 0;
                break;
            case R.id.message_btn:
                index = 1;
                break;
            case R.id.my_info_btn:
                index = 2;
                break;
        }
        changeTab();
    }

    /**
     * 改变页卡
     */
    public void changeTab() {
        try {
            setTitle((String) bottom_text_map.get(index));
            changeTitleBarView(index);
            // Skips the transaction when the tab is already shown, so re-selecting a tab only
            // refreshes the title and toolbar.
            if (currentTabIndex != index) {
                transaction = fragmentManager.beginTransaction();
                // The first visit adds the fragment with its index as tag; later visits show the
                // already added instance, which keeps its view. Example: going from tab 0 to tab 2
                // for the first time adds fragment 2 with tag "2" and hides fragment 0.
                if (!fragments[index].isAdded()) {
                    transaction.add(R.id.layout_content, fragments[index], String.valueOf(index));
                } else {
                    transaction.show(fragments[index]);
                }
                if (currentTabIndex != -1) {
                    transaction.hide(fragments[currentTabIndex]);
                }
                // commitAllowingStateLoss lets the switch go through even when state has already
                // been saved, at the cost of this change not being recorded in that saved state.
                transaction.commitAllowingStateLoss();
                currentTabIndex = index;
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * 设置顶部标题
     */
    public void setTitle(String title) {
        // Sends the title to the base class toolbar helper, passing false as its second argument.
        initToolBar(title, false);
    }

    /**
     * 根据页卡显示或隐藏标题栏
     */
    public void changeTitleBarView(int index) {
        if (index == 1) {
            toolbar.setVisibility(View.VISIBLE);
        } else {
            toolbar.setVisibility(View.GONE);
        }

    }

    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        boolean flag;
        // Only the down action of the back key is handled here; every other key goes to the
        // default handling.
        if (keyCode == KeyEvent.KEYCODE_BACK && event.getAction() == KeyEvent.ACTION_DOWN) {
            // A second press within 1000 ms of the hint exits. Example: hint at 5000 ms uptime,
            // next press at 5600 ms gives 600, which exits; a press at 6200 ms gives 1200, which
            // shows the hint again and resets the timer.
            if (SystemClock.uptimeMillis() - system_time_flag > 1000) {
                Toast.makeText(this, "再按一次退出程序", Toast.LENGTH_SHORT).show();
                system_time_flag = SystemClock.uptimeMillis();
            } else {
                // Ends the whole process rather than only finishing this activity.
                System.exit(0);
            }
            // Returning true consumes the back key, so the activity is never finished by the
            // default back handling.
            flag = true;
        } else {
            flag = super.onKeyDown(keyCode, event);
        }
        return flag;
    }

    /**
     * Posts to the version endpoint with no parameters; network errors are ignored, and only a
     * JSON body with code 200 reaches checkNewVersion.
     */
    public void findNewVersion() {
        OkHttpUtils
                .post()
                .url(AppConfig.APP_HTTP__GET_NEWVERSION)
                .build()
                .execute(new StringCallback() {
                    @Override
                    public void onError(Call call, Exception e, int i) {

                    }

                    @Override
                    public void onResponse(String response, int i) {
                        if (response != null) {
                            try {
                                JSONObject res = new JSONObject(response);
                                int code = res.getInt("code");
                                if (code == 200) {
                                    checkNewVersion(res);
                                }
                            } catch (JSONException e) {
                                e.printStackTrace();
                            }
                        }
                    }


                });
    }

    /**
     * Compares the server's result.versioncode with the installed versionCode: a higher server
     * code shows the update dialog, otherwise the promotional picture lookup follows. A missing
     * field raises JSONException, which is printed and ends the method with no dialog.
     */
    public void checkNewVersion(JSONObject obj) {
        //获取包管理器
        PackageManager packageManager = getPackageManager();
        try {
            PackageInfo packageInfo = packageManager.getPackageInfo(getPackageName(), 0);
            int localCode = packageInfo.versionCode;
            JSONObject resJson = obj.getJSONObject("result");
            int resCode = resJson.getInt("versioncode");
            //0 不强制更新  1表示强制更新
            int isforce = resJson.getInt("isforce");
            // Kept in fields because the dialog's positive button reaches starrtUpdteService
            // later, possibly only after the permission callback.
            urlString = resJson.getString("url");
            content = resJson.getString("content");
            // Both the ASCII and the full-width semicolon become line breaks, so "a;b；c" shows as
            // three lines.
            content = content.replace(";", "\n");
            content = content.replace("；", "\n");

            if (isforce == 0) {
                isForceUpdate = false;
            } else if (isforce == 1) {
                isForceUpdate = true;
            }
            // Example: server code 12 against installed 11 shows the dialog; 11 against 11 goes to
            // the picture lookup instead.
            if (resCode > localCode) {
                DialogUtils.showUpdateDialog(MainActivity.this, content, isForceUpdate, new DialogUtils.OnClickListener() {
                    @Override
                    public void OnClickPositiveButton() {
                        checkReadAndWritePermission();
                    }

                    @Override
                    public void OnClickNegativeButton() {
                        // Declining the update on a later launch goes on to the flag 1 lookup; on
                        // first open nothing follows.
                        if (!isFirstOpen) {
                            getActivityImg(1);
                        }

                    }
                });
            } else {
                // First open looks up the flag 2 picture, later launches the flag 1 picture.
                if (isFirstOpen) {
                    getActivityImg(2);
                } else {
                    getActivityImg(1);
                }

            }
        } catch (PackageManager.NameNotFoundException e) {
            e.printStackTrace();
        } catch (JSONException e) {
            e.printStackTrace();
        }

    }

    /**
     * Runs only for a logged-in user with a non-empty custom key, both read from MyTabFragment
     * statics. It posts the stored credentials to the count endpoint and, on code 200, shows the
     * dialog with the picture passed in; any other code shows nothing.
     */
    private void getLotteryInfo(final String qianDaoPicUrl) {
        String url = AppConfig.APP_HTTP_ADDCOUNT;
        if (MyTabFragment.is_login && MyTabFragment.customkey.length() > 0) {
            OkHttpUtils.post().url(url).addParams("cellphone", MyTabFragment.cellphone)
                    .addParams("pwd", MyTabFragment.signedPwd)
                    .addParams("customcode", MyTabFragment.customkey)
                    .build().execute(new OkhttpStringCallback(MainActivity.this, new CallBack() {
                @Override
                public void backString(String backdata) {
                    try {
                        JSONObject jsonObject = new JSONObject(backdata);
                        int code = jsonObject.getInt("code");
                        String message = jsonObject.getString("message");
                        if (code == 200) {
                            DialogUtils.showLotteryDialog(MainActivity.this, qianDaoPicUrl, new DialogUtils.OnClickListener() {
                                @Override
                                public void OnClickPositiveButton() {
                                    Intent goEst = new Intent(MainActivity.this, WebviewActivity.class);
                                    // The lottery page receives the same credentials appended
                                    // directly as query parameters, plus source=3.
                                    goEst.putExtra("url", AppConfig.APP_HTTP_GOPRIZE + "?cellphone=" + MyTabFragment.cellphone + "&customcode=" + MyTabFragment.customkey + "&pwd=" + MyTabFragment.signedPwd + "&source=3");
                                    goEst.putExtra("title", "抽奖");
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
     * Fetches the activity picture settings and shows at most one dialog. Only the first element
     * of result is read; an empty array or a missing key throws JSONException, which is printed.
     */
    private void getActivityImg(final int flag) {
        // flag == 1: 签到活动; flag == 2: 大转盘

        OkHttpUtils
                .post()
                .url(AppConfig.APP_HTTP_GETACTIVITY)
                .build()
                .execute(new StringCallback() {
                    @Override
                    public void onError(Call call, Exception e, int i) {

                    }

                    @Override
                    public void onResponse(String response, int i) {

                        try {
                            JSONObject jsonObject = new JSONObject(response);
                            int code = jsonObject.getInt("code");
                            String message = jsonObject.getString("message");
                            if (code == 200) {
                                JSONArray jsonArray = jsonObject.getJSONArray("result");
                                JSONObject jsonObject1 = jsonArray.getJSONObject(0).getJSONObject("dazhuanpan@2x");
                                JSONObject jsonObject2 = jsonArray.getJSONObject(0).getJSONObject("activity@2x");

                                String daZhuanPanPicUrl = jsonObject1.optString("picUrl");
                                int useable1 = jsonObject1.optInt("useable");

                                String qianDaoPicUrl = jsonObject2.optString("picUrl");
                                int useable2 = jsonObject2.optInt("useable");

                                // An entry qualifies only with a non-empty picUrl and useable
                                // equal to 0. optString gives an empty string for a missing
                                // picUrl, which fails the check, while optInt gives 0 for a
                                // missing useable, which passes it.
                                if (flag == 1 && qianDaoPicUrl.length() > 0 && useable2 == 0) {
                                    getLotteryInfo(qianDaoPicUrl);
                                } else if (flag == 2 && daZhuanPanPicUrl.length() > 0 && useable1 == 0) {
                                    DialogUtils.showLotteryDialog(MainActivity.this, daZhuanPanPicUrl, new DialogUtils.OnClickListener() {
                                        @Override
                                        public void OnClickPositiveButton() {
                                            // The from extra tells the login screen it was opened
                                            // from here.
                                            Intent intent = new Intent(MainActivity.this, LoginActivity.class);
                                            intent.putExtra("from", "MainActivity");
                                            startActivity(intent);
                                        }

                                        @Override
                                        public void OnClickNegativeButton() {

                                        }
                                    });
                                }
                            }
                        } catch (JSONException e) {
                            e.printStackTrace();
                        }

                    }


                });
    }

    /**
     * Above API 22 storage access must be granted at runtime, so it is requested when read
     * permission is missing; otherwise, and on older versions, the update service starts at once.
     */
    public void checkReadAndWritePermission() {
        //版本判断
        if (Build.VERSION.SDK_INT > 22) {

            if (ContextCompat.checkSelfPermission(MainActivity.this, Manifest.permission.READ_EXTERNAL_STORAGE) != PackageManager.PERMISSION_GRANTED) {
                ActivityCompat.requestPermissions(MainActivity.this, new String[]{Manifest.permission.READ_EXTERNAL_STORAGE, Manifest.permission.WRITE_EXTERNAL_STORAGE}, MY_PERMISSIONS_REQUEST_READ_WRITE);

            } else {
                starrtUpdteService();
            }
        } else {
            starrtUpdteService();
        }
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, @NonNull String[] permissions, @NonNull int[] grantResults) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);
        if (requestCode == MY_PERMISSIONS_REQUEST_READ_WRITE) {
            // Both requested permissions must be granted; the length check guards the two index
            // reads, and a denial or an empty result shows the toast instead.
            if (grantResults.length > 1 && grantResults[0] == PackageManager.PERMISSION_GRANTED && grantResults[1] == PackageManager.PERMISSION_GRANTED) {
                starrtUpdteService();
            } else {
                ToastUtils.showToast(this, "必须打开存储权限才能更新应用");
            }
        }
    }

    /**
     * Starts the download service only when external storage is mounted and a URL was received;
     * otherwise it only logs.
     */
    public void starrtUpdteService() {
        //判断是否有SD卡
        String status = Environment.getExternalStorageState();
        //如果有SD卡,进行更新
        if (status.equals(Environment.MEDIA_MOUNTED) && urlString.length() > 0) {
            updateService = new UpdateService(R.drawable.ic_launcher, urlString, MainActivity.this);
            Intent intent = new Intent(MainActivity.this, UpdateService.class);
            MainActivity.this.startService(intent);

        } else {
            Log.i("", "----------没有SD卡");
        }
    }

    /**
     * Uses the same login guard as getLotteryInfo and sends the base class parameters; when the
     * guard fails the badge is left as it is.
     */
    public void getMsgInfosByType() {
        String url = AppConfig.APP_HTTP_GETMSGINFOSBYTYPE;
        if (MyTabFragment.is_login && MyTabFragment.customkey.length() > 0) {
            OkHttpUtils.post().url(url).params(baseParms)
                    .build().execute(new OkhttpStringCallback(MainActivity.this, new CallBack() {
                @Override
                public void backString(String backdata) {
                    parseReturnData(backdata);
                }
            }));
        }
    }

    /**
     * Adds each entry's count, 0 if absent, to msgCount and refreshes the badge; for example
     * counts 2 and 3 on a total of 0 give 5 and show the badge. A non-200 code or an empty list
     * only refreshes the badge with the existing total.
     */
    private void parseReturnData(String backdata) {

        try {
            JSONObject data = new JSONObject(backdata);
            int code = data.getInt("code");
            if (code == 200) {
                JSONArray msglist = data.getJSONArray("result");
                if (msglist.length() > 0) {
                    for (int i = 0; i < msglist.length(); i++) {
                        JSONObject item = msglist.getJSONObject(i);
                        msgCount += item.optInt("count");
                    }
                    updateMsgMark();
                } else {
                    updateMsgMark();
                }
            } else {
                updateMsgMark();
            }
        } catch (JSONException e) {
            e.printStackTrace();
        }
    }

    private void updateMsgMark() {
        // The badge is hidden only when the total is exactly 0.
        if (msgCount == 0) {
            img_message_mark.setVisibility(View.GONE);
        } else {
            img_message_mark.setVisibility(View.VISIBLE);
        }
    }

    //外部获取消息数量进行赋值
    public void setMsgCount(int msgCount) {
        // Replaces the total instead of adding to it, then refreshes the badge at once.
        this.msgCount = msgCount;
        updateMsgMark();
    }
}
