/*
 * Application entry point that, at process start, points AppConfig at a server and installs one
 * shared OkHttp client with 30-second timeouts and a persistent cookie jar. It then loads the
 * saved login state from shared preferences into MyTabFragment's static fields. The same load
 * fills baseParms, the cellphone/pwd/customcode triple that fragments reuse for requests. When the
 * saved state says the user is logged in, it posts a login request and writes the refreshed
 * account fields back to both the statics and preferences.
 */
package com.renrivia.guguche_pe.base;

import com.renrivia.guguche_pe.R;
import com.renrivia.guguche_pe.fragment.MyTabFragment;
import com.renrivia.guguche_pe.utils.CallBack;
import com.renrivia.guguche_pe.utils.CrashHandler;
import com.renrivia.guguche_pe.utils.Encrypt;
import com.renrivia.guguche_pe.utils.OkhttpStringCallback;
import com.renrivia.guguche_pe.utils.SharedPrefsUtils;
import com.mob.MobApplication;
import com.zhy.http.okhttp.OkHttpUtils;
import com.zhy.http.okhttp.cookie.CookieJarImpl;
import com.zhy.http.okhttp.cookie.store.PersistentCookieStore;

import java.util.HashMap;
import java.util.Map;
import java.util.concurrent.TimeUnit;

import okhttp3.OkHttpClient;

import org.json.JSONException;
import org.json.JSONObject;

public class BaseApplication extends MobApplication {
    private static final String TAG = "BaseApplication";
    //定义一个公共实例
    private static BaseApplication sInstance = null;
    /**
     * Handed out by reference through getBaseParms, so BaseFragment and any other holder see this
     * same map and any later put into it.
     */
    public Map<String, String> baseParms = new HashMap<>();
    //屏幕宽度
    private int screenWidth;
    //屏幕高度
    private int screenHeight;
    private String deviceBrand;

    @Override
    public void onCreate() {
        super.onCreate();
        // 程序创建的时候执行
        sInstance = this;
        //设置后台服务器
        AppConfig.initServerType(1);

        // The client below uses this cookie jar, so cookies the server sets are kept in the store
        // and sent back on later OkHttpUtils requests.
        CookieJarImpl cookieJar = new CookieJarImpl(new PersistentCookieStore(getApplicationContext()));
        OkHttpClient okHttpClient = new OkHttpClient.Builder()
                .connectTimeout(30000L, TimeUnit.MILLISECONDS)
                .readTimeout(30000L, TimeUnit.MILLISECONDS)
                .cookieJar(cookieJar)
                .build();
        // From here on every OkHttpUtils request, including the refresh below, uses these 30 000
        // ms connect and read limits.
        OkHttpUtils.initClient(okHttpClient);

        // Must come before the is_login check, because this call is what loads is_login, signedPwd
        // and the other fields; otherwise the check and the request would use whatever the static
        // fields held before.
        initUserData();
        if (MyTabFragment.is_login) {
            getUserDateLatest();
        }
    }

    /**
     * @return 获取BaseApplication实例
     */
    public static BaseApplication getInstance() {
        return sInstance;
    }

    /**
     * 开启异常捕获机制
     */
    public void setCrashHandler() {
        // onCreate does not call this, so the crash handler is set up only when other code invokes
        // it.
        CrashHandler crashHandler = CrashHandler.getInstance();
        crashHandler.init(getApplicationContext());
    }

    /**
     * 初始化用户数据
     */
    public void initUserData() {
        //读取记录在本地的用户数据
        MyTabFragment.is_login = SharedPrefsUtils.getBooleanPreference(this, "is_login", false);
        // Missing integer keys read back as -1 and is_login as false, so a first launch looks
        // logged out with every id and flag at -1.
        MyTabFragment.login_flag = SharedPrefsUtils.getIntegerPreference(this, "login_flag", -1);
        MyTabFragment.cellphone = SharedPrefsUtils.getStringPreference(this, "cellphone");
        MyTabFragment.pwd = SharedPrefsUtils.getStringPreference(this, "pwd");
        MyTabFragment.balance = SharedPrefsUtils.getStringPreference(this, "balance");
        MyTabFragment.createtime = SharedPrefsUtils.getStringPreference(this, "createtime");
        MyTabFragment.customkey = SharedPrefsUtils.getStringPreference(this, "customkey");
        MyTabFragment.id = SharedPrefsUtils.getIntegerPreference(this, "id", -1);
        MyTabFragment.isNew = SharedPrefsUtils.getIntegerPreference(this, "isNew", -1);
        MyTabFragment.isvip = SharedPrefsUtils.getIntegerPreference(this, "isvip", -1);
        MyTabFragment.lottery = SharedPrefsUtils.getIntegerPreference(this, "lottery", -1);
        MyTabFragment.modifytime = SharedPrefsUtils.getStringPreference(this, "modifytime");
        MyTabFragment.realName = SharedPrefsUtils.getStringPreference(this, "realName");
        MyTabFragment.source = SharedPrefsUtils.getIntegerPreference(this, "source", -1);
        MyTabFragment.unicode = SharedPrefsUtils.getStringPreference(this, "unicode");
        MyTabFragment.vipendtime = SharedPrefsUtils.getStringPreference(this, "vipendtime");
        MyTabFragment.vipsource = SharedPrefsUtils.getIntegerPreference(this, "vipsource", -1);
        MyTabFragment.wechatid = SharedPrefsUtils.getStringPreference(this, "wechatid");
        // This has to follow the reads of pwd and customkey. The stored pwd is already the signed
        // value that requests send as "pwd" (see savePwd); an account without a password stores ""
        // and signs the empty password.
        MyTabFragment.signedPwd = MyTabFragment.pwd.isEmpty() ? Encrypt.signParams("", MyTabFragment.customkey) : MyTabFragment.pwd;
        MyTabFragment.picUrl = SharedPrefsUtils.getStringPreference(this, "picUrl");
        MyTabFragment.publicKey = getResources().getString(R.string.rsa_public);
        //baseReqParams
        baseParms.put("cellphone", MyTabFragment.cellphone);
        baseParms.put("pwd", MyTabFragment.signedPwd);
        baseParms.put("customcode", MyTabFragment.customkey);
    }

