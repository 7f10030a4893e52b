package backend;

import org.json.JSONArray;
import org.json.JSONObject;

import java.awt.Color;
import java.awt.image.BufferedImage;
import java.io.ByteArrayOutputStream;
import java.net.URLEncoder;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Calendar;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Locale;
import java.util.Set;

import javax.imageio.ImageIO;

/**
 * Part of the backend stand-in: the valuation answers. A small made-up catalogue (brands, series,
 * models) and a few zones; quick and precise valuation pages priced from the model, the
 * registration month, the mileage, the area and the car's condition; the valuation history; the
 * configuration and loan calculator pages. Also the prize, VIP and balance check that every paid
 * query shares (prizeValidate and {@link #pay}).
 */
class ValuationApi {
    /** Brands: id|name|pinyin initial|WMI (VIN prefixes)|hot brand. */
    static final String[] BRANDS = {
            "1|奥迪|A|WAU,LFA|0", "2|宝马|B|WBA,LBV|1", "3|本田|B|LHG,LVH|1",
            "4|大众|D|LSV,LFV|1", "5|丰田|F|LTV,LVG|1", "6|吉利|J|L6T|0"};
    /** Series: id|brand id|name|maker. */
    static final String[] FAMILIES = {
            "101|1|奥迪A4L|一汽奥迪", "102|1|奥迪Q5L|一汽奥迪",
            "201|2|宝马3系|华晨宝马", "202|2|宝马X3|华晨宝马",
            "301|3|雅阁|广汽本田", "302|3|思域|东风本田",
            "401|4|朗逸|上汽大众", "402|4|帕萨特|上汽大众", "403|4|速腾|一汽-大众",
            "501|5|卡罗拉|一汽丰田", "502|5|凯美瑞|广汽丰田",
            "601|6|帝豪|吉利汽车", "602|6|博越|吉利汽车"};
    /** Models, cheapest first in each series: key|series id|model year|displacement|gearbox|trim|price (万元)|last sale year. */
    static final String[] MODELS = {
            "10101|101|2019|2.0T|自动|进取型|30.58|2020", "10102|101|2020|2.0T|自动|时尚型|32.18|", "10103|101|2020|2.0T|自动|豪华动感型|36.18|",
            "10201|102|2019|2.0T|自动|荣享进取型|39.28|2020", "10202|102|2021|2.0T|自动|豪华动感型|46.28|",
            "20101|201|2019|2.0T|自动|320Li 时尚型|31.99|2021", "20102|201|2021|2.0T|自动|325Li M运动套装|35.49|",
            "20201|202|2020|2.0T|自动|xDrive25i 豪华套装|42.99|", "20202|202|2021|3.0T|自动|xDrive30i 领先型|47.99|",
            "30101|301|2019|1.5T|自动|230TURBO 精英版|17.98|2021", "30102|301|2021|1.5T|自动|260TURBO 豪华版|20.58|", "30103|301|2021|2.0L|自动|锐·混动 旗舰版|25.98|",
            "30201|302|2019|1.5T|手动|220TURBO 舒适版|12.99|2021", "30202|302|2020|1.5T|自动|220TURBO 劲动版|14.59|",
            "40101|401|2019|1.5L|手动|风尚版|9.99|2021", "40102|401|2020|1.5L|自动|舒适版|11.49|", "40103|401|2021|1.4T|自动|280TSI 豪华版|14.19|",
            "40201|402|2019|1.4T|自动|280TSI 精英版|18.59|2021", "40202|402|2021|2.0T|自动|330TSI 豪华版|23.19|",
            "40301|403|2019|1.4T|手动|200TSI 时尚型|12.99|2020", "40302|403|2020|1.4T|自动|280TSI 舒适型|15.79|",
            "50101|501|2019|1.2T|手动|先锋版|10.98|2020", "50102|501|2020|1.2T|自动|精英版|12.98|", "50103|501|2021|1.8L|自动|双擎 旗舰版|15.98|",
            "50201|502|2019|2.0L|自动|豪华版|19.98|2021", "50202|502|2021|2.5L|自动|双擎 尊贵版|26.98|",
            "60101|601|2019|1.5L|手动|亮钻版|6.89|2020", "60102|601|2021|1.5L|自动|豪华型|8.49|",
            "60201|602|2019|1.8T|自动|智联型|11.58|2021", "60202|602|2021|1.8T|自动|豪华型|13.58|"};
    /** What a model has, by its rank in its series: rank r has the first 1 + 2r. */
    static final String[] FEATURES = {"倒车影像", "无钥匙进入", "电动天窗", "真皮座椅", "自适应巡航"};
    /** Provinces: id|name|price level|cities (id:name). */
    static final String[] ZONES = {
            "1|北京市|1.03|11:北京市", "2|上海市|1.04|21:上海市", "3|天津市|1.00|31:天津市", "4|重庆市|0.98|41:重庆市",
            "5|广东省|1.02|51:广州市,52:深圳市,53:东莞市", "6|江苏省|1.01|61:南京市,62:苏州市,63:无锡市",
            "7|浙江省|1.01|71:杭州市,72:宁波市", "8|四川省|0.97|81:成都市,82:绵阳市",
            "9|河南省|0.96|91:郑州市,92:洛阳市", "10|山东省|0.98|101:济南市,102:青岛市"};
    /** Paid functions: function id|VIP free uses field in the account|price in 估估币. */
    static final String[] FUNCTIONS = {"1|cjhCount|10", "2|wbCount|30", "3|jzgzCount|5", "5|lpCount|30"};
    /** The precise-pricing pickers' choices, best first, and their price factors. */
    static final String[][] CONDITIONS = {
            {"carProp", "非营运:1,营转非:0.92,租赁:0.9,营运:0.85"},
            {"accidentLevel", "无事故:1,轻微事故:0.95,一般事故:0.88,严重事故:0.7"},
            {"carCon", "优秀:1,良好:0.97,一般:0.92,较差:0.82"},
            {"innerCon", "优秀:1,良好:0.98,一般:0.95,较差:0.9"},
            {"appearanceCon", "优秀:1,良好:0.98,一般:0.95,较差:0.9"},
            {"carColor", "黑色:1,白色:1,银灰色:1,深灰色:0.99"}};
    /** The precise valuation's own fields in its record: name|label. */
    static final String[] RECORD_FIELDS = {"carProp|使用性质", "carTransCount|过户次数", "carColor|车身颜色",
            "accidentLevel|事故等级", "carCon|工况状况", "innerCon|内饰状况", "appearanceCon|外观状况", "produceDate|出厂时间"};

