/*
 * Robolectric tests that drive the warranty purchase and order screens, the feedback and about
 * screens, the report web page and the network-state service against the inherited `backend`,
 * whose `store` the tests seed and read back. Helpers at the top reach a screen by clicking from
 * `MainActivity` and following the started intent. They also fill the purchase form, place orders
 * directly over HTTP with OkHttp, and lay out RecyclerViews so rows exist to be found by order
 * number. Most tests log in first because orders, reports and feedback are kept per cellphone in
 * the store. Replies that come back asynchronously are awaited with `waitUntil` before asserting.
 */
package com.renrivia.guguche_pe;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.os.Environment;
import android.support.v4.app.Fragment;
import android.support.v4.view.ViewPager;
import android.support.v7.widget.RecyclerView;
import android.support.v7.widget.Toolbar;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebView;
import android.widget.EditText;
import android.widget.GridView;
import android.widget.ListView;
import android.widget.RadioButton;
import android.widget.TextView;

import com.renrivia.guguche_pe.activity.AboutUsActivity;
import com.renrivia.guguche_pe.activity.BuyYanbaoActivity;
import com.renrivia.guguche_pe.activity.FeedBackActivity;
import com.renrivia.guguche_pe.activity.MainActivity;
import com.renrivia.guguche_pe.activity.RechargeActivity;
import com.renrivia.guguche_pe.activity.ScopeCoverActivity;
import com.renrivia.guguche_pe.activity.UserAgreementActivity;
import com.renrivia.guguche_pe.activity.WebviewActivity;
import com.renrivia.guguche_pe.activity.YanBaoActivity;
import com.renrivia.guguche_pe.activity.YanBaoOrderActivity;
import com.renrivia.guguche_pe.activity.YanbaoContractActivity;
import com.renrivia.guguche_pe.base.AppConfig;
import com.renrivia.guguche_pe.fragment.BaseFragment;
import com.renrivia.guguche_pe.fragment.MyTabFragment;
import com.renrivia.guguche_pe.service.BroadcastActions;
import com.renrivia.guguche_pe.service.MainService;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.util.ReflectionHelpers;

import java.io.File;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.TimeUnit;

import okhttp3.FormBody;
import okhttp3.MediaType;
import okhttp3.MultipartBody;
import okhttp3.OkHttpClient;
import okhttp3.Request;
import okhttp3.RequestBody;

import backend.Backend;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** Extended warranty (YanBao), feedback, about us, the web page screen and the network state. */
public class WarrantyTest extends AppTest {
    /**
     * Used for every order `placeOrders` creates and for the report record; `filledForm` takes its
     * VIN as an argument so a test can submit a different one.
     */
    private static final String VIN = "LSVAU2180N2183294";

    /**
     * Removes the next started intent from the shadow's queue and gives its target class name, so
     * each call consumes one intent and calls must follow the clicks in order; with nothing
     * started, `getComponent` is called on null and throws.
     */
    private static String started(Activity from) {
        return shadowOf(from).getNextStartedActivity().getComponent().getClassName();
    }

    /**
     * The view must be an `EditText`, or the cast throws.
     */
    private static void type(Activity a, int id, String text) {
        ((EditText) a.findViewById(id)).setText(text);
    }

    /** Clicks a view a second after the last click, as PerfectClickListener lets through. */
    private static void click(Activity a, int id) {
        // Advancing the clock before the click, rather than after it, means two `click` calls in a
        // row are both a second apart.
        ShadowLooper.idleMainLooper(1, TimeUnit.SECONDS);
        a.findViewById(id).performClick();
    }

    /** The My tab's entry with the given id, clicked, and the screen it opens. */
    private static <T extends Activity> T fromMyTab(int id) throws Exception {
        MainActivity main = main();
        main.findViewById(R.id.my_info_btn).performClick();
        // Lets the main-thread work queued by the tab click run before the entry inside that tab
        // is looked up and clicked.
        ShadowLooper.idleMainLooper();
        main.findViewById(id).performClick();
        return follow(main);
    }

