package backend;

import org.json.JSONArray;
import org.json.JSONObject;

import java.math.BigDecimal;
import java.time.LocalDate;
import java.time.LocalDateTime;
import java.time.format.DateTimeFormatter;
import java.util.Locale;
import java.util.UUID;

/**
 * Part of the backend stand-in: the wallet (balance, recharge packages, balance records), payment
 * orders and the payment notification, the VIP packages and the prize lists.
 * Alipay and WeChat Pay orders are kept in store.list(cellphone, "payOrders") (orderNo, cellphone,
 * functionid, productid, payway, price, taocandesc, credit, payStatus 0 unpaid / 1 paid,
 * createtime, paytime): the billing stand-ins answer unpaid, so an order is paid only when a
 * notification for it is posted to /notifyPayStatusapp (out_trade_no = orderNo, trade_status =
 * TRADE_SUCCESS or result_code = SUCCESS); that is also how a test marks such an order paid.
 * Balance records are kept in store.list(cellphone, "records") (see {@link #record}); prizes in
 * store.list(cellphone, "prizes") (funcId = prizetype, status 0 unused / 1 used, endtime; see
 * ValuationApi.prizes) and the prize log in store.list(cellphone, "prizeLog").
 */
class WalletApi {
    private static final int PAGE = 10;
    private static final String PAY_KEY = "standin-wechat-pay-key";
    /** Recharge packages: productid, coins, price in yuan. */
    private static final String[][] RECHARGES = {{"101", "50", "50"}, {"102", "100", "95"}, {"103", "200", "180"},
            {"104", "500", "400"}};
    /** VIP packages: id, name, days, price, original price, free VIN, maintenance and precise queries. */
    private static final String[][] VIPS = {{"1", "月度会员", "30", "30", "50", "3", "2", "5"},
            {"2", "季度会员", "90", "80", "150", "10", "6", "15"}, {"3", "年度会员", "365", "298", "600", "40", "24", "60"}};
    /** A VIP pays this share of the maintenance report price (8折). */
    private static final double VIP_DISCOUNT = 0.8;
    private static final String[][] NEW_USER_PRIZES = {{"1", "车架号查询免费券"}, {"2", "维修保养查询免费券"},
            {"3", "精准定价免费券"}};

    interface UserRoute {
        Object answer(Backend.Req req, JSONObject user) throws Exception;
    }