    private final Backend backend;
    private final Store store;

    private ValuationApi(Backend backend) {
        this.backend = backend;
        this.store = backend.store;
    }

    static void install(Backend backend) {
        ValuationApi api = new ValuationApi(backend);
        backend.route("/app/brands", req -> Backend.ok(api.brands(false)));
        backend.route("/app/hotBrands", req -> Backend.ok(api.brands(true)));
        backend.route("/static/images/brandlogo", req -> logo(req.getInt("id", 0)));
        backend.route("/app/familylist", api::families);
        backend.route("/app/vehicleGTOutPut", api::filters);
        backend.route("/app/vehiclelist", api::vehicles);
        backend.route("/app/zoneapi", ValuationApi::zones);
        backend.route("/app/last/search", api::lastSearch);
        backend.route("/app1/searchEvaluLog", api::searchEvaluLog);
        backend.route("/app/valuationQuickly/evalupagebylocation", req -> api.valuationPage(req, 0));
        backend.route("/app/accurate/valuationDetailNew", req -> api.valuationPage(req, 1));
        backend.route("/app/newshareurl", req -> api.valuationPage(req, 2));
        backend.route("/app/accurate/isSearch", api::isSearch);
        backend.route("/h5config/configPage", ValuationApi::configPage);
        backend.route("/h5config/anotherConfig", ValuationApi::configPage);
        backend.route("/app/average/getAverageToh5", ValuationApi::loanPage);
        backend.route("/app/prizeValidate", api::prizeValidate);
    }

    // ---- the catalogue ----

    /** The rows of a table whose column col equals value (all rows when value is null). */
    static List<String[]> rows(String[] table, int col, String value) {
        List<String[]> found = new ArrayList<>();
        for (String line : table) {
            String[] row = line.split("\\|", -1);
            if (value == null || row[col].equals(value)) {
                found.add(row);
            }
        }
        return found;
    }

    static String[] row(String[] table, int col, String value) {
        List<String[]> found = rows(table, col, value);
        return found.isEmpty() ? null : found.get(0);
    }

