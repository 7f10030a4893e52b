package backend;

import org.json.JSONArray;
import org.json.JSONObject;

import java.time.LocalDate;
import java.time.temporal.ChronoUnit;
import java.util.ArrayList;
import java.util.List;
import java.util.Random;

import static backend.ValuationApi.denied;
import static backend.ValuationApi.page;
import static backend.ValuationApi.paged;
import static backend.WarrantyApi.find;
import static backend.WarrantyApi.findAny;
import static backend.WarrantyApi.obj;
import static backend.WarrantyApi.rows;

/**
 * Part of the backend stand-in (see {@link Backend}): insurance-claim reports by VIN (order, pay,
 * list, page), policy and claim queries, traffic-violation queries and the cities' relocation limits.
 * Claims, policies and violations are derived from the numbers the user sends.
 */
class InsuranceApi {
    /** The price of an insurance-claim report, in yuan (= 估估币), as the payment answers charge it. */
    private static final String REPORT_PRICE = ValuationApi.row(ValuationApi.FUNCTIONS, 0, "5")[2];
    private static final String[] COMPANIES = {"1001|中国人保财险|Z", "1002|平安产险|P", "1003|太平洋产险|T",
            "1004|中华联合财险|Z", "1005|阳光财险|Y", "1006|大地财险|D", "1007|国寿财险|G", "1008|天安财险|T"};
    private static final String[] PARTS = {"前保险杠", "后保险杠", "左前翼子板", "右后车门", "前挡风玻璃", "左前大灯", "发动机舱盖"};
    private static final String[] ACTS = {"机动车违反禁止标线指示的|200|3", "机动车不按规定停放影响其他车辆和行人通行的|150|0",
            "驾驶机动车超过规定时速10%未达20%的|200|3", "机动车通过有灯控路口时，不按所需行进方向驶入导向车道的|100|2",
            "驾驶机动车违反道路交通信号灯通行的|200|6", "驾驶机动车时拨打接听手持电话的|100|2"};
    private static final String[] ROADS = {"人民路与解放路交叉口", "环城高速K12+300处", "中山大道华夏广场路段", "建设路学校门口", "滨江大道隧道出口"};

    private final Backend backend;
    private final Store store;
    private final JSONArray companies = new JSONArray();

    private InsuranceApi(Backend backend) {
        this.backend = backend;
        this.store = backend.store;
    }

    static void install(Backend backend) {
        new InsuranceApi(backend).routes();
    }

    private JSONArray list(JSONObject user, String name) throws Exception {
        return store.list(user.getString("cellphone"), name);
    }