    private static YanBaoActivity yanBao() throws Exception {
        MainActivity main = main();
        main.findViewById(R.id.buy_yanbao_ll).performClick();
        return follow(main);
    }

    /** The purchase form filled in, with a licence photo picked through the image picker. */
    private static BuyYanbaoActivity filledForm(String vin) throws Exception {
        // A small file in the app's external pictures directory, for the image picker opened below
        // to offer; `mkdirs` is needed because the directory may not exist yet.
        File photo = new File(RuntimeEnvironment.getApplication().getExternalFilesDir(Environment.DIRECTORY_PICTURES), "license.jpg");
        photo.getParentFile().mkdirs();
        Files.write(photo.toPath(), new byte[]{(byte) 0xFF, (byte) 0xD8, 1, 2, 3});
        YanBaoActivity yanBao = yanBao();
        yanBao.findViewById(R.id.buy_yanbao_btn).performClick();
        BuyYanbaoActivity buy = follow(yanBao);
        // The grid is filled from the backend's reply; waiting for three entries makes sure that
        // reply has arrived before the fields and radio buttons are set.
        waitUntil(() -> ((GridView) buy.findViewById(R.id.gridview)).getAdapter().getCount() == 3);
        type(buy, R.id.name_et, "张三");
        ((RadioButton) buy.findViewById(R.id.radioButton_boy)).setChecked(true);
        type(buy, R.id.phone_et, "13800000002");
        type(buy, R.id.email_et, "zs@example.com");
        type(buy, R.id.idcard_et, "110105800101123");
        type(buy, R.id.car_card_et, "京A12345");
        type(buy, R.id.vin_et, vin);
        type(buy, R.id.miles_et, "32000");
        ((RadioButton) buy.findViewById(R.id.radioButton_personal)).setChecked(true);
        // Runs queued work so the typed values settle before the photo is picked.
        settle();
        buy.findViewById(R.id.upload_img_ll).performClick();
        Intent pick = shadowOf(buy).getNextStartedActivity();
        // The picker is opened from the captured intent. Its root content view must be a
        // `ListView`, whose first row is clicked.
        Activity picker = open(pick);
        ((ListView) ((ViewGroup) picker.findViewById(android.R.id.content)).getChildAt(0)).performItemClick(null, 0, 0);
        // Delivers the picker's result code and data back to the form the way a returning activity
        // would, which is what makes the licence image appear.
        shadowOf(buy).receiveResult(pick, shadowOf(picker).getResultCode(), shadowOf(picker).getResultIntent());
        return buy;
    }

    /**
     * Returns the `result` field of the JSON reply; a body that is not JSON or lacks `result`
     * throws, so a refused call fails the test here.
     */
    private static String post(OkHttpClient http, String path, RequestBody body) throws Exception {
        Request request = new Request.Builder().url(backend.url() + path).post(body).build();
        return new JSONObject(http.newCall(request).execute().body().string()).getString("result");
    }