    /**
     * 保存登录密码: the phone keeps only its signature with the login's key, the value requests
     * send, never the password itself; an account without a password keeps "".
     */
    public void savePwd(String pwd, String customkey) {
        // Writes only the preference; MyTabFragment.pwd, signedPwd and baseParms keep their old
        // values until initUserData runs again.
        SharedPrefsUtils.setStringPreference(this, "pwd", pwd.isEmpty() ? "" : Encrypt.signParams(pwd, customkey));
    }

    /**
     * 获取最新的用户信息
     */
    private void getUserDateLatest() {
        // Re-sends the stored credentials to the login endpoint to fetch current account data;
        // onCreate calls this only when is_login was read as true.
        OkHttpUtils.post().url(AppConfig.APP_HTTP_USER_LOGIN)
                .addParams("pwd", MyTabFragment.signedPwd)
                .addParams("cellphone", MyTabFragment.cellphone)
                .addParams("customcode", MyTabFragment.customkey)
                .build()
                .execute(new OkhttpStringCallback(this, new CallBack() {
                    @Override
                    public void backString(String backdata) {
                        try {
                            JSONObject jsonObject = new JSONObject(backdata);
                            int code = jsonObject.getInt("code");
                            String msg = jsonObject.getString("message");
                            // Any other code leaves the statics and the preferences as they were.
                            if (code == 200) {
                                JSONObject singleResult = jsonObject.getJSONObject("result");
                                // The balance goes into GuGuBiNum as an int, not into
                                // MyTabFragment.balance; it is saved below as text, so a balance
                                // of 120 is stored as "120" and becomes MyTabFragment.balance on
                                // the next initUserData.
                                MyTabFragment.GuGuBiNum = singleResult.getInt("balance");
                                MyTabFragment.isNew = singleResult.getInt("isNew");
                                MyTabFragment.isvip = singleResult.getInt("isvip");
                                MyTabFragment.lottery = singleResult.getInt("lottery");
                                MyTabFragment.vipendtime = singleResult.getString("vipendtime");
                                MyTabFragment.vipsource = singleResult.getInt("vipsource");
                                MyTabFragment.modifytime = singleResult.getString("modifytime");
                                //保存用户数据
                                SharedPrefsUtils.setStringPreference(BaseApplication.this, "balance", MyTabFragment.GuGuBiNum + "");
                                SharedPrefsUtils.setIntegerPreference(BaseApplication.this, "isNew", MyTabFragment.isNew);
                                SharedPrefsUtils.setIntegerPreference(BaseApplication.this, "isvip", MyTabFragment.isvip);
                                SharedPrefsUtils.setIntegerPreference(BaseApplication.this, "lottery", MyTabFragment.lottery);
                                SharedPrefsUtils.setStringPreference(BaseApplication.this, "vipendtime", MyTabFragment.vipendtime);
                                SharedPrefsUtils.setIntegerPreference(BaseApplication.this, "vipsource", MyTabFragment.vipsource);
                                SharedPrefsUtils.setStringPreference(BaseApplication.this, "modifytime", MyTabFragment.modifytime);
                            }
                        } catch (JSONException e) {
                            e.printStackTrace();
                        }
                    }
                }));
    }

    public Map<String, String> getBaseParms() {
        return baseParms;
    }

    /**
     * Nothing in this class measures the screen or reads the brand; these return 0 or null until a
     * setter has stored a value.
     */
    public int getScreenWidth() {
        return screenWidth;
    }

    public int getScreenHeight() {
        return screenHeight;
    }

    public void setScreenWidth(int screenWidth) {
        this.screenWidth = screenWidth;
    }

    public void setScreenHeight(int screenHeight) {
        this.screenHeight = screenHeight;
    }

    public String getDeviceBrand() {
        return deviceBrand;
    }

    public void setDeviceBrand(String deviceBrand) {
        this.deviceBrand = deviceBrand;
    }

}
