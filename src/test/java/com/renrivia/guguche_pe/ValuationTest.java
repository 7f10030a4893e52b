/*
 * Drives the valuation screens from end to end against the backend: the vehicle and area pickers,
 * quick valuation with its two result pages and its history, precise pricing paid by voucher or by
 * balance, the history list's paging and refresh, failing backend answers, and the loan
 * calculator. The helpers chain into flows: valuation opens the query screen from main,
 * pickVehicle and area fill its choices, filled adds the month and the mileage, and pages reads
 * the two result pages' addresses. Pages and direct posts go through one OkHttp client. Most
 * clicks go through click, which first lets a second of looper time pass.
 */
package com.renrivia.guguche_pe;

import android.Manifest;
import android.app.Activity;
import android.app.AlertDialog;
import android.app.DatePickerDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Looper;
import android.support.v4.app.Fragment;
import android.support.v4.view.ViewPager;
import android.support.v7.widget.RecyclerView;
import android.view.MotionEvent;
import android.view.View;
import android.webkit.WebView;
import android.widget.EditText;
import android.widget.GridView;
import android.widget.ListView;
import android.widget.TextView;

import com.renrivia.guguche_pe.activity.LoanCalculatorActivity;
import com.renrivia.guguche_pe.activity.MainActivity;
import com.renrivia.guguche_pe.activity.PrecisePriceActivity;
import com.renrivia.guguche_pe.activity.RechargeActivity;
import com.renrivia.guguche_pe.activity.RechargeVinQueryActivity;
import com.renrivia.guguche_pe.activity.ResultDetailtH5Activity;
import com.renrivia.guguche_pe.activity.SelectCityActivity;
import com.renrivia.guguche_pe.activity.SelectVehicleActivity;
import com.renrivia.guguche_pe.activity.UserAgreementActivity;
import com.renrivia.guguche_pe.activity.ValuationHistoryActivity;
import com.renrivia.guguche_pe.activity.ValuationQueryActivity;
import com.renrivia.guguche_pe.bean.Brand;
import com.renrivia.guguche_pe.bean.City;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Test;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowLog;
import org.robolectric.shadows.ShadowToast;

import java.time.Duration;
import java.util.ArrayList;
import java.util.List;

import backend.Backend;
import backend.Store;
import okhttp3.FormBody;
import okhttp3.OkHttpClient;
import okhttp3.Request;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** Quick valuation, precise pricing, the valuation history and the loan calculator. */
public class ValuationTest extends AppTest {
    /**
     * One client for every fetch and direct post; it reaches the same backend address the app
     * uses.
     */
    private static final OkHttpClient HTTP = new OkHttpClient();

    /** Fetches a page as the app's WebView does (the WebView stand-in only records the address). */
    private static String fetch(String url) throws Exception {
        // The body is read whole as a string; a failed connection throws out of the test.
        return HTTP.newCall(new Request.Builder().url(url).build()).execute().body().string();
    }

    /** A layout pass at the given height, so lists bind their rows. */
    private static void layout(View v, int height) {
        // Width is fixed at 1080 and height is the caller's; a short height such as 20 shows only
        // a row or two, which slide relies on.
        v.measure(View.MeasureSpec.makeMeasureSpec(1080, View.MeasureSpec.EXACTLY),
                View.MeasureSpec.makeMeasureSpec(height, View.MeasureSpec.EXACTLY));
        v.layout(0, 0, 1080, height);
    }

    /** Clicks a view a second after the last click, as a person would (the app drops quick repeats). */
    private static void click(View v) {
        // idleFor moves the looper clock a second on and runs what came due, so successive clicks
        // are at least a second apart.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
        v.performClick();
    }

    private static void click(Activity a, int id) {
        // Pending work runs first, so the view looked up matches the screen's current state.
        shadowOf(Looper.getMainLooper()).idle();
        click(a.findViewById(id));
    }

    private static <T extends Activity> T next(Activity from) throws Exception {
        // The started activity is handed to follow only once one exists.
        waitUntil(() -> shadowOf(from).peekNextStartedActivity() != null);
        return follow(from);
    }

    private static String text(View v, int id) {
        return ((TextView) v.findViewById(id)).getText().toString();
    }

    private static String toast() {
        return ShadowToast.getTextOfLatestToast();
    }

