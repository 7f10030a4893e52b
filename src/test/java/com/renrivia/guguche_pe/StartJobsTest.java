/*
 * Exercises what the main screen starts on its own and from its home tab: an update offer whose
 * download is handed to the package installer, the sign-in prize dialog and the prize page it
 * opens, the banner carousel, the home entries and the banner handler's end. Each test sets its
 * data in the shared backend store, opens the main screen and drives dialogs and clicks through
 * Robolectric shadows. It reads started intents and the latest dialog back from those shadows.
 * shownBitmap and layout let the banner test see what Glide drew into a laid-out list.
 */
package com.renrivia.guguche_pe;

import android.Manifest;
import android.app.Activity;
import android.app.Dialog;
import android.content.Context;
import android.content.ContextWrapper;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.drawable.Drawable;
import android.graphics.drawable.TransitionDrawable;
import android.os.Environment;
import android.os.Handler;
import android.support.v4.app.Fragment;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.webkit.WebView;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.TextView;

import com.bumptech.glide.Glide;
import com.bumptech.glide.load.resource.bitmap.GlideBitmapDrawable;
import com.renrivia.guguche_pe.activity.*;
import com.renrivia.guguche_pe.service.UpdateService;
import com.renrivia.guguche_pe.utils.SharedPrefsUtils;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowEnvironment;
import org.robolectric.shadows.ShadowSystemClock;
import org.robolectric.util.ReflectionHelpers;

import java.io.File;
import java.lang.reflect.Method;
import java.nio.file.Files;
import java.time.Duration;
import java.util.Base64;

import backend.Store;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** The update, the sign-in prize and the home tab. */
public class StartJobsTest extends AppTest {

    @Test
    public void newerVersionOpensUpdateDialogAndDownloadsThePackage() throws Exception {
        byte[] apk = "new package bytes".getBytes("UTF-8");
        // The versions array is changed in place, so the entry put here is what the app's version
        // check receives; the finally block removes it again.
        JSONArray versions = backend.store.list("", "versions");
        versions.put(new JSONObject().put("versioncode", 2).put("isforce", 0)
                .put("content", "修复问题;提升速度").put("file", Base64.getEncoder().encodeToString(apk)));
        try {
            // Storage permissions and a mounted external storage are set before the main screen
            // opens and its update check runs.
            shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(
                    Manifest.permission.READ_EXTERNAL_STORAGE, Manifest.permission.WRITE_EXTERNAL_STORAGE);
            ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
            MainActivity main = main();
            waitUntil(() -> ShadowDialog.getLatestDialog() != null);
            Dialog dialog = ShadowDialog.getLatestDialog();
            // The dialog shows the content with each semicolon turned into a line break, so "a;b"
            // reads "a\nb".
            assertEquals("修复问题\n提升速度", ((TextView) dialog.findViewById(R.id.tv_content)).getText().toString());
            dialog.findViewById(R.id.positive_btn).performClick();
            // Confirming only records a service start; the service is then built and run by hand
            // from that intent, since Robolectric does not start services itself.
            Intent start = shadowOf(main).getNextStartedService();
            assertEquals(UpdateService.class.getName(), start.getComponent().getClassName());
            // startCommand(0, 1) passes no flags and start id 1.
            UpdateService service = Robolectric.buildService(UpdateService.class, start).create().startCommand(0, 1).get();
            // The install screen is started from the service, not at once, so the test waits until
            // it appears.
            waitUntil(() -> shadowOf(service).peekNextStartedActivity() != null);
            Intent install = shadowOf(service).getNextStartedActivity();
            assertEquals(Intent.ACTION_VIEW, install.getAction());
            assertEquals("application/vnd.android.package-archive", install.getType());
            // The install intent's data path names the downloaded file, whose bytes must equal the
            // package put into the version entry.
            assertEquals("new package bytes", new String(Files.readAllBytes(new File(install.getData().getPath()).toPath()), "UTF-8"));
        } finally {
            // Index 1 is where the added entry sits when the array held a single entry beforehand.
            versions.remove(1);
        }
    }

    @Test
    public void signInOpensLotteryDialogWhoseButtonOpensThePrizePage() throws Exception {
        JSONObject user = loggedIn("13800000001", "pw1");
        // With isFirstOpen false, the first-open prize wheel is not expected, so the dialog waited
        // for is the sign-in prize.
        SharedPrefsUtils.setBooleanPreference(RuntimeEnvironment.getApplication(), "isFirstOpen", false);
        MainActivity main = main();
        waitUntil(() -> ShadowDialog.getLatestDialog() != null);
        // The sign-in must have raised the account's lottery field to 1 in the store.
        assertEquals(1, user.getInt("lottery"));
        ShadowDialog.getLatestDialog().findViewById(R.id.img_go_lottery).performClick();
        WebviewActivity web = follow(main);
        String key = user.getString("customcode");
        // The prize address carries the phone, the customcode, the password signed with that code
        // by Store.signed, and source=3, in that order.
        assertEquals(backend.url() + "/app/goPrize?cellphone=13800000001&customcode=" + key + "&pwd="
                + Store.signed("pw1", key) + "&source=3", shadowOf((WebView) web.findViewById(R.id.costom_webview)).getLastLoadedUrl());
    }

