/*
 * Serves the VIN routes that install registers on a Backend; each looks up the caller through the
 * shared Store and answers with Backend.ok or Backend.fail. A VIN whose WMI is listed by no brand
 * still gets a brand by hashing the WMI modulo the catalogue size, and the series is picked the
 * same way from characters four to seven, so each well-formed VIN maps to catalogue rows
 * deterministically. Query and report entries live in per-cellphone store lists and change their
 * paid state only after ValuationApi.pay returns null. The report page seeds its Random with the
 * VIN's hash, so a VIN's service rows repeat, while their count grows with the current date.
 */
package backend;

import org.json.JSONArray;
import org.json.JSONObject;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Calendar;
import java.util.List;
import java.util.Random;

/**
 * Part of the backend stand-in: the VIN answers. A VIN's vehicle is read from the VIN itself: the
 * WMI (first three characters) picks the brand of the catalogue in {@link ValuationApi}, the VDS
 * the series, a digit in position 8 one model (else every model of the series is a candidate),
 * and position 10 the model year. Each user's VIN queries ("vinlog") and maintenance report orders
 * ("vinreports") are kept with their paid state.
 */
class VinApi {
    /** Model years of VIN position 10 from 2010 on; digits stand for 2001 to 2009. */
    private static final String YEARS = "ABCDEFGHJKLMNPRSTVWXY";
    private static final String[] SERVICES = {"常规保养：更换机油、机油滤清器", "更换空气滤清器、空调滤清器",
            "更换前刹车片", "检查轮胎，四轮定位", "更换火花塞", "更换变速箱油", "更换蓄电池"};

    private final Store store;

    private VinApi(Backend backend) {
        this.store = backend.store;
    }

    static void install(Backend backend) {
        VinApi api = new VinApi(backend);
        backend.route("/app/vinValidate", api::vinValidate);
        backend.route("/app/vehicleDiff", api::vehicleDiff);
        backend.route("/app/vinlogList", req -> api.userList(req, "vinlog", "ispayed", req.get("ispayed")));
        backend.route("/app/vinDetail", api::vinDetail);
        backend.route("/app/vinreport/order", api::reportOrder);
        backend.route("/app/vinreport/buy", api::reportBuy);
        backend.route("/app/vinreport/list", req -> api.userList(req, "vinreports", "status", req.get("status")));
        backend.route("/app/vinreport/h5getReport", api::reportPage);
    }

    /** The candidate models of a VIN, or null for a malformed VIN. */
    static List<JSONObject> decode(String vin) throws Exception {
        if (!vin.matches("[A-HJ-NPR-Z0-9]{17}")) {
            return null;
        }
        List<String[]> brands = ValuationApi.rows(ValuationApi.BRANDS, 0, null);
        String wmi = vin.substring(0, 3);
        String[] brand = brands.get(Math.floorMod(wmi.hashCode(), brands.size()));
        for (String[] b : brands) {
            brand = Arrays.asList(b[3].split(",")).contains(wmi) ? b : brand;
        }
        List<String[]> families = ValuationApi.rows(ValuationApi.FAMILIES, 1, brand[0]);
        String[] family = families.get(Math.floorMod(vin.substring(3, 7).hashCode(), families.size()));
        List<String[]> models = ValuationApi.rows(ValuationApi.MODELS, 1, family[0]);
        char c = vin.charAt(9);
        int year = YEARS.indexOf(c) >= 0 ? 2010 + YEARS.indexOf(c) : 2000 + c - '0';
        year = year > Calendar.getInstance().get(Calendar.YEAR) ? year - 30 : year;
        if (Character.isDigit(vin.charAt(7))) {
            models = models.subList((vin.charAt(7) - '0') % models.size(), (vin.charAt(7) - '0') % models.size() + 1);
        }
        List<JSONObject> found = new ArrayList<>();
        for (String[] m : models) {
            found.add(ValuationApi.model(m[0], year).put("vin", vin));
        }
        return found;
    }

    private static String keys(List<JSONObject> models) throws Exception {
        StringBuilder keys = new StringBuilder();
        for (JSONObject m : models) {
            keys.append(keys.length() == 0 ? "" : ",").append(m.getString("vehiclekey"));
        }
        return keys.toString();
    }

    private static JSONObject find(JSONArray list, String field, String value) throws Exception {
        for (int i = 0; i < list.length(); i++) {
            if (list.getJSONObject(i).optString(field).equals(value)) {
                return list.getJSONObject(i);
            }
        }
        return null;
    }