    static void install(Backend backend) {
        Store store = backend.store;
        backend.route("/gugubitaocan", req -> {
            JSONArray rows = new JSONArray();
            for (int i = 0; i < RECHARGES.length; i++) {
                String[] r = RECHARGES[i];
                rows.put(new JSONObject().put("id", String.valueOf(i + 1)).put("productid", r[0]).put("credit", r[1])
                        .put("cash", r[2]).put("totalFee", money(Double.parseDouble(r[2]))).put("subject", r[1] + "固固币")
                        .put("body", "充值" + r[1] + "固固币").put("dealerid", "0").put("usableNum", r[1]));
            }
            return Backend.ok(rows);
        });
        backend.route("/viptaocan", req -> {
            JSONArray rows = new JSONArray();
            for (String[] v : VIPS) {
                rows.put(new JSONObject().put("id", v[0]).put("taocanname", v[1]).put("maxday", v[2] + "天")
                        .put("cash", v[3]).put("originalCash", v[4]).put("taocandesc", v[2] + "天内车架号查询" + v[5]
                                + "次、维修保养查询" + v[6] + "次、精准定价" + v[7] + "次免费，维修保养查询8折"));
            }
            return Backend.ok(rows);
        });
        backend.route("/vipdetailtaocanlist", req -> {
            String[] v = find(VIPS, req.get("id"));
            if (v == null) {
                return Backend.fail(400, "套餐不存在");
            }
            JSONArray rows = new JSONArray();
            String[][] details = {{"2", "维修保养查询", v[6]}, {"1", "车架号查询", v[5]}, {"3", "精准定价", v[7]},
                    {"0", "无限次快速估值", "0"}};
            for (String[] d : details) {
                rows.put(new JSONObject().put("vipid", v[0]).put("functionid", Integer.parseInt(d[0]))
                        .put("functionname", d[1]).put("freetimes", d[2]).put("discount", d[0].equals("2") ? "8" : "10")
                        .put("functiondesc", d[1] + (d[0].equals("0") ? "" : "免费" + d[2] + "次"))
                        .put("createtime", "2018-01-01 00:00:00"));
            }
            return Backend.ok(rows);
        });
        backend.route("/vipCount", authed(store, (req, user) -> {
            JSONObject counts = new JSONObject();
            for (int f = 1; f <= 3; f++) {
                counts.put(function(f)[1], String.valueOf(user.optInt(function(f)[1])));
            }
            return Backend.ok(counts);
        }));
        backend.route("/alipayVOsave", authed(store, (req, user) -> order(store, req, user, false)));
        backend.route("/paymentWeichat", authed(store, (req, user) -> order(store, req, user, true)));
        backend.route("/notifyPayStatusapp", req -> {
            JSONObject order = null;
            for (String owner : store.accounts.keySet()) {
                JSONArray orders = store.list(owner, "payOrders");
                for (int i = 0; i < orders.length(); i++) {
                    if (orders.getJSONObject(i).getString("orderNo").equals(req.get("out_trade_no"))) {
                        order = orders.getJSONObject(i);
                    }
                }
            }
            String status = req.get("trade_status");
            if (order == null || !(status.equals("TRADE_SUCCESS") || status.equals("TRADE_FINISHED")
                    || req.get("result_code").equals("SUCCESS"))) {
                return "fail";
            }
            if (order.getInt("payStatus") == 0) {
                paid(store, order);
            }
            return "success";
        });
        backend.route("/app/recordsList", authed(store, (req, user) ->
                paged(store.list(user.getString("cellphone"), "records"), req)));
        backend.route("/app/prizeLogList", authed(store, (req, user) -> {
            prizes(store, user);
            return paged(store.list(user.getString("cellphone"), "prizeLog"), req);
        }));
        backend.route("/app/prizeList", authed(store, (req, user) -> {
            String state = req.get("funcId");
            if (!state.matches("[123]")) {
                return Backend.fail(400, "缺少参数funcId");
            }
            JSONArray prizes = prizes(store, user), rows = new JSONArray();
            for (int i = 0; i < prizes.length(); i++) {
                JSONObject prize = prizes.getJSONObject(i);
                if (prizeState(prize).equals(state)) {
                    rows.put(prize);
                }
            }
            return paged(rows, req);
        }));
    }

    /**
     * Adds credits (a number of coins, negative to spend) to the user's balance and records it in
     * store.list(cellphone, "records"); false, with nothing changed, when the balance is too low.
     * usetype: 1 recharge, 2 prize, 3 spent on a report; status: 1 precise pricing, 2 maintenance,
     * 3 VIN query, 0 anything else.
     */
    static boolean record(Store store, JSONObject user, String item, String credits, int usetype, int status)
            throws Exception {
        String old = user.optString("balance");
        BigDecimal balance = new BigDecimal(old.isEmpty() ? "0" : old).add(new BigDecimal(credits));
        if (balance.signum() < 0) {
            return false;
        }
        user.put("balance", balance.toPlainString());
        store.list(user.getString("cellphone"), "records").put(new JSONObject()
                .put("id", String.valueOf(store.nextId())).put("uid", String.valueOf(user.get("id")))
                .put("item", item).put("credits", credits).put("balance", balance.toPlainString())
                .put("usetype", usetype).put("status", status).put("source", "3").put("createtime", Store.now()));
        return true;
    }

