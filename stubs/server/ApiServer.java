package server;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import java.io.IOException;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.util.HashMap;
import java.util.Map;
import java.util.UUID;

/**
 * Stand-in for the app's server (api.php under Utils.BASE_URL), which can't be had here. It serves
 * on 127.0.0.1 and keeps everything in memory. Requests are form-encoded POSTs to api.php?CALL;
 * every answer is {"result":{"code":N,"data":...,"message":"..."}}, code 2 meaning success.
 * REGISTER gives a push token its user id, LOGIN gives a Google account its key, and
 * SAVE_GROUPS_SERIALS and LOAD_GROUPS_SERIALS store and return the data of a key.
 */
public class ApiServer {
    static final int OK = 2;
    static final int ERROR = 1;

    private final HttpServer http;
    private final Map<String, Integer> userIds = new HashMap<>();
    private final Map<String, String> keys = new HashMap<>();
    private final Map<String, Map<String, String>> accounts = new HashMap<>();
    private final Map<String, String> saved = new HashMap<>();

    /** Starts serving; port 0 takes any free port. */
    public ApiServer(int port) throws IOException {
        http = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), port), 0);
        http.createContext("/", this::handle);
        http.start();
    }

    public String getBaseUrl() {
        return "http://127.0.0.1:" + http.getAddress().getPort() + "/";
    }

    public void stop() {
        http.stop(0);
    }

    /** The fields of the last LOGIN that got this key, or null for an unknown key. */
    public synchronized Map<String, String> account(String key) {
        return accounts.get(key);
    }

    /** The data stored for a key: saved groups and series, both arrays always present. */
    public synchronized JSONObject load(String key) throws JSONException {
        JSONObject data = new JSONObject(saved.containsKey(key) ? saved.get(key) : "{}");
        for (String name : new String[]{"groups", "serials"}) {
            if (!data.has(name)) {
                data.put(name, new JSONArray());
            }
        }
        return data;
    }

    private void handle(HttpExchange exchange) throws IOException {
        Map<String, String> form = new HashMap<>();
        String body = new String(exchange.getRequestBody().readAllBytes(), StandardCharsets.UTF_8);
        for (String pair : body.split("&")) {
            int eq = pair.indexOf('=');
            if (eq > 0) {
                form.put(URLDecoder.decode(pair.substring(0, eq), StandardCharsets.UTF_8),
                        URLDecoder.decode(pair.substring(eq + 1), StandardCharsets.UTF_8));
            }
        }
        byte[] answer;
        try {
            JSONObject result;
            if (!exchange.getRequestURI().getPath().endsWith("api.php") || !"POST".equals(exchange.getRequestMethod())) {
                result = result(ERROR, "", "Unknown call");
            } else {
                result = answer(exchange.getRequestURI().getRawQuery(), form);
            }
            answer = new JSONObject().put("result", result).toString().getBytes(StandardCharsets.UTF_8);
        } catch (JSONException e) {
            answer = ("{\"result\":{\"code\":" + ERROR + ",\"data\":\"\",\"message\":\"Bad data\"}}").getBytes(StandardCharsets.UTF_8);
        }
        exchange.getResponseHeaders().set("Content-Type", "application/json; charset=utf-8");
        exchange.sendResponseHeaders(200, answer.length);
        try (OutputStream out = exchange.getResponseBody()) {
            out.write(answer);
        }
    }

    private synchronized JSONObject answer(String call, Map<String, String> form) throws JSONException {
        String key = form.get("regHash");
        switch (String.valueOf(call)) {
            case "REGISTER": {
                String token = form.get("idToken");
                if (token == null) {
                    return result(ERROR, "", "No token");
                }
                if (!userIds.containsKey(token)) {
                    userIds.put(token, userIds.size() + 1);
                }
                return result(OK, userIds.get(token), "Registered");
            }
            case "LOGIN": {
                String googleId = form.get("getId");
                if (googleId == null) {
                    return result(ERROR, "", "No account");
                }
                if (!keys.containsKey(googleId)) {
                    keys.put(googleId, UUID.randomUUID().toString().replace("-", ""));
                }
                accounts.put(keys.get(googleId), form);
                return result(OK, keys.get(googleId), "Logged in");
            }
            case "SAVE_GROUPS_SERIALS":
                if (!accounts.containsKey(key)) {
                    return result(ERROR, "", "Unknown user key");
                }
                saved.put(key, new JSONObject(String.valueOf(form.get("data"))).toString());
                return result(OK, "", "Saved");
            case "LOAD_GROUPS_SERIALS":
                if (!accounts.containsKey(key)) {
                    return result(ERROR, "", "Unknown user key");
                }
                return result(OK, load(key), "Loaded");
            default:
                return result(ERROR, "", "Unknown call");
        }
    }

    private static JSONObject result(int code, Object data, String message) throws JSONException {
        return new JSONObject().put("code", code).put("data", data).put("message", message);
    }
}