    /** A model as the app reads it, with the given model year (0: the catalogue's), or null. */
    static JSONObject model(String key, int year) throws Exception {
        String[] m = row(MODELS, 0, key);
        if (m == null) {
            return null;
        }
        String[] family = row(FAMILIES, 0, m[1]);
        String[] brand = row(BRANDS, 0, family[1]);
        int makeyear = year > 0 ? year : Integer.parseInt(m[2]);
        int rank = 0;
        while (!rows(MODELS, 1, m[1]).get(rank)[0].equals(key)) {
            rank++;
        }
        JSONArray features = new JSONArray(Arrays.asList(FEATURES).subList(0, Math.min(1 + 2 * rank, FEATURES.length)));
        return new JSONObject().put("vehiclekey", key).put("familyid", m[1]).put("familyname", family[2])
                .put("factoryname", family[3]).put("brandid", brand[0]).put("brandname", brand[1])
                .put("makeyear", makeyear).put("saleyear", String.valueOf(Integer.parseInt(m[2]) - 1))
                .put("stopyear", m[7]).put("output", m[3]).put("geartype", m[4]).put("price", m[6])
                .put("salesdesc", makeyear + "款 " + m[3] + " " + m[4] + " " + m[5])
                .put("emission", makeyear >= 2020 ? "国VI" : "国V").put("features", features);
    }

    private JSONArray brands(boolean hot) throws Exception {
        JSONArray all = new JSONArray();
        for (String[] b : rows(BRANDS, 0, null)) {
            if (!hot || b[4].equals("1")) {
                all.put(new JSONObject().put("id", b[0]).put("brandname", b[1]).put("letter", b[2])
                        .put("picurl", backend.url() + "/static/images/brandlogo?id=" + b[0]));
            }
        }
        return all;
    }

    /** A plain placeholder logo: a square in a colour of the brand's own. */
    private static byte[] logo(int id) throws Exception {
        BufferedImage image = new BufferedImage(48, 48, BufferedImage.TYPE_INT_RGB);
        int rgb = Color.HSBtoRGB(id / 7f, 0.6f, 0.85f);
        for (int x = 0; x < 48; x++) {
            for (int y = 0; y < 48; y++) {
                image.setRGB(x, y, rgb);
            }
        }
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        ImageIO.write(image, "png", out);
        return out.toByteArray();
    }

    private Object families(Backend.Req req) throws Exception {
        if (row(BRANDS, 0, req.get("id")) == null) {
            return Backend.fail(504, "没有该品牌");
        }
        JSONObject byMaker = new JSONObject();
        for (String[] f : rows(FAMILIES, 1, req.get("id"))) {
            JSONArray group = byMaker.optJSONArray(f[3]);
            if (group == null) {
                byMaker.put(f[3], group = new JSONArray());
            }
            group.put(new JSONObject().put("id", f[0]).put("family", f[2]).put("factoryname", f[3]));
        }
        return Backend.ok(byMaker);
    }

    /** The gearboxes and displacements of a series, each a list the app reads as text. */
    private Object filters(Backend.Req req) throws Exception {
        Set<String> gears = new LinkedHashSet<>();
        Set<String> outputs = new LinkedHashSet<>();
        for (String[] m : rows(MODELS, 1, req.get("familyid"))) {
            gears.add(m[4]);
            outputs.add(m[3]);
        }
        if (gears.isEmpty()) {
            return Backend.fail(504, "没有该车系");
        }
        return Backend.ok(new JSONObject().put("geartype", new JSONArray(gears).toString())
                .put("output", new JSONArray(outputs).toString()));
    }

    private Object vehicles(Backend.Req req) throws Exception {
        JSONObject byYear = new JSONObject();
        for (String[] m : rows(MODELS, 1, req.get("id"))) {
            JSONArray group = byYear.optJSONArray(m[2]);
            if (group == null) {
                byYear.put(m[2], group = new JSONArray());
            }
            group.put(model(m[0], 0));
        }
        return byYear.length() == 0 ? Backend.fail(504, "没有该车系") : Backend.ok(byYear);
    }

    // ---- zones ----

