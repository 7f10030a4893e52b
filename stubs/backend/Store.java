package backend;

import org.json.JSONArray;
import org.json.JSONObject;

import java.math.BigInteger;
import java.nio.charset.StandardCharsets;
import java.security.KeyFactory;
import java.security.MessageDigest;
import java.security.PrivateKey;
import java.security.spec.PKCS8EncodedKeySpec;
import java.text.SimpleDateFormat;
import java.util.Base64;
import java.util.Date;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.Random;

import javax.crypto.Cipher;

/** What the backend stand-in keeps between requests: accounts, SMS codes and each user's lists. */
public class Store {
    /** The private half of the app's key pair (R.string.rsa_public is its public half). */
    static final String PRIVATE_KEY = "MIIEvQIBADANBgkqhkiG9w0BAQEFAASCBKcwggSjAgEAAoIBAQDDioiwBUQbmpGbVgZtGRl17bRVg/smxCM7ARCO3Ea7jdzqtEos1QiBXMLGy2c/ARtuNXGQudDGjPBWiCGWSoN/DkfPWwX+CdkxYlXLqyptPbj/BXES1prXy959ovnN9y2bX7WIRkcg3DHSZjcO8jnk3qMVsp0UtcRQSJdv5Jh6CJ2gog1NqgPGeRsTCmobvj/o4i8S7IvpMjuSkYpPG1ponxfWMQq+Wlo+J13jBLldPGQFny5Rc3qftueC0BmKpFz4E7qs2Gpr/95wvzGGOew+6nfKhSxkLu/RoLw0gBJ+g4Lars1Qs1hK2v82nuNGVilQdnLRFKS1igvfiEYHzCvJAgMBAAECggEAD6V6InuJY5wOoptTkE891k3a7CzPX9654vLG3GeL0V4cmzsp5ER3lcJSY43LCSORilQEbkwwBHMqmAH0jg4QT45Y+KKT7CvlkSoJK27ayjryHpXU4mkBotrRRsRPsMdigtg5slnNPzffVLKRHUUMlN+rtQTBxPJ2buYgF/f2q2z5Dm3DoEprRUWx1VqDpWmPPk9Oc5egNDJqxqwgFsb94KPSZ7CWiiG1np4rEYvApxCzoFPcMQZE77gsG0GhIL5JR2o+WCb8zyiIpAKSOaKUa9UiKPA19rm1AkxOXJkCz/jdvpMlKvR0+9SYN++53NOk5/ieSiDtas3pMlx0fknEAQKBgQD4rir+eoCv7TZQpFz1re5CslKch3A/EqiJmVwExKYm2SunoQD5M/wNmDaJFNm6cjHGx6DG35DxpXYpiixbZrB1L280i47hlaVw+LraoJSLANp6jTIq/gWEZTGp1HoojOu6bIP0GUvSmbmJ0Oda8LUVReYK8u7+j1N1gOl+S+iRYQKBgQDJS/ToQZW5Z5DxVnJvKQSuIoTLniFQXI+afOANsrp9lgHWW7SMbabBy3FusVNPO21KM6tjfwsOQBsQNUi6UIDKzPZBqxVZrBvzZeUuqUSe1IpTpLO31XtyQf70Ql9gbNMPu0GDMduEHZ/L4FmE/OcYjSA1vo0qKljCfM57ccVraQKBgQCgxelh8M018ASHilvXMgWx9RvXuvBktqljnFSTeJd60jiY/Uxl0KgKGfhYE7TYB3AK9ZEKQguxTqngHUakKPW4LVyV+gv76AW3zfbv1ZVzcK/PP23JwcTLXakIBSidAs58DiAZNimBFIWRhg+tCaXpBPG+7mR5CyyH8ToDvwuywQKBgFkvGfa8+AUI6aLDVjgByF0OVh+Qk9ny6HzdzrbC9PUnPPEn+Dovaq554GvWjL6R6b3yXoDajJ9nr5XixbImcKlpXcGCdxcftdKE1qFxxUFJkW+1jRppryPUMY0uyusBzBEwObpSoJtMNLwzTfYpxomOHTMylYCU+nZQrXrr0TfhAoGARLAhHqxhrdE0wa9/NPerJkFZyqF2tjXgD8i9cFkCgpOI3+PI+TtzGZdRzA2m2fLBZ/j0e+0LqzdSxoHGe2OvcC33+aU165XFtAFidGVRyBV8SAfC01iiuLCll8jpOGsb6BqOV/xPsJt942Trk8v4JaRP9+Uq2Rmyosq0VyNodmU=";