    /** Warranty orders of the logged-in user placed on the stand-in as BuyYanbaoActivity does; paid ones paid by get/buy. */
    private static List<String> placeOrders(int count, boolean paid) throws Exception {
        OkHttpClient http = new OkHttpClient();
        // One licence upload serves every order; its `result` is sent as `drivingLicenseImg` in
        // each order below.
        String pic = post(http, "/app/pic/uploading", new MultipartBody.Builder().setType(MultipartBody.FORM)
                .addFormDataPart("file", "l.jpg", RequestBody.create(MediaType.parse("image/jpeg"), new byte[]{1})).build());
        // The balance is set before any order so the `/app/get/buy` payments below have funds to
        // draw on.
        backend.store.accounts.get(MyTabFragment.cellphone).put("balance", "100000");
        List<String> numbers = new ArrayList<>();
        for (int i = 0; i < count; i++) {
            // A fresh builder each pass. Within a pass the buy request reuses it, so that request
            // carries the login and order fields plus `pid` and `payWay`.
            FormBody.Builder form = new FormBody.Builder().add("cellphone", MyTabFragment.cellphone)
                    .add("customcode", MyTabFragment.customkey).add("pwd", MyTabFragment.signedPwd);
            String id = post(http, "/app/get/order", form.add("funId", "2").add("name", "李四").add("phone", "13900000000")
                    .add("idcard", "110105800101123").add("carno", "京B1").add("mileage", "1000").add("vin", VIN)
                    .add("drivingLicenseImg", pic).build());
            // The store is read right after ordering, so the order number is taken whether or not
            // the order is paid.
            JSONObject order = backend.store.order(MyTabFragment.cellphone, id);
            if (paid) {
                post(http, "/app/get/buy", form.add("pid", id).add("payWay", "0").build());
            }
            // Order numbers (`outTradeOrder`), not ids, are returned because list rows show the
            // number, which is what `row` matches.
            numbers.add(order.getString("outTradeOrder"));
        }
        return numbers;
    }

    /** Lays the list out in the given height and returns its order rows. */
    private static List<View> rows(RecyclerView list, int height) {
        // Measuring and laying out at a fixed 1080 width makes the RecyclerView bind children
        // without a window. A height of 20000 lays out every loaded row, while a small height lays
        // out only the first few.
        list.measure(View.MeasureSpec.makeMeasureSpec(1080, View.MeasureSpec.EXACTLY),
                View.MeasureSpec.makeMeasureSpec(height, View.MeasureSpec.EXACTLY));
        list.layout(0, 0, 1080, height);
        List<View> rows = new ArrayList<>();
        for (int i = 0; i < list.getChildCount(); i++) {
            // Children without an `order_num_tv` view are left out, so only order rows are
            // counted.
            if (list.getChildAt(i).findViewById(R.id.order_num_tv) != null) {
                rows.add(list.getChildAt(i));
            }
        }
        return rows;
    }

    /** The list's row that shows the order number. */
    private static View row(RecyclerView list, String orderNo) {
        // A missing row throws `AssertionError`, so calling `row` alone asserts that an order is
        // listed.
        for (View row : rows(list, 20000)) {
            if (((TextView) row.findViewById(R.id.order_num_tv)).getText().toString().equals(orderNo)) {
                return row;
            }
        }
        throw new AssertionError("no row for " + orderNo);
    }

    @Test
    public void yanBaoMenuOpensItsFourScreens() throws Exception {
        loggedIn("13800000001", "pwd123");
        YanBaoActivity yanBao = yanBao();
        // Each click is checked with `started` right away, which pops its intent so the next
        // assertion sees only the next click's screen.
        yanBao.findViewById(R.id.buy_yanbao_btn).performClick();
        assertEquals(BuyYanbaoActivity.class.getName(), started(yanBao));
        yanBao.findViewById(R.id.contract_inquiry_btn).performClick();
        assertEquals(YanbaoContractActivity.class.getName(), started(yanBao));
        yanBao.findViewById(R.id.scope_cover_btn).performClick();
        assertEquals(ScopeCoverActivity.class.getName(), started(yanBao));
        yanBao.findViewById(R.id.service_term_btn).performClick();
        // The terms screen is followed rather than only named, so its title and text can be
        // checked.
        UserAgreementActivity terms = follow(yanBao);
        assertEquals("服务条款", text(terms, R.id.toolbar_title_tv));
        assertEquals(terms.getString(R.string.yanbao_agreement), text(terms, R.id.textview));
    }

