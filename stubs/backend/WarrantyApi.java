/*
 * Serves the extended-warranty flow over routes registered on the backend: three fixed products
 * are added to the shared "ybTaocan" list when installed, get/order checks the product, required
 * fields, that VinApi decodes the VIN and that the licence photo was uploaded to this instance's
 * in-memory map, then stores an unpaid order (ispayed "1", payStatus 0). get/buy then pays it from
 * the balance through WalletApi.record, or with a paid, unused "payOrders" trade for function 4
 * and the same product, which it tags with usedBy. It then sets payStatus 1 and ispayed "2" and
 * posts a purchase notice. The contract page runs from the day after paytime for the product's
 * years.
 */
package backend;

import org.json.JSONArray;
import org.json.JSONObject;

import java.time.LocalDate;
import java.util.Arrays;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

/**
 * Part of the backend stand-in (see {@link Backend}): the extended-warranty answers (products, the
 * car behind a VIN, the driving-licence photo, orders, contracts), feedback, the share links of
 * reports and paying an order with the in-app balance (get/buy). Also the helpers InsuranceApi shares.
 */
class WarrantyApi {
    private static final List<String> ORDER_FIELDS = Arrays.asList("name", "sex", "phone", "email", "idcard",
            "carno", "vin", "brand", "carSerise", "models", "engine", "mileage", "useType", "drivingLicenseImg", "funId");

    private final Backend backend;
    private final Store store;
    /** The uploaded driving-licence photos by the reference that pic/uploading hands out. */
    private final Map<String, byte[]> pictures = new HashMap<>();

    private WarrantyApi(Backend backend) {
        this.backend = backend;
        this.store = backend.store;
    }

    static void install(Backend backend) {
        new WarrantyApi(backend).routes();
    }

    private void routes() {
        // The products, shared so that the payment answers find a product's price by its id.
        JSONArray products = store.list("", "ybTaocan");
        products.put(obj("id", "1", "productcode", "YB-1Y", "productname", "1年/2万公里", "cash", "1280", "originalCash", "1580", "years", 1, "miles", 2));
        products.put(obj("id", "2", "productcode", "YB-2Y", "productname", "2年/4万公里", "cash", "2380", "originalCash", "2880", "years", 2, "miles", 4));
        products.put(obj("id", "3", "productcode", "YB-3Y", "productname", "3年/6万公里", "cash", "3280", "originalCash", "3980", "years", 3, "miles", 6));
        backend.route("/ybTaocan", req -> Backend.ok(products));
        backend.route("/app/get/vininfo", req -> {
            JSONObject car = vehicle(req.get("vin"));
            return car == null ? Backend.fail(404, "未查询到该车辆的信息") : Backend.ok(car);
        });
        backend.route("/app/pic/uploading", req -> {
            byte[] file = req.files.get("file");
            if (file == null || file.length == 0) {
                return Backend.fail(400, "请选择要上传的图片");
            }
            String name = "license" + store.nextId() + ".jpg";
            pictures.put(name, file);
            return Backend.ok(name);
        });
        backend.route("/app/get/order", this::order);
        backend.route("/app/yb/check", req -> {
            JSONObject user = store.user(req);
            if (user == null) {
                return ValuationApi.denied(req);
            }
            JSONObject order = find(orders(user), "id", req.get("pid"));
            return order == null ? Backend.fail(404, "订单不存在")
                    : paid(order) ? Backend.fail(201, "该订单已支付") : Backend.ok(order.getString("id"));
        });
        backend.route("/app/get/buy", this::buy);
        backend.route("/app/get/list", req -> {
            JSONObject user = store.user(req);
            String type = req.get("type");
            // type "0" all, "1" unpaid, "2" paid: the values of "ispayed".
            return user == null ? ValuationApi.denied(req)
                    : ValuationApi.paged(orders(user), "ispayed", type.equals("0") ? "" : type, req.getInt("pageNo", 1));
        });
        backend.route("/app/get/contractlist", req -> {
            JSONObject user = store.user(req);
            return user == null ? ValuationApi.denied(req) : ValuationApi.paged(orders(user), "ispayed", "2", req.getInt("pageNo", 1));
        });
        backend.route("/app/get/contractinfo", req -> contract(findAny(store, "ybOrders", "outTradeOrder", req.get("out_trade_order"))));
        backend.route("/app/feedback/save", req -> {
            String phone = req.get("mobilephone");
            if (req.get("suggestion").trim().isEmpty()) {
                return Backend.fail(400, "请输入您的问题或建议");
            }
            store.list(phone, "feedback").put(obj("id", store.nextId(), "mobilephone", phone,
                    "memberid", req.get("memberid"), "suggestion", req.get("suggestion"), "createtime", Store.now()));
            return Backend.envelope(200, "提交成功，感谢您的反馈", "");
        });
        backend.route("/share/getShareURL", req -> {
            JSONObject user = store.user(req);
            if (user == null) {
                return ValuationApi.denied(req);
            }
            JSONObject report = store.order(user.getString("cellphone"), req.get("vinreportid"));
            return report == null ? Backend.fail(404, "报告不存在") : Backend.ok(backend.url()
                    + "/share/report?functionid=" + req.get("functionid") + "&id=" + req.get("vinreportid"));
        });
        backend.route("/share/report", req -> {
            JSONObject report = null;
            for (String owner : store.accounts.keySet()) {
                report = report != null ? report : store.order(owner, req.get("id"));
            }
            if (report == null || report.optInt("payStatus") != 1) {
                return ValuationApi.page("报告", "<p>报告不存在或尚未生成</p>");
            }
            return req.get("functionid").equals("5") ? InsuranceApi.claimsPage(report) : ValuationApi.page("维保报告",
                    rows("VIN码", report.optString("vin"), "车型", report.optString("salesdesc"), "查询时间", report.optString("createtime")));
        });
    }