    public final Map<String, JSONObject> accounts = new LinkedHashMap<>();
    /** The last SMS code "sent" to each phone number; a test or a person reads it here. */
    public final Map<String, String> smsCodes = new HashMap<>();
    private final Map<String, JSONArray> lists = new HashMap<>();
    private final Random random = new Random();
    private int nextId = 1000;

    public int nextId() {
        return ++nextId;
    }

    public static String now() {
        return new SimpleDateFormat("yyyy-MM-dd HH:mm:ss").format(new Date());
    }

    /** Creates an account with every field that the login answer carries. */
    public JSONObject addAccount(String cellphone, String pwd) throws Exception {
        JSONObject user = new JSONObject();
        user.put("id", nextId());
        user.put("cellphone", cellphone);
        user.put("pwd", pwd);
        user.put("customcode", "");
        user.put("balance", "0");
        user.put("createtime", now());
        user.put("modifytime", now());
        user.put("isNew", 1);
        user.put("isvip", 1);
        user.put("lottery", 0);
        user.put("realName", "");
        user.put("source", 3);
        user.put("status", 1);
        user.put("unicode", "U" + cellphone);
        user.put("vipendtime", "");
        user.put("vipsource", 0);
        user.put("wechatid", "");
        user.put("picUrl", "");
        accounts.put(cellphone, user);
        return user;
    }

    /** A fresh key for the account, as getCustomcode hands it out. */
    public String newCustomCode(JSONObject user) throws Exception {
        String code = Long.toHexString(random.nextLong() & Long.MAX_VALUE);
        user.put("customcode", code);
        return code;
    }

    public String newSmsCode(String cellphone) {
        String code = String.format("%06d", random.nextInt(1000000));
        smsCodes.put(cellphone, code);
        return code;
    }

    /** The account that the request's cellphone, signed pwd and customcode name, or null. */
    public JSONObject user(Backend.Req req) throws Exception {
        JSONObject user = accounts.get(req.get("cellphone"));
        if (user == null || user.getString("customcode").isEmpty()
                || !user.getString("customcode").equals(req.get("customcode"))) {
            return null;
        }
        return signed(user.getString("pwd"), user.getString("customcode")).equals(req.get("pwd")) ? user : null;
    }

    /** The app's Encrypt.signParams: lower-case hex MD5 of pwd followed by the key. */
    public static String signed(String pwd, String key) throws Exception {
        byte[] digest = MessageDigest.getInstance("MD5").digest((pwd + key).getBytes(StandardCharsets.UTF_8));
        return String.format("%032x", new BigInteger(1, digest));
    }

    /** Decrypts a "reqdata" parameter (RSA with the app's public key, then Base64) into its JSON. */
    public static JSONObject reqdata(String data) throws Exception {
        PrivateKey key = KeyFactory.getInstance("RSA")
                .generatePrivate(new PKCS8EncodedKeySpec(Base64.getDecoder().decode(PRIVATE_KEY)));
        Cipher cipher = Cipher.getInstance("RSA/ECB/PKCS1Padding");
        cipher.init(Cipher.DECRYPT_MODE, key);
        return new JSONObject(new String(cipher.doFinal(Base64.getDecoder().decode(data)), StandardCharsets.UTF_8));
    }

    /** A named list kept for one owner (a user's cellphone, or "" for lists shared by all). */
    public JSONArray list(String owner, String name) {
        return lists.computeIfAbsent(owner + "/" + name, k -> new JSONArray());
    }

    /**
     * An order of the owner's found by its number (its "orderNo", else its "id") in any of the
     * owner's lists, or null. Orders carry "price" (yuan, a String) and "payStatus" (1 once paid).
     */
    public JSONObject order(String owner, String orderNo) {
        for (Map.Entry<String, JSONArray> list : lists.entrySet()) {
            if (owner.isEmpty() || orderNo.isEmpty() || !list.getKey().startsWith(owner + "/")) {
                continue;
            }
            for (int i = 0; i < list.getValue().length(); i++) {
                JSONObject item = list.getValue().optJSONObject(i);
                if (item != null && orderNo.equals(item.optString("orderNo", item.optString("id")))) {
                    return item;
                }
            }
        }
        return null;
    }
}
