package backend;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import org.json.JSONArray;
import org.json.JSONObject;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.Map;

/**
 * Stand-in for the app's backend server, which can't be had: a small HTTP server on a free
 * loopback port that answers the addresses in base/AppConfig with the JSON envelope the app reads
 * ({"code", "message", "result"}; 200 is success). Answers are computed from each request and from
 * what earlier requests stored here (accounts, SMS codes, balances, orders, histories, messages).
 * Point the app at it with the system property "guguche.server" = {@link #url()}.
 */
public class Backend {

    /** One address's answer: returns the whole envelope (see {@link #ok} and {@link #fail}) or raw text. */
    public interface Route {
        Object answer(Req req) throws Exception;
    }

    /** A request's parameters: query string, url-encoded form and multipart fields, plus uploaded files. */
    public static class Req {
        public final String path;
        public final Map<String, String> params = new LinkedHashMap<>();
        public final Map<String, byte[]> files = new HashMap<>();

        Req(String path) {
            this.path = path;
        }

        public String get(String name) {
            String value = params.get(name);
            return value == null ? "" : value;
        }

        public int getInt(String name, int fallback) {
            try {
                return Integer.parseInt(get(name).trim());
            } catch (NumberFormatException e) {
                return fallback;
            }
        }
    }

    private final HttpServer server;
    private final Map<String, Route> routes = new HashMap<>();
    public final Store store = new Store();
    /** The path of every request, in the order they came. */
    public final java.util.List<String> requests = new java.util.concurrent.CopyOnWriteArrayList<>();
    /** How many requests are being answered now. */
    public final java.util.concurrent.atomic.AtomicInteger busy = new java.util.concurrent.atomic.AtomicInteger();

    private Backend() throws IOException {
        server = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), 0), 0);
        server.createContext("/", this::handle);
        Apis.install(this);
    }

    /** Starts the stand-in on a free loopback port. */
    public static Backend start() throws IOException {
        Backend backend = new Backend();
        backend.server.start();
        return backend;
    }

    public String url() {
        return "http://127.0.0.1:" + server.getAddress().getPort();
    }

    public void stop() {
        server.stop(0);
    }

    public void route(String path, Route route) {
        routes.put(path, route);
    }

    public static JSONObject ok(Object result) throws Exception {
        return envelope(200, "成功", result);
    }

    public static JSONObject fail(int code, String message) throws Exception {
        return envelope(code, message, "");
    }

    public static JSONObject envelope(int code, String message, Object result) throws Exception {
        JSONObject body = new JSONObject();
        body.put("code", code);
        body.put("message", message);
        body.put("result", result == null ? JSONObject.NULL : result);
        return body;
    }

    /** Rows [from, from + size) of a list, for the paged addresses. */
    public static JSONArray page(JSONArray all, int pageNo, int size) throws Exception {
        JSONArray rows = new JSONArray();
        int from = Math.max(0, (pageNo - 1) * size);
        for (int i = from; i < all.length() && i < from + size; i++) {
            rows.put(all.get(i));
        }
        return rows;
    }

    private void handle(HttpExchange exchange) throws IOException {
        String path = exchange.getRequestURI().getPath();
        requests.add(path);
        busy.incrementAndGet();
        byte[] body;
        String type = "application/json; charset=utf-8";
        int status = 200;
        try {
            Req req = new Req(path);
            parseQuery(exchange.getRequestURI().getRawQuery(), req);
            byte[] raw = readAll(exchange.getRequestBody());
            String contentType = exchange.getRequestHeaders().getFirst("Content-Type");
            if (contentType != null && contentType.startsWith("multipart/form-data")) {
                parseMultipart(raw, contentType.substring(contentType.indexOf("boundary=") + 9), req);
            } else {
                parseQuery(new String(raw, StandardCharsets.UTF_8), req);
            }
            Route route = routes.get(path);
            Object answer;
            synchronized (store) {
                answer = route == null ? null : route.answer(req);
            }
            if (answer == null) {
                status = 404;
                answer = fail(404, "no such address: " + path);
            } else if (answer instanceof byte[]) {
                type = "application/octet-stream";
            } else if (!(answer instanceof JSONObject)) {
                type = "text/html; charset=utf-8";
            }
            body = answer instanceof byte[] ? (byte[]) answer : answer.toString().getBytes(StandardCharsets.UTF_8);
        } catch (Exception e) {
            status = 500;
            body = String.valueOf(e).getBytes(StandardCharsets.UTF_8);
        }
        exchange.getResponseHeaders().set("Content-Type", type);
        exchange.sendResponseHeaders(status, body.length);
        try (OutputStream out = exchange.getResponseBody()) {
            out.write(body);
        } finally {
            busy.decrementAndGet();
        }
    }

    private static byte[] readAll(InputStream in) throws IOException {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        byte[] buf = new byte[8192];
        for (int n; (n = in.read(buf)) > 0; ) {
            out.write(buf, 0, n);
        }
        return out.toByteArray();
    }

    private static void parseQuery(String query, Req req) throws IOException {
        if (query == null || query.isEmpty()) {
            return;
        }
        for (String pair : query.split("&")) {
            int eq = pair.indexOf('=');
            if (eq > 0) {
                req.params.put(URLDecoder.decode(pair.substring(0, eq), "UTF-8"),
                        URLDecoder.decode(pair.substring(eq + 1), "UTF-8"));
            }
        }
    }

    private static void parseMultipart(byte[] raw, String boundary, Req req) {
        String text = new String(raw, StandardCharsets.ISO_8859_1);
        for (String part : text.split("--" + boundary)) {
            int headerEnd = part.indexOf("\r\n\r\n");
            int nameAt = part.indexOf("name=\"");
            if (headerEnd < 0 || nameAt < 0 || nameAt > headerEnd) {
                continue;
            }
            String name = part.substring(nameAt + 6, part.indexOf('"', nameAt + 6));
            String value = part.substring(headerEnd + 4, part.length() - 2);
            byte[] bytes = value.getBytes(StandardCharsets.ISO_8859_1);
            if (part.substring(0, headerEnd).contains("filename=")) {
                req.files.put(name, bytes);
            } else {
                req.params.put(name, new String(bytes, StandardCharsets.UTF_8));
            }
        }
    }
}
