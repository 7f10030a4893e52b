/*
 * Drives the app's insurance report, policy query, violation query and relocation-limit screens
 * through Robolectric against the Backend that AppTest starts, then checks both what the screens
 * show and what the backend stored. Each test logs in its own account with loggedIn, clicks
 * through screens, and opens each started screen with go or start, which record the controller in
 * opened so closeScreens can destroy it afterwards. Helpers find rows by their visible text, fetch
 * WebView addresses over HTTP with page, and seed earlier queries with post. post reads the
 * credentials from MyTabFragment's static fields, and every test here calls it only after
 * loggedIn.
 */
package com.renrivia.guguche_pe;

import android.app.Activity;
import android.app.Dialog;
import android.content.Intent;
import android.os.Looper;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentActivity;
import android.support.design.widget.TabLayout;
import android.support.v7.widget.RecyclerView;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebView;
import android.widget.AdapterView;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.RadioButton;
import android.widget.TextView;

import com.renrivia.guguche_pe.activity.BreakRulesQueryActivity;
import com.renrivia.guguche_pe.activity.InsuranceHistoryActivity;
import com.renrivia.guguche_pe.activity.InsuranceHistoryActivityNew;
import com.renrivia.guguche_pe.activity.InsuranceQueryActivity;
import com.renrivia.guguche_pe.activity.InsuranceQueryActivityNew;
import com.renrivia.guguche_pe.activity.LimitMoveActivity;
import com.renrivia.guguche_pe.activity.MainActivity;
import com.renrivia.guguche_pe.activity.RechargeActivity;
import com.renrivia.guguche_pe.activity.SelectInsuranceCompanyActivity;
import com.renrivia.guguche_pe.activity.WebviewActivity;
import com.renrivia.guguche_pe.fragment.MyTabFragment;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.After;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowSystemClock;
import org.robolectric.shadows.ShadowToast;

import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLEncoder;
import java.nio.charset.StandardCharsets;
import java.time.Duration;
import java.util.ArrayList;
import java.util.List;

import backend.Backend;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

/** Insurance reports, policy queries, violations and relocation limits. */
public class InsuranceTest extends AppTest {
    /**
     * Every report test buys and checks this VIN; the first test types it in lowercase.
     */
    private static final String VIN = "LSVAB4187J2000018";
    /**
     * Kept per test instance, so each test starts with an empty list and closes only the screens
     * it opened.
     */
    private final List<ActivityController<?>> opened = new ArrayList<>();

    /** Screens left alive would still answer the bus in later tests. */
    @After
    public void closeScreens() {
        // Destroys in lifecycle order (pause, stop, destroy), so each screen's own teardown runs.
        for (ActivityController<?> c : opened) {
            c.pause().stop().destroy();
        }
    }

    @Test
    public void insuranceReportIsOrderedPaidWithTheBalanceAndShown() throws Exception {
        JSONObject user = loggedIn("13800000051", "pw1234");
        // loggedIn returns the backend's own account object, so this put changes the balance the
        // backend charges. 100 minus the 30 report price leaves the 70 checked below. The phone's
        // stored balance was copied before this put.
        user.put("balance", "100");
        MainActivity main = main();
        main.findViewById(R.id.insurance_query_ll).performClick();
        InsuranceQueryActivityNew query = go(main);
        query.findViewById(R.id.sample_tv).performClick();
        // The WebView only records the address, so page fetches it over HTTP to check the content.
        assertTrue(page(loaded(go(query))).contains(VIN));
        query.findViewById(R.id.agreement_tv).performClick();
        assertTrue(page(loaded(go(query))).contains("每份报告收费30元"));

        ((EditText) query.findViewById(R.id.vin_et)).setText(VIN.toLowerCase());
        query.findViewById(R.id.query_btn).performClick();
        RechargeActivity pay = go(query);
        // The VIN was typed in lowercase at vin_et, but the payment screen shows it uppercased.
        assertTrue(text(pay, R.id.tv_content).startsWith(VIN));
        payWithBalance(pay, "￥30.00");
        // The query screen finishes once the balance payment succeeds. Before that it has started
        // the history screen that go reads next.
        waitUntil(query::isFinishing);
        assertEquals("70", user.getString("balance"));
        InsuranceHistoryActivityNew history = go(query);
        row(history, 0, VIN).performClick();
        String report = loaded(go(history));
        // The signed password sits between two '&' separators, so it is a middle parameter of the
        // report address.
        assertTrue(report, report.contains("&pwd=" + MyTabFragment.signedPwd + "&"));
        assertTrue(page(report).contains("<th>VIN码</th><td>" + VIN + "</td>"));
    }

