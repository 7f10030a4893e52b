/*
 * Drives the wallet-related screens through Robolectric against a local backend and checks both
 * what they show and what the backend store holds afterwards. These are the message tab, my tab,
 * balance and recharge history, recharge center, report payment, VIP, gift pack and prize history.
 * Each test usually starts with registered to make a logged-in account, optionally adds paid
 * recharges with recharged, then reaches a screen by clicking in MainActivity and following the
 * started intent. PayTask and WXAPIFactory each carry a static payAnswersPaid flag that tests
 * switch on only inside try/finally, and a paid order changes the balance only after notifyPaid
 * posts the payment callback. Report payments are observed on the event bus: subscribe registers
 * this instance, onResult collects recharge_result events, and every test that subscribes
 * unregisters in finally.
 */
package com.renrivia.guguche_pe;

import android.app.Activity;
import android.app.Dialog;
import android.content.Intent;
import android.support.v4.app.Fragment;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.widget.GridView;
import android.widget.TextView;

import com.alipay.sdk.app.PayTask;
import com.renrivia.guguche_pe.activity.*;
import com.renrivia.guguche_pe.bean.IntentAction;
import com.renrivia.guguche_pe.fragment.GiftPeckFragment;
import com.renrivia.guguche_pe.fragment.MyTabFragment;
import com.renrivia.guguche_pe.utils.BusProvider;
import com.squareup.otto.Subscribe;
import com.tencent.mm.opensdk.openapi.WXAPIFactory;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowToast;

import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLEncoder;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.TimeUnit;

import backend.Backend;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** Messages, and the wallet, VIP and prizes. */
public class WalletTest extends AppTest {

    // ---- messages ----

    @Test
    public void messageTabCountsUnreadPerSourceAndOpeningOneMarksItRead() throws Exception {
        // A fresh registration already carries messages: two unread in the first source and two in
        // the third, as the assertions below expect.
        registered("13800000001");
        MainActivity main = main();
        click(main, R.id.message_btn);
        // The tab loads counts asynchronously, so the test waits for the badge instead of
        // asserting right after the click.
        waitUntil(() -> text(main, R.id.tv_remark01).equals("2"));
        assertEquals("VIP会员套餐上线，开通后查询报告更优惠", text(main, R.id.tv_msg01));
        assertEquals("2", text(main, R.id.tv_remark03));
        assertEquals(View.VISIBLE, main.findViewById(R.id.img_message_mark).getVisibility());

        // Opening the system source must start MessageActivity with msgSource "0"; the test then
        // leaves that screen and comes back to the tab to see the refreshed counts.
        click(main, R.id.lin_system);
        Intent opened = shadowOf(main).getNextStartedActivity();
        assertEquals(MessageActivity.class.getName(), opened.getComponent().getClassName());
        assertEquals("0", opened.getStringExtra("msgSource"));
        settle();
        // The tab re-queries only when it is shown again, so it is left for the home tab and
        // reopened.
        reshow(main, R.id.message_btn);
        // The first badge disappears, but the overall mark stays visible because the third source
        // is still unread.
        waitUntil(() -> main.findViewById(R.id.tv_remark01).getVisibility() == View.GONE);
        assertEquals(View.VISIBLE, main.findViewById(R.id.tv_remark02).getVisibility());
        assertEquals(View.VISIBLE, main.findViewById(R.id.img_message_mark).getVisibility());

        // Opening the wallet source as well leaves no unread source, so both its badge and the
        // tab's overall mark must go.
        click(main, R.id.lin_tool);
        click(main, R.id.lin_wallet);
        settle();
        reshow(main, R.id.message_btn);
        waitUntil(() -> main.findViewById(R.id.img_message_mark).getVisibility() == View.GONE);
        assertEquals(View.GONE, main.findViewById(R.id.tv_remark03).getVisibility());
    }