    /**
     * The price in yuan (= coins) of a paid function (ValuationApi.FUNCTIONS: 1 VIN, 2 maintenance,
     * 3 precise pricing, 5 insurance) for this user, with the VIP discount on maintenance; or -1.
     */
    static double price(JSONObject user, String functionid) {
        String[] f = functionid.matches("[1235]") ? function(Integer.parseInt(functionid)) : null;
        return f == null ? -1 : Double.parseDouble(f[2]) * (f[0].equals("2") && isVip(user) ? VIP_DISCOUNT : 1);
    }

    /** The row of ValuationApi.FUNCTIONS for a function id: id, VIP free uses field, price. */
    private static String[] function(int id) {
        for (String f : ValuationApi.FUNCTIONS) {
            if (f.startsWith(id + "|")) {
                return f.split("\\|");
            }
        }
        return null;
    }

    /** Whether the user's VIP membership (isvip 2) runs until today or later. */
    static boolean isVip(JSONObject user) {
        return user.optInt("isvip") == 2 && user.optString("vipendtime").compareTo(LocalDate.now().toString()) >= 0;
    }

    /** Creates an unpaid order for what the request names and answers what the app hands to billing. */
    private static JSONObject order(Store store, Backend.Req req, JSONObject user, boolean wechat) throws Exception {
        String functionid = req.get("functionid"), productid = req.get("productid");
        String desc = null;
        double price = -1;
        int credit = 0;
        if (functionid.equals("-1") && find(RECHARGES, productid) != null) {
            String[] r = find(RECHARGES, productid);
            credit = Integer.parseInt(r[1]);
            price = Double.parseDouble(r[2]);
            desc = "充值" + r[1] + "固固币";
        } else if (functionid.equals("-2") && find(VIPS, productid) != null) {
            String[] v = find(VIPS, productid);
            price = Double.parseDouble(v[3]);
            desc = "VIP" + v[1];
        } else if (functionid.equals("4")) {
            JSONArray products = store.list("", "ybTaocan");
            for (int i = 0; i < products.length(); i++) {
                JSONObject p = products.getJSONObject(i);
                if (p.optString("id").equals(productid)) {
                    price = Double.parseDouble(p.getString("cash"));
                    desc = p.optString("productname");
                }
            }
        } else if (price(user, functionid) > 0) {
            price = price(user, functionid);
            desc = new String[]{"", "车架号查询", "维修保养查询", "精准定价", "", "保险理赔查询"}[Integer.parseInt(functionid)];
        }
        if (desc == null) {
            return Backend.fail(400, "套餐不存在");
        }
        String tradeNo = LocalDateTime.now().format(DateTimeFormatter.ofPattern("yyyyMMddHHmmss")) + store.nextId();
        JSONObject order = new JSONObject().put("orderNo", tradeNo).put("cellphone", user.getString("cellphone"))
                .put("functionid", functionid).put("productid", productid).put("payway", wechat ? "2" : "1")
                .put("price", money(price)).put("taocandesc", desc).put("credit", credit).put("payStatus", 0)
                .put("createtime", Store.now()).put("paytime", "");
        store.list(user.getString("cellphone"), "payOrders").put(order);
        if (!wechat) {
            return Backend.ok(new JSONObject().put("tradeNo", tradeNo).put("price", money(price)).put("taocandesc", desc));
        }
        JSONObject pay = new JSONObject().put("appid", "YOUR_WECHAT_APP_ID").put("partnerid", "1900000109")
                .put("prepayid", "wx" + tradeNo).put("noncestr", UUID.randomUUID().toString().replace("-", ""))
                .put("timestamp", String.valueOf(System.currentTimeMillis() / 1000));
        String signed = "appid=" + pay.get("appid") + "&noncestr=" + pay.get("noncestr") + "&package=Sign=WXPay&partnerid="
                + pay.get("partnerid") + "&prepayid=" + pay.get("prepayid") + "&timestamp=" + pay.get("timestamp");
        return Backend.ok(pay.put("pack", "Sign=WXPay").put("tradeNo", tradeNo)
                .put("sign", Store.signed(signed, "&key=" + PAY_KEY).toUpperCase()));
    }