    @Test
    public void insuranceReportLeftUnpaidIsPaidFromItsHistory() throws Exception {
        JSONObject user = loggedIn("13800000052", "pw1234");
        user.put("balance", "45");
        // Stores an unpaid order before any screen opens, so the history shows it with nothing
        // paid.
        post("/app/insureReport/order", "vin", VIN, "source", "3");
        MainActivity main = main();
        main.findViewById(R.id.my_info_btn).performClick();
        // Lets the tab's requests finish before the history entry is clicked.
        settle();
        main.findViewById(R.id.insurance_query_history_ll).performClick();
        InsuranceHistoryActivityNew history = go(main);
        // The first call selects tab 2 so its fragment is created and sends its request. settle
        // lets the answer arrive before the tab is checked for emptiness.
        list(history, 2);
        settle();
        assertTrue(rows(list(history, 2)).isEmpty());
        row(history, 0, VIN).performClick();
        RechargeActivity pay = go(history);
        // Content is the VIN, a newline, a space, then the model line the backend gives for this
        // VIN.
        assertEquals(VIN + "\n 大众 帕萨特 2018款 1.4T 自动 280TSI 精英版", text(pay, R.id.tv_content));
        payWithBalance(pay, "￥30.00");
        // Once paid, the report leaves tab 0 and shows in tab 2.
        row(history, 2, VIN).performClick();
        // 45 minus the 30 price leaves 15.
        assertEquals("15", user.getString("balance"));
        waitUntil(() -> ShadowToast.getTextOfLatestToast().contains("保险理赔报告"));
        assertTrue(page(loaded(go(history))).contains("出险次数"));
    }

    @Test
    public void vinAndPaymentAreCheckedBeforeAReportIsBought() throws Exception {
        JSONObject user = loggedIn("13800000053", "pw1234");
        MainActivity main = main();
        main.findViewById(R.id.insurance_query_ll).performClick();
        InsuranceQueryActivityNew query = go(main);
        EditText vin = query.findViewById(R.id.vin_et);
        // Sixteen characters, one short, so the length check refuses it.
        vin.setText("LSVAB4187J200001");
        query.findViewById(R.id.query_btn).performClick();
        assertEquals("请输入17位车架号", ShadowToast.getTextOfLatestToast());
        // Seventeen characters, but the last is an O, so the character check refuses it.
        vin.setText("LSVAB4187J200001O");
        // tap, not performClick, because the previous click was less than two seconds earlier on
        // Robolectric's clock.
        tap(query.findViewById(R.id.query_btn));
        assertEquals("车架号只含数字和字母，且不含I、O、Q", ShadowToast.getTextOfLatestToast());
        settle();
        assertNull(shadowOf(query).getNextStartedActivity());
        // Neither refusal sent an order: no screen was started and no report is stored.
        assertEquals(0, backend.store.list(user.getString("cellphone"), "insureReports").length());

        vin.setText(VIN);
        tap(query.findViewById(R.id.query_btn));
        RechargeActivity pay = go(query);
        payWithBalance(pay, "￥30.00");
        // This account's balance is below the price, so the balance payment ends in this dialog
        // instead of finishing the query.
        assertEquals("您的估估币不足，请充值估估币", text(ShadowDialog.getLatestDialog(), R.id.message_tv));
        pay.findViewById(R.id.alipay_ll).performClick();
        pay.findViewById(R.id.confirm_btn).performClick();
        settle();
        assertFalse(query.isFinishing());
        // The order stays stored but unpaid after switching to Alipay, and the query screen stays
        // open.
        assertEquals(0, backend.store.list(user.getString("cellphone"), "insureReports").getJSONObject(0).getInt("payStatus"));
    }

