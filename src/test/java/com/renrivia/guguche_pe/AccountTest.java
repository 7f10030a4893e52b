/*
 * Drives the account screens end to end under Robolectric. Each test opens screens the way a user
 * does, types into fields, taps buttons and waits for replies. It then checks toasts, finished
 * screens, started intents, stored preferences and MyTabFragment's static user fields. The
 * backend's store holds the accounts and the SMS codes it sent, so a test can read the code it
 * received and see password or WeChat changes on the server side. assertLoggedIn is the shared
 * check that a login left the same user in preferences, in MyTabFragment and as the push alias.
 */
package com.renrivia.guguche_pe;

import android.app.Activity;
import android.app.Application;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Looper;
import android.support.v7.app.AlertDialog;
import android.view.View;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.TextView;

import com.renrivia.guguche_pe.activity.BindPhoneActivity;
import com.renrivia.guguche_pe.activity.ForgetPasswordActivity;
import com.renrivia.guguche_pe.activity.LoginActivity;
import com.renrivia.guguche_pe.activity.MainActivity;
import com.renrivia.guguche_pe.activity.ModifyPasswordActivity;
import com.renrivia.guguche_pe.activity.RegisterActivity;
import com.renrivia.guguche_pe.activity.SettingActivity;
import com.renrivia.guguche_pe.base.AppConfig;
import com.renrivia.guguche_pe.base.BaseApplication;
import com.renrivia.guguche_pe.fragment.MyTabFragment;
import com.renrivia.guguche_pe.utils.OkhttpStringCallback;
import com.renrivia.guguche_pe.utils.SharedPrefsUtils;
import com.renrivia.guguche_pe.wxapi.WXEntryActivity;

import org.json.JSONObject;
import org.junit.Test;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowSystemClock;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.util.ReflectionHelpers;

import java.io.File;
import java.nio.file.Files;
import java.time.Duration;

import backend.Store;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotSame;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** Logins, register, passwords, WeChat, the stored user and the settings. */
public class AccountTest extends AppTest {

    private static Application app() {
        return RuntimeEnvironment.getApplication();
    }

    /** The login screen, as the my tab opens it for a visitor. */
    private static LoginActivity openLogin() throws Exception {
        // The my tab must be shown first; its head image then starts the login screen, which
        // follow picks up.
        MainActivity main = main();
        main.findViewById(R.id.my_info_btn).performClick();
        settle();
        main.findViewById(R.id.user_head_img_ll).performClick();
        return follow(main);
    }

    private static void type(Activity screen, int id, String text) {
        ((EditText) screen.findViewById(id)).setText(text);
    }

    /** A tap as a person makes it, a while after the last one (the app ignores quick repeats). */
    private static void tap(View view) {
        ShadowSystemClock.advanceBy(Duration.ofSeconds(1));
        view.performClick();
    }

    /**
     * Asks the backend to send a code to the phone and returns the code as the store recorded it,
     * so tests never have to guess it.
     */
    private static String smsCode(Activity screen, String phone) throws Exception {
        type(screen, R.id.phone_et, phone);
        tap(screen.findViewById(R.id.get_sms_code_btn));
        waitUntil(() -> backend.store.smsCodes.containsKey(phone));
        return backend.store.smsCodes.get(phone);
    }

    private static void passwordLogin(LoginActivity login, String phone, String pwd) {
        type(login, R.id.phone_et, phone);
        type(login, R.id.pwd_et, pwd);
        tap(login.findViewById(R.id.confirm_btn));
    }

    /**
     * Checks every place a login leaves the user: the preference flags, MyTabFragment's statics,
     * the custom code used as the key, the password signed with that code, and the phone as the
     * push alias. The tests below pass flag 1 for password login, 2 for SMS and 3 for WeChat.
     */
    private static void assertLoggedIn(String phone, int flag) throws Exception {
        assertTrue(SharedPrefsUtils.getBooleanPreference(app(), "is_login", false));
        assertEquals(flag, SharedPrefsUtils.getIntegerPreference(app(), "login_flag", -1));
        JSONObject user = backend.store.accounts.get(phone);
        assertTrue(MyTabFragment.is_login);
        assertEquals(phone, MyTabFragment.cellphone);
        assertEquals(user.getString("customcode"), MyTabFragment.customkey);
        // The signature is recomputed from the server's password and custom code, so a key change
        // would make this check fail.
        assertEquals(Store.signed(user.getString("pwd"), user.getString("customcode")), MyTabFragment.signedPwd);
        assertEquals(phone, app().getSharedPreferences("jpush_standin", Context.MODE_PRIVATE).getString("alias", null));
    }