    @Test
    public void messageListPagesDeletesAndOpensTheScreenOfItsType() throws Exception {
        registered("13800000002");
        // Eleven recharges of 50 add eleven balance messages on top of the registration messages,
        // which is more than one page of ten.
        for (int i = 0; i < 11; i++) {
            recharged("101");
        }
        MainActivity main = main();
        click(main, R.id.message_btn);
        click(main, R.id.lin_wallet);
        MessageActivity messages = follow(main);
        RecyclerView list = messages.findViewById(R.id.recyclerview);
        // The newest message comes first: after eleven recharges of 50 from zero, the top row
        // reports a balance of 550.
        waitUntil(() -> rows(list, R.id.tv_msg_content).size() == 10);
        assertEquals("固固币变动提醒：充值50固固币，余额 550 固固币", rows(list, R.id.tv_msg_content).get(0));
        // Only the next list request fails, so the first load-more attempt shows the error toast
        // and leaves the ten rows in place.
        answerOnce("/app/showPushMessageList", req -> Backend.fail(201, "服务器繁忙"));
        scrollToEnd(list);
        waitUntil(() -> "服务器繁忙".equals(ShadowToast.getTextOfLatestToast()));
        // Scrolling back up and to the end again is what makes the list ask for the same page a
        // second time, which then succeeds with 13 rows.
        list.scrollBy(0, -100000);
        scrollToEnd(list);
        waitUntil(() -> rows(list, R.id.tv_msg_content).size() == 13);
        assertEquals("新人礼包已发放，请到礼包中查看", rows(list, R.id.tv_msg_content).get(12));

        // Outside edit mode a tap opens the screen of the message's type: the gift-pack notice
        // opens GiftPeckActivity and a balance notice opens GuGuBiActivity.
        row(list, R.id.tv_msg_content, "新人礼包已发放，请到礼包中查看").findViewById(R.id.lin_content).performClick();
        assertOpened(messages, GiftPeckActivity.class);
        row(list, R.id.tv_msg_content, "固固币变动提醒：充值50固固币，余额 550 固固币").findViewById(R.id.lin_content).performClick();
        assertOpened(messages, GuGuBiActivity.class);

        // In edit mode a tap only selects the row, so no activity may start and the delete button
        // appears.
        click(messages, R.id.edit_ll);
        assertEquals("取消", text(messages, R.id.edit_tv02));
        row(list, R.id.tv_msg_content, "固固币变动提醒：充值50固固币，余额 550 固固币").findViewById(R.id.lin_content).performClick();
        assertNull(shadowOf(messages).getNextStartedActivity());
        assertEquals(View.VISIBLE, messages.findViewById(R.id.confirm_delete_btn).getVisibility());
        // Deleting the newest balance message makes the one from the tenth recharge (balance 500)
        // lead the list, and the backend store shrinks to 16 messages.
        click(messages, R.id.confirm_delete_btn);
        waitUntil(() -> text(messages, R.id.edit_tv02).equals("删除"));
        assertEquals("固固币变动提醒：充值50固固币，余额 500 固固币", rows(list, R.id.tv_msg_content).get(0));
        assertEquals(16, backend.store.list("13800000002", "messages").length());

        // This second round in edit mode selects through backup_btn_ll before deleting, and the
        // store keeps only 6 messages.
        click(messages, R.id.edit_ll);
        click(messages, R.id.backup_btn_ll);
        click(messages, R.id.confirm_delete_btn);
        waitUntil(() -> text(messages, R.id.edit_tv02).equals("删除"));
        assertEquals(6, backend.store.list("13800000002", "messages").length());
    }

    // ---- my tab ----