    private static Object zones(Backend.Req req) throws Exception {
        String zoneId = req.get("zoneId");
        JSONArray result = new JSONArray();
        for (String[] z : rows(ZONES, 0, zoneId.equals("0") ? null : zoneId)) {
            if (zoneId.equals("0")) {
                result.put(new JSONObject().put("id", z[0]).put("name", z[1]));
            } else {
                for (String city : z[3].split(",")) {
                    result.put(new JSONObject().put("id", city.split(":")[0]).put("name", city.split(":")[1]));
                }
            }
        }
        return result.length() == 0 ? Backend.fail(504, "没有该地区") : Backend.ok(result);
    }

    /** The ids of a province and city named in a request ("-1" for names outside the zones). */
    private static String[] zoneIds(String prov, String city) {
        String[] z = row(ZONES, 1, prov);
        String cityId = "-1";
        for (String c : z == null ? new String[0] : z[3].split(",")) {
            cityId = c.endsWith(":" + city) ? c.split(":")[0] : cityId;
        }
        return new String[]{z == null ? "-1" : z[0], cityId};
    }

    // ---- valuations ----

    /** The account with this member id, or null. */
    JSONObject member(String id) {
        for (JSONObject user : store.accounts.values()) {
            if (!id.isEmpty() && user.optString("id").equals(id)) {
                return user;
            }
        }
        return null;
    }

    private Object lastSearch(Backend.Req req) throws Exception {
        JSONArray recent = new JSONArray();
        JSONObject user = member(req.get("id"));
        JSONArray log = user == null ? new JSONArray() : store.list(user.getString("cellphone"), "evalulog");
        Set<String> seen = new LinkedHashSet<>();
        for (int i = log.length() - 1; i >= 0 && seen.size() < 6; i--) {
            JSONObject vo = log.getJSONObject(i).getJSONObject("vo");
            if (seen.add(vo.getString("regProvincename") + "|" + vo.getString("regCityname"))) {
                recent.put(new JSONObject().put("prov", vo.getString("regProvincename")).put("city", vo.getString("regCityname")));
            }
        }
        return Backend.ok(recent);
    }

    private Object searchEvaluLog(Backend.Req req) throws Exception {
        JSONObject user = store.user(req);
        if (user == null) {
            return denied(req);
        }
        return paged(store.list(user.getString("cellphone"), "evalulog"), null, "", req.getInt("pageNo", 1));
    }

    /** What identifies one precise valuation: the same car, area and condition give the same key. */
    private static String queryKey(Backend.Req req) {
        StringBuilder key = new StringBuilder();
        for (String name : new String[]{"vehiclekey", "prov", "city", "miles", "regDate", "carColor", "carProp",
                "innerCon", "appearanceCon", "carCon", "accidentLevel", "carTransCount"}) {
            key.append(req.get(name)).append('|');
        }
        return key.toString();
    }

    private JSONObject findLog(JSONArray log, String field, String value) throws Exception {
        for (int i = 0; i < log.length(); i++) {
            if (log.getJSONObject(i).optString(field).equals(value)) {
                return log.getJSONObject(i);
            }
        }
        return null;
    }

    private Object isSearch(Backend.Req req) throws Exception {
        JSONObject user = member(req.get("memberId"));
        boolean found = user != null && findLog(store.list(user.getString("cellphone"), "evalulog"), "q", queryKey(req)) != null;
        return Backend.ok(new JSONObject().put("code", found ? 200 : 201));
    }