    @Test
    public void policyIsQueriedWithACompanyPickedByLetterAndTypedOnTheKeyboard() throws Exception {
        loggedIn("13800000054", "pw1234");
        // Opened directly rather than from the main screen, so it is recorded through start.
        InsuranceQueryActivity query = start(InsuranceQueryActivity.class);
        query.findViewById(R.id.query_btn).performClick();
        assertEquals("请选择保险类型", ShadowToast.getTextOfLatestToast());
        ((RadioButton) query.findViewById(R.id.shangyexian_rb)).performClick();
        query.findViewById(R.id.query_btn).performClick();
        assertEquals("请选择保险公司", ShadowToast.getTextOfLatestToast());

        query.findViewById(R.id.insurance_company_ll).performClick();
        SelectInsuranceCompanyActivity pick = go(query);
        View letters = pick.findViewById(R.id.my_letterview);
        // Touches x=1 at y = height × 15.5 / 27, the middle of cell 15 of 27 equal cells on the
        // letter bar. The next line expects that cell to be P.
        letters.dispatchTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_DOWN, 1, letters.getHeight() * 15.5f / 27, 0));
        assertEquals("P", text(pick, R.id.tv_dialog));
        clickRow(pick.findViewById(R.id.listView), "平安产险", R.id.city_ll);
        assertTrue(pick.isFinishing());
        assertEquals("平安产险", text(query, R.id.company_tv));

        query.findViewById(R.id.insurance_num_et).performClick();
        assertEquals(View.VISIBLE, query.findViewById(R.id.lin_keyboard).getVisibility());
        // Each character is clicked as the key with exactly that label on the app's own keyboard.
        for (char key : "PA12345678".toCharArray()) {
            clickText(query.findViewById(R.id.keyboard_view), String.valueOf(key));
        }
        // Deleting the last 8 leaves PA1234567, nine characters, so the ten-character check below
        // refuses it.
        clickText(query.findViewById(R.id.keyboard_view), "删除");
        query.findViewById(R.id.btn_confirm).performClick();
        assertEquals(View.GONE, query.findViewById(R.id.lin_keyboard).getVisibility());
        query.findViewById(R.id.query_btn).performClick();
        assertEquals("保单号不能小于十位", ShadowToast.getTextOfLatestToast());
        ((EditText) query.findViewById(R.id.insurance_num_et)).append("9");
        query.findViewById(R.id.query_btn).performClick();
        assertEquals("请填写身份证号", ShadowToast.getTextOfLatestToast());
        ((EditText) query.findViewById(R.id.idcard_et)).setText("110101199001011234");
        query.findViewById(R.id.query_btn).performClick();
        Activity result = go(query);
        assertEquals("保险信息", text(result, R.id.radioButton1));
        String policy = page(loaded(result));
        assertTrue(policy, policy.contains("平安产险") && policy.contains("PA12345679") && policy.contains("商业险"));
    }

    @Test
    public void companyPickerOfABrokenCompanyListIgnoresTheLetterBar() throws Exception {
        loggedIn("13800000060", "pw1234");
        // Records the backend's own answer first, so restoreRoutes puts it back after this test.
        own("/get/insurecompany");
        // One company carrying only companyName and companyId. The bar still shows P, but touching
        // it picks nothing and the picker stays open.
        backend.route("/get/insurecompany", req -> Backend.ok(new JSONArray().put(new JSONObject()
                .put("companyName", "平安产险").put("companyId", "1003"))));
        InsuranceQueryActivity query = start(InsuranceQueryActivity.class);
        query.findViewById(R.id.insurance_company_ll).performClick();
        SelectInsuranceCompanyActivity pick = go(query);
        View letters = pick.findViewById(R.id.my_letterview);
        letters.dispatchTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_DOWN, 1, letters.getHeight() * 15.5f / 27, 0));
        assertEquals("P", text(pick, R.id.tv_dialog));
        assertFalse(pick.isFinishing());
    }

    @Test
    public void policyQueriesArePagedDeletedAndOpened() throws Exception {
        loggedIn("13800000055", "pw1234");
        // Eleven queries, one more than the 10 rows of the first page.
        for (int i = 0; i < 11; i++) {
            post("/app/postInsurance", "companyId", "1003", "policyNo", "TP2024000" + i, "identifyNo", "110101199001011234",
                    "insuranceType", "2", "comment", "第" + i + "次");
        }
        // Blanks the due date of the seventh stored query. The check below expects the row
        // commented 第6次 to show an empty expiry text.
        backend.store.list(MyTabFragment.cellphone, "insuranceQueries").getJSONObject(6).put("dueday", "");
        InsuranceHistoryActivity history = start(InsuranceHistoryActivity.class);
        Intent open = pagedListWithDeleteMode(history, "insuranceQueries", "/app/showInsuranceList");
        assertEquals("太平洋产险", open.getStringExtra("companyName"));
        assertEquals("", ((TextView) row(history.findViewById(R.id.recyclerView), "第6次").findViewById(R.id.insurance_out_of_date_tv)).getText().toString());
        // pagedListWithDeleteMode only peeked the intent, so go can still take it.
        Activity result = go(history);
        String policy = page(loaded(result));
        assertTrue(policy, policy.contains("TP20240007") && policy.contains("交强险"));
        allDeletedBySelectAll(history, "insuranceQueries");
    }

    @Test
    public void violationIsQueriedForAPlateInAPickedCity() throws Exception {
        loggedIn("13800000056", "pw1234");
        MainActivity main = main();
        main.findViewById(R.id.indanger_query_ll).performClick();
        BreakRulesQueryActivity query = go(main);
        // Opens the grid of plate prefixes.
        tap(query.findViewById(R.id.select_license_ll));
        assertEquals(View.VISIBLE, query.findViewById(R.id.car_head_ll).getVisibility());
        clickRow(query.findViewById(R.id.car_head_gv), "粤", R.id.province_ll);
        assertEquals("粤", text(query, R.id.province_tag_tv));
        ((EditText) query.findViewById(R.id.car_number_et)).setText("b12345");
        pickCity(query, "广东省", "深圳市");
        assertEquals("广东省-深圳市", text(query, R.id.province_tv));
        EditText engine = query.findViewById(R.id.fadongji_num_et), frame = query.findViewById(R.id.chejia_num_et);
        // The hints come from the chosen city's answer, so the test waits for them.
        waitUntil(() -> "请输入发动机号后4位".equals(engine.getHint().toString()));
        assertEquals("请输入车架号后6位", frame.getHint().toString());
        tap(query.findViewById(R.id.query_btn));
        waitUntil(() -> "请输入发动机号后4位".equals(ShadowToast.getTextOfLatestToast()));
        engine.setText("8765");
        frame.setText("000018");
        tap(query.findViewById(R.id.query_btn));
        WebviewActivity result = go(query);
        assertEquals("粤b12345", result.getIntent().getStringExtra("licensePlate"));
        assertTrue(page(loaded(result)).contains("粤B12345违章详情"));
    }

    @Test
    public void violationFormIsCheckedAndFollowsTheCity() throws Exception {
        JSONObject user = loggedIn("13800000057", "pw1234");
        MainActivity main = main();
        main.findViewById(R.id.indanger_query_ll).performClick();
        BreakRulesQueryActivity query = go(main);
        EditText plate = query.findViewById(R.id.car_number_et);
        // Pairs of plate text and expected toast. The first refusal is the missing prefix;
        // clicking 京 after it makes the later checks reach the plate length and then the missing
        // city.
        String[][] checks = {{"", "请选择车牌前缀"}, {"", "请填写车牌号"}, {"A1234", "请填写正确的车牌号"}, {"A12345", "请选择城市"}};
        for (String[] check : checks) {
            plate.setText(check[0]);
            tap(query.findViewById(R.id.query_btn));
            assertEquals(check[1], ShadowToast.getTextOfLatestToast());
            clickRow(query.findViewById(R.id.car_head_gv), "京", R.id.province_ll);
        }
        settle();
        // None of the refused forms stored a violation query.
        assertEquals(0, backend.store.list(user.getString("cellphone"), "endorsements").length());

        // The route throws for the next zone request only, then answers as before.
        answerOnce("/app/zoneapi", req -> {
            throw new IllegalStateException("zone list down");
        });
        tap(query.findViewById(R.id.province_ll));
        waitUntil(() -> "服务器开小差了，请稍后再试".equals(ShadowToast.getTextOfLatestToast()));
        // A failed zone request still hides the spinner.
        assertEquals(View.GONE, query.mProgressBarView.getVisibility());

        // A municipality comes straight back without a city list.
        pickCity(query, "北京市", null);
        assertEquals("北京市", text(query, R.id.province_tv));
        waitUntil(() -> "请输入完整车架号".equals(((EditText) query.findViewById(R.id.chejia_num_et)).getHint().toString()));
        // For this city only the full frame number is asked: the engine row is hidden and six
        // characters are refused.
        assertEquals(View.GONE, query.findViewById(R.id.fadongji_num_ll).getVisibility());
        ((EditText) query.findViewById(R.id.chejia_num_et)).setText("000018");
        tap(query.findViewById(R.id.query_btn));
        waitUntil(() -> "请输入完整车架号".equals(ShadowToast.getTextOfLatestToast()));
    }

    @Test
    public void violationQueriesArePagedDeletedAndOpened() throws Exception {
        loggedIn("13800000058", "pw1234");
        for (int i = 0; i < 11; i++) {
            post("/app/postEndorsements", "licensePlate", "京A1234" + i, "cityid", "11", "engineNumber", "", "vinCode", VIN,
                    "comment", "第" + i + "次");
        }
        MainActivity main = main();
        main.findViewById(R.id.my_info_btn).performClick();
        settle();
        main.findViewById(R.id.indanger_query_history_ll).performClick();
        Activity history = go(main);
        Intent open = pagedListWithDeleteMode(history, "endorsements", "/app/showEndoresmentsList");
        // The row commented 第7次 was posted with plate "京A1234" + 7.
        assertEquals("京A12347", open.getStringExtra("licensePlate"));
        assertTrue(page(loaded(go(history))).contains("京A12347违章详情"));
        allDeletedBySelectAll(history, "endorsements");
    }

    @Test
    public void relocationLimitsAreShownForAPickedCity() throws Exception {
        loggedIn("13800000059", "pw1234");
        MainActivity main = main();
        main.findViewById(R.id.limit_move_query_ll).performClick();
        LimitMoveActivity limits = go(main);
        pickCity(limits, "江苏省", "苏州市");
        assertEquals("苏州市", text(limits, R.id.province_tv));
        waitUntil(() -> text(limits, R.id.limit_move_standard_tv).equals("国五排放标准"));
        assertEquals("苏州市公安局交通管理局", text(limits, R.id.source_tv));
        assertTrue(text(limits, R.id.remark_tv).contains("自2018-01-01起"));

        // An answer without some of its keys still shows what it has, and the spinner ends.
        answerOnce("/app/fetchLimitedInformation", req -> Backend.ok(new JSONObject()
                .put("currentEmission", "国六排放标准").put("publisher", "苏州市交通运输局").put("comment", "")));
        // Picking the same city again sends a new request, which answerOnce answers.
        pickCity(limits, "江苏省", "苏州市");
        waitUntil(() -> text(limits, R.id.limit_move_standard_tv).equals("国六排放标准"));
        assertEquals("苏州市交通运输局", text(limits, R.id.source_tv));
        assertEquals(View.GONE, limits.mProgressBarView.getVisibility());
    }

    // ---- helpers ----

    private <T extends Activity> T start(Class<T> type) {
        // setup takes the screen through create, start and resume; the controller is kept for
        // closeScreens.
        ActivityController<T> c = Robolectric.buildActivity(type).setup();
        opened.add(c);
        return c.get();
    }

    /** Clicks a view past the double-click guard of PerfectClickListener. */
    private static void tap(View v) {
        // Two seconds is enough to pass the guard between any two taps.
        ShadowSystemClock.advanceBy(Duration.ofSeconds(2));
        v.performClick();
    }

    /** Picks a city in SelectCityActivity opened from the screen's province_ll (a municipality comes straight back). */
    private void pickCity(Activity from, String province, String city) throws Exception {
        tap(from.findViewById(R.id.province_ll));
        Activity select = go(from);
        // Clicks the city_ll view inside the province row, not the list item.
        clickRow(select.findViewById(R.id.lv_city), province, R.id.city_ll);
        if (city != null) {
            ListView drawer = select.findViewById(R.id.lv_right_drawer_area);
            // The drawer's adapter is set only once the province's cities arrive.
            waitUntil(() -> drawer.getAdapter() != null);
            // Id 0 makes clickRow use performItemClick on the drawer row itself.
            clickRow(drawer, city, 0);
        }
        // The picker finishes once it has handed back its choice.
        waitUntil(select::isFinishing);
    }

    /**
     * Runs a query history seeded with 11 rows commented 第0次..第10次: the second page is refused
     * once, then loads on scrolling again, delete mode removes 第5次, then the row 第7次 is opened;
     * returns the screen it starts.
     */
    private Intent pagedListWithDeleteMode(Activity history, String stored, String listPath) throws Exception {
        RecyclerView rv = history.findViewById(R.id.recyclerView);
        // The first page shows 10 of the 11 seeded rows.
        waitUntil(() -> rows(rv).size() == 10);
        // Only the next list request, the one for page 2, is refused.
        answerOnce(listPath, req -> Backend.fail(201, "服务器繁忙"));
        for (int scroll : new int[]{100000, -100000, 100000}) {
            // Laid out at 1080 by 400 so the list is taller than its window and scrollBy reaches
            // its end.
            rv.measure(View.MeasureSpec.makeMeasureSpec(1080, View.MeasureSpec.EXACTLY),
                    View.MeasureSpec.makeMeasureSpec(400, View.MeasureSpec.EXACTLY));
            rv.layout(0, 0, 1080, 400);
            rv.scrollBy(0, scroll);
            waitUntil(() -> scroll < 0 || "服务器繁忙".equals(ShadowToast.getTextOfLatestToast()));
        }
        waitUntil(() -> rows(rv).size() == 11);
        // Throws if the list no longer shows 第0次.
        row(rv, "第0次");

        // Delete mode turns the edit label to 取消.
        tap(history.findViewById(R.id.edit_ll));
        assertEquals("取消", text(history, R.id.edit_tv02));
        row(rv, "第5次").performClick();
        assertEquals(View.VISIBLE, history.findViewById(R.id.confirm_delete_btn).getVisibility());
        tap(history.findViewById(R.id.confirm_delete_btn));
        // Leaving delete mode turns the label back to 删除. The row is gone and 10 remain, matching
        // the backend count checked two lines below.
        waitUntil(() -> text(history, R.id.edit_tv02).equals("删除") && !has(rv, "第5次") && rows(rv).size() == 10);
        assertEquals("删除成功", ShadowToast.getTextOfLatestToast());
        assertEquals(10, backend.store.list(MyTabFragment.cellphone, stored).length());

        row(rv, "第7次").performClick();
        // Peeks instead of taking, so the caller's go still opens the screen.
        return shadowOf(history).peekNextStartedActivity();
    }

    /** Select-all in delete mode, a frame later the delete: every listed row goes, those never scrolled to as well. */
    private void allDeletedBySelectAll(Activity history, String stored) throws Exception {
        tap(history.findViewById(R.id.edit_ll));
        // This control selects every listed row; idling runs the posted frame before the delete.
        tap(history.findViewById(R.id.backup_btn_ll));
        shadowOf(Looper.getMainLooper()).idle();
        tap(history.findViewById(R.id.confirm_delete_btn));
        // Checks the backend rather than the list, so rows never scrolled into view count too.
        waitUntil(() -> backend.store.list(MyTabFragment.cellphone, stored).length() == 0);
    }

    private <T extends Activity> T go(Activity from) throws Exception {
        waitUntil(() -> {
            Intent i = shadowOf(from).peekNextStartedActivity();
            // An intent without a component is taken off the queue by getNextStartedActivity. That
            // call returns the intent, so the test is false and waiting goes on: implicit intents
            // are skipped and the first explicit one is opened.
            return i != null && (i.getComponent() != null || shadowOf(from).getNextStartedActivity() == null);
        });
        Intent next = shadowOf(from).getNextStartedActivity();
        @SuppressWarnings("unchecked")
        Class<T> type = (Class<T>) Class.forName(next.getComponent().getClassName());
        // Builds the screen with the started intent, so it sees the same extras.
        ActivityController<T> c = Robolectric.buildActivity(type, next).setup();
        opened.add(c);
        return c.get();
    }

    private static String text(Dialog d, int id) {
        return ((TextView) d.findViewById(id)).getText().toString();
    }

    /** The address the screen's WebView (or its first page's) loaded. */
    private static String loaded(Activity web) {
        // Takes the screen's own costom_webview if it has one. Otherwise it takes the webview of
        // the first fragment, since the loop keeps the first non-null view.
        WebView view = web.findViewById(R.id.costom_webview);
        for (Fragment f : ((FragmentActivity) web).getSupportFragmentManager().getFragments()) {
            view = view != null ? view : (WebView) f.getView().findViewById(R.id.webview);
        }
        // Robolectric's WebView records the last address given to it without fetching it.
        return shadowOf(view).getLastLoadedUrl();
    }

    /** The report list of a tab of the report history, selected. */
    private static RecyclerView list(FragmentActivity a, int tab) {
        ((TabLayout) a.findViewById(R.id.tablayout)).getTabAt(tab).select();
        // Idling lets the ViewPager create the selected tab's fragment.
        shadowOf(Looper.getMainLooper()).idle();
        // FragmentPagerAdapter tags its fragments "android:switcher:" plus the pager id and the
        // position, so a tab is found by its index.
        Fragment f = a.getSupportFragmentManager().findFragmentByTag("android:switcher:" + R.id.viewpager + ":" + tab);
        return f.getView().findViewById(R.id.recyclerView);
    }

    /** The row of a report-history tab showing the text, once it has arrived. */
    private static View row(FragmentActivity a, int tab, String text) throws Exception {
        // The rows arrive with the tab's request, so the test waits; the list is looked up again
        // each time.
        waitUntil(() -> has(list(a, tab), text));
        return row(list(a, tab), text);
    }

    private static List<View> rows(RecyclerView rv) {
        // A 19200-pixel-tall window binds rows far below the first screen, so they count as
        // children too.
        rv.measure(View.MeasureSpec.makeMeasureSpec(1080, View.MeasureSpec.EXACTLY),
                View.MeasureSpec.makeMeasureSpec(19200, View.MeasureSpec.EXACTLY));
        rv.layout(0, 0, 1080, 19200);
        List<View> rows = new ArrayList<>();
        for (int i = 0; i < rv.getChildCount(); i++) {
            // Children that are not ViewGroups are not counted as rows.
            if (rv.getChildAt(i) instanceof ViewGroup) {
                rows.add(rv.getChildAt(i));
            }
        }
        return rows;
    }

    private static boolean has(RecyclerView rv, String text) {
        for (View row : rows(rv)) {
            if (has(row, text)) {
                return true;
            }
        }
        return false;
    }

    private static View row(RecyclerView rv, String text) {
        for (View row : rows(rv)) {
            if (has(row, text)) {
                return row;
            }
        }
        // Fails the test rather than returning null, so a missing row stops the test at the
        // lookup.
        throw new AssertionError("no row shows " + text);
    }

    /** Clicks the list row showing the text: the view with the id in it, or the row itself. */
    private static void clickRow(AdapterView<?> list, String text, int id) {
        for (int i = 0; i < list.getAdapter().getCount(); i++) {
            // A null convertView makes the adapter build a fresh row for each position, even one
            // not on screen.
            View row = list.getAdapter().getView(i, null, list);
            if (has(row, text)) {
                if (id == 0) {
                    // The position is passed both as the position and as the id.
                    list.performItemClick(row, i, i);
                } else {
                    // Clicks the inner view, so the listener the adapter set on it runs.
                    row.findViewById(id).performClick();
                }
                return;
            }
        }
        fail("no row shows " + text);
    }

    private static void clickText(View keys, String text) {
        // Matches the whole label exactly. The search goes on after a hit, so every view with that
        // label is clicked.
        if (keys instanceof TextView && ((TextView) keys).getText().toString().equals(text)) {
            keys.performClick();
        }
        for (int i = 0; keys instanceof ViewGroup && i < ((ViewGroup) keys).getChildCount(); i++) {
            clickText(((ViewGroup) keys).getChildAt(i), text);
        }
    }

    private static boolean has(View v, String text) {
        // Matches any part of the text, so "第1次" also matches "第10次".
        if (v instanceof TextView && ((TextView) v).getText().toString().contains(text)) {
            return true;
        }
        for (int i = 0; v instanceof ViewGroup && i < ((ViewGroup) v).getChildCount(); i++) {
            if (has(((ViewGroup) v).getChildAt(i), text)) {
                return true;
            }
        }
        return false;
    }

    /** A page of the stand-in, as the WebView would fetch it. */
    private static String page(String url) throws Exception {
        return page((HttpURLConnection) new URL(url).openConnection());
    }

    /** Posts to the stand-in as the logged-in user, to store what earlier queries would have. */
    private static JSONObject post(String path, String... params) throws Exception {
        // The credentials go in unencoded; each value in params is URL-encoded.
        StringBuilder body = new StringBuilder("cellphone=" + MyTabFragment.cellphone + "&pwd=" + MyTabFragment.signedPwd
                + "&customcode=" + MyTabFragment.customkey);
        // params must alternate name and value; an odd count throws at params[i + 1].
        for (int i = 0; i < params.length; i += 2) {
            body.append('&').append(params[i]).append('=').append(URLEncoder.encode(params[i + 1], "UTF-8"));
        }
        HttpURLConnection c = (HttpURLConnection) new URL(backend.url() + path).openConnection();
        // setDoOutput turns the request into a POST carrying the body.
        c.setDoOutput(true);
        c.getOutputStream().write(body.toString().getBytes(StandardCharsets.UTF_8));
        return new JSONObject(page(c));
    }

    private static String page(HttpURLConnection c) throws Exception {
        // The try closes the stream, and the body is decoded as UTF-8.
        try (InputStream in = c.getInputStream()) {
            return new String(in.readAllBytes(), StandardCharsets.UTF_8);
        }
    }
}