    @Test
    public void myTabShowsTheUsersFiguresOpensEveryEntryAndSharesTheApp() throws Exception {
        // Recharge package 102 credits 100, which is what the balance figure waits for; the gift
        // count of 3 comes from registration.
        registered("13800000003");
        recharged("102");
        MainActivity main = main();
        click(main, R.id.my_info_btn);
        waitUntil(() -> text(main, R.id.gugubi_tv).equals("100"));
        assertEquals("13800000003", text(main, R.id.user_name_tv));
        assertEquals("3", text(main, R.id.peck_gift_num_tv));
        assertEquals("", text(main, R.id.out_of_date_tv));

        // Each entry pairs a view id with the activity its click must start; assertOpened consumes
        // the started intent, so every check sees only its own click.
        Object[][] entries = {{R.id.user_head_img_ll, VipActivity.class}, {R.id.recharge_rl, GuGuBiActivity.class},
                {R.id.vip_ll, VipActivity.class}, {R.id.valuation_query_history_ll, ValuationHistoryActivity.class},
                {R.id.vin_query_history_ll, VinQueryHistory.class}, {R.id.maitenance_query_history_ll, MaintenanceReportHistory.class},
                {R.id.indanger_query_history_ll, BreakRulesQueryHistoryActivity.class},
                {R.id.insurance_query_history_ll, InsuranceHistoryActivityNew.class}, {R.id.about_us_ll, AboutUsActivity.class},
                {R.id.feedback_ll, FeedBackActivity.class}, {R.id.img_setting, SettingActivity.class},
                {R.id.gugubi_ll, GuGuBiActivity.class}, {R.id.peck_gift_num_ll, GiftPeckActivity.class},
                {R.id.choujiang_num_ll, WebviewActivity.class}, {R.id.yanbao_ll, YanBaoOrderActivity.class}};
        for (Object[] entry : entries) {
            click(main, (Integer) entry[0]);
            assertOpened(main, (Class<?>) entry[1]);
        }

        // Sharing wraps an ACTION_SEND intent in a chooser, so the text is checked on the inner
        // intent taken from EXTRA_INTENT.
        click(main, R.id.share_app_ll);
        Intent chooser = shadowOf(main).getNextStartedActivity();
        assertEquals(Intent.ACTION_CHOOSER, chooser.getAction());
        Intent share = chooser.getParcelableExtra(Intent.EXTRA_INTENT);
        assertEquals(Intent.ACTION_SEND, share.getAction());
        assertTrue(share.getStringExtra(Intent.EXTRA_TEXT).contains("估估车车商版"));
    }

    // ---- balance and recharge history ----

    @Test
    public void guGuBiShowsTheBalanceAndPagesTheRechargeHistory() throws Exception {
        registered("13800000004");
        // Eleven recharges of 50 give 550 and eleven history records, one more than a page of ten.
        for (int i = 0; i < 11; i++) {
            recharged("101");
        }
        GuGuBiActivity gugubi = fromMyTab(R.id.gugubi_ll);
        waitUntil(() -> text(gugubi, R.id.balance_tv).equals("550"));

        click(gugubi, R.id.deal_history_btn);
        RechargeHistoryActivity history = follow(gugubi);
        RecyclerView list = history.findViewById(R.id.recyclerview);
        // The history lists newest first, each row showing its credit with a plus sign and its
        // title.
        waitUntil(() -> rows(list, R.id.money_tv).size() == 10);
        assertEquals("550", text(history, R.id.integral_tv));
        assertEquals("+50", rows(list, R.id.money_tv).get(0));
        assertEquals("充值50固固币", rows(list, R.id.title_tv).get(0));
        // The eleventh record arrives only through load-more, after scrolling the short list
        // window to its end.
        scrollToEnd(list);
        waitUntil(() -> rows(list, R.id.money_tv).size() == 11);
    }

    // ---- recharge center ----

    @Test
    public void rechargeByAlipayFailsUnpaidAndCreditsTheBalanceOncePaid() throws Exception {
        registered("13800000005");
        // The recharge center comes up with four packages, and the second one is picked here; its
        // order is priced 95.00 and credits 100.
        RechargeCenterActivity center = rechargeCenter();
        ((GridView) center.findViewById(R.id.gugubiSetGridView)).performItemClick(null, 1, 1);
        click(center, R.id.alipay_ll);
        click(center, R.id.confirm_btn);
        // With payAnswersPaid still false the payment reports failure, the screen stays open and
        // no credit is made.
        waitUntil(() -> "支付失败".equals(ShadowToast.getTextOfLatestToast()));
        assertFalse(center.isFinishing());
        assertEquals("0", balance());

        // The flag is reset in finally so a failed wait cannot leave later tests paying
        // successfully.
        PayTask.payAnswersPaid = true;
        try {
            click(center, R.id.confirm_btn);
            waitUntil(center::isFinishing);
        } finally {
            PayTask.payAnswersPaid = false;
        }
        assertEquals("支付成功", ShadowToast.getTextOfLatestToast());
        JSONObject order = lastOrder();
        assertEquals("95.00", order.getString("price"));
        // The app's success toast does not credit the account; only the backend callback for the
        // last order moves the balance from 0 to 100.
        notifyPaid("trade_status", "TRADE_SUCCESS");
        assertEquals("100", balance());
        GuGuBiActivity gugubi = fromMyTab(R.id.gugubi_ll);
        waitUntil(() -> text(gugubi, R.id.balance_tv).equals("100"));
    }