    /**
     * The valuation page (mode 0 quick, 1 precise, 2 shared). A quick valuation of a known member and
     * a paid precise one are recorded in the user's history; the recorded url reopens the record.
     */
    private Object valuationPage(Backend.Req req, int mode) throws Exception {
        JSONObject record = null;
        for (String cellphone : req.get("logId").isEmpty() ? new ArrayList<String>() : store.accounts.keySet()) {
            JSONObject found = findLog(store.list(cellphone, "evalulog"), "logId", req.get("logId"));
            record = found != null ? found : record;
        }
        if (record == null) {
            JSONObject model = model(req.get("vehiclekey"), 0);
            if (model == null || !req.get("regDate").matches("\\d{4}-\\d{1,2}") || !req.get("miles").matches("\\d+(\\.\\d+)?")) {
                return page("估值结果", "<p>未找到该车型，或上牌时间、行驶里程有误</p>");
            }
            JSONObject user = mode == 1 ? store.user(req) : member(req.get("memberId"));
            JSONArray log = user == null ? null : store.list(user.getString("cellphone"), "evalulog");
            if (mode == 1) {
                if (user == null) {
                    return page("精准定价", "<p>登录已失效，请重新登录</p>");
                }
                record = findLog(log, "q", queryKey(req));
                JSONObject failure = record != null ? null : pay(store, user, "3", req.get("usetype"));
                if (failure != null) {
                    return page("精准定价", "<p>" + esc(failure.getString("message")) + "</p>");
                }
            }
            if (record == null) {
                record = valuation(req, model, mode == 2 ? Integer.parseInt("0" + req.get("evalueType")) : mode, user);
                if (user != null && mode < 2) {
                    log.put(record);
                }
            }
        }
        JSONObject vo = record.getJSONObject("vo");
        List<String[]> lines = new ArrayList<>(Arrays.asList(new String[][]{
                {"上牌地区", vo.getString("regProvincename") + " " + vo.getString("regCityname")},
                {"上牌时间", vo.getString("regDate")}, {"行驶里程", vo.getString("miles") + "万公里"},
                {"车商收购价", vo.getString("evaluResult1") + "万"}, {"个人交易价", record.getString("evaluMiddle") + "万"},
                {"车商零售价", vo.getString("evaluResult2") + "万"}, {"新车指导价", record.getString("newPrice") + "万"}}));
        for (int i = 0; vo.getInt("evalueType") == 1 && i < RECORD_FIELDS.length; i++) {
            String[] field = RECORD_FIELDS[i].split("\\|");
            lines.add(new String[]{field[1], vo.getString(field[0])});
        }
        StringBuilder body = new StringBuilder("<h3>" + esc(vo.getString("vehiclename")) + "</h3>" + table(lines));
        if (vo.getInt("evalueType") == 0 && mode != 2) {
            body.append("<p><a href=\"javascript:window.android.method(JSON.stringify({name:'精准定价',function:'skiptoGZ'}))\">去精准定价</a></p>");
        }
        return page(vo.getInt("evalueType") == 0 ? "快速估值" : "精准定价", body.toString());
    }

    /** Prices a car from the request and builds its history record (searchEvaluLog's item). */
    private JSONObject valuation(Backend.Req req, JSONObject model, int evalueType, JSONObject user) throws Exception {
        String[] reg = req.get("regDate").split("-");
        Calendar now = Calendar.getInstance();
        double years = Math.max(0, (now.get(Calendar.YEAR) - Integer.parseInt(reg[0])) * 12
                + now.get(Calendar.MONTH) + 1 - Integer.parseInt(reg[1])) / 12.0;
        double miles = Double.parseDouble(req.get("miles"));
        String[] zone = row(ZONES, 1, req.get("prov"));
        double value = model.getDouble("price") * Math.pow(0.88, years) * Math.max(0.7, 1 - 0.01 * miles)
                * (zone == null ? 1 : Double.parseDouble(zone[2]));
        for (int i = 0; evalueType == 1 && i < CONDITIONS.length; i++) {
            for (String choice : CONDITIONS[i][1].split(",")) {
                value *= choice.startsWith(req.get(CONDITIONS[i][0]) + ":") ? Double.parseDouble(choice.split(":")[1]) : 1;
            }
            value *= i == 5 && !CONDITIONS[i][1].contains(req.get("carColor") + ":") ? 0.97 : 1;
        }
        value *= evalueType == 1 ? Math.max(0.9, 1 - 0.02 * req.getInt("carTransCount", 0)) : 1;
        value = Math.max(value, model.getDouble("price") * 0.08);
        int id = store.nextId();
        String[] ids = zoneIds(req.get("prov"), req.get("city"));
        JSONObject vo = new JSONObject().put("id", String.valueOf(id)).put("vehiclekey", model.getString("vehiclekey"))
                .put("vehiclename", model.getString("familyname") + " " + model.getString("salesdesc"))
                .put("cellphone", user == null ? "" : user.getString("cellphone")).put("comment", req.get("comment"))
                .put("createTime", Store.now()).put("evaluResult1", money(value * 0.92)).put("evaluResult2", money(value * 1.06))
                .put("evalueSource", req.getInt("evalueSource", 3)).put("evalueType", evalueType)
                .put("ispayed", String.valueOf(evalueType)).put("miles", req.get("miles")).put("regDate", req.get("regDate"))
                .put("regCityname", req.get("city")).put("regProvincename", req.get("prov"))
                .put("regZone", req.get("prov") + req.get("city")).put("top", 0).put("vin", "")
                .put("usetype", evalueType == 1 ? req.getInt("usetype", 0) : 0);
        for (String field : RECORD_FIELDS) {
            vo.put(field.split("\\|")[0], req.get(field.split("\\|")[0]));
        }
        String url = backend.url() + req.path + "?logId=" + id;
        return new JSONObject().put("url", URLEncoder.encode(url, "UTF-8")).put("city_id", ids[1])
                .put("family_id", model.getString("familyid")).put("prov_id", ids[0]).put("type", req.get("type"))
                .put("vo", vo).put("logId", String.valueOf(id)).put("q", evalueType == 1 ? queryKey(req) : "")
                .put("evaluMiddle", money(value)).put("newPrice", model.getString("price"));
    }