    /** The user's query of this VIN, recorded unpaid on the first query. */
    private JSONObject vinLog(JSONObject user, String vin, List<JSONObject> models) throws Exception {
        JSONArray log = store.list(user.getString("cellphone"), "vinlog");
        JSONObject entry = find(log, "vincode", vin);
        if (entry == null) {
            JSONObject first = models.get(0);
            entry = new JSONObject().put("id", String.valueOf(store.nextId())).put("createtime", Store.now())
                    .put("ispayed", "1").put("lastVehiclekey", "").put("memberid", user.optString("id"))
                    .put("saledesc", first.getString("familyname") + " " + (models.size() == 1
                            ? first.getString("salesdesc") : first.getInt("makeyear") + "款（" + models.size() + "个车型）"))
                    .put("usetype", "").put("vehiclekey", keys(models)).put("vincode", vin);
            log.put(entry);
        }
        return entry;
    }

    private Object vinValidate(Backend.Req req) throws Exception {
        JSONObject user = store.user(req);
        List<JSONObject> models = decode(req.get("vin"));
        if (user == null) {
            return ValuationApi.denied(req);
        } else if (models == null) {
            return Backend.fail(504, "请输入正确的17位车架号");
        }
        JSONObject entry = vinLog(user, req.get("vin"), models);
        return Backend.ok(models.get(0).put("vehiclekey", entry.getString("vehiclekey"))
                .put("ispayed", Integer.parseInt(entry.getString("ispayed"))));
    }

    /**
     * The candidate models (described without their year, which the VIN gives) and, for each
     * feature that tells them apart, the models that have it ("0").
     */
    private Object vehicleDiff(Backend.Req req) throws Exception {
        if (store.user(req) == null) {
            return ValuationApi.denied(req);
        }
        JSONArray description = new JSONArray();
        JSONObject diff = new JSONObject();
        List<String> keys = Arrays.asList(req.get("vechilekeys").split(","));
        for (String key : keys) {
            JSONObject m = ValuationApi.model(key, 0);
            for (int f = 0; m != null && f < m.getJSONArray("features").length(); f++) {
                String feature = m.getJSONArray("features").getString(f);
                if (!diff.has(feature)) {
                    diff.put(feature, new JSONObject().put("0", new JSONArray()));
                }
                diff.getJSONObject(feature).getJSONArray("0").put(key);
            }
            if (m != null) {
                description.put(new JSONObject().put("vehiclekey", key).put("saledesc", m.getString("salesdesc").substring(6) + " " + m.getString("price") + "万"));
            }
        }
        for (String feature : ValuationApi.FEATURES) {
            if (diff.has(feature) && diff.getJSONObject(feature).getJSONArray("0").length() == description.length()) {
                diff.remove(feature);
            }
        }
        return description.length() == 0 ? Backend.fail(504, "无车型数据")
                : Backend.ok(new JSONObject().put("description", description).put("diff", diff));
    }

    private Object userList(Backend.Req req, String name, String field, String value) throws Exception {
        JSONObject user = store.user(req);
        return user == null ? ValuationApi.denied(req)
                : ValuationApi.paged(store.list(user.getString("cellphone"), name), field, value, req.getInt("pageNo", 1));
    }

    /** The detail of the model picked for a VIN; an unpaid query is paid first by useType. */
    private Object vinDetail(Backend.Req req) throws Exception {
        JSONObject user = store.user(req);
        List<JSONObject> models = decode(req.get("vin"));
        if (user == null) {
            return ValuationApi.denied(req);
        } else if (models == null) {
            return Backend.fail(504, "请输入正确的17位车架号");
        }
        JSONObject entry = vinLog(user, req.get("vin"), models);
        JSONObject model = null;
        for (JSONObject m : models) {
            model = m.getString("vehiclekey").equals(req.get("lastVehiclekey")) ? m : model;
        }
        if (model == null) {
            return Backend.fail(504, "该车型与车架号不符");
        }
        if (!entry.getString("ispayed").equals("2")) {
            JSONObject failure = ValuationApi.pay(store, user, "1", req.get("useType"));
            if (failure != null) {
                return failure;
            }
            entry.put("ispayed", "2").put("usetype", req.get("useType"));
        }
        entry.put("lastVehiclekey", model.getString("vehiclekey"))
                .put("saledesc", model.getString("familyname") + " " + model.getString("salesdesc"));
        return Backend.ok(model);
    }