    @Test
    public void rechargeByWeChatPayAnswersThroughWXPayEntryActivity() throws Exception {
        // The first package paid by WeChat credits 50. Its result comes back through a separately
        // started activity that finishes itself.
        registered("13800000006");
        RechargeCenterActivity center = rechargeCenter();
        ((GridView) center.findViewById(R.id.gugubiSetGridView)).performItemClick(null, 0, 0);
        click(center, R.id.wechat_pay_ll);
        click(center, R.id.confirm_btn);
        // The payment result screen is started asynchronously, so the test waits for an intent
        // before following it.
        waitUntil(() -> shadowOf(center).peekNextStartedActivity() != null);
        Activity answer = follow(center);
        settle();
        // After an unpaid answer the result screen finishes, while the recharge center stays open
        // with its confirm button enabled again for a retry.
        assertTrue(answer.isFinishing());
        assertFalse(center.isFinishing());
        assertTrue(center.findViewById(R.id.confirm_btn).isEnabled());

        // The flag must already be set when the result screen is built, so follow runs inside the
        // try as well.
        WXAPIFactory.payAnswersPaid = true;
        try {
            click(center, R.id.confirm_btn);
            waitUntil(() -> shadowOf(center).peekNextStartedActivity() != null);
            follow(center);
        } finally {
            WXAPIFactory.payAnswersPaid = false;
        }
        waitUntil(center::isFinishing);
        assertEquals("支付成功", ShadowToast.getTextOfLatestToast());
        // The WeChat callback signals success with result_code SUCCESS instead of Alipay's
        // trade_status.
        notifyPaid("result_code", "SUCCESS");
        assertEquals("50", balance());
    }

    // ---- paying a report ----

    @Test
    public void rechargeActivityPaysAReportWithTheBalanceOrAlipay() throws Exception {
        registered("13800000007");
        recharged("101");
        // Payments of a report are seen only as recharge_result events on the bus, collected into
        // this list in arrival order.
        List<JSONObject> posted = subscribe();
        try {
            RechargeActivity pay = open(vinPayment());
            waitUntil(() -> text(pay, R.id.price_tv).equals("￥10.00"));
            assertEquals("LSVAB4180E2123456", text(pay, R.id.tv_content));
            settle();
            // Paying from a balance of 50 for a 10.00 report finishes at once and posts useType
            // "3" with the report's VIN.
            click(pay, R.id.gugubi_pay_ll);
            click(pay, R.id.confirm_btn);
            assertTrue(pay.isFinishing());
            assertEquals("3", posted.get(0).getString("useType"));
            assertEquals("LSVAB4180E2123456", posted.get(0).getString("vin"));

            // A second payment of the same report by Alipay posts useType "4", so the list holds
            // two events in order.
            RechargeActivity alipay = open(vinPayment());
            waitUntil(() -> text(alipay, R.id.price_tv).equals("￥10.00"));
            PayTask.payAnswersPaid = true;
            try {
                click(alipay, R.id.alipay_ll);
                click(alipay, R.id.confirm_btn);
                waitUntil(alipay::isFinishing);
            } finally {
                PayTask.payAnswersPaid = false;
            }
            assertEquals("4", posted.get(1).getString("useType"));
        } finally {
            BusProvider.getInstance().unregister(this);
        }
    }

    // ---- VIP ----