    @Test
    public void buyingWarrantyUploadsLicenceOrdersAndOpensPayment() throws Exception {
        loggedIn("13800000002", "pwd123");
        // Fills the form with `VIN`.
        BuyYanbaoActivity buy = filledForm(VIN);
        // The brand field is filled asynchronously after the VIN is entered, so the test waits for
        // it to become non-empty.
        waitUntil(() -> text(buy, R.id.car_brand_et).length() > 0);
        assertEquals(View.VISIBLE, buy.findViewById(R.id.driving_license_img).getVisibility());

        // `click` is used so a full second has passed since the last click on this screen.
        click(buy, R.id.buy_now_ll);
        // The order is placed over the network before the payment screen starts, so the test waits
        // for that start.
        waitUntil(() -> shadowOf(buy).peekNextStartedActivity() != null);
        RechargeActivity pay = follow(buy);
        JSONArray orders = backend.store.list("13800000002", "ybOrders");
        assertEquals(1, orders.length());
        JSONObject order = orders.getJSONObject(0);
        assertEquals("1", order.getString("funId"));
        // The stored order carries the brand the screen showed, which ties the looked-up brand to
        // the submitted order.
        assertEquals(text(buy, R.id.car_brand_et), order.getString("brand"));
        // The stored image name starts with the picked file's name, `license.jpg`.
        assertTrue(order.getString("drivingLicenseImg").startsWith("license"));
        // The payment screen is handed the new order's id as `pid`.
        assertEquals(order.getString("id"), pay.getIntent().getStringExtra("pid"));
        assertEquals("1年/2万公里", text(pay, R.id.tv_content));
    }

    @Test
    public void purchaseFormCatchesMissingFieldsAndShowsRefusals() throws Exception {
        loggedIn("13800000003", "pwd123");
        YanBaoActivity yanBao = yanBao();
        yanBao.findViewById(R.id.buy_yanbao_btn).performClick();
        // Registered before the activity is created, so the empty form's package request gets an
        // empty list.
        answerOnce("/ybTaocan", req -> Backend.ok(new JSONArray()));
        BuyYanbaoActivity empty = follow(yanBao);
        settle();
        click(empty, R.id.buy_now_ll);
        // With every field blank, the name is the first thing refused.
        assertEquals("请填写真实姓名", ShadowToast.getTextOfLatestToast());

        // This VIN differs from `VIN` in one character and is expected to be refused by the
        // backend.
        BuyYanbaoActivity buy = filledForm("LSVAU2180O2183294");
        // A 13-digit id card is refused here, while the 15-digit one from `filledForm` passes the
        // check.
        type(buy, R.id.idcard_et, "1101058001011");
        click(buy, R.id.buy_now_ll);
        assertEquals("请填写正确的身份证号", ShadowToast.getTextOfLatestToast());
        type(buy, R.id.idcard_et, "110105800101123");
        click(buy, R.id.buy_now_ll);
        // The VIN refusal arrives asynchronously. Afterwards the brand stays empty, nothing is
        // started and no order is stored.
        waitUntil(() -> "请填写正确的车辆识别代码".equals(ShadowToast.getTextOfLatestToast()));
        assertEquals("", text(buy, R.id.car_brand_et));
        assertNull(shadowOf(buy).getNextStartedActivity());
        assertEquals(0, backend.store.list("13800000003", "ybOrders").length());
    }