    private static String money(double value) {
        return String.format(Locale.US, "%.2f", value);
    }

    // ---- pages ----

    static String esc(String text) {
        return text.replace("&", "&amp;").replace("<", "&lt;").replace(">", "&gt;").replace("\"", "&quot;");
    }

    static String page(String title, String body) {
        return "<!DOCTYPE html><html><head><meta charset=\"utf-8\"><meta name=\"viewport\" content=\"width=device-width\">"
                + "<title>" + esc(title) + "</title></head><body><h2>" + esc(title) + "</h2>" + body + "</body></html>";
    }

    /** A two-column table of label and value. */
    static String table(List<String[]> lines) {
        StringBuilder table = new StringBuilder("<table>");
        for (String[] line : lines) {
            table.append("<tr><td>").append(esc(line[0])).append("</td><td>").append(esc(line[1])).append("</td></tr>");
        }
        return table.append("</table>").toString();
    }

    /** The configuration of each model named by vehicleKey (keys separated by commas). */
    private static Object configPage(Backend.Req req) throws Exception {
        StringBuilder body = new StringBuilder();
        for (String key : req.get("vehicleKey").split(",")) {
            JSONObject m = model(key, 0);
            if (m != null) {
                body.append("<h3>").append(esc(m.getString("familyname") + " " + m.getString("salesdesc"))).append("</h3>");
                String[][] lines = {{"厂商", m.getString("factoryname")}, {"品牌", m.getString("brandname")},
                        {"车系", m.getString("familyname")}, {"年款", m.getInt("makeyear") + "款"},
                        {"指导价", m.getString("price") + "万"}, {"排量", m.getString("output")},
                        {"变速箱", m.getString("geartype")}, {"排放标准", m.getString("emission")},
                        {"上市年份", m.getString("saleyear")}, {"停售年份", m.getString("stopyear").isEmpty() ? "在售" : m.getString("stopyear")},
                        {"配置", m.getJSONArray("features").join("、").replace("\"", "")}};
                body.append(table(Arrays.asList(lines)));
            }
        }
        return page("车辆配置", body.length() == 0 ? "<p>未找到该车型的配置</p>" : body.toString());
    }

    /** The loan calculator: type 1 equal monthly payments (等额本息), type 0 equal principal (等额本金). */
    private static Object loanPage(Backend.Req req) throws Exception {
        double invest;
        double rate;
        int months = req.getInt("totalMonth", 0);
        try {
            invest = Double.parseDouble(req.get("invest"));
            rate = Double.parseDouble(req.get("yearRate")) / 1200;
        } catch (NumberFormatException e) {
            invest = rate = months = 0;
        }
        boolean even = req.get("type").equals("1");
        if (invest <= 0 || months <= 0 || rate < 0) {
            return page("贷款计算", "<p>请输入正确的贷款金额、期限和利率</p>");
        }
        double pow = Math.pow(1 + rate, months);
        double monthly = rate == 0 ? invest / months : invest * rate * pow / (pow - 1);
        StringBuilder rows = new StringBuilder();
        double total = 0;
        double left = invest;
        for (int i = 1; i <= months; i++) {
            double interest = left * rate;
            double pay = even ? monthly : invest / months + interest;
            left -= pay - interest;
            total += pay;
            rows.append("<tr><td>").append(i).append("</td><td>").append(money(pay)).append("</td><td>")
                    .append(money(interest)).append("</td><td>").append(money(Math.max(0, left))).append("</td></tr>");
        }
        return page(even ? "等额本息" : "等额本金", "<p>贷款金额：" + money(invest) + "元，期限：" + months + "期</p><p>还款总额："
                + money(total) + "元，支付利息：" + money(total - invest) + "元</p><table><tr><th>期数</th><th>月供</th><th>利息</th><th>剩余本金</th></tr>"
                + rows + "</table>");
    }