    @Test
    public void vipShowsPackagesAndDetailsAndPayingMakesTheUserAMember() throws Exception {
        registered("13800000008");
        MainActivity main = main();
        click(main, R.id.my_info_btn);
        click(main, R.id.vip_ll);
        // The VIP screen is built through a controller so that it can later be paused and resumed
        // to reload the member figures.
        ActivityController<VipActivity> controller = Robolectric.buildActivity(VipActivity.class,
                shadowOf(main).getNextStartedActivity()).setup();
        VipActivity vip = controller.get();
        RecyclerView details = vip.findViewById(R.id.recyclerview);
        // Three packages are listed, and details for the default package show a total of 3 uses; a
        // non-member has 0 uses left.
        waitUntil(() -> rows(details, R.id.text2).contains("共3次"));
        assertEquals(3, ((GridView) vip.findViewById(R.id.vipSetGridView)).getAdapter().getCount());
        assertEquals("0次", text(vip, R.id.vin_query_usable_num_tv));
        assertEquals("开通会员", text(vip, R.id.confirm_text));

        ((GridView) vip.findViewById(R.id.vipSetGridView)).performItemClick(null, 1, 1);
        waitUntil(() -> rows(details, R.id.text2).contains("共10次"));
        assertEquals("维修保养查询8折", rows(details, R.id.text1).get(0));
        click(vip, R.id.confirm_btn);
        RechargeActivity pay = follow(vip);
        waitUntil(() -> text(pay, R.id.price_tv).equals("￥80.00"));
        assertEquals(View.GONE, pay.findViewById(R.id.gugubi_pay_ll).getVisibility());
        PayTask.payAnswersPaid = true;
        try {
            click(pay, R.id.alipay_ll);
            click(pay, R.id.confirm_btn);
            waitUntil(pay::isFinishing);
        } finally {
            PayTask.payAnswersPaid = false;
        }
        notifyPaid("trade_status", "TRADE_SUCCESS");

        // Pausing and resuming makes the screen reload, now showing the bought package's
        // allowances and the renewal label.
        controller.pause().resume();
        waitUntil(() -> text(vip, R.id.vin_query_usable_num_tv).equals("10次"));
        assertEquals("6次", text(vip, R.id.maintenance_query_usable_num_tv));
        assertEquals("15次", text(vip, R.id.precise_query_usable_num_tv));
        assertEquals("续费会员", text(vip, R.id.confirm_text));
        reshow(main, R.id.my_info_btn);
        waitUntil(() -> text(main, R.id.out_of_date_tv).endsWith("到期"));

        // The yearly package's details are fetched directly, then the next details request is
        // answered once with the fourth entry moved to the front.
        JSONArray yearly = new JSONObject(post("/vipdetailtaocanlist", "id", "3")).getJSONArray("result");
        answerOnce("/vipdetailtaocanlist", req -> Backend.ok(new JSONArray().put(yearly.get(3)).put(yearly.get(0))
                .put(yearly.get(1)).put(yearly.get(2))));
        ((GridView) vip.findViewById(R.id.vipSetGridView)).performItemClick(null, 2, 2);
        waitUntil(() -> rows(details, R.id.text1).get(0).equals("无限次快速估值"));
        assertEquals("", rows(details, R.id.text2).get(0));
    }

    // ---- gift pack and prize history ----

    @Test
    public void giftPackListsPrizesThatOpenTheirQueryAndPrizeHistoryListsTheLog() throws Exception {
        registered("13800000009");
        GiftPeckActivity gifts = fromMyTab(R.id.peck_gift_num_ll);
        // The loop keeps the first GiftPeckFragment found among the activity's fragments and
        // ignores any later ones.
        GiftPeckFragment unused = null;
        for (Fragment f : gifts.getSupportFragmentManager().getFragments()) {
            unused = unused == null && f instanceof GiftPeckFragment ? (GiftPeckFragment) f : unused;
        }
        RecyclerView list = unused.getView().findViewById(R.id.recyclerview);
        waitUntil(() -> rows(list, R.id.title_tv).size() == 3);
        // Each prize title is paired with the query screen its use-now button must open.
        Object[][] prizes = {{"车架号查询免费券", VinQueryActivity.class}, {"维修保养查询免费券", MaintenanceQueryActivity.class},
                {"精准定价免费券", ValuationQueryActivity.class}};
        for (Object[] prize : prizes) {
            row(list, R.id.title_tv, (String) prize[0]).findViewById(R.id.use_now_ll).performClick();
            assertOpened(gifts, (Class<?>) prize[1]);
        }

        WebviewActivity lottery = fromMyTab(R.id.choujiang_num_ll);
        // The web page's call is simulated with the JSON message that asks for the prize log,
        // which starts PrizeHistoryActivity.
        callPage(lottery.findViewById(R.id.costom_webview), "{\"name\":\"prize\",\"function\":\"prizeLog\"}");
        PrizeHistoryActivity history = follow(lottery);
        RecyclerView log = history.findViewById(R.id.recyclerview);
        waitUntil(() -> rows(log, R.id.tv_prize_content).size() == 3);
        assertTrue(rows(log, R.id.tv_prize_content).get(0).startsWith("新用户礼包："));
    }