    @Test
    public void loginOverSeveralScreensDrawsTheSignInPrizeOnceOnTheTopOne() throws Exception {
        // The account exists only in the store, and the app signs in through the login screen
        // below.
        JSONObject user = backend.store.addAccount("13800000005", "pw5");
        SharedPrefsUtils.setBooleanPreference(RuntimeEnvironment.getApplication(), "isFirstOpen", false);
        main();
        // About-us is built on top of main, so it is the top screen when the login finishes.
        AboutUsActivity about = Robolectric.buildActivity(AboutUsActivity.class).setup().get();
        settle();
        // The latest dialog and the request count serve as a baseline, so only what the login
        // causes is counted.
        Dialog before = ShadowDialog.getLatestDialog();
        int sent = backend.requests.size();
        LoginActivity login = open(new Intent(about, LoginActivity.class).putExtra("from", "OkhttpStringCallback"));
        ((EditText) login.findViewById(R.id.phone_et)).setText("13800000005");
        ((EditText) login.findViewById(R.id.pwd_et)).setText("pw5");
        login.findViewById(R.id.confirm_btn).performClick();
        // A dialog other than the one held before shows that the prize has appeared.
        waitUntil(() -> ShadowDialog.getLatestDialog() != before);
        settle();
        // Exactly one /app/addCount request follows the login, even with both main and about-us
        // alive.
        assertEquals(1, backend.requests.subList(sent, backend.requests.size()).stream().filter("/app/addCount"::equals).count());
        assertEquals(1, user.getInt("lottery"));
        Context shownOn = ShadowDialog.getLatestDialog().getContext();
        // The dialog's context may be wrapped, so base contexts are unwrapped until an Activity
        // appears; that activity must be the top screen.
        while (!(shownOn instanceof Activity)) {
            shownOn = ((ContextWrapper) shownOn).getBaseContext();
        }
        assertEquals(about, shownOn);
    }

    @Test
    public void firstOpenWithoutUpdateShowsPrizeWheelThatLogsInAndOpensThePrizePage() throws Exception {
        // With isFirstOpen not set and no newer version in the store, the first dialog is the
        // prize wheel.
        backend.store.addAccount("13800000003", "pw3");
        MainActivity main = main();
        waitUntil(() -> ShadowDialog.getLatestDialog() != null);
        Dialog wheel = ShadowDialog.getLatestDialog();
        // tv_content belongs to the update dialog, so its absence shows this dialog is not the
        // update offer.
        assertNull("no update dialog for the same version", wheel.findViewById(R.id.tv_content));
        wheel.findViewById(R.id.img_go_lottery).performClick();
        // Tapping the wheel while signed out opens the login screen first.
        LoginActivity login = follow(main);
        ((EditText) login.findViewById(R.id.phone_et)).setText("13800000003");
        ((EditText) login.findViewById(R.id.pwd_et)).setText("pw3");
        login.findViewById(R.id.confirm_btn).performClick();
        // The login screen finishes itself and starts the prize page with a url extra.
        waitUntil(login::isFinishing);
        Intent prize = shadowOf(login).getNextStartedActivity();
        assertEquals(WebviewActivity.class.getName(), prize.getComponent().getClassName());
        assertTrue(prize.getStringExtra("url").startsWith(backend.url() + "/app/goPrize?cellphone=13800000003&customcode="));
        // After the login a second dialog, the sign-in prize, follows the wheel.
        waitUntil(() -> ShadowDialog.getLatestDialog() != wheel);
        assertNotNull("the sign-in prize follows the login", ShadowDialog.getLatestDialog().findViewById(R.id.img_go_lottery));
    }