    private JSONArray orders(JSONObject user) throws Exception {
        return store.list(user.getString("cellphone"), "ybOrders");
    }

    /** get/order: a warranty order for a product, the car and the uploaded licence photo, unpaid. */
    private Object order(Backend.Req req) throws Exception {
        JSONObject user = store.user(req);
        if (user == null) {
            return ValuationApi.denied(req);
        }
        JSONObject product = find(store.list("", "ybTaocan"), "id", req.get("funId"));
        if (product == null) {
            return Backend.fail(400, "请选择延保套餐");
        }
        for (String field : new String[]{"name", "phone", "idcard", "carno", "mileage"}) {
            if (req.get(field).trim().isEmpty()) {
                return Backend.fail(400, "请填写完整的投保信息");
            }
        }
        if (vehicle(req.get("vin")) == null) {
            return Backend.fail(400, "请填写正确的车辆识别代码");
        }
        if (!pictures.containsKey(req.get("drivingLicenseImg"))) {
            return Backend.fail(400, "请上传行驶证照片");
        }
        String id = String.valueOf(store.nextId());
        JSONObject order = new JSONObject();
        for (String field : ORDER_FIELDS) {
            order.put(field, req.get(field));
        }
        order.put("id", id).put("orderNo", id).put("creatime", Store.now()).put("ispayed", "1").put("payStatus", 0)
                .put("outTradeOrder", "YB" + Store.now().replaceAll("\\D", "") + id)
                .put("price", product.getString("cash")).put("productname", product.getString("productname"))
                .put("productcode", product.getString("productcode"))
                .put("years", product.getInt("years")).put("miles", product.getInt("miles"));
        orders(user).put(order);
        return Backend.ok(id);
    }

    /**
     * get/buy: pays the user's order "pid" with the balance (payWay 0), or with an Alipay (1) or
     * WeChat Pay (2) payment that was notified as paid.
     */
    private Object buy(Backend.Req req) throws Exception {
        JSONObject user = store.user(req);
        if (user == null) {
            return ValuationApi.denied(req);
        }
        JSONObject order = store.order(user.getString("cellphone"), req.get("pid"));
        String payWay = req.get("payWay");
        JSONObject trade = order == null || payWay.equals("0") ? null : paidTrade(user, order);
        if (order == null || order.optString("price").isEmpty()) {
            return Backend.fail(404, "订单不存在");
        } else if (paid(order)) {
            return Backend.fail(201, "该订单已支付");
        } else if (!payWay.matches("[012]")) {
            return Backend.fail(400, "请选择支付方式");
        } else if (!payWay.equals("0") && trade == null) {
            return Backend.fail(201, "尚未收到该订单的支付结果");
        } else if (payWay.equals("0") && !WalletApi.record(store, user, order.optString("productname", "报告"),
                "-" + order.getString("price"), 3, 0)) {
            return Backend.fail(201, "您的估估币不足，请充值估估币");
        }
        if (trade != null) {
            trade.put("usedBy", order.optString("id"));
        }
        order.put("payStatus", 1).put("payWay", payWay).put("paytime", Store.now());
        if (order.has("ispayed")) {
            order.put("ispayed", "2");
        }
        bullet(store, user, order.optString("productname", "报告"));
        return Backend.ok(order);
    }

