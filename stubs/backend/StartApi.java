package backend;

import org.json.JSONArray;
import org.json.JSONObject;

import java.io.ByteArrayOutputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.net.URLEncoder;
import java.math.BigDecimal;
import java.nio.charset.StandardCharsets;
import java.util.Base64;
import java.util.zip.CRC32;
import java.util.zip.DeflaterOutputStream;

/**
 * Part of the backend stand-in: the addresses of the app's start (latest version and its
 * download, the activity pictures, the daily sign-in and its prize draw page, the home banners)
 * and the plain one-colour pictures under /static/images/.
 *
 * Settings a test may change, all shared lists (owner ""): "versions" (entries {versioncode,
 * isforce, content, file (optional Base64 bytes served as the download)}; the newest code is the
 * answer), "activities" ({name, picUrl, useable}) and "banners" ({id, picName, type, picUrl,
 * url, text}). A picUrl or url starting with "/" is an address of this stand-in.
 */
class StartApi {
    static final String IMAGES = "/static/images/";
    private static final int[] PRIZES = {1, 2, 5, 10};

    static void install(Backend backend) {
        try {
            seed(backend);
        } catch (Exception e) {
            throw new IllegalStateException(e);
        }
        Store store = backend.store;
        backend.route("/app/getlatestversion", req -> {
            JSONObject newest = newest(store);
            JSONObject result = new JSONObject();
            result.put("versioncode", newest.getInt("versioncode"));
            result.put("isforce", newest.optInt("isforce"));
            result.put("content", newest.optString("content"));
            result.put("url", backend.url() + "/app/download?versioncode=" + newest.getInt("versioncode"));
            return Backend.ok(result);
        });
        backend.route("/app/download", req -> {
            JSONArray versions = store.list("", "versions");
            for (int i = 0; i < versions.length(); i++) {
                JSONObject version = versions.getJSONObject(i);
                if (version.getInt("versioncode") == req.getInt("versioncode", -1)) {
                    return version.has("file") ? Base64.getDecoder().decode(version.getString("file"))
                            : ("guguche package, versioncode " + version.getInt("versioncode") + "\n").getBytes(StandardCharsets.UTF_8);
                }
            }
            return Backend.fail(404, "没有该版本");
        });
        backend.route("/getActivity", req -> {
            JSONArray activities = store.list("", "activities");
            JSONObject item = new JSONObject();
            for (int i = 0; i < activities.length(); i++) {
                JSONObject activity = activities.getJSONObject(i);
                JSONObject shown = new JSONObject();
                shown.put("picUrl", address(backend, activity.getString("picUrl")));
                shown.put("useable", activity.getInt("useable"));
                item.put(activity.getString("name"), shown);
            }
            return Backend.ok(new JSONArray().put(item));
        });
        // The daily sign-in: the first of a day gives one more draw in the prize page.
        backend.route("/app/addCount", req -> {
            JSONObject user = store.user(req);
            if (user == null) {
                return AccountApi.relogin();
            }
            JSONArray signins = store.list(user.getString("cellphone"), "signins");
            String today = Store.now().substring(0, 10);
            if (signins.length() > 0 && signins.getString(signins.length() - 1).equals(today)) {
                return Backend.fail(201, "今日已签到");
            }
            signins.put(today);
            user.put("lottery", user.getInt("lottery") + 1);
            JSONObject result = new JSONObject();
            result.put("count", signins.length());
            result.put("lottery", user.getInt("lottery"));
            return Backend.envelope(200, "签到成功，获得1次抽奖机会", result);
        });
        backend.route("/app/goPrize", req -> prizePage(backend, req));
        backend.route("/getBanner", req -> {
            JSONArray banners = store.list("", "banners");
            JSONArray result = new JSONArray();
            for (int i = 0; i < banners.length(); i++) {
                JSONObject banner = banners.getJSONObject(i);
                JSONObject item = new JSONObject();
                item.put("picUrl", address(backend, banner.getString("picUrl")));
                item.put("url", address(backend, banner.optString("url")));
                item.put("type", banner.getInt("type"));
                item.put("picName", banner.getString("picName"));
                result.put(item);
            }
            return Backend.ok(result);
        });
        // The page a type 1 banner links to.
        backend.route("/h5/banner", req -> {
            JSONArray banners = store.list("", "banners");
            for (int i = 0; i < banners.length(); i++) {
                JSONObject banner = banners.getJSONObject(i);
                if (banner.getInt("id") == req.getInt("id", -1)) {
                    return html(banner.getString("picName"), "<p>" + banner.optString("text") + "</p>");
                }
            }
            return html("页面不存在", "<p>该活动已结束</p>");
        });
        String[][] images = {{"webao2", "160"}, {"weizhang2", "160"}, {"baoxian2", "160"}, {"xianqian2", "160"},
                {"guzhi2", "160"}, {"applogo", "160"}, {"wxhead", "160"}, {"dazhuanpan", "400"}, {"activity", "400"},
                {"banner1", "640"}, {"banner2", "640"}, {"banner3", "640"}, {"banner4", "640"}, {"banner5", "640"}};
        for (String[] image : images) {
            int width = Integer.parseInt(image[1]);
            int rgb = 0x404040 + (image[0].hashCode() & 0x7f7f7f);
            backend.route(IMAGES + image[0] + ".png", req -> png(width, width == 640 ? 280 : width, rgb));
        }
    }