    /** Marks an order paid: a recharge adds its coins, a VIP package extends the membership. */
    private static void paid(Store store, JSONObject order) throws Exception {
        order.put("payStatus", 1).put("paytime", Store.now());
        JSONObject user = store.accounts.get(order.getString("cellphone"));
        if (order.getString("functionid").equals("-1")) {
            record(store, user, order.getString("taocandesc"), String.valueOf(order.getInt("credit")), 1, 0);
            MessageApi.add(store, user, 2, 3, "固固币变动提醒：" + order.getString("taocandesc") + "，余额 "
                    + user.getString("balance") + " 固固币");
        } else if (order.getString("functionid").equals("-2")) {
            String[] v = find(VIPS, order.getString("productid"));
            boolean active = isVip(user);
            LocalDate from = active ? LocalDate.parse(user.getString("vipendtime").substring(0, 10)) : LocalDate.now();
            user.put("isvip", 2).put("vipendtime", from.plusDays(Integer.parseInt(v[2])).toString());
            for (int f = 1; f <= 3; f++) {
                user.put(function(f)[1], (active ? user.optInt(function(f)[1]) : 0) + Integer.parseInt(v[4 + f]));
            }
        }
    }

    /** The user's prizes; a user with none gets the new user's gift pack (logged in the prize log). */
    static JSONArray prizes(Store store, JSONObject user) throws Exception {
        JSONArray prizes = store.list(user.getString("cellphone"), "prizes");
        if (prizes.length() == 0) {
            String end = LocalDateTime.now().plusDays(30).format(DateTimeFormatter.ofPattern("yyyy-MM-dd HH:mm:ss"));
            for (String[] p : NEW_USER_PRIZES) {
                prizes.put(new JSONObject().put("id", store.nextId()).put("prizetype", p[0]).put("funcId", p[0])
                        .put("prizename", p[1]).put("endtime", end).put("status", 0).put("createtime", Store.now()));
                store.list(user.getString("cellphone"), "prizeLog").put(new JSONObject()
                        .put("memberid", String.valueOf(user.get("id"))).put("prizename", p[1]).put("type", "2")
                        .put("prizecomment", "新用户礼包：" + p[1] + "一张，" + end.substring(0, 10) + "前有效")
                        .put("createtime", Store.now()));
            }
        }
        return prizes;
    }

    /** "2" used, "3" expired, else "1" unused: GiftPeckFragment's funcId of the tab that shows it. */
    private static String prizeState(JSONObject prize) {
        String end = prize.optString("endtime");
        return prize.optInt("status") == 1 ? "2" : !end.isEmpty() && end.compareTo(Store.now()) < 0 ? "3" : "1";
    }

    /** A page of the list, newest first, with the page count the app reads beside the result. */
    private static JSONObject paged(JSONArray all, Backend.Req req) throws Exception {
        JSONArray newest = new JSONArray();
        for (int i = all.length() - 1; i >= 0; i--) {
            newest.put(all.get(i));
        }
        JSONObject answer = Backend.ok(Backend.page(newest, req.getInt("pageNo", 1), PAGE));
        return answer.put("totalpage", Math.max(1, (all.length() + PAGE - 1) / PAGE));
    }

    private static Backend.Route authed(Store store, UserRoute route) {
        return req -> {
            JSONObject user = store.user(req);
            if (user != null) {
                return route.answer(req, user);
            }
            return req.get("cellphone").isEmpty() ? Backend.fail(400, "请先登录") : Backend.fail(502, "登录已失效，请重新登录");
        };
    }

    private static String[] find(String[][] rows, String id) {
        for (String[] row : rows) {
            if (row[0].equals(id)) {
                return row;
            }
        }
        return null;
    }

    private static String money(double yuan) {
        return String.format(Locale.ROOT, "%.2f", yuan);
    }
}