    private void routes() {
        for (String company : COMPANIES) {
            String[] c = company.split("\\|");
            companies.put(obj("companyId", c[0], "companyName", c[1], "companyLetter", c[2]));
        }
        // Insurance-claim reports by VIN
        backend.route("/app/insureReport/order", req -> {
            JSONObject user = store.user(req);
            JSONObject car = WarrantyApi.vehicle(req.get("vin"));
            if (user == null) {
                return denied(req);
            } else if (car == null) {
                return Backend.fail(404, "未能识别该VIN码对应的车型");
            }
            String vin = req.get("vin").trim().toUpperCase();
            JSONArray reports = list(user, "insureReports");
            for (int i = 0; i < reports.length(); i++) {
                if (vin.equals(reports.getJSONObject(i).getString("vin")) && !WarrantyApi.paid(reports.getJSONObject(i))) {
                    return Backend.ok(reports.getJSONObject(i));
                }
            }
            int id = store.nextId();
            JSONObject report = obj("id", id, "orderNo", String.valueOf(id), "vin", vin, "salesdesc",
                    salesdesc(car), "vehiclekey", car.getString("sign"),
                    "memberid", user.optString("id"), "createtime", Store.now(), "usetype", "", "status", 1,
                    "payStatus", 0, "price", REPORT_PRICE, "source1", req.get("source"), "url", "");
            reports.put(report);
            return Backend.ok(report);
        });
        backend.route("/app/insureReport/buy", this::buy);
        backend.route("/app/insureReport/list", req -> {
            JSONObject user = store.user(req);
            String status = req.get("status");
            return user == null ? denied(req) : paged(list(user, "insureReports"), "status", status, req.getInt("pageNo", 1));
        });
        backend.route("/app/insureReport/h5getReport", req -> {
            // The page's address carries the signed password; a plain one is taken as well.
            JSONObject user = store.accounts.get(req.get("cellphone"));
            if (user == null || !user.getString("pwd").equals(req.get("pwd")) || req.get("customcode").isEmpty()
                    || !user.getString("customcode").equals(req.get("customcode"))) {
                user = store.user(req);
            }
            JSONObject report = user == null ? null : find(list(user, "insureReports"), "id", req.get("id"));
            return user == null ? page("保险理赔报告", "<p>登录已失效，请重新登录</p>")
                    : report == null ? page("保险理赔报告", "<p>报告不存在</p>")
                    : report.optInt("status") != 2 ? page("保险理赔报告", "<p>报告生成中，请稍后查看</p>") : claimsPage(report);
        });
        backend.route("/app/activity/get/bullet", req -> {
            JSONArray bullets = store.list("", "bullet");
            return Backend.ok(bullets.length() == 0 ? obj("bulletText", "", "useable", 1) : obj("bulletText",
                    bullets.getJSONObject(bullets.length() - 1).getString("bulletText"), "useable", 0));
        });
        backend.route("/share/getAgreement", req -> page("保险报告协议", "<ol>"
                + "<li>保险理赔报告的数据来自保险公司的出险和理赔记录，按车辆识别代码（VIN码）查询。</li>"
                + "<li>每份报告收费" + REPORT_PRICE + "元，支付后生成，可在查询记录中查看。</li>"
                + "<li>报告仅供参考，不作为车辆交易或定损的唯一依据。</li>"
                + "<li>请勿查询与您无关的车辆；因查询他人车辆信息产生的后果由查询人承担。</li></ol>"));
        backend.route("/share/insureExample", req -> {
            JSONObject car = WarrantyApi.vehicle("LSVAB4187J2000018");
            return claimsPage(obj("vin", "LSVAB4187J2000018", "salesdesc", salesdesc(car),
                    "paytime", Store.now()));
        });

        // Policy and claim queries
        backend.route("/get/insurecompany", req -> Backend.ok(companies));
        backend.route("/app/postInsurance", this::postInsurance);
        backend.route("/app/showInsuranceList", req -> {
            JSONObject user = store.user(req);
            return user == null ? denied(req) : paged(list(user, "insuranceQueries"), "id", "", req.getInt("currPageNo", 1));
        });
        backend.route("/app/deleteinsureReports", req -> delete(req, "insuranceQueries"));
        backend.route("/h5insure/getNews", req -> policyPage(req, true));
        backend.route("/h5insure/shareGetNews", req -> policyPage(req, false));

        // Traffic violations
        backend.route("/app/classNoIsNeed", req -> req.get("zdCity").isEmpty() ? Backend.fail(400, "请选择城市")
                : Backend.ok("").put("engineNumber", need(req.get("zdCity"), true)).put("vinCode", need(req.get("zdCity"), false)));
        backend.route("/app/postEndorsements", this::postEndorsements);
        backend.route("/app/showEndoresmentsList", req -> {
            JSONObject user = store.user(req);
            return user == null ? denied(req) : paged(list(user, "endorsements"), "id", "", req.getInt("currPageNo", 1));
        });
        backend.route("/app/deleteEndorseReports", req -> delete(req, "endorsements"));
        backend.route("/h5endorse/getNews", req -> violationPage(req, true));
        backend.route("/h5endorse/shareGetNews", req -> violationPage(req, false));

        // Relocation limits, for the cities of ValuationApi.ZONES
        backend.route("/app/getLimitedRegion", req -> {
            JSONArray result = new JSONArray();
            for (String[] zone : ValuationApi.rows(ValuationApi.ZONES, 0, req.get("id").isEmpty() ? null : req.get("id"))) {
                if (req.get("id").isEmpty()) {
                    result.put(obj("id", zone[0], "name", zone[1]));
                }
                for (String city : req.get("id").isEmpty() ? new String[0] : zone[3].split(",")) {
                    String[] c = city.split(":");
                    result.put(obj("name", c[1], "cityName", c[1], "cityId", c[0]));
                }
            }
            return result.length() > 0 ? Backend.ok(result) : Backend.fail(404, "该地区暂无限迁信息");
        });
        backend.route("/app/fetchLimitedInformation", req -> {
            String[] city = city(req.get("cityId"));
            if (city == null) {
                return Backend.fail(404, "暂无该城市的限迁信息");
            }
            // A province's first city (its capital, or a municipality) asks for 国六, the others 国五.
            String standard = city[2].equals("0") ? "国六" : "国五", since = city[2].equals("0") ? "2019-07-01" : "2018-01-01";
            return Backend.ok(obj("currentEmission", standard + "排放标准", "limiterange", "迁入" + city[1] + "的小型、微型载客汽车",
                    "publishedday", since, "publisher", city[1] + "公安局交通管理局", "comment", "自" + since + "起，迁入" + city[1]
                            + "的车辆须达到" + standard + "排放标准，不符合的车辆不予办理迁入登记。"));
        });
    }