    @Test
    public void orderTabsListOrdersAndOpenContractOrPayment() throws Exception {
        loggedIn("13800000004", "pwd123");
        // One unpaid and one paid order are placed, so the all-orders tab should show two rows.
        String unpaid = placeOrders(1, false).get(0);
        String paid = placeOrders(1, true).get(0);
        YanBaoOrderActivity orders = fromMyTab(R.id.yanbao_ll);
        ViewPager pager = (ViewPager) orders.findViewById(R.id.viewpager);
        // The first fragment in the manager is taken as the all-orders tab.
        RecyclerView all = (RecyclerView) orders.getSupportFragmentManager().getFragments().get(0).getView().findViewById(R.id.recyclerView);
        waitUntil(() -> rows(all, 20000).size() == 2);

        row(all, paid).performClick();
        Intent contract = shadowOf(orders).getNextStartedActivity();
        assertEquals(WebviewActivity.class.getName(), contract.getComponent().getClassName());
        // The contract address is `APP_HTTP_CONTRACTINFO` followed by the order number.
        assertEquals(AppConfig.APP_HTTP_CONTRACTINFO + paid, contract.getStringExtra("url"));

        row(all, unpaid).performClick();
        // An unpaid row starts payment only after a network reply, so the test waits for the
        // start.
        waitUntil(() -> shadowOf(orders).peekNextStartedActivity() != null);
        Intent pay = shadowOf(orders).getNextStartedActivity();
        assertEquals(RechargeActivity.class.getName(), pay.getComponent().getClassName());
        assertEquals("4", pay.getStringExtra("functionid"));
        assertEquals("2年/4万公里", pay.getStringExtra("productName"));

        pager.setCurrentItem(2);
        settle();
        // `FragmentPagerAdapter` tags its fragments `android:switcher:<pager id>:<position>`, so
        // position 2 is looked up by that tag.
        Fragment unpaidTab = orders.getSupportFragmentManager().findFragmentByTag("android:switcher:" + R.id.viewpager + ":2");
        RecyclerView list = (RecyclerView) unpaidTab.getView().findViewById(R.id.recyclerView);
        waitUntil(() -> rows(list, 20000).size() == 1);
        // Exactly one row, and it is the unpaid order, so the paid one is filtered out of this
        // tab.
        row(list, unpaid);
    }

    @Test
    public void orderListAnsweredWithAnErrorStopsRefreshing() throws Exception {
        loggedIn("13800000009", "pwd123");
        // The current route is kept and put back in `finally`, so the failing handler does not
        // reach later tests even if an assertion fails.
        Backend.Route list = own("/app/get/list");
        backend.route("/app/get/list", req -> Backend.fail(500, "服务器繁忙"));
        try {
            YanBaoOrderActivity orders = fromMyTab(R.id.yanbao_ll);
            RecyclerView all = (RecyclerView) orders.getSupportFragmentManager().getFragments().get(0).getView().findViewById(R.id.recyclerView);
            waitUntil(() -> "服务器繁忙".equals(ShadowToast.getTextOfLatestToast()));
            settle();
            // Reads the list's private `refreshing` field, which must be false once the error
            // reply has been handled.
            assertFalse(ReflectionHelpers.<Boolean>getField(all, "refreshing"));
        } finally {
            backend.route("/app/get/list", list);
        }
    }

    @Test
    public void contractListPagesAndOpensContract() throws Exception {
        loggedIn("13800000005", "pwd123");
        // The unpaid order must not appear in the contract list, which should hold only the twelve
        // paid ones.
        placeOrders(1, false);
        List<String> paid = placeOrders(12, true);
        YanBaoActivity yanBao = yanBao();
        yanBao.findViewById(R.id.contract_inquiry_btn).performClick();
        YanbaoContractActivity contracts = follow(yanBao);
        RecyclerView list = (RecyclerView) contracts.findViewById(R.id.recyclerview);
        // The first page stops at ten rows.
        waitUntil(() -> rows(list, 20000).size() == 10);
        // A 600-pixel layout leaves rows below the visible area, so the large `scrollBy` reaches
        // the end and asks for the next page.
        rows(list, 600);
        list.scrollBy(0, 100000);
        waitUntil(() -> rows(list, 20000).size() == 12);
        // Both the oldest and the newest paid orders are present after paging.
        row(list, paid.get(0));
        row(list, paid.get(11)).performClick();
        WebviewActivity page = follow(contracts);
        assertEquals("合同", text(page, R.id.toolbar_title_tv));
        WebView web = (WebView) page.findViewById(R.id.costom_webview);
        assertEquals(AppConfig.APP_HTTP_CONTRACTINFO + paid.get(11), shadowOf(web).getLastLoadedUrl());
        // Unlike the report page, the contract page has no share item.
        assertNull(((Toolbar) page.findViewById(R.id.toolbar)).getMenu().findItem(R.id.share));
    }

