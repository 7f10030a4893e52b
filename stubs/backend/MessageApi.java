package backend;

import org.json.JSONArray;
import org.json.JSONObject;

import java.util.Arrays;
import java.util.List;

/**
 * Part of the backend stand-in: each user's messages (store.list(cellphone, "messages")), by
 * source: 0 system, 1 tool, 2 wallet; msgType picks the screen the app opens for a message.
 */
class MessageApi {
    private static final int PAGE_SIZE = 10;

    static void install(Backend backend) {
        Store store = backend.store;
        backend.route("/app/getMsgInfosByType", req -> {
            JSONObject user = store.user(req);
            if (user == null) {
                return AccountApi.relogin();
            }
            JSONArray result = new JSONArray();
            for (int source = 0; source < 3; source++) {
                JSONArray own = of(store, user, String.valueOf(source));
                if (own.length() > 0) {
                    int unread = 0;
                    for (int i = 0; i < own.length(); i++) {
                        unread += own.getJSONObject(i).getInt("msgReadstatus") == 0 ? 1 : 0;
                    }
                    JSONObject item = new JSONObject();
                    item.put("msgSource", source);
                    item.put("count", unread);
                    item.put("content", own.getJSONObject(0).getString("content"));
                    item.put("createtime", own.getJSONObject(0).getString("createtime"));
                    result.put(item);
                }
            }
            return Backend.ok(result);
        });
        backend.route("/app/changeMsgStatus", req -> {
            JSONObject user = store.user(req);
            if (user == null) {
                return AccountApi.relogin();
            }
            JSONArray own = of(store, user, req.get("msgSource"));
            for (int i = 0; i < own.length(); i++) {
                own.getJSONObject(i).put("msgReadstatus", 1);
            }
            return Backend.envelope(200, "操作成功", "");
        });
        backend.route("/app/showPushMessageList", req -> {
            JSONObject user = store.user(req);
            if (user == null) {
                return AccountApi.relogin();
            }
            JSONArray own = of(store, user, req.get("msgSource"));
            JSONObject answer = Backend.ok(Backend.page(own, req.getInt("currPageNo", 1), PAGE_SIZE));
            answer.put("totalpage", Math.max(1, (own.length() + PAGE_SIZE - 1) / PAGE_SIZE));
            return answer;
        });
        backend.route("/app/deletePushMessage", req -> {
            JSONObject user = store.user(req);
            if (user == null) {
                return AccountApi.relogin();
            }
            if (req.get("ids").isEmpty()) {
                return Backend.fail(201, "请选择要删除的消息");
            }
            List<String> ids = Arrays.asList(req.get("ids").split(","));
            JSONArray all = store.list(user.getString("cellphone"), "messages");
            for (int i = all.length() - 1; i >= 0; i--) {
                if (ids.contains(String.valueOf(all.getJSONObject(i).getInt("id")))) {
                    all.remove(i);
                }
            }
            return Backend.envelope(200, "删除成功", "");
        });
    }

    /** The first messages of a new account, one or two of each source, and its gift pack. */
    static void seed(Store store, JSONObject user) throws Exception {
        add(store, user, 0, 0, "欢迎加入固固车，车辆估值、维保记录、保险记录一站查询");
        add(store, user, 0, 2, "VIP会员套餐上线，开通后查询报告更优惠");
        add(store, user, 1, 6, "保养提醒：查询维保记录，了解爱车的保养情况");
        add(store, user, 1, 7, "保险提醒：查看出险记录，避开事故车");
        add(store, user, 2, 1, "新人礼包已发放，请到礼包中查看");
        WalletApi.prizes(store, user);
        add(store, user, 2, 3, "固固币变动提醒：账户余额 " + user.getString("balance") + " 固固币");
    }

    /** Adds an unread message for the user. */
    static void add(Store store, JSONObject user, int source, int type, String content) throws Exception {
        JSONObject message = new JSONObject();
        message.put("id", store.nextId());
        message.put("memberId", user.getInt("id"));
        message.put("content", content);
        message.put("createtime", Store.now());
        message.put("endtime", "");
        message.put("msgReadstatus", 0);
        message.put("msgSource", source);
        message.put("msgStatus", 0);
        message.put("msgType", type);
        message.put("top", 0);
        message.put("accessUrl", "");
        store.list(user.getString("cellphone"), "messages").put(message);
    }

    /** The user's messages of a source ("" for all), newest first. */
    private static JSONArray of(Store store, JSONObject user, String source) throws Exception {
        JSONArray all = store.list(user.getString("cellphone"), "messages");
        JSONArray own = new JSONArray();
        for (int i = all.length() - 1; i >= 0; i--) {
            JSONObject message = all.getJSONObject(i);
            if (source.isEmpty() || source.equals(String.valueOf(message.getInt("msgSource")))) {
                own.put(message);
            }
        }
        return own;
    }
}
