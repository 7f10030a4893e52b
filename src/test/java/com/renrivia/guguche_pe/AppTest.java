package com.renrivia.guguche_pe;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.os.Looper;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.webkit.WebView;
import android.widget.TextView;

import com.renrivia.guguche_pe.activity.MainActivity;
import com.renrivia.guguche_pe.activity.RechargeActivity;
import com.renrivia.guguche_pe.base.BaseApplication;
import com.renrivia.guguche_pe.utils.SharedPrefsUtils;
import com.zhy.http.okhttp.OkHttpUtils;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.After;
import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.util.ReflectionHelpers;

import java.lang.reflect.Method;
import java.util.Arrays;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.function.BooleanSupplier;

import backend.Backend;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** Base of the app's tests: the backend stand-in on a loopback port, and the app pointed at it. */
@RunWith(RobolectricTestRunner.class)
public abstract class AppTest {
    protected static Backend backend;

    @BeforeClass
    public static void startBackend() throws Exception {
        backend = Backend.start();
        System.setProperty("guguche.server", backend.url());
    }

    @AfterClass
    public static void stopBackend() {
        backend.stop();
    }

    private static final Map<String, Backend.Route> ownRoutes = new HashMap<>();

    /** Puts back the stand-in's own answers of the addresses that a test answered otherwise. */
    @After
    public void restoreRoutes() {
        ownRoutes.forEach(backend::route);
        ownRoutes.clear();
    }

    /** The stand-in's own answer of an address, put back after the test. */
    protected static Backend.Route own(String path) {
        Map<String, Backend.Route> routes = ReflectionHelpers.getField(backend, "routes");
        return ownRoutes.computeIfAbsent(path, routes::get);
    }

    /**
     * Answers page 2 of a paged list first with a refusal (code 500, "服务繁忙"), then without the
     * field (of the answer, else of its rows), then as the stand-in does; returns every pageNo asked.
     */
    protected static List<String> pageTwoFailsTwice(String path, String field) {
        Backend.Route own = own(path);
        List<String> pages = new CopyOnWriteArrayList<>();
        backend.route(path, req -> {
            pages.add(req.get("pageNo"));
            int tries = Collections.frequency(pages, "2");
            if (!req.get("pageNo").equals("2") || tries > 2) {
                return own.answer(req);
            } else if (tries == 1) {
                return Backend.fail(500, "服务繁忙");
            }
            JSONObject page = new JSONObject(own.answer(req).toString());
            JSONArray rows = page.getJSONArray("result");
            if (page.remove(field) == null) {
                for (int i = 0; i < rows.length(); i++) {
                    rows.getJSONObject(i).remove(field);
                }
            }
            return page;
        });
        return pages;
    }

    /**
     * Scrolls a paged list, answered by pageTwoFailsTwice, from its top to its end three times: each
     * failed page must end the load-more so the next scroll asks for page 2 again.
     */
    protected static void loadMoreThrice(RecyclerView list, List<String> pages) throws InterruptedException {
        for (int i = 0; i < 3; i++) {
            list.scrollToPosition(0);
            list.measure(View.MeasureSpec.makeMeasureSpec(1080, View.MeasureSpec.EXACTLY),
                    View.MeasureSpec.makeMeasureSpec(400, View.MeasureSpec.EXACTLY));
            list.layout(0, 0, 1080, 400);
            list.scrollBy(0, 100000);
            settle();
        }
        assertEquals(Arrays.asList("2", "2", "2"), pages.subList(pages.indexOf("2"), pages.size()));
    }

    /** Runs the main looper until the condition holds, as answers arrive from the stand-in. */
    protected static void waitUntil(BooleanSupplier condition) throws InterruptedException {
        long deadline = System.currentTimeMillis() + 30000;
        while (System.currentTimeMillis() < deadline) {
            shadowOf(Looper.getMainLooper()).idle();
            if (condition.getAsBoolean()) {
                return;
            }
            Thread.sleep(10);
        }
        assertTrue("condition not reached", condition.getAsBoolean());
    }

    /** Lets the answers of requests already sent arrive: runs until none is on its way and the stand-in has been quiet a while. */
    protected static void settle() throws InterruptedException {
        int seen = -1;
        long deadline = System.currentTimeMillis() + 30000;
        for (int quiet = 0; quiet < 30 && System.currentTimeMillis() < deadline; quiet++) {
            shadowOf(Looper.getMainLooper()).idle();
            Thread.sleep(10);
            if (backend.busy.get() > 0 || backend.requests.size() != seen
                    || OkHttpUtils.getOkHttpClient().dispatcher().runningCallsCount() > 0) {
                seen = backend.requests.size();
                quiet = 0;
            }
        }
    }

    /** The address answers its next request with the given answer, then as the stand-in does. */
    protected static void answerOnce(String path, Backend.Route once) {
        Backend.Route own = own(path);
        backend.route(path, req -> {
            backend.route(path, own);
            return once.answer(req);
        });
    }

    /** The text a screen's TextView shows. */
    protected static String text(Activity a, int id) {
        return ((TextView) a.findViewById(id)).getText().toString();
    }

    /** Calls the page's "android" bridge as the page's script would. */
    protected static void callPage(WebView page, String param) throws Exception {
        Object bridge = shadowOf(page).getJavascriptInterface("android");
        Method method = bridge.getClass().getDeclaredMethod("method", String.class);
        method.setAccessible(true);
        method.invoke(bridge, param);
    }

    /** Pays on RechargeActivity with the balance once it shows the price and its answers are in. */
    protected static void payWithBalance(RechargeActivity pay, String price) throws Exception {
        waitUntil(() -> text(pay, R.id.price_tv).equals(price));
        settle();
        pay.findViewById(R.id.gugubi_pay_ll).performClick();
        pay.findViewById(R.id.confirm_btn).performClick();
    }

    /** Opens the screen an intent names, as the system would. */
    @SuppressWarnings("unchecked")
    protected static <T extends Activity> T open(Intent intent) throws Exception {
        Class<T> type = (Class<T>) Class.forName(intent.getComponent().getClassName());
        return Robolectric.buildActivity(type, intent).setup().get();
    }

    /** Opens the screen that the given one started last. */
    protected static <T extends Activity> T follow(Activity from) throws Exception {
        Intent next = shadowOf(from).getNextStartedActivity();
        assertNotNull("no screen was started", next);
        return open(next);
    }

    /** The main screen, as the app's start reaches it. */
    protected static MainActivity main() {
        return Robolectric.buildActivity(MainActivity.class).setup().get();
    }

    /** An account on the stand-in, stored on the phone as LoginActivity stores a logged-in user. */
    protected static JSONObject loggedIn(String cellphone, String pwd) throws Exception {
        JSONObject user = backend.store.accounts.get(cellphone);
        if (user == null) {
            user = backend.store.addAccount(cellphone, pwd);
        }
        String key = backend.store.newCustomCode(user);
        Context app = RuntimeEnvironment.getApplication();
        SharedPrefsUtils.setBooleanPreference(app, "is_login", true);
        SharedPrefsUtils.setIntegerPreference(app, "login_flag", 1);
        SharedPrefsUtils.setStringPreference(app, "cellphone", cellphone);
        SharedPrefsUtils.setStringPreference(app, "customkey", key);
        ((BaseApplication) app).savePwd(pwd, key);
        SharedPrefsUtils.setStringPreference(app, "balance", user.getString("balance"));
        SharedPrefsUtils.setIntegerPreference(app, "id", user.getInt("id"));
        ((BaseApplication) RuntimeEnvironment.getApplication()).initUserData();
        return user;
    }
}