    @Test
    public void passwordLoginStoresTheUserAndReturns() throws Exception {
        backend.store.addAccount("13900000001", "secret1");
        LoginActivity login = openLogin();
        passwordLogin(login, "13900000001", "secret1");
        // Login finishes only after the server replies, so the test waits instead of asserting at
        // once.
        waitUntil(login::isFinishing);
        assertEquals("登录成功", ShadowToast.getTextOfLatestToast());
        assertLoggedIn("13900000001", 1);
        assertEquals("the phone keeps only the signed password", MyTabFragment.signedPwd,
                SharedPrefsUtils.getStringPreference(app(), "pwd"));
        assertNull("from the my tab, login just returns", shadowOf(login).getNextStartedActivity());
    }

    @Test
    public void loginRefusesEmptyOrMalformedPhoneAndWrongPassword() throws Exception {
        backend.store.addAccount("13900000009", "right");
        LoginActivity login = openLogin();
        // An empty phone and a 10-digit phone are rejected locally with an immediate toast, while
        // the wrong password needs the server's reply, hence the wait.
        passwordLogin(login, "", "right");
        assertEquals("请输入手机号", ShadowToast.getTextOfLatestToast());
        passwordLogin(login, "1390000000", "right");
        assertEquals("请输入正确手机号码", ShadowToast.getTextOfLatestToast());
        passwordLogin(login, "13900000009", "wrong");
        waitUntil(() -> "密码错误".equals(ShadowToast.getTextOfLatestToast()));
        assertFalse(login.isFinishing());
        assertFalse(SharedPrefsUtils.getBooleanPreference(app(), "is_login", false));
    }

    @Test
    public void releaseServerTakesLoginAndPaymentsOverHttps() {
        // The property is cleared so initServerType sets the release addresses. The finally block
        // restores the property and runs the init again with it in place.
        String server = System.clearProperty("guguche.server");
        try {
            AppConfig.initServerType(AppConfig.SERVER_TYPE_RELEASE);
            assertTrue(AppConfig.APP_HTTP_USER_LOGIN, AppConfig.APP_HTTP_USER_LOGIN.startsWith("https://"));
            assertTrue(AppConfig.APP_HTTP_URL_CALLBACKURL_ALIPAY_RECHARGEACTIVITY.startsWith("https://"));
        } finally {
            System.setProperty("guguche.server", server);
            AppConfig.initServerType(AppConfig.SERVER_TYPE_RELEASE);
        }
    }

    @Test
    public void smsLoginWithTheSentCodeAndNotAWrongOne() throws Exception {
        LoginActivity login = openLogin();
        tap(login.findViewById(R.id.tab2));
        String code = smsCode(login, "13900000002");
        // Picks a code that is guaranteed to differ from the one that was sent.
        type(login, R.id.sms_code_et, code.equals("000000") ? "111111" : "000000");
        tap(login.findViewById(R.id.confirm_btn));
        waitUntil(() -> "验证码错误".equals(ShadowToast.getTextOfLatestToast()));
        assertFalse(login.isFinishing());
        type(login, R.id.sms_code_et, code);
        tap(login.findViewById(R.id.confirm_btn));
        waitUntil(login::isFinishing);
        assertLoggedIn("13900000002", 2);
    }

    @Test
    public void registerThenLogInWithTheNewAccount() throws Exception {
        LoginActivity login = openLogin();
        tap(login.findViewById(R.id.register_tv));
        RegisterActivity register = follow(login);
        // Confirming with nothing typed must fail on the phone check first.
        tap(register.findViewById(R.id.confirm_btn));
        assertEquals("请输入手机号", ShadowToast.getTextOfLatestToast());
        type(register, R.id.phone_et, "12345");
        tap(register.findViewById(R.id.get_sms_code_btn));
        assertEquals("请输入正确手机号码", ShadowToast.getTextOfLatestToast());
        String code = smsCode(register, "13900000003");
        type(register, R.id.sms_code_et, code);
        type(register, R.id.new_pwd_et, "fresh3");
        type(register, R.id.confirm_new_pwd_et, "fresh3");
        tap(register.findViewById(R.id.confirm_btn));
        waitUntil(register::isFinishing);
        assertEquals("注册成功", ShadowToast.getTextOfLatestToast());
        passwordLogin(login, "13900000003", "fresh3");
        waitUntil(login::isFinishing);
        assertLoggedIn("13900000003", 1);
    }