    private static void seed(Backend backend) throws Exception {
        // The app's manifest says versionCode 1: no update by default.
        backend.store.list("", "versions").put(new JSONObject()
                .put("versioncode", 1).put("isforce", 0).put("content", "首个版本"));
        JSONArray activities = backend.store.list("", "activities");
        activities.put(new JSONObject().put("name", "dazhuanpan@2x").put("picUrl", IMAGES + "dazhuanpan.png").put("useable", 0));
        activities.put(new JSONObject().put("name", "activity@2x").put("picUrl", IMAGES + "activity.png").put("useable", 0));
        String[][] banners = {{"估值", "2", "", ""}, {"维保", "2", "", ""}, {"延保", "2", "", ""}, {"抽奖", "2", "", ""},
                {"新手指南", "1", "/h5/banner?id=5", "注册登录后即可使用估值、VIN查询、维保、保险、违章和限迁查询；每日签到可获得抽奖机会。"}};
        for (int i = 0; i < banners.length; i++) {
            backend.store.list("", "banners").put(new JSONObject().put("id", i + 1).put("picName", banners[i][0])
                    .put("type", Integer.parseInt(banners[i][1])).put("picUrl", IMAGES + "banner" + (i + 1) + ".png")
                    .put("url", banners[i][2]).put("text", banners[i][3]));
        }
    }

    private static JSONObject newest(Store store) throws Exception {
        JSONArray versions = store.list("", "versions");
        JSONObject newest = versions.getJSONObject(0);
        for (int i = 1; i < versions.length(); i++) {
            if (versions.getJSONObject(i).getInt("versioncode") > newest.getInt("versioncode")) {
                newest = versions.getJSONObject(i);
            }
        }
        return newest;
    }

    /** The prize draw page: shows the user's draws left; "draw" = the number of prizes won so far draws once. */
    private static String prizePage(Backend backend, Backend.Req req) throws Exception {
        JSONObject user = backend.store.user(req);
        if (user == null) {
            return html("抽奖", "<p>登录已失效，请重新登录后再来抽奖</p>");
        }
        JSONArray prizes = backend.store.list(user.getString("cellphone"), "prizeLog");
        StringBuilder body = new StringBuilder();
        if (user.getInt("lottery") > 0 && req.getInt("draw", -1) == prizes.length()) {
            int amount = PRIZES[prizes.length() % PRIZES.length];
            user.put("lottery", user.getInt("lottery") - 1);
            user.put("balance", new BigDecimal(user.getString("balance")).add(BigDecimal.valueOf(amount)).toPlainString());
            prizes.put(new JSONObject().put("memberid", String.valueOf(user.getInt("id"))).put("prizename", amount + "固固币")
                    .put("prizecomment", "幸运抽奖获得" + amount + "固固币").put("type", "3").put("createtime", Store.now()));
            MessageApi.add(backend.store, user, 2, 3, "固固币变动提醒：抽奖获得" + amount + "固固币，余额 " + user.getString("balance") + " 固固币");
            body.append("<p>恭喜您抽中 ").append(amount).append(" 固固币，已存入账户</p>");
        }
        body.append("<p>剩余抽奖次数：").append(user.getInt("lottery")).append("</p>");
        if (user.getInt("lottery") > 0) {
            body.append("<p><a href=\"/app/goPrize?cellphone=").append(enc(req.get("cellphone")))
                    .append("&customcode=").append(enc(req.get("customcode"))).append("&pwd=").append(enc(req.get("pwd")))
                    .append("&source=").append(enc(req.get("source"))).append("&draw=").append(prizes.length())
                    .append("\">立即抽奖</a></p>");
        } else {
            body.append("<p>每日签到可获得抽奖机会</p>");
        }
        body.append("<p><button onclick='window.android.method(JSON.stringify({name:\"prize\",function:\"prizeLog\"}))'>我的奖品</button></p>");
        return html("抽奖", body.toString());
    }

    private static String enc(String value) throws IOException {
        return URLEncoder.encode(value, "UTF-8");
    }

    private static String html(String title, String body) {
        return "<!DOCTYPE html><html><head><meta charset=\"utf-8\"><title>" + title + "</title></head><body><h3>"
                + title + "</h3>" + body + "</body></html>";
    }

    /** An address of this stand-in made absolute; others as given. */
    private static String address(Backend backend, String url) {
        return url.startsWith("/") ? backend.url() + url : url;
    }

    /** A PNG picture of one colour. */
    static byte[] png(int width, int height, int rgb) throws IOException {
        ByteArrayOutputStream pixels = new ByteArrayOutputStream();
        try (DeflaterOutputStream deflater = new DeflaterOutputStream(pixels)) {
            for (int y = 0; y < height; y++) {
                deflater.write(0);
                for (int x = 0; x < width; x++) {
                    deflater.write(new byte[]{(byte) (rgb >> 16), (byte) (rgb >> 8), (byte) rgb});
                }
            }
        }
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        out.write(new byte[]{(byte) 0x89, 'P', 'N', 'G', '\r', '\n', 0x1a, '\n'});
        ByteArrayOutputStream header = new ByteArrayOutputStream();
        DataOutputStream data = new DataOutputStream(header);
        data.writeInt(width);
        data.writeInt(height);
        data.write(new byte[]{8, 2, 0, 0, 0});
        chunk(out, "IHDR", header.toByteArray());
        chunk(out, "IDAT", pixels.toByteArray());
        chunk(out, "IEND", new byte[0]);
        return out.toByteArray();
    }

    private static void chunk(ByteArrayOutputStream out, String type, byte[] bytes) throws IOException {
        DataOutputStream data = new DataOutputStream(out);
        data.writeInt(bytes.length);
        CRC32 crc = new CRC32();
        crc.update(type.getBytes(StandardCharsets.US_ASCII));
        crc.update(bytes);
        data.write(type.getBytes(StandardCharsets.US_ASCII));
        data.write(bytes);
        data.writeInt((int) crc.getValue());
    }
}