    @Test
    public void contractListEndsAFailedLoadMoreAndAsksForThatPageAgain() throws Exception {
        loggedIn("13800000008", "pwd123");
        // Eleven paid orders give a first page of ten rows and one more row after it.
        placeOrders(11, true);
        List<String> pages = pageTwoFailsTwice("/app/get/contractlist", "creatime");
        // Built directly instead of through the warranty menu.
        YanbaoContractActivity contracts = Robolectric.buildActivity(YanbaoContractActivity.class).setup().get();
        RecyclerView list = (RecyclerView) contracts.findViewById(R.id.recyclerview);
        waitUntil(() -> rows(list, 20000).size() == 10);
        loadMoreThrice(list, pages);
        // The eleventh row appearing shows the remaining order was loaded after `loadMoreThrice`.
        waitUntil(() -> rows(list, 20000).size() == 11);
    }

    @Test
    public void feedbackIsSentWithPhoneAndMemberId() throws Exception {
        // `loggedIn` returns the user record whose `id` must come back as the feedback's
        // `memberid`.
        JSONObject user = loggedIn("13800000006", "pwd123");
        FeedBackActivity feedback = fromMyTab(R.id.feedback_ll);
        click(feedback, R.id.commit_btn);
        // An empty submission is refused locally, before anything is sent.
        assertEquals("请输入您的问题或建议", ShadowToast.getTextOfLatestToast());
        type(feedback, R.id.feedback_context_edit, "希望增加更多延保套餐");
        click(feedback, R.id.commit_btn);
        // The screen finishes only after a successful send, so `isFinishing` marks completion.
        waitUntil(feedback::isFinishing);
        JSONArray saved = backend.store.list("13800000006", "feedback");
        assertEquals(1, saved.length());
        assertEquals("希望增加更多延保套餐", saved.getJSONObject(0).getString("suggestion"));
        assertEquals(user.getString("id"), saved.getJSONObject(0).getString("memberid"));
    }

    @Test
    public void aboutUsShowsIntroductionAndOffersTheHotline() throws Exception {
        // No login is needed for this screen.
        AboutUsActivity about = fromMyTab(R.id.about_us_ll);
        assertEquals("v1.0", text(about, R.id.app_version_tv));
        about.findViewById(R.id.aap_introduce_rl).performClick();
        UserAgreementActivity intro = follow(about);
        assertEquals("估车车商版介绍", text(intro, R.id.toolbar_title_tv));
        assertEquals(intro.getString(R.string.app_introduce), text(intro, R.id.textview));
        assertEquals(View.VISIBLE, intro.findViewById(R.id.app_icon).getVisibility());

        about.findViewById(R.id.contact_us_rl).performClick();
        // The hotline asks for confirmation in a dialog; only its positive button starts the call.
        ShadowDialog.getLatestDialog().findViewById(R.id.positive_btn).performClick();
        Intent call = shadowOf(about).getNextStartedActivity();
        assertEquals(Intent.ACTION_CALL, call.getAction());
        assertEquals("tel:4001234567", call.getDataString());
    }