    @Test
    public void registerLetsGoOfItsSpinnerWhenTheCodeCannotBeAsked() throws Exception {
        LoginActivity login = openLogin();
        tap(login.findViewById(R.id.register_tv));
        RegisterActivity register = follow(login);
        own("/app/v2/sendSMS");
        // The route returns null for every sendSMS request. The spinner must still be hidden and
        // the server-error toast shown.
        backend.route("/app/v2/sendSMS", req -> null);
        type(register, R.id.phone_et, "13900000010");
        tap(register.findViewById(R.id.get_sms_code_btn));
        settle();
        assertEquals(View.GONE, register.mProgressBarView.getVisibility());
        assertEquals("服务器开小差了，请稍后再试", ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void forgottenPasswordIsReplaced() throws Exception {
        backend.store.addAccount("13900000004", "old4");
        LoginActivity login = openLogin();
        tap(login.findViewById(R.id.forget_pwd_tv));
        ForgetPasswordActivity forget = follow(login);
        String code = smsCode(forget, "13900000004");
        type(forget, R.id.sms_code_et, code);
        type(forget, R.id.new_pwd_et, "new4");
        type(forget, R.id.confirm_new_pwd_et, "new4");
        tap(forget.findViewById(R.id.confirm_btn));
        waitUntil(forget::isFinishing);
        assertEquals("密码重置成功", ShadowToast.getTextOfLatestToast());
        // Afterwards the old password must fail and the new one must succeed.
        passwordLogin(login, "13900000004", "old4");
        waitUntil(() -> "密码错误".equals(ShadowToast.getTextOfLatestToast()));
        passwordLogin(login, "13900000004", "new4");
        waitUntil(login::isFinishing);
        assertLoggedIn("13900000004", 1);
    }

    /** The settings screen, as the my tab opens it for a logged-in user. */
    private static SettingActivity openSettings(MainActivity main) throws Exception {
        main.findViewById(R.id.my_info_btn).performClick();
        settle();
        main.findViewById(R.id.img_setting).performClick();
        return follow(main);
    }

    @Test
    public void modifyPasswordFromSettings() throws Exception {
        loggedIn("13900000005", "old5");
        SettingActivity setting = openSettings(main());
        tap(setting.findViewById(R.id.modify_pwd_rl));
        ModifyPasswordActivity modify = follow(setting);
        // The save button is found by its label text.
        View save = findByText(modify.getWindow().getDecorView(), "保存");
        type(modify, R.id.old_pwd_et, "old5");
        type(modify, R.id.new_pwd_et, "new5");
        // A mismatched confirmation is rejected before any request is sent.
        type(modify, R.id.confirm_new_pwd_et, "other");
        tap(save);
        assertEquals("请输入相同新密码", ShadowToast.getTextOfLatestToast());
        type(modify, R.id.confirm_new_pwd_et, "new5");
        tap(save);
        waitUntil(modify::isFinishing);
        assertEquals("密码修改成功，请重新登录", ShadowToast.getTextOfLatestToast());
        // The server now holds new5, the app is logged out, and both this screen and settings
        // close before the login screen opens.
        assertEquals("new5", backend.store.accounts.get("13900000005").getString("pwd"));
        assertFalse(SharedPrefsUtils.getBooleanPreference(app(), "is_login", true));
        assertTrue(setting.isFinishing());
        Intent next = shadowOf(modify).getNextStartedActivity();
        assertEquals(LoginActivity.class.getName(), next.getComponent().getClassName());
    }

    /**
     * Searches the view tree depth-first for the first TextView whose text equals the given text,
     * returning null when none matches.
     */
    private static View findByText(View view, String text) {
        if (view instanceof TextView && text.contentEquals(((TextView) view).getText())) {
            return view;
        }
        if (view instanceof android.view.ViewGroup) {
            android.view.ViewGroup group = (android.view.ViewGroup) view;
            for (int i = 0; i < group.getChildCount(); i++) {
                View found = findByText(group.getChildAt(i), text);
                if (found != null) {
                    return found;
                }
            }
        }
        return null;
    }

    /** LoginActivity's WeChat button, answered by the stand-in at WXEntryActivity. */
    private static WXEntryActivity wechatSignIn(LoginActivity login) throws Exception {
        tap(login.findViewById(R.id.wechat_img));
        return follow(login);
    }

    @Test
    public void wechatLoginBindsAPhoneOnceThenLogsInDirectly() throws Exception {
        LoginActivity login = openLogin();
        WXEntryActivity entry = wechatSignIn(login);
        // On the first sign-in the backend has no phone for this WeChat user, so the entry screen
        // starts BindPhoneActivity with the WeChat ids.
        waitUntil(entry::isFinishing);
        Intent bindIntent = shadowOf(entry).getNextStartedActivity();
        assertEquals(BindPhoneActivity.class.getName(), bindIntent.getComponent().getClassName());
        String unionid = bindIntent.getStringExtra("unionid");
        assertTrue(unionid.startsWith("unionid-") && bindIntent.getStringExtra("openid").startsWith("openid-"));
        BindPhoneActivity bind = open(bindIntent);
        type(bind, R.id.sms_code_et, smsCode(bind, "13900000006"));
        tap(bind.findViewById(R.id.confirm_btn));
        waitUntil(bind::isFinishing);
        // Binding also closes the login screen that started the sign-in.
        assertTrue(login.isFinishing());
        // The server now holds the unionid as the account's wechatid.
        assertEquals(unionid, backend.store.accounts.get("13900000006").getString("wechatid"));
        assertLoggedIn("13900000006", 3);

        SharedPrefsUtils.setBooleanPreference(app(), "is_login", false); // logged out, as the settings do
        LoginActivity again = openLogin();
        WXEntryActivity second = wechatSignIn(again);
        waitUntil(again::isFinishing);
        // The WeChat account is bound now, so the entry screen logs in directly without starting
        // another screen.
        assertNull("a bound WeChat user needs no binding", shadowOf(second).getNextStartedActivity());
        assertLoggedIn("13900000006", 3);
    }

    @Test
    public void storedUserIsRefreshedAtStartAndAStaleLoginAsksToLogInAgain() throws Exception {
        // Changing the server's copy and running the application's onCreate again must bring the
        // new balance and vip level into the app.
        JSONObject user = loggedIn("13900000007", "pw7");
        user.put("balance", "15").put("isvip", 2);
        ((BaseApplication) app()).onCreate();
        waitUntil(() -> "15".equals(SharedPrefsUtils.getStringPreference(app(), "balance")));
        assertEquals(2, MyTabFragment.isvip);

        // Both dialog buttons are tried: each must log out, but only the positive one opens the
        // login screen, while the negative one starts MainActivity.
        for (int button : new int[]{DialogInterface.BUTTON_NEGATIVE, DialogInterface.BUTTON_POSITIVE}) {
            loggedIn("13900000007", "pw7");
            SharedPrefsUtils.setBooleanPreference(app(), "isFirstOpen", false);
            // A new custom code on the server makes the stored key stale, and the next start must
            // catch that.
            backend.store.newCustomCode(user);
            ((BaseApplication) app()).onCreate();
            settle();
            // A re-login dialog left open by an earlier test would hold back this one.
            ReflectionHelpers.setStaticField(OkhttpStringCallback.class, "alertDialogVisiable", false);
            // The dialog shown before is kept so the test can confirm that this round opened a new
            // one.
            Object before = ShadowDialog.getLatestDialog();
            MainActivity main = main();
            settle();
            AlertDialog dialog = (AlertDialog) ShadowDialog.getLatestDialog();
            assertNotSame(before, dialog);
            assertEquals("重新登录", dialog.getButton(DialogInterface.BUTTON_POSITIVE).getText().toString());
            dialog.getButton(button).performClick();
            shadowOf(Looper.getMainLooper()).idle();
            assertFalse(SharedPrefsUtils.getBooleanPreference(app(), "is_login", true));
            assertFalse(MyTabFragment.is_login);
            Intent next = shadowOf(main).getNextStartedActivity();
            assertEquals((button == DialogInterface.BUTTON_POSITIVE ? LoginActivity.class : MainActivity.class).getName(),
                    next.getComponent().getClassName());
        }
    }

    @Test
    public void settingsSwitchPushClearCacheAndLogOut() throws Exception {
        loggedIn("13900000008", "pw8");
        MainActivity main = main();
        SettingActivity setting = openSettings(main);
        // The push switch starts checked, and each tap flips the stopped flag in the push
        // preferences.
        CheckBox push = setting.findViewById(R.id.sms_switch);
        assertTrue(push.isChecked());
        tap(push);
        assertTrue(app().getSharedPreferences("jpush_standin", Context.MODE_PRIVATE).getBoolean("stopped", false));
        tap(push);
        assertFalse(app().getSharedPreferences("jpush_standin", Context.MODE_PRIVATE).getBoolean("stopped", true));

        File cached = new File(setting.getCacheDir(), "pages/page.html");
        cached.getParentFile().mkdirs();
        // A 4096-byte file in the cache must be deleted, and the size label must drop to 0.00KB.
        Files.write(cached.toPath(), new byte[4096]);
        tap(setting.findViewById(R.id.clear_cache_rl));
        assertFalse(cached.exists());
        assertEquals("0.00KB", ((TextView) setting.findViewById(R.id.cache_size_tv)).getText().toString());

        tap(setting.findViewById(R.id.modify_pwd_rl));
        assertEquals(ModifyPasswordActivity.class.getName(), shadowOf(setting).getNextStartedActivity().getComponent().getClassName());
        // Exit logs out, closes settings and stops push.
        tap(setting.findViewById(R.id.exit_rl));
        assertTrue(setting.isFinishing());
        assertFalse(SharedPrefsUtils.getBooleanPreference(app(), "is_login", true));
        assertTrue(app().getSharedPreferences("jpush_standin", Context.MODE_PRIVATE).getBoolean("stopped", false));
    }
}