    /** A city of ValuationApi.ZONES by its id: province, city and its place in the province; or null. */
    private static String[] city(String id) {
        for (String[] zone : ValuationApi.rows(ValuationApi.ZONES, 0, null)) {
            String[] cities = zone[3].split(",");
            for (int i = 0; i < cities.length; i++) {
                if (cities[i].startsWith(id + ":")) {
                    return new String[]{zone[1], cities[i].substring(id.length() + 1), String.valueOf(i)};
                }
            }
        }
        return null;
    }

    /** Pays a report by useType as every paid query does: 1 a prize, 2 a VIP use, 3 the balance, 4 Alipay or WeChat Pay. */
    private Object buy(Backend.Req req) throws Exception {
        JSONObject user = store.user(req);
        if (user == null) {
            return denied(req);
        }
        JSONObject report = find(list(user, "insureReports"), "id", req.get("id"));
        if (report == null) {
            return Backend.fail(404, "报告不存在");
        } else if (WarrantyApi.paid(report)) {
            return Backend.fail(201, "该报告已支付");
        }
        String useType = req.get("useType");
        JSONObject failure = ValuationApi.pay(store, user, "5", useType);
        if (failure != null) {
            return failure;
        }
        report.put("usetype", useType).put("payStatus", 1).put("status", 2).put("paytime", Store.now())
                .put("url", backend.url() + "/app/insureReport/h5getReport?id=" + report.get("id"));
        WarrantyApi.bullet(store, user, "保险理赔报告");
        return Backend.ok(report);
    }

    private static String salesdesc(JSONObject car) throws Exception {
        return car.getString("pp") + " " + car.getString("cxi") + " " + car.getString("cx");
    }

    /** A VIN's claims since its model year, the same for every look. */
    static String claimsPage(JSONObject report) throws Exception {
        String vin = report.getString("vin");
        Random random = new Random(vin.hashCode());
        LocalDate today = LocalDate.now();
        LocalDate from = LocalDate.of(Math.min(WarrantyApi.vehicle(vin).getInt("year"), today.getYear() - 1), 1, 1);
        List<LocalDate> dates = new ArrayList<>();
        for (int i = random.nextInt(5); i > 0; i--) {
            dates.add(from.plusDays(random.nextInt((int) ChronoUnit.DAYS.between(from, today))));
        }
        dates.sort(null);
        StringBuilder claims = new StringBuilder("<table><tr><th>出险日期</th><th>损失部位</th><th>理赔金额（元）</th></tr>");
        int total = 0;
        for (LocalDate date : dates) {
            int amount = 300 + random.nextInt(150) * 100;
            total += amount;
            claims.append("<tr><td>").append(date).append("</td><td>").append(PARTS[random.nextInt(PARTS.length)])
                    .append("</td><td>").append(amount).append("</td></tr>");
        }
        return page("保险理赔报告", rows("VIN码", vin, "车型", report.optString("salesdesc"), "出险次数", dates.size(),
                "理赔总额", total + "元", "报告时间", report.optString("paytime"))
                + (dates.isEmpty() ? "<p>未查询到出险记录</p>" : claims.append("</table>").toString()));
    }