    /** Orders a maintenance report for a VIN: unpaid (status 1, payStatus 0) until bought. */
    private Object reportOrder(Backend.Req req) throws Exception {
        JSONObject user = store.user(req);
        List<JSONObject> models = decode(req.get("vin"));
        if (user == null) {
            return ValuationApi.denied(req);
        } else if (models == null) {
            return Backend.fail(504, "请输入正确的17位车架号");
        }
        JSONArray reports = store.list(user.getString("cellphone"), "vinreports");
        JSONObject report = null;
        for (int i = 0; i < reports.length(); i++) {
            JSONObject r = reports.getJSONObject(i);
            report = r.getString("vin").equals(req.get("vin")) && r.getString("payStatus").equals("0") ? r : report;
        }
        if (report == null) {
            JSONObject m = models.get(0);
            report = new JSONObject().put("id", String.valueOf(store.nextId())).put("createtime", Store.now())
                    .put("memberid", user.optString("id")).put("salesdesc", m.getString("familyname") + " " + m.getInt("makeyear") + "款")
                    .put("usetype", "").put("vehiclekey", keys(models)).put("vin", req.get("vin"))
                    .put("status", "1").put("payStatus", "0").put("url", "").put("relationshipId", req.get("relationshipId"));
            reports.put(report);
        }
        return Backend.ok(report);
    }

    /** Buys an ordered report by useType; 601 when it was bought already. */
    private Object reportBuy(Backend.Req req) throws Exception {
        JSONObject user = store.user(req);
        if (user == null) {
            return ValuationApi.denied(req);
        }
        JSONObject report = find(store.list(user.getString("cellphone"), "vinreports"), "id", req.get("id"));
        if (report == null) {
            return Backend.fail(504, "没有该报告");
        } else if (report.getString("payStatus").equals("1")) {
            return Backend.fail(601, "该报告已购买");
        }
        JSONObject failure = ValuationApi.pay(store, user, "2", req.get("useType"));
        if (failure != null) {
            return failure;
        }
        report.put("payStatus", "1").put("status", "2").put("usetype", req.get("useType"));
        return Backend.ok(report);
    }

    /** The maintenance report page; its link carries the owner's cellphone, key and password (plain or signed). */
    private Object reportPage(Backend.Req req) throws Exception {
        JSONObject user = store.accounts.get(req.get("cellphone"));
        boolean login = user != null && !user.getString("customcode").isEmpty()
                && user.getString("customcode").equals(req.get("customcode"))
                && (user.getString("pwd").equals(req.get("pwd")) || store.user(req) != null);
        JSONObject report = login ? find(store.list(user.getString("cellphone"), "vinreports"), "id", req.get("id")) : null;
        if (report == null || !report.getString("payStatus").equals("1")) {
            return ValuationApi.page("维保报告", login && report != null ? "<p>该报告尚未支付</p>" : "<p>没有该报告，或登录已失效</p>");
        }
        String vin = report.getString("vin");
        JSONObject model = decode(vin).get(0);
        Random random = new Random(vin.hashCode());
        Calendar date = Calendar.getInstance();
        date.set(model.getInt("makeyear"), 5 + random.nextInt(6), 1 + random.nextInt(28));
        StringBuilder rows = new StringBuilder();
        int km = 0;
        for (int i = 0; date.before(Calendar.getInstance()); i++) {
            km += 4000 + random.nextInt(5000);
            rows.append(String.format("<tr><td>%1$tY-%1$tm-%1$td</td><td>%2$d公里</td><td>%3$s</td></tr>", date, km,
                    i == 0 ? SERVICES[0] : SERVICES[0] + "；" + SERVICES[1 + random.nextInt(SERVICES.length - 1)]));
            date.add(Calendar.MONTH, 5 + random.nextInt(4));
        }
        return ValuationApi.page("维保报告", "<p>车架号：" + vin + "</p><p>车型：" + ValuationApi.esc(report.getString("salesdesc"))
                + "</p><p>" + (random.nextInt(5) == 0 ? "有钣金喷漆维修记录" : "无重大事故维修记录") + "，最后一次记录里程："
                + km + "公里</p><table><tr><th>日期</th><th>里程</th><th>项目</th></tr>" + rows + "</table>");
    }
}