    /** The row of a list whose item is named so. */
    private static int row(ListView list, String name) {
        // Rows match by containment and the first match wins, so "北京" finds a row named "北京市".
        for (int i = 0; i < list.getAdapter().getCount(); i++) {
            Object item = list.getAdapter().getItem(i);
            // City and brand items match by name; any other item matches by String.valueOf.
            String text = item instanceof City ? ((City) item).getName() : item instanceof Brand ? ((Brand) item).getName() : String.valueOf(item);
            if (text.contains(name)) {
                return i;
            }
        }
        throw new AssertionError("no row " + name);
    }

    /** Touches letter i of n on a screen's letter bar; returns the first row its list then shows. */
    private static int slide(Activity a, ListView list, int i, int n) {
        View bar = a.findViewById(R.id.my_letterview);
        // The touch lands mid-slot at y = (i + 0.5) × height / n; with i = 4, n = 24 and a
        // 480-pixel bar, that is 4.5 × 20 = 90, at x = 5.
        bar.dispatchTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_DOWN, 5, (i + 0.5f) * bar.getHeight() / n, 0));
        // The list is laid out 20 pixels high so that its first visible position shows where the
        // jump led.
        layout(list, 20);
        return list.getFirstVisiblePosition();
    }

    private static void pickMonth(int year, int month) {
        DatePickerDialog dialog = (DatePickerDialog) ShadowDialog.getLatestDialog();
        // DatePickerDialog months are 0-based, hence month - 1; the day stays 1 because only year
        // and month are checked.
        dialog.updateDate(year, month - 1, 1);
        dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        // Idling runs the date callback, so the screen's field shows the picked month.
        shadowOf(Looper.getMainLooper()).idle();
    }

    private static ValuationQueryActivity valuation() throws Exception {
        // Coarse location is granted before the screen opens, for the area picker's location row.
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.ACCESS_COARSE_LOCATION);
        MainActivity main = main();
        click(main, R.id.valuation_query_btn);
        ValuationQueryActivity query = follow(main);
        // settle lets the query screen's start-up requests finish before the helpers drive it.
        settle();
        return query;
    }

    /** Picks 大众 朗逸 2021款 through the hot brands. */
    private static void pickVehicle(ValuationQueryActivity query) throws Exception {
        click(query, R.id.rel_brand);
        SelectVehicleActivity select = next(query);
        ListView brands = select.findViewById(R.id.listView);
        // The hot brands sit in a grid inside list row 0, built here directly through the adapter.
        GridView hot = brands.getAdapter().getView(0, null, brands).findViewById(R.id.gv_brand_hot);
        // The store offers four hot brands, with the named brand at index 2; the click passes 2 as
        // both position and id.
        assertEquals(4, hot.getAdapter().getCount());
        assertEquals("大众", ((Brand) hot.getAdapter().getItem(2)).getName());
        hot.performItemClick(null, 2, 2);
        RecyclerView families = select.findViewById(R.id.rv_famil);
        waitUntil(() -> families.getAdapter() != null);
        layout(families, 1920);
        // The first family is tapped, then vehicle child 1, because child 0 of the vehicle list is
        // the filter header.
        click(families.getChildAt(0).findViewById(R.id.rel_item_content));
        RecyclerView vehicles = select.findViewById(R.id.rv_vehicle);
        waitUntil(() -> vehicles.getAdapter() != null);
        layout(vehicles, 1920);
        click(vehicles.getChildAt(1).findViewById(R.id.rel_item_content));
        // Choosing a vehicle finishes the picker, which returns the choice to the query screen.
        assertTrue(select.isFinishing());
    }

    /** Opens the area picker; a province named is tapped. */
    private static SelectCityActivity area(ValuationQueryActivity query, String province) throws Exception {
        click(query, R.id.select_area_ll);
        SelectCityActivity select = next(query);
        ListView rows = select.findViewById(R.id.lv_city);
        waitUntil(() -> rows.getAdapter() != null);
        // With a null province the picker stays open for the test to drive.
        if (province != null) {
            click(rows.getAdapter().getView(row(rows, province), null, rows).findViewById(R.id.city_ll));
        }
        return select;
    }

    private static void type(Activity a, int id, String text) {
        ((EditText) a.findViewById(id)).setText(text);
    }

    /** The screen that an activity starts once the answers arrive. */
    private static Intent started(Activity a) throws Exception {
        waitUntil(() -> shadowOf(a).peekNextStartedActivity() != null);
        // peek leaves the intent queued, so follow can still take it afterwards.
        return shadowOf(a).peekNextStartedActivity();
    }

    /** A quick valuation page of 卡罗拉 2020款 fetched as the result screen does, recorded in the user's history. */
    private static void quick(JSONObject user, int miles) throws Exception {
        // The address carries memberId, so each fetch adds one history entry with the given miles
        // for vehicle key 50102.
        fetch(backend.url() + "/app/valuationQuickly/evalupagebylocation?vehiclekey=50102&city=杭州市&prov=浙江省&miles="
                + miles + "&evalueType=0&regDate=2020-06&evalueSource=3&memberId=" + user.getInt("id") + "&comment=&type=1");
    }

    /** A valuation screen with 朗逸 2021款, 北京市, 2021-03 and 3.5万公里 chosen. */
    private static ValuationQueryActivity filled() throws Exception {
        ValuationQueryActivity query = valuation();
        pickVehicle(query);
        // The method reference evaluates area once, so the province is tapped at that point;
        // waitUntil then checks that picker's isFinishing.
        waitUntil(area(query, "北京")::isFinishing);
        click(query, R.id.rel_miles);
        // The rel_miles row opens the month picker, and 2021-03 becomes the month sent as regDate.
        pickMonth(2021, 3);
        // The mileage typed as 3.5 is sent as miles=3.5.
        type(query, R.id.mailes_et, "3.5");
        return query;
    }

    /** The addresses that the result screen's pages loaded, in page order. */
    private static List<String> pages(ResultDetailtH5Activity result) throws Exception {
        // Pages not yet created would be missing from the fragment manager, so pending work runs
        // first.
        settle();
        List<String> urls = new ArrayList<>();
        for (int i = 0; i < 2; i++) {
            // FragmentPagerAdapter tags its pages "android:switcher:" + pager id + ":" + position,
            // so pages 0 and 1 are found by those tags.
            Fragment page = result.getSupportFragmentManager().findFragmentByTag("android:switcher:" + R.id.viewpager + ":" + i);
            // getLastLoadedUrl gives only the address passed to loadUrl; fetch supplies the page
            // content.
            urls.add(shadowOf((WebView) page.getView().findViewById(R.id.webview)).getLastLoadedUrl());
        }
        return urls;
    }

    @Test
    public void vehiclePickerNarrowsBrandSeriesGearboxAndDisplacement() throws Exception {
        loggedIn("13900000001", "pwd123");
        ValuationQueryActivity query = valuation();
        click(query, R.id.rel_brand);
        SelectVehicleActivity select = next(query);
        ListView brands = select.findViewById(R.id.listView);
        int dazhong = row(brands, "大众");
        // Letter 4 of 24 on the bar jumps the list to the brand's row, whose header letter is D.
        assertEquals(dazhong, slide(select, brands, 4, 24));
        View row = brands.getAdapter().getView(dazhong, null, brands);
        assertEquals("D", text(row, R.id.tv_alpha));
        click(row.findViewById(R.id.brand_ll));

        RecyclerView families = select.findViewById(R.id.rv_famil);
        waitUntil(() -> families.getAdapter() != null);
        layout(families, 1920);
        // The brand has three families; the first shows its maker and its name.
        assertEquals(3, families.getChildCount());
        assertEquals("上汽大众", text(families.getChildAt(0), R.id.tv_index));
        assertEquals("朗逸", text(families.getChildAt(0), R.id.tv_name));
        click(families.getChildAt(0).findViewById(R.id.rel_item_content));

        RecyclerView vehicles = select.findViewById(R.id.rv_vehicle);
        waitUntil(() -> vehicles.getAdapter() != null);
        layout(vehicles, 1920);
        // Four children: the header and three vehicles; the header's rod_feizidong choice leaves
        // 3, and the 1.5L output then leaves 2, the header and one vehicle.
        assertEquals(4, vehicles.getChildCount());
        View header = vehicles.getChildAt(0);
        assertEquals("手动", text(header, R.id.rod_zidong));
        click(header.findViewById(R.id.rod_feizidong));
        layout(vehicles, 1920);
        assertEquals(3, vehicles.getChildCount());
        GridView outputs = header.findViewById(R.id.gv_pailiang);
        assertEquals("1.5L", text(outputs.getChildAt(0), R.id.rod_feizijia));
        click(outputs.getChildAt(0).findViewById(R.id.rod_feizijia));
        layout(vehicles, 1920);
        assertEquals(2, vehicles.getChildCount());
        click(vehicles.getChildAt(1).findViewById(R.id.rel_item_content));

        assertTrue(select.isFinishing());
        // The chosen vehicle's full label is written back into the query screen.
        assertEquals("朗逸 2020款 1.5L 自动 舒适版 11.49万", text(query, R.id.car_type_tv));
    }

    @Test
    public void quickValuationOpensItsTwoPagesSharesAndComesBackAsHistory() throws Exception {
        JSONObject user = loggedIn("13900000002", "pwd123");
        ValuationQueryActivity query = valuation();
        // With no history yet the latest-history row is gone; after the valuation below it shows.
        assertEquals(View.GONE, query.findViewById(R.id.latest_history_rl).getVisibility());
        pickVehicle(query);

        SelectCityActivity city = area(query, null);
        ListView rows = city.findViewById(R.id.lv_city);
        // The location row is read only after an error is logged under the AmapError tag, so it
        // still shows its locating text and tapping it must not close the picker.
        waitUntil(() -> !ShadowLog.getLogsForTag("AmapError").isEmpty());
        View locate = rows.getAdapter().getView(0, null, rows);
        assertEquals("定位中...", text(locate, R.id.tv_current_locate_city));
        click(locate.findViewById(R.id.ll_current_locate_city));
        assertFalse(city.isFinishing());
        // This bar has 25 slots, and letter 8 reaches the province row.
        assertEquals(row(rows, "广东"), slide(city, rows, 8, 25));
        click(rows.getAdapter().getView(row(rows, "广东"), null, rows).findViewById(R.id.city_ll));
        ListView zones = city.findViewById(R.id.lv_right_drawer_area);
        waitUntil(() -> zones.getAdapter() != null);
        assertEquals("广东省", text(city, R.id.tv_provice_name));
        // The province opens a drawer of its three cities; picking one finishes the picker and
        // fills the area.
        assertEquals(3, zones.getAdapter().getCount());
        zones.performItemClick(null, row(zones, "深圳"), 0);
        assertTrue(city.isFinishing());
        assertEquals("深圳市", text(query, R.id.area_tv));

        click(query, R.id.rel_miles);
        pickMonth(2021, 3);
        assertEquals("2021-03", text(query, R.id.time_tv));
        type(query, R.id.mailes_et, "3.5");
        click(query, R.id.valuation_query_btn);
        ResultDetailtH5Activity result = next(query);
        List<String> pages = pages(result);
        // The first page carries the picked vehicle key 40103, city, province, miles, month and
        // member id, with evalueSource=3 and type=1.
        assertEquals(backend.url() + "/app/valuationQuickly/evalupagebylocation?vehiclekey=40103&city=深圳市&prov=广东省&miles=3.5"
                + "&evalueType=0&regDate=2021-03&evalueSource=3&memberId=" + user.getInt("id") + "&comment=&type=1", pages.get(0));
        assertEquals(backend.url() + "/h5config/configPage?vehicleKey=40103", pages.get(1));
        assertEquals("快速估值", text(result, R.id.radioButton1));
        assertEquals("车辆配置", text(result, R.id.radioButton2));
        shadowOf(result).clickMenuItem(R.id.share);
        // Share goes through a chooser, so the real share intent is read from its EXTRA_INTENT.
        Intent shared = shadowOf(result).getNextStartedActivity().getParcelableExtra(Intent.EXTRA_INTENT);
        assertTrue(shared.getStringExtra(Intent.EXTRA_TEXT).endsWith("/app/newshareurl?vehiclekey=40103&miles=3.5&prov=广东省"
                + "&city=深圳市&regDate=2021-03&evalueType=0"));
        String page = fetch(pages.get(0));
        assertTrue(page.contains("广东省 深圳市") && page.contains("个人交易价"));
        assertTrue(fetch(pages.get(1)).contains("280TSI 豪华版"));
        // A page call naming skiptoGZ starts a screen whose type extra is "1".
        callPage(result.findViewById(R.id.webview), "{\"name\":\"精准定价\",\"function\":\"skiptoGZ\"}");
        assertEquals("1", shadowOf(result).getNextStartedActivity().getStringExtra("type"));
        WebView web = result.findViewById(R.id.webview);
        String link = backend.url() + "/share/guide?channel=sms";
        // The screen's web client keeps the link in the same view, so it becomes the view's last
        // loaded address.
        shadowOf(web).getWebViewClient().shouldOverrideUrlLoading(web, link);
        assertEquals(link, shadowOf(web).getLastLoadedUrl());

        // Opening the query screen again shows the latest-history row filled from the valuation
        // just done.
        ValuationQueryActivity again = valuation();
        assertEquals(View.VISIBLE, again.findViewById(R.id.latest_history_rl).getVisibility());
        assertEquals("朗逸 2021款 1.4T 自动 280TSI 豪华版", text(again, R.id.car_type_valuation_tv));
        click(again, R.id.latest_history_rl);
        // A history row reopens the result by its log id alone: logId followed by digits.
        assertTrue(pages(next(again)).get(0).matches(".*/evalupagebylocation\\?logId=\\d+"));
        ListView recent = area(again, null).findViewById(R.id.lv_city);
        // Row 1 of the city list holds the recent-visit grid, now with the one city picked
        // earlier; tapping it fills the area without the drawer.
        GridView grid = recent.getAdapter().getView(1, null, recent).findViewById(R.id.gv_recent_visit_city);
        assertEquals(1, grid.getAdapter().getCount());
        grid.performItemClick(null, 0, 0);
        assertEquals("深圳市", text(again, R.id.area_tv));
    }

    @Test
    public void valuationScreensCatchMissingChoicesBeforeAnyRequest() throws Exception {
        loggedIn("13900000003", "pwd123");
        ValuationQueryActivity query = valuation();
        // Each press checks one missing choice and toasts: vehicle, area (on vin_exmine_btn),
        // mileage, month, then the mileage cap.
        click(query, R.id.valuation_query_btn);
        assertEquals("请选择具体车型", toast());
        click(query, R.id.rel_miles);
        assertEquals(query.getString(R.string.please_choice_mode), toast());
        pickVehicle(query);
        click(query, R.id.vin_exmine_btn);
        assertEquals("请选择上牌地区", toast());
        waitUntil(area(query, "北京")::isFinishing);
        assertEquals("北京市", text(query, R.id.area_tv));
        click(query, R.id.valuation_query_btn);
        assertEquals("请输入行驶里程", toast());
        // 30.01 exceeds the cap of 30, which is checked only once the month is filled too.
        type(query, R.id.mailes_et, "30.01");
        click(query, R.id.valuation_query_btn);
        assertEquals("请选择上牌时间", toast());
        click(query, R.id.rel_miles);
        pickMonth(2021, 3);
        click(query, R.id.valuation_query_btn);
        assertEquals("行驶里程最大不能超过30万公里", toast());
        // None of the refused presses started a screen.
        assertNull(shadowOf(query).getNextStartedActivity());

        click(query, R.id.vin_exmine_btn);
        PrecisePriceActivity precise = follow(query);
        click(precise, R.id.procise_price_btn);
        assertEquals("请选择车辆使用属性", toast());
        // Filling the first of the seven precise choices moves the check on to the second.
        choose(precise, R.id.car_property_ll, 0);
        click(precise, R.id.procise_price_btn);
        assertEquals("请选择过户次数", toast());
        assertNull(shadowOf(precise).getNextStartedActivity());
    }

    /** Opens one of precise pricing's pickers, taps a row and hands its answer back. */
    private static String choose(PrecisePriceActivity precise, int id, int row) throws Exception {
        click(precise, id);
        // The intent is peeked before follow takes it, because receiveResult needs the original
        // request intent.
        Intent opened = shadowOf(precise).peekNextStartedActivity();
        Activity picker = follow(precise);
        ListView list = picker.findViewById(R.id.listView);
        // The row's view is passed along with position and id, both equal to row.
        list.performItemClick(list.getAdapter().getView(row, null, list), row, row);
        assertTrue(picker.isFinishing());
        Intent answer = shadowOf(picker).getResultIntent();
        // Robolectric does not pass results between activities by itself, so the picker's code and
        // intent are delivered by hand.
        shadowOf(precise).receiveResult(opened, shadowOf(picker).getResultCode(), answer);
        return answer.getStringExtra("result");
    }

    /** Picks the precise pricing choices (row of each picker) and asks for the price. */
    private static void ask(PrecisePriceActivity precise, int... rows) throws Exception {
        // ids[i] and shown[i] pair each picker row with the label it fills, and rows[i] is the row
        // tapped in picker i, so callers pass seven rows.
        int[] ids = {R.id.car_property_ll, R.id.transfer_num_ll, R.id.car_out_color_ll, R.id.indanger_level_ll,
                R.id.work_condition_ll, R.id.car_interior_ll, R.id.surface_condition_ll};
        int[] shown = {R.id.car_property_tv, R.id.transfer_num_tv, R.id.car_out_color_tv, R.id.indanger_level_tv,
                R.id.work_condition_tv, R.id.car_interior_tv, R.id.surface_condition_tv};
        for (int i = 0; i < ids.length; i++) {
            assertEquals(choose(precise, ids[i], rows[i]), text(precise, shown[i]));
        }
        click(precise, R.id.procise_price_btn);
    }

    @Test
    public void precisePricingUsesAVoucherReopensTheSameQueryAndPaysTheRestWithTheBalance() throws Exception {
        JSONObject user = loggedIn("13900000004", "pwd123");
        // A balance of 100 is set; the paid query below leaves 95.
        user.put("balance", "100");
        String key = user.getString("customcode");
        // The post to /app/prizeList with funcId 1 is signed with the account's code, as the app
        // signs it, so a voucher is on hand for the first query.
        HTTP.newCall(new Request.Builder().url(backend.url() + "/app/prizeList").post(new FormBody.Builder()
                .add("cellphone", "13900000004").add("customcode", key).add("pwd", Store.signed("pwd123", key))
                .add("funcId", "1").build()).build()).execute().close();
        ValuationQueryActivity query = filled();
        click(query, R.id.vin_exmine_btn);
        PrecisePriceActivity precise = follow(query);
        click(precise, R.id.user_agreement_tv);
        Intent agreement = shadowOf(precise).getNextStartedActivity();
        assertEquals(UserAgreementActivity.class.getName(), agreement.getComponent().getClassName());
        assertEquals("PrecisePriceActivity", agreement.getStringExtra("from"));
        click(precise, R.id.leave_factory_date_ll);
        pickMonth(2020, 12);
        assertEquals("2020-12", text(precise, R.id.leave_factory_date_tv));
        // Row 5 of the transfer picker shows "5"; colour row 1 gives the carColor in the first
        // address, and row 0 gives the one in the paid address.
        ask(precise, 0, 5, 1, 0, 0, 0, 0);
        assertEquals("5", text(precise, R.id.transfer_num_tv));
        assertEquals("无事故", text(precise, R.id.indanger_level_tv));

        // With a voucher on hand, asking opens the voucher confirmation with type prize rather
        // than a payment.
        Intent voucher = started(precise);
        assertEquals(RechargeVinQueryActivity.class.getName(), voucher.getComponent().getClassName());
        assertEquals("prize", voucher.getStringExtra("type"));
        RechargeVinQueryActivity confirm = follow(precise);
        click(confirm, R.id.confirm_btn);
        // The confirmation's result is delivered to precise pricing by hand before the result
        // screen follows.
        shadowOf(precise).receiveResult(voucher, shadowOf(confirm).getResultCode(), shadowOf(confirm).getResultIntent());
        ResultDetailtH5Activity result = follow(precise);
        assertEquals("精准定价", text(result, R.id.radioButton1));
        String url = pages(result).get(0);
        assertTrue(url, url.contains("/app/accurate/valuationDetailNew?vehiclekey=40103&city=北京市&prov=北京市&miles=3.5&evalueType=1"
                + "&regDate=2021-03") && url.contains("&carColor=白色&carProp=非营运") && url.endsWith("&usetype=1"));
        assertTrue(fetch(url).contains("<td>事故等级</td><td>无事故</td>"));

        click(query, R.id.vin_exmine_btn);
        PrecisePriceActivity same = follow(query);
        // The same choices again reopen the result with no payment step, and this time its address
        // ends usetype=6.
        ask(same, 0, 5, 1, 0, 0, 0, 0);
        ResultDetailtH5Activity reopened = next(same);
        assertTrue(pages(reopened).get(0).endsWith("&usetype=6"));

        click(query, R.id.vin_exmine_btn);
        PrecisePriceActivity paid = follow(query);
        // Only the colour row differs, making a new query, which now goes to the recharge screen
        // with functionid 3.
        ask(paid, 0, 5, 0, 0, 0, 0, 0);
        Intent payment = started(paid);
        assertEquals(RechargeActivity.class.getName(), payment.getComponent().getClassName());
        assertEquals("3", payment.getStringExtra("functionid"));
        RechargeActivity recharge = follow(paid);
        settle();
        click(recharge, R.id.gugubi_pay_ll);
        click(recharge, R.id.confirm_btn);
        assertTrue(recharge.isFinishing());
        shadowOf(paid).receiveResult(payment, shadowOf(recharge).getResultCode(), shadowOf(recharge).getResultIntent());
        String paidUrl = pages(follow(paid)).get(0);
        assertTrue(paidUrl.contains("&carColor=黑色") && paidUrl.endsWith("&usetype=3"));
        assertTrue(fetch(paidUrl).contains("<td>车身颜色</td><td>黑色</td>"));
        // 100 − 5 = 95; the last record holds the item, −5 credits, the 95 balance and status 1.
        assertEquals("95", user.getString("balance"));
        JSONArray records = backend.store.list("13900000004", "records");
        JSONObject spent = records.getJSONObject(records.length() - 1);
        assertEquals("精准定价 -5 95 1", spent.getString("item") + " " + spent.getString("credits") + " "
                + spent.getString("balance") + " " + spent.getInt("status"));
    }

    @Test
    public void historyPagesRefreshesAndOpensARow() throws Exception {
        JSONObject user = loggedIn("13900000005", "pwd123");
        // Eleven entries with miles 1 to 11, so the newest, 11, lists first.
        for (int miles = 1; miles <= 11; miles++) {
            quick(user, miles);
        }
        MainActivity main = main();
        click(main, R.id.my_info_btn);
        click(main, R.id.valuation_query_history_ll);
        ValuationHistoryActivity history = follow(main);
        RecyclerView list = history.findViewById(R.id.recyclerview);
        // The first load stops at 10 of the 11 entries.
        waitUntil(() -> list.getAdapter().getItemCount() == 10);
        layout(list, 500);
        assertEquals("11万公里", text(list.getChildAt(0), R.id.mile_tv));

        list.scrollBy(0, 100000);
        // Scrolling far past the end loads the next page: the 11 entries plus a trailing footer
        // row make 12.
        waitUntil(() -> list.getAdapter().getItemCount() == 12);
        layout(list, 500);
        list.scrollBy(0, 100000);
        // The second-last child is the oldest entry (1), and the last is the footer.
        View last = list.getChildAt(list.getChildCount() - 2);
        assertEquals("1万公里", text(last, R.id.mile_tv));
        assertEquals("没有更多了", ((TextView) list.getChildAt(list.getChildCount() - 1)).getText().toString());

        // A twelfth entry is added on the server before the refresh.
        quick(user, 12);
        list.scrollToPosition(0);
        layout(list, 500);
        // A down at y 10 and an up at y 800 on the list's top refresh it from page one, so the
        // count returns to 10 with the new entry first.
        list.dispatchTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_DOWN, 100, 10, 0));
        list.dispatchTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_UP, 100, 800, 0));
        waitUntil(() -> list.getAdapter().getItemCount() == 10);
        layout(list, 500);
        View first = list.getChildAt(0);
        assertEquals("12万公里", text(first, R.id.mile_tv));

        click(first);
        ResultDetailtH5Activity result = follow(history);
        List<String> pages = pages(result);
        // The row reopens its result: the quick page shows its 12 miles, and the config page uses
        // the 50102 key that quick sends.
        assertTrue(fetch(pages.get(0)).contains("12万公里"));
        assertEquals(backend.url() + "/h5config/configPage?vehicleKey=50102", pages.get(1));
    }

    @Test
    public void historyEndsAFailedLoadMoreAndAsksForThatPageAgain() throws Exception {
        JSONObject user = loggedIn("13900000007", "pwd123");
        for (int miles = 1; miles <= 11; miles++) {
            quick(user, miles);
        }
        // Page two of /app1/searchEvaluLog fails; a failed load-more ends, and after the third
        // attempt the list reaches 12, the 11 entries and the footer.
        List<String> pages = pageTwoFailsTwice("/app1/searchEvaluLog", "totalpage");
        ValuationHistoryActivity history = open(new Intent(RuntimeEnvironment.getApplication(), ValuationHistoryActivity.class));
        RecyclerView list = history.findViewById(R.id.recyclerview);
        waitUntil(() -> list.getAdapter().getItemCount() == 10);
        loadMoreThrice(list, pages);
        waitUntil(() -> list.getAdapter().getItemCount() == 12);
    }

    @Test
    public void areaAndBrandPickersCopeWithFailedAnswers() throws Exception {
        loggedIn("13900000008", "pwd123");
        ValuationQueryActivity query = valuation();
        own("/app/zoneapi");
        // With the route owned and its handler returning null, the app gets no usable answer; its
        // progress bar must hide again and a toast must show.
        backend.route("/app/zoneapi", req -> null);
        click(query, R.id.select_area_ll);
        settle();
        assertEquals(View.GONE, query.mProgressBarView.getVisibility());
        assertEquals("服务器开小差了，请稍后再试", toast());

        own("/app/hotBrands");
        // An empty body for the hot brands still leaves the brand list working, and letter 4 of 24
        // still reaches the brand row.
        backend.route("/app/hotBrands", req -> Backend.ok(""));
        click(query, R.id.rel_brand);
        SelectVehicleActivity select = next(query);
        ListView brands = select.findViewById(R.id.listView);
        assertEquals(row(brands, "大众"), slide(select, brands, 4, 24));
    }

    @Test
    public void loanCalculatorChecksInputsAndOpensTheChosenMethodsPage() throws Exception {
        loggedIn("13900000006", "pwd123");
        MainActivity main = main();
        click(main, R.id.loan_calculator_ll);
        LoanCalculatorActivity loan = follow(main);
        // The inputs are checked one at a time: amount, term, rate, then method, and no press
        // starts a screen.
        click(loan, R.id.query_btn);
        assertEquals("请输入贷款金额", toast());
        type(loan, R.id.money_et, "20");
        click(loan, R.id.query_btn);
        assertEquals("请选择贷款期限", toast());
        click(loan, R.id.time_ll);
        AlertDialog picker = (AlertDialog) ShadowDialog.getLatestDialog();
        // Confirming the term dialog untouched takes its default, which the address carries as
        // totalMonth=36.
        picker.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals("3年（36期）", text(loan, R.id.time_tv));
        click(loan, R.id.query_btn);
        assertEquals("请输入贷款利率", toast());
        type(loan, R.id.interest_rate_et, "4.9");
        click(loan, R.id.query_btn);
        assertEquals("请选择还款方式", toast());
        assertNull(shadowOf(loan).getNextStartedActivity());

        click(loan, R.id.method2_rb);
        click(loan, R.id.query_btn);
        ResultDetailtH5Activity result = follow(loan);
        ViewPager pager = result.findViewById(R.id.viewpager);
        // Choosing method2 opens the result on page 1, titled as that method; page 0 is the other
        // method.
        assertEquals(1, pager.getCurrentItem());
        assertEquals("等额本金", text(result, R.id.radioButton2));
        List<String> pages = pages(result);
        // The amount 20 is sent as invest=200000.0; page 0 asks for type=1 and page 1 for type=0.
        String address = backend.url() + "/app/average/getAverageToh5?invest=200000.0&yearRate=4.9&totalMonth=36&type=";
        assertEquals(address + "1", pages.get(0));
        assertEquals(address + "0", pages.get(1));
        // Page 1's total fits equal principal: interest 200000 × 0.049 / 12 × (36 + 1) / 2 =
        // 15108.33, total 215108.33; page 0's first row, 5985.20, is the level monthly payment.
        assertTrue(fetch(pages.get(1)).contains("还款总额：215108.33元"));
        assertTrue(fetch(pages.get(0)).contains("<td>1</td><td>5985.20</td>"));
        // Tapping the first radio button brings the pager back to page 0.
        click(result, R.id.radioButton1);
        assertEquals(0, pager.getCurrentItem());
    }
}