    @Test
    public void prizeAndRechargeHistoriesEndAFailedLoadMoreAndAskForThatPageAgain() throws Exception {
        registered("13800000011");
        // Registration leaves three prize entries, so eight more make eleven: one full page of ten
        // and one row on the second page.
        for (int i = 0; i < 8; i++) {
            backend.store.list("13800000011", "prizeLog").put(new JSONObject().put("memberid", "1").put("prizename", "奖品" + i)
                    .put("type", "1").put("prizecomment", "抽奖：奖品" + i).put("createtime", "2024-01-01 00:00:00"));
        }
        // The first page loads normally, while the second page request fails twice before the
        // retry succeeds.
        List<String> pages = pageTwoFailsTwice("/app/prizeLogList", "totalpage");
        RecyclerView log = Robolectric.buildActivity(PrizeHistoryActivity.class).setup().get().findViewById(R.id.recyclerview);
        waitUntil(() -> rows(log, R.id.tv_prize_content).size() == 10);
        loadMoreThrice(log, pages);
        waitUntil(() -> rows(log, R.id.tv_prize_content).size() == 11);

        // Eleven recharges likewise give ten history rows on the first page and one more on the
        // second.
        for (int i = 0; i < 11; i++) {
            recharged("101");
        }
        List<String> asked = pageTwoFailsTwice("/app/recordsList", "credits");
        RecyclerView list = Robolectric.buildActivity(RechargeHistoryActivity.class).setup().get().findViewById(R.id.recyclerview);
        waitUntil(() -> rows(list, R.id.money_tv).size() == 10);
        loadMoreThrice(list, asked);
        waitUntil(() -> rows(list, R.id.money_tv).size() == 11);
    }

    // ---- rules and refusals ----

    @Test
    public void aLoggedOutUserIsSentToLoginFromTheMyAndMessageTabs() throws Exception {
        // No account is logged in here, so the my tab shows placeholders and every guarded entry
        // must start LoginActivity.
        MainActivity main = main();
        click(main, R.id.my_info_btn);
        settle();
        assertEquals("点击登录", text(main, R.id.user_name_tv));
        assertEquals("--", text(main, R.id.gugubi_tv));
        // The loop checks the same rule for each guarded entry; each check consumes one started
        // intent.
        for (int id : new int[]{R.id.recharge_rl, R.id.vip_ll, R.id.gugubi_ll, R.id.peck_gift_num_ll, R.id.img_setting}) {
            click(main, id);
            assertOpened(main, LoginActivity.class);
        }
        click(main, R.id.message_btn);
        settle();
        assertEquals("暂无消息", text(main, R.id.tv_msg02));
        click(main, R.id.lin_wallet);
        assertOpened(main, LoginActivity.class);
    }

    @Test
    public void paymentsAskForPackageAndWayAndRefuseATooLowBalance() throws Exception {
        registered("13800000010");
        RechargeCenterActivity center = rechargeCenter();
        // Confirming without a package or without a payment way only shows a toast, and no order
        // is stored.
        click(center, R.id.confirm_btn);
        assertEquals("请选择要购买的套餐", ShadowToast.getTextOfLatestToast());
        ((GridView) center.findViewById(R.id.gugubiSetGridView)).performItemClick(null, 0, 0);
        click(center, R.id.confirm_btn);
        assertEquals("请选择支付方式", ShadowToast.getTextOfLatestToast());
        settle();
        assertEquals(0, backend.store.list("13800000010", "payOrders").length());

        // A balance of exactly 10 meets the 10.00 price, so the balance payment goes through and
        // finishes the screen.
        backend.store.accounts.get("13800000010").put("balance", "10");
        List<JSONObject> posted = subscribe();
        try {
            RechargeActivity pay = open(vinPayment());
            waitUntil(() -> text(pay, R.id.price_tv).equals("￥10.00"));
            settle();
            click(pay, R.id.gugubi_pay_ll);
            click(pay, R.id.confirm_btn);
            assertTrue(pay.isFinishing());
            // Lowering the balance to 9.5 puts it below 10.00, so the balance payment is refused
            // with a dialog instead of paying.
            backend.store.accounts.get("13800000010").put("balance", "9.5");
            RechargeActivity low = open(vinPayment());
            waitUntil(() -> text(low, R.id.price_tv).equals("￥10.00"));
            settle();
            click(low, R.id.gugubi_pay_ll);
            click(low, R.id.confirm_btn);
            // The dialog's positive button sends the user to the recharge center.
            Dialog dialog = ShadowDialog.getLatestDialog();
            assertEquals("您的估估币不足，请充值估估币", ((TextView) dialog.findViewById(R.id.message_tv)).getText().toString());
            dialog.findViewById(R.id.positive_btn).performClick();
            assertOpened(low, RechargeCenterActivity.class);
            click(low, R.id.alipay_ll);
            click(low, R.id.confirm_btn);
            waitUntil(() -> "支付失败".equals(ShadowToast.getTextOfLatestToast()));
            assertFalse(low.isFinishing());
            // Only the first payment succeeded, so exactly one event was posted; the refused and
            // the failed Alipay attempts post nothing.
            assertEquals(1, posted.size());
        } finally {
            BusProvider.getInstance().unregister(this);
        }
    }