    @Test
    public void reportPageSharesItsLinkAndHandsOnDownloads() throws Exception {
        loggedIn("13800000007", "pwd123");
        // A report record with id `9001` in the user's `vinreports` list lets the share action
        // find it.
        backend.store.list("13800000007", "vinreports").put(new JSONObject()
                .put("id", "9001").put("payStatus", 1).put("status", 2).put("vin", VIN).put("salesdesc", "测试车型"));
        Intent intent = new Intent(RuntimeEnvironment.getApplication(), WebviewActivity.class)
                .putExtra("title", "维保报告").putExtra("id", "9001").putExtra("salesdesc", "测试车型")
                .putExtra("url", AppConfig.APP_HTTP_POST_H5GET_REPORT + "?id=9001");
        WebviewActivity page = open(intent);
        WebView web = (WebView) page.findViewById(R.id.costom_webview);
        assertEquals(AppConfig.APP_HTTP_POST_H5GET_REPORT + "?id=9001", shadowOf(web).getLastLoadedUrl());

        shadowOf(page).clickMenuItem(R.id.share);
        waitUntil(() -> shadowOf(page).peekNextStartedActivity() != null);
        // The started intent is a chooser, and `Intent.createChooser` puts the real share intent
        // in `EXTRA_INTENT`.
        Intent share = shadowOf(page).getNextStartedActivity().getParcelableExtra(Intent.EXTRA_INTENT);
        // The subject is the `salesdesc` extra followed by the page title.
        assertEquals("测试车型维保报告详情", share.getStringExtra(Intent.EXTRA_SUBJECT));
        assertTrue(share.getStringExtra(Intent.EXTRA_TEXT).endsWith(backend.url() + "/share/report?functionid=2&id=9001"));

        // Downloads are handed to another app as an `ACTION_VIEW` of the download address.
        shadowOf(web).getDownloadListener().onDownloadStart(backend.url() + "/a.apk", "", "", "application/octet-stream", 1);
        Intent download = shadowOf(page).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, download.getAction());
        assertEquals(backend.url() + "/a.apk", download.getDataString());

        // The same intent is reused with an id that has no record, so sharing ends in a toast
        // instead of a chooser.
        intent.putExtra("id", "404");
        WebviewActivity missing = open(intent);
        shadowOf(missing).clickMenuItem(R.id.share);
        waitUntil(() -> "报告不存在".equals(ShadowToast.getTextOfLatestToast()));
    }

    @Test
    public void connectivityChangesAreRebroadcastAndToasted() throws Exception {
        MainActivity main = main();
        MainService service = Robolectric.buildService(MainService.class).create().get();
        Context app = RuntimeEnvironment.getApplication();
        ConnectivityManager cm = (ConnectivityManager) app.getSystemService(Context.CONNECTIVITY_SERVICE);
        // With the default active network, the first broadcast shows no toast.
        app.sendBroadcast(new Intent(ConnectivityManager.CONNECTIVITY_ACTION));
        ShadowLooper.idleMainLooper();
        assertEquals(0, ShadowToast.shownToastCount());

        shadowOf(cm).setActiveNetworkInfo(null);
        app.sendBroadcast(new Intent(ConnectivityManager.CONNECTIVITY_ACTION));
        // A second broadcast for the same lost network must not be rebroadcast again: exactly one
        // disconnect action is expected in total.
        app.sendBroadcast(new Intent(ConnectivityManager.CONNECTIVITY_ACTION));
        ShadowLooper.idleMainLooper();
        List<String> actions = new ArrayList<>();
        for (Intent sent : shadowOf(RuntimeEnvironment.getApplication()).getBroadcastIntents()) {
            actions.add(sent.getAction());
        }
        // Exactly one connected action comes from the first broadcast, and exactly one disconnect
        // action from the two later ones.
        assertEquals(1, actions.stream().filter(BroadcastActions.AT_NET_CONNECTED::equals).count());
        assertEquals(1, actions.stream().filter(BroadcastActions.AT_NET_DISSCONNECT::equals).count());
        long fragments = main.getSupportFragmentManager().getFragments().stream().filter(f -> f instanceof BaseFragment).count();
        assertTrue(fragments > 0);
        // One toast for each `BaseFragment` plus one more, all caused by the lost network, since
        // the first broadcast showed none.
        assertEquals(1 + fragments, ShadowToast.shownToastCount());
        assertEquals("当前网络不可用，请连接网络", ShadowToast.getTextOfLatestToast());
        service.onDestroy();
    }
}