    /** The user's paid Alipay or WeChat Pay order (WalletApi's "payOrders") for the order's product, not yet used, or null. */
    private JSONObject paidTrade(JSONObject user, JSONObject order) throws Exception {
        JSONArray trades = store.list(user.getString("cellphone"), "payOrders");
        for (int i = 0; i < trades.length(); i++) {
            JSONObject trade = trades.getJSONObject(i);
            if (trade.optInt("payStatus") == 1 && !trade.has("usedBy") && trade.optString("functionid").equals("4")
                    && trade.optString("productid").equals(order.optString("funId"))) {
                return trade;
            }
        }
        return null;
    }

    private static String contract(JSONObject order) throws Exception {
        if (order == null) {
            return ValuationApi.page("合同", "<p>合同不存在</p>");
        } else if (!paid(order)) {
            return ValuationApi.page("合同", "<p>订单尚未支付，合同未生效</p>");
        }
        LocalDate start = LocalDate.parse(order.getString("paytime").substring(0, 10)).plusDays(1);
        return ValuationApi.page("延长保修服务合同", rows("合同编号", order.getString("outTradeOrder"), "服务产品", order.getString("productname"),
                "车主", order.getString("name") + " " + order.getString("sex"), "证件号码", order.getString("idcard"),
                "联系电话", order.getString("phone"), "车牌号", order.getString("carno"), "车辆识别代码", order.getString("vin"),
                "车型", order.getString("brand") + " " + order.getString("models"), "发动机型号", order.getString("engine"),
                "投保里程", order.getString("mileage") + "公里", "服务费", order.getString("price") + "元",
                "保障期限", start + " 至 " + start.plusYears(order.getInt("years")).minusDays(1),
                "保障里程", "投保里程起" + order.getInt("miles") + "万公里内"));
    }

    // ---- helpers shared with InsuranceApi ----

    static boolean paid(JSONObject order) {
        return order.optInt("payStatus") == 1;
    }

    /** Records a purchase for get/bullet's notice. */
    static void bullet(Store store, JSONObject user, String what) throws Exception {
        String phone = user.getString("cellphone");
        store.list("", "bullet").put(obj("bulletText", "尾号" + phone.substring(Math.max(0, phone.length() - 4))
                + "的用户刚刚购买了" + what, "createtime", Store.now()));
    }

    /** The car a VIN names (VinApi's decoding, so every area sees the same car), or null. */
    static JSONObject vehicle(String vin) throws Exception {
        List<JSONObject> models = VinApi.decode(vin.trim().toUpperCase());
        if (models == null) {
            return null;
        }
        JSONObject m = models.get(0);
        return obj("pp", m.getString("brandname"), "cxi", m.getString("familyname"), "cx", m.getString("salesdesc"),
                "fdjxh", m.getString("output"), "sign", m.getString("vehiclekey"), "year", m.getInt("makeyear"));
    }

    static JSONObject obj(Object... keysAndValues) {
        Map<String, Object> map = new LinkedHashMap<>();
        for (int i = 0; i < keysAndValues.length; i += 2) {
            map.put((String) keysAndValues[i], keysAndValues[i + 1]);
        }
        return new JSONObject(map);
    }

    static JSONObject find(JSONArray list, String field, String value) {
        for (int i = 0; i < list.length() && !value.isEmpty(); i++) {
            if (value.equals(list.optJSONObject(i).optString(field))) {
                return list.optJSONObject(i);
            }
        }
        return null;
    }

    /** A row of the named list of any user, for the pages the app opens without credentials. */
    static JSONObject findAny(Store store, String list, String field, String value) {
        for (String owner : store.accounts.keySet()) {
            JSONObject row = find(store.list(owner, list), field, value);
            if (row != null) {
                return row;
            }
        }
        return null;
    }

    /** Removes the rows whose id is one of the comma-separated ids; the number removed. */
    static int remove(JSONArray list, String ids) {
        List<String> gone = Arrays.asList(ids.split(","));
        int removed = 0;
        for (int i = list.length() - 1; i >= 0; i--) {
            if (gone.contains(list.optJSONObject(i).optString("id"))) {
                list.remove(i);
                removed++;
            }
        }
        return removed;
    }

    /** A two-column table of labels and values. */
    static String rows(Object... labelsAndValues) {
        StringBuilder html = new StringBuilder("<table>");
        for (int i = 0; i < labelsAndValues.length; i += 2) {
            html.append("<tr><th>").append(ValuationApi.esc(String.valueOf(labelsAndValues[i]))).append("</th><td>")
                    .append(ValuationApi.esc(String.valueOf(labelsAndValues[i + 1]))).append("</td></tr>");
        }
        return html.append("</table>").toString();
    }
}
