package backend;

import org.json.JSONObject;

/**
 * Part of the backend stand-in: the account addresses (SMS codes, keys, password and SMS login,
 * register, forgotten and changed passwords, WeChat sign-in and binding a phone to it).
 */
class AccountApi {
    static final String RELOGIN = "您的账号在其他设备登录，请重新登录";

    static void install(Backend backend) {
        Store store = backend.store;
        backend.route("/app/v2/sendSMS", req -> {
            String cellphone = phone(req);
            if (cellphone == null) {
                return Backend.fail(201, "请输入正确手机号码");
            }
            store.newSmsCode(cellphone);
            return Backend.envelope(200, "验证码已发送", "");
        });
        backend.route("/app/v2/getCustomcode", req -> {
            String cellphone = phone(req);
            JSONObject user = cellphone == null ? null : store.accounts.get(cellphone);
            return user == null ? Backend.fail(201, "该手机号未注册") : Backend.ok(store.newCustomCode(user));
        });
        backend.route("/app/land", req -> {
            JSONObject user = store.accounts.get(req.get("cellphone"));
            if (user == null) {
                return Backend.fail(201, "该手机号未注册");
            }
            String key = user.getString("customcode");
            if (key.isEmpty() || !key.equals(req.get("customcode"))) {
                return relogin();
            }
            return store.user(req) == null ? Backend.fail(201, "密码错误") : Backend.envelope(200, "登录成功", user);
        });
        backend.route("/app/quicklyLogin", req -> {
            String cellphone = req.get("cellphone");
            if (!codeMatches(store, cellphone, req.get("reg"))) {
                return Backend.fail(201, "验证码错误");
            }
            JSONObject user = store.accounts.get(cellphone);
            if (user == null) {
                user = create(store, cellphone, "", req);
            }
            String unionid = req.get("unionid");
            if (!unionid.isEmpty()) {
                user.put("wechatid", unionid);
                if (user.getString("picUrl").isEmpty()) {
                    user.put("picUrl", req.get("headimgurl"));
                }
            }
            return Backend.envelope(200, "登录成功", user);
        });
        backend.route("/app/register", req -> {
            String cellphone = req.get("cellphone");
            if (store.accounts.containsKey(cellphone)) {
                return Backend.fail(201, "该手机号已注册");
            }
            if (req.get("pwd").isEmpty()) {
                return Backend.fail(201, "请输入密码");
            }
            if (!codeMatches(store, cellphone, req.get("reg"))) {
                return Backend.fail(201, "验证码错误");
            }
            create(store, cellphone, req.get("pwd"), req);
            return Backend.envelope(200, "注册成功", "");
        });
        backend.route("/app/forgetpwd", req -> {
            JSONObject user = store.accounts.get(req.get("cellphone"));
            if (user == null) {
                return Backend.fail(201, "该手机号未注册");
            }
            if (req.get("pwd").isEmpty()) {
                return Backend.fail(201, "请输入新密码");
            }
            if (!codeMatches(store, req.get("cellphone"), req.get("reg"))) {
                return Backend.fail(201, "验证码错误");
            }
            setPwd(user, req.get("pwd"));
            return Backend.envelope(200, "密码重置成功", "");
        });
        backend.route("/app/setNewPwd", req -> {
            JSONObject user = store.user(req);
            if (user == null) {
                return relogin();
            }
            if (!user.getString("pwd").equals(req.get("xpwd"))) {
                return Backend.fail(201, "旧密码错误");
            }
            String pwd = req.get("newPwd2");
            if (pwd.isEmpty() || !pwd.equals(req.get("pwd2"))) {
                return Backend.fail(201, "两次输入的新密码不一致");
            }
            setPwd(user, pwd);
            return Backend.envelope(200, "密码修改成功，请重新登录", "");
        });
        // The WeChat stand-in hands the app an auth code; the WeChat identity is derived from it.
        backend.route("/app/wechatValidate", req -> {
            String code = req.get("code");
            if (code.isEmpty()) {
                return Backend.fail(201, "微信授权失败");
            }
            String unionid = "unionid-" + code;
            for (JSONObject user : store.accounts.values()) {
                if (unionid.equals(user.getString("wechatid"))) {
                    return Backend.envelope(200, "登录成功", user);
                }
            }
            JSONObject wechat = new JSONObject();
            wechat.put("cellphone", "");
            wechat.put("openid", "openid-" + code);
            wechat.put("unionid", unionid);
            wechat.put("nickname", "微信用户" + code.substring(0, Math.min(6, code.length())));
            wechat.put("headimgurl", backend.url() + StartApi.IMAGES + "wxhead.png");
            return Backend.envelope(200, "请绑定手机号", wechat);
        });
    }

    /** The answer to a login that no longer matches: the app opens its re-login dialog. */
    static JSONObject relogin() throws Exception {
        return Backend.fail(502, RELOGIN);
    }

    /** The 11-digit cellphone in the request's RSA "reqdata", or null. */
    private static String phone(Backend.Req req) {
        try {
            String cellphone = Store.reqdata(req.get("reqdata")).optString("cellphone");
            return cellphone.matches("1\\d{10}") ? cellphone : null;
        } catch (Exception e) {
            return null;
        }
    }

    /** Whether the code is the last one sent to the phone; a matching code is used up. */
    private static boolean codeMatches(Store store, String cellphone, String code) {
        if (code.isEmpty() || !code.equals(store.smsCodes.get(cellphone))) {
            return false;
        }
        store.smsCodes.remove(cellphone);
        return true;
    }

    private static JSONObject create(Store store, String cellphone, String pwd, Backend.Req req) throws Exception {
        JSONObject user = store.addAccount(cellphone, pwd);
        user.put("source", req.getInt("source", 3));
        MessageApi.seed(store, user);
        return user;
    }

    /** A new password ends every login made with the old one. */
    private static void setPwd(JSONObject user, String pwd) throws Exception {
        user.put("pwd", pwd);
        user.put("customcode", "");
        user.put("modifytime", Store.now());
    }
}