    // ---- shared by the paid queries ----

    /** The failure for a request whose login is missing (504) or no longer matches (502). */
    static JSONObject denied(Backend.Req req) throws Exception {
        return req.get("cellphone").isEmpty() ? Backend.fail(504, "请先登录") : Backend.fail(502, "登录已失效，请重新登录");
    }

    /** One page (10 rows, newest first) of a list, keeping the rows whose field equals value ("": all). */
    static JSONObject paged(JSONArray list, String field, String value, int pageNo) throws Exception {
        JSONArray rows = new JSONArray();
        for (int i = list.length() - 1; i >= 0; i--) {
            if (value.isEmpty() || list.getJSONObject(i).optString(field).equals(value)) {
                rows.put(list.get(i));
            }
        }
        return Backend.ok(Backend.page(rows, pageNo, 10)).put("totalpage", Math.max(1, (rows.length() + 9) / 10));
    }

    /** The user's unused prize vouchers (store.list(cellphone, "prizes"), status 0) of a prizetype ("": all). */
    static List<JSONObject> prizes(Store store, JSONObject user, String funcId) throws Exception {
        List<JSONObject> found = new ArrayList<>();
        JSONArray prizes = store.list(user.getString("cellphone"), "prizes");
        for (int i = 0; i < prizes.length(); i++) {
            JSONObject prize = prizes.getJSONObject(i);
            String end = prize.optString("endtime");
            if (prize.optInt("status") == 0 && (funcId.isEmpty() || prize.optString("prizetype").equals(funcId))
                    && (end.isEmpty() || end.compareTo(Store.now()) >= 0)) {
                found.add(prize);
            }
        }
        return found;
    }

    /** The user's VIP free uses left for a function ("": all functions). */
    static int vipCount(JSONObject user, String funcId) {
        int count = 0;
        for (String[] f : rows(FUNCTIONS, 0, funcId.isEmpty() ? null : funcId)) {
            count += user.optInt(f[1]);
        }
        return count;
    }

    private Object prizeValidate(Backend.Req req) throws Exception {
        JSONObject user = store.user(req);
        if (user == null) {
            return denied(req);
        }
        String funcId = req.get("funcId");
        return Backend.ok(new JSONObject().put("prizeCount", prizes(store, user, funcId).size())
                .put("vipCount", vipCount(user, funcId)).put("gugubi", Double.parseDouble(user.getString("balance")))
                .put("lottery", user.optInt("lottery")));
    }

    /**
     * Pays one use of a function by useType: 1 a prize voucher, 2 a VIP free use, 3 the balance
     * (估估币 at WalletApi.price, refused when too low, kept in the balance records), 4 Alipay or
     * WeChat Pay (the app sends it only after the payment succeeded). Returns null once paid, else
     * the failure to answer.
     */
    static JSONObject pay(Store store, JSONObject user, String funcId, String useType) throws Exception {
        String[] function = row(FUNCTIONS, 0, funcId);
        if (useType.equals("1") && !prizes(store, user, funcId).isEmpty()) {
            prizes(store, user, funcId).get(0).put("status", 1).put("usetime", Store.now());
        } else if (useType.equals("2") && user.optInt(function[1]) > 0) {
            user.put(function[1], user.optInt(function[1]) - 1);
        } else if (useType.equals("3")) {
            String price = java.math.BigDecimal.valueOf(-WalletApi.price(user, funcId)).stripTrailingZeros().toPlainString();
            String item = new String[]{"", "车架号查询", "维修保养查询", "精准定价", "", "保险理赔查询"}[Integer.parseInt(funcId)];
            if (!WalletApi.record(store, user, item, price, 3, new int[]{0, 3, 2, 1, 0, 0}[Integer.parseInt(funcId)])) {
                return Backend.fail(504, "您的估估币不足，请充值估估币");
            }
        } else if (!useType.equals("4")) {
            return Backend.fail(504, Arrays.asList("1", "2").contains(useType) ? "没有可用的抵扣券或会员次数" : "尚未支付");
        }
        return null;
    }
}