    @Test
    public void homeBannersShowAndOpenTheirPages() throws Exception {
        loggedIn("13800000002", "pw2");
        // Glide's singleton outlives each test's application; a fresh one loads for this test.
        Method tearDown = Glide.class.getDeclaredMethod("tearDown");
        tearDown.setAccessible(true);
        tearDown.invoke(null);
        MainActivity main = main();
        // The list has no children until a layout pass, hence layout inside the check.
        RecyclerView picker = main.findViewById(R.id.item_picker);
        waitUntil(() -> {
            layout(picker);
            // Each run of the check lays the list out again and passes once Glide has put a bitmap
            // into the first row's image.
            return shownBitmap(picker.getChildAt(0).findViewById(R.id.banner_img)) != null;
        });
        // The first shown row's adapter position is read rather than taken as 0, and the fifth
        // banner is then first + 4.
        int first = picker.getChildAdapterPosition(picker.getChildAt(0));
        picker.getChildAt(0).performClick();
        // The first banner opens the valuation screen; the one four places on opens a web page
        // with its title and the /h5/banner?id=5 address.
        assertEquals(ValuationQueryActivity.class.getName(), shadowOf(main).getNextStartedActivity().getComponent().getClassName());
        picker.scrollToPosition(first + 4);
        // scrollToPosition binds no holder by itself; the layout pass creates it, so
        // findViewHolderForAdapterPosition finds it.
        layout(picker);
        picker.findViewHolderForAdapterPosition(first + 4).itemView.performClick();
        Intent page = shadowOf(main).getNextStartedActivity();
        assertEquals(WebviewActivity.class.getName(), page.getComponent().getClassName());
        assertEquals("新手指南", page.getStringExtra("title"));
        assertEquals(backend.url() + "/h5/banner?id=5", page.getStringExtra("url"));
    }

    @Test
    public void homeEntriesOpenTheirScreensOrLogin() throws Exception {
        // The main screen is opened signed out, so each entry first sends the user to login with
        // from=MHomeTabFragment.
        MainActivity main = main();
        int[] entries = {R.id.user_account_ll, R.id.recharge_btn, R.id.valuation_query_btn, R.id.vin_query_btn,
                R.id.maitenance_query_ll, R.id.insurance_query_ll, R.id.indanger_query_ll, R.id.limit_move_query_ll,
                R.id.buy_yanbao_ll, R.id.loan_calculator_ll};
        // screens[i] is the screen that entries[i] opens once signed in, so both arrays must keep
        // the same order and length.
        Class<?>[] screens = {VipActivity.class, RechargeCenterActivity.class, ValuationQueryActivity.class, VinQueryActivity.class,
                MaintenanceQueryActivity.class, InsuranceQueryActivityNew.class, BreakRulesQueryActivity.class, LimitMoveActivity.class,
                YanBaoActivity.class, LoanCalculatorActivity.class};
        for (int entry : entries) {
            main.findViewById(entry).performClick();
            Intent next = shadowOf(main).getNextStartedActivity();
            assertEquals(LoginActivity.class.getName(), next.getComponent().getClassName());
            assertEquals("MHomeTabFragment", next.getStringExtra("from"));
        }
        loggedIn("13800000004", "pw4");
        // Every entry was clicked in the signed-out round; moving the clock a second on keeps the
        // next click on each from counting as a quick repeat.
        ShadowSystemClock.advanceBy(Duration.ofSeconds(1));
        for (int i = 0; i < entries.length; i++) {
            main.findViewById(entries[i]).performClick();
            assertEquals(screens[i].getName(), shadowOf(main).getNextStartedActivity().getComponent().getClassName());
        }
    }

    @Test
    public void homeBannersStopTurningWhenTheMainScreenCloses() throws Exception {
        // Built through a controller, so the test can later pause, stop and destroy the same
        // activity.
        ActivityController<MainActivity> screen = Robolectric.buildActivity(MainActivity.class).setup();
        Fragment home = screen.get().getSupportFragmentManager().findFragmentById(R.id.layout_content);
        // The home fragment's private handler is read by reflection; it must hold a message 1000
        // while the screen is open and none once it is destroyed.
        Handler turning = ReflectionHelpers.getField(home, "handler");
        assertTrue(turning.hasMessages(1000));
        screen.pause().stop().destroy();
        assertFalse(turning.hasMessages(1000));
    }

    /** The picture that Glide put into the view (after its cross-fade), or null. */
    private static Bitmap shownBitmap(ImageView view) {
        Drawable shown = view.getDrawable();
        // Glide's cross-fade leaves a TransitionDrawable whose layer 1 is the new picture, layer 0
        // the earlier drawable.
        if (shown instanceof TransitionDrawable) {
            shown = ((TransitionDrawable) shown).getDrawable(1);
        }
        // Any other drawable, or none, counts as no picture yet.
        return shown instanceof GlideBitmapDrawable ? ((GlideBitmapDrawable) shown).getBitmap() : null;
    }

    private static void layout(View view) {
        // The exact 1080×1920 pass gives the RecyclerView a size, so it creates and binds rows.
        view.measure(View.MeasureSpec.makeMeasureSpec(1080, View.MeasureSpec.EXACTLY), View.MeasureSpec.makeMeasureSpec(1920, View.MeasureSpec.EXACTLY));
        view.layout(0, 0, 1080, 1920);
    }
}