    private Object postInsurance(Backend.Req req) throws Exception {
        JSONObject user = store.user(req);
        JSONObject company = find(companies, "companyId", req.get("companyId"));
        String policyNo = req.get("policyNo").trim(), identifyNo = req.get("identifyNo").trim(), type = req.get("insuranceType");
        if (user == null) {
            return denied(req);
        } else if (!type.matches("[12]")) {
            return Backend.fail(400, "请选择保险类型");
        } else if (company == null) {
            return Backend.fail(400, "请选择保险公司");
        } else if (policyNo.length() < 10) {
            return Backend.fail(400, "保单号不能小于十位");
        } else if (identifyNo.isEmpty()) {
            return Backend.fail(400, "请填写身份证号");
        }
        Random random = new Random((company.getString("companyId") + policyNo + identifyNo).hashCode());
        LocalDate today = LocalDate.now(), start = today.minusDays(1 + random.nextInt(330)), end = start.plusYears(1).minusDays(1);
        JSONArray claims = new JSONArray();
        for (int i = random.nextInt(3); i > 0; i--) {
            claims.put(obj("date", start.plusDays(random.nextInt((int) ChronoUnit.DAYS.between(start, today) + 1)).toString(),
                    "part", PARTS[random.nextInt(PARTS.length)], "amount", 300 + random.nextInt(150) * 100));
        }
        String id = String.valueOf(store.nextId());
        JSONObject query = obj("id", id, "companyId", company.getString("companyId"), "companyName", company.getString("companyName"),
                "policyNo", policyNo, "identifyNo", identifyNo, "insuranceType", type, "comment", req.get("comment"),
                "createtime", Store.now(), "dueday", String.valueOf(ChronoUnit.DAYS.between(today, end)),
                "compenstates", claims.length() == 0 ? "无理赔记录" : claims.length() + "次理赔", "readstatus", "0",
                "isGoback", 0, "memberid", user.optString("id"), "orderId", "", "source1", 3, "status", "1",
                "premium", type.equals("2") ? 950 : 2000 + random.nextInt(60) * 100,
                "startDate", start.toString(), "endDate", end.toString(), "claims", claims);
        list(user, "insuranceQueries").put(query);
        return Backend.ok(query).put("url", backend.url() + "/h5insure/getNews?id=" + id);
    }

    /** A policy query's page: type 0 the policy, type 1 its claims. */
    private String policyPage(Backend.Req req, boolean read) throws Exception {
        JSONObject query = findAny(store, "insuranceQueries", "id", req.get("id"));
        if (query == null) {
            return page("保险查询", "<p>查询记录不存在</p>");
        } else if (read) {
            query.put("readstatus", "1");
        }
        String id = query.getString("identifyNo");
        if (!req.get("type").equals("1")) {
            return page("保险信息", rows("保险公司", query.getString("companyName"), "险种",
                    query.getString("insuranceType").equals("1") ? "商业险" : "交强险", "保单号", query.getString("policyNo"),
                    "被保险人证件", id.substring(0, Math.min(3, id.length())) + "****" + id.substring(Math.max(0, id.length() - 4)),
                    "保险期间", query.getString("startDate") + " 至 " + query.getString("endDate"),
                    "保费", query.getInt("premium") + "元", "距到期", query.getString("dueday") + "天"));
        }
        JSONArray claims = query.getJSONArray("claims");
        StringBuilder html = new StringBuilder("<table><tr><th>出险日期</th><th>损失部位</th><th>赔付金额（元）</th></tr>");
        for (int i = 0; i < claims.length(); i++) {
            JSONObject claim = claims.getJSONObject(i);
            html.append("<tr><td>").append(claim.getString("date")).append("</td><td>").append(claim.getString("part"))
                    .append("</td><td>").append(claim.getInt("amount")).append("</td></tr>");
        }
        return page("理赔信息", claims.length() == 0 ? "<p>本保单期间无理赔记录</p>" : html.append("</table>").toString());
    }

    /** How much of the engine or frame number a city's violation query needs: 0 all, -1 none, n the last n. */
    private static int need(String city, boolean engine) {
        int hash = Math.abs(city.hashCode() % 1000);
        return engine ? new int[]{6, -1, 0, 4}[hash / 3 % 4] : new int[]{6, 0, 6}[hash % 3];
    }