    // ---- helpers ----

    private final List<JSONObject> results = new ArrayList<>();

    /**
     * Keeps only events whose callfrom is recharge_result and parses their call parameter as JSON;
     * other events on the bus are ignored.
     */
    @Subscribe
    public void onResult(IntentAction action) throws Exception {
        if ("recharge_result".equals(action.getCallfrom())) {
            results.add(new JSONObject(action.getCallParameter()));
        }
    }

    /**
     * Registers this test instance on the bus; callers must unregister in finally so the
     * subscription does not outlive the test.
     */
    private List<JSONObject> subscribe() {
        BusProvider.getInstance().register(this);
        return results;
    }

    /** RechargeActivity for a VIN report, as VinQueryActivity opens it when no prize or VIP use is left. */
    private static Intent vinPayment() {
        // These extras are what RechargeActivity reads to price a VIN report at 10.00 and to echo
        // the VIN in its content.
        Intent pay = new Intent(org.robolectric.RuntimeEnvironment.getApplication(), RechargeActivity.class);
        pay.putExtra("productid", "0");
        pay.putExtra("vehiclekey", "40102");
        pay.putExtra("vin", "LSVAB4180E2123456");
        pay.putExtra("functionid", "1");
        return pay;
    }

    /**
     * Goes through the balance screen's recharge button, as a user would, and waits until all four
     * packages have loaded.
     */
    private static RechargeCenterActivity rechargeCenter() throws Exception {
        GuGuBiActivity gugubi = fromMyTab(R.id.gugubi_ll);
        click(gugubi, R.id.recharge_btn);
        RechargeCenterActivity center = follow(gugubi);
        waitUntil(() -> ((GridView) center.findViewById(R.id.gugubiSetGridView)).getAdapter().getCount() == 4);
        return center;
    }

    /**
     * Opens the my tab, clicks the given entry and returns the activity built from the resulting
     * intent.
     */
    private static <T extends Activity> T fromMyTab(int entry) throws Exception {
        MainActivity main = main();
        click(main, R.id.my_info_btn);
        click(main, entry);
        return follow(main);
    }

    /** A stand-in account made by /app/register (with its first messages and gift pack), stored as logged in. */
    private static void registered(String phone) throws Exception {
        // The SMS code is stored first so that the registration request passes its code check.
        backend.store.smsCodes.put(phone, "123456");
        post("/app/register", "cellphone", phone, "pwd", "pwd123", "reg", "123456");
        loggedIn(phone, "pwd123");
    }

    /** A recharge package bought and paid for by the logged-in user. */
    private static void recharged(String productid) throws Exception {
        // Orders a package with functionid -1 for the account that MyTabFragment holds as logged
        // in, then confirms payment so the balance is credited.
        post("/alipayVOsave", "cellphone", MyTabFragment.cellphone, "pwd", MyTabFragment.signedPwd,
                "customcode", MyTabFragment.customkey, "functionid", "-1", "productid", productid);
        notifyPaid("trade_status", "TRADE_SUCCESS");
    }

    /**
     * Returns the newest stored order of the logged-in user; it throws when the user has no
     * orders.
     */
    private static JSONObject lastOrder() throws Exception {
        JSONArray orders = backend.store.list(MyTabFragment.cellphone, "payOrders");
        return orders.getJSONObject(orders.length() - 1);
    }

    /** The payment service's notification, for the user's last order, to the app's callback address. */
    private static void notifyPaid(String key, String value) throws Exception {
        // The backend must answer the callback with exactly "success", otherwise the test fails
        // here.
        assertEquals("success", post("/notifyPayStatusapp", "out_trade_no", lastOrder().getString("orderNo"), key, value));
    }

    private static String balance() throws Exception {
        return backend.store.accounts.get(MyTabFragment.cellphone).getString("balance");
    }

    /**
     * Posts form fields given as key, value pairs; an odd count of arguments throws, since the
     * value after the last key is read.
     */
    private static String post(String path, String... pairs) throws Exception {
        StringBuilder body = new StringBuilder();
        // Only values are URL-encoded, and pairs are joined with ampersands, so post(path, "id",
        // "3") sends the body id=3.
        for (int i = 0; i < pairs.length; i += 2) {
            body.append(i == 0 ? "" : "&").append(pairs[i]).append('=').append(URLEncoder.encode(pairs[i + 1], "UTF-8"));
        }
        // Setting doOutput before writing makes the connection send the body as a POST.
        HttpURLConnection http = (HttpURLConnection) new URL(backend.url() + path).openConnection();
        http.setDoOutput(true);
        try (OutputStream out = http.getOutputStream()) {
            out.write(body.toString().getBytes(StandardCharsets.UTF_8));
        }
        // Reading the input stream waits for the full response and throws on an error status.
        return new String(http.getInputStream().readAllBytes(), StandardCharsets.UTF_8);
    }

    /** A tap a second after the last one (PerfectClickListener drops quicker repeats). */
    private static void click(Activity activity, int id) {
        ShadowLooper.idleMainLooper(1, TimeUnit.SECONDS);
        activity.findViewById(id).performClick();
    }

    /** Shows the main screen's current tab again, as coming back to it does. */
    private static void reshow(MainActivity main, int tab) {
        click(main, R.id.home_page_btn);
        click(main, tab);
    }

    /**
     * Consumes the next started intent; when none was started the comparison is against null, so
     * the test fails with a message instead of a NullPointerException.
     */
    private static void assertOpened(Activity from, Class<?> screen) {
        Intent next = shadowOf(from).getNextStartedActivity();
        assertEquals(screen.getName(), next == null ? null : next.getComponent().getClassName());
    }

    /** The texts of a view in the list's bound rows, after a layout pass. */
    private static List<String> rows(RecyclerView list, int id) {
        // A tall 4000-pixel layout makes the list bind as many rows as fit, so counts and texts
        // come from the current adapter data.
        list.measure(View.MeasureSpec.makeMeasureSpec(1080, View.MeasureSpec.EXACTLY),
                View.MeasureSpec.makeMeasureSpec(4000, View.MeasureSpec.EXACTLY));
        list.layout(0, 0, 1080, 4000);
        List<String> texts = new ArrayList<>();
        // Rows without the given view are skipped, so the list returned can be shorter than the
        // number of children.
        for (int i = 0; i < list.getChildCount(); i++) {
            TextView view = list.getChildAt(i).findViewById(id);
            if (view != null) {
                texts.add(view.getText().toString());
            }
        }
        return texts;
    }

    /**
     * Lays the list out first, then returns the whole row whose view shows exactly the given text,
     * so callers can click any view inside that row.
     */
    private static View row(RecyclerView list, int id, String text) {
        rows(list, id);
        for (int i = 0; i < list.getChildCount(); i++) {
            TextView view = list.getChildAt(i).findViewById(id);
            if (view != null && view.getText().toString().equals(text)) {
                return list.getChildAt(i);
            }
        }
        // Only rows bound by that layout are searched; text not among them fails the test.
        throw new AssertionError("no row " + text);
    }

    /** Scrolls a short list window to its end, as a person does to load the next page. */
    private static void scrollToEnd(RecyclerView list) {
        // At 400 pixels the window is shorter than the list, so scrolling can reach its end.
        list.measure(View.MeasureSpec.makeMeasureSpec(1080, View.MeasureSpec.EXACTLY),
                View.MeasureSpec.makeMeasureSpec(400, View.MeasureSpec.EXACTLY));
        list.layout(0, 0, 1080, 400);
        // The large offset is clamped to the list's end, which is where the next page gets
        // requested.
        list.scrollBy(0, 100000);
    }
}