    /** The message when a number is shorter than the city needs, else null. */
    private static String lack(String label, String value, int need, int full) {
        return need == -1 || value.length() >= (need == 0 ? full : need) ? null
                : need == 0 ? "请输入完整" + label : "请输入" + label + "后" + need + "位";
    }

    private static String part(String value, int need) {
        return need == -1 ? "" : need == 0 ? value : value.substring(value.length() - need);
    }

    private Object postEndorsements(Backend.Req req) throws Exception {
        JSONObject user = store.user(req);
        String plate = req.get("licensePlate").trim().toUpperCase(), city = req.get("cityid");
        String engine = req.get("engineNumber").trim().toUpperCase(), frame = req.get("vinCode").trim().toUpperCase();
        if (user == null) {
            return denied(req);
        } else if (plate.length() < 7) {
            return Backend.fail(400, "请填写正确的车牌号");
        } else if (city.isEmpty()) {
            return Backend.fail(400, "请选择城市");
        }
        String lack = lack("发动机号", engine, need(city, true), 6);
        lack = lack != null ? lack : lack("车架号", frame, need(city, false), 17);
        if (lack != null) {
            return Backend.fail(400, lack);
        }
        Random random = new Random((plate + "|" + part(engine, need(city, true)) + "|" + part(frame, need(city, false))).hashCode());
        JSONArray records = new JSONArray();
        int fine = 0, score = 0;
        for (int i = random.nextInt(4); i > 0; i--) {
            String[] act = ACTS[random.nextInt(ACTS.length)].split("\\|");
            fine += Integer.parseInt(act[1]);
            score += Integer.parseInt(act[2]);
            records.put(obj("time", LocalDate.now().minusDays(1 + random.nextInt(360)) + String.format(" %02d:%02d",
                    7 + random.nextInt(15), random.nextInt(60)), "address", ROADS[random.nextInt(ROADS.length)],
                    "act", act[0], "fine", act[1], "score", act[2]));
        }
        String cityName = city(city) == null ? city : city(city)[1];
        String id = String.valueOf(store.nextId());
        JSONObject query = obj("id", id, "licenseno", plate, "city", cityName, "enginno", engine, "vin", frame,
                "comment", req.get("comment"), "createtime", Store.now(), "illegalrecords", String.valueOf(records.length()),
                "fine", String.valueOf(fine), "score", String.valueOf(score), "isGoback", "0", "readstatus", "0",
                "reportSource", 3, "source1", "3", "status", 1, "records", records);
        list(user, "endorsements").put(query);
        return Backend.ok(query).put("url", backend.url() + "/h5endorse/getNews?id=" + id);
    }

    private String violationPage(Backend.Req req, boolean read) throws Exception {
        JSONObject query = findAny(store, "endorsements", "id", req.get("id"));
        if (query == null) {
            return page("违章详情", "<p>查询记录不存在</p>");
        } else if (read) {
            query.put("readstatus", "1");
        }
        JSONArray records = query.getJSONArray("records");
        StringBuilder html = new StringBuilder(rows("车牌号", query.getString("licenseno"), "查询时间", query.getString("createtime"),
                "违章", records.length() + "次", "罚款", query.getString("fine") + "元", "扣分", query.getString("score") + "分"));
        for (int i = 0; i < records.length(); i++) {
            JSONObject record = records.getJSONObject(i);
            html.append("<hr>").append(rows("时间", record.getString("time"), "地点", record.getString("address"),
                    "行为", record.getString("act"), "罚款", record.getString("fine") + "元", "扣分", record.getString("score") + "分",
                    "状态", "未处理"));
        }
        return page(query.getString("licenseno") + "违章详情", records.length() == 0 ? html + "<p>恭喜，暂无违章记录</p>" : html.toString());
    }

    private Object delete(Backend.Req req, String name) throws Exception {
        JSONObject user = store.user(req);
        return user == null ? denied(req) : WarrantyApi.remove(list(user, name), req.get("ids")) == 0
                ? Backend.fail(404, "未找到要删除的记录") : Backend.envelope(200, "删除成功", "");
    }
}
