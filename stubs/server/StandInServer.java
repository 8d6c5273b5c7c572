// Stand-in for the SDK's server (a game's server, not part of this project): a JDK HttpServer on
// 127.0.0.1:18765, started in-process by the tests and the example. It keeps its accounts and
// records in memory and prints each request. Its payment service answers unpaid; only a test's
// own call to setPaying makes it pay.
package server;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.CopyOnWriteArrayList;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class StandInServer {
    public static final int PORT = 18765;

    private final HttpServer http;
    private final Map<String, String> config = new LinkedHashMap<>();
    /** Accounts by how they log in: "user:" name, "guest:" device id, "third:" type and open id. */
    private final Map<String, Account> accounts = new ConcurrentHashMap<>();
    private final Map<Integer, Account> accountsById = new ConcurrentHashMap<>();
    private final Map<String, List<Map<String, String>>> receivedByPath = new ConcurrentHashMap<>();
    private volatile boolean paying;

    private static class Account {
        int userId;
        String username;
        String password;
        String session;
        boolean guest;
    }

    private StandInServer() throws IOException {
        http = HttpServer.create(new InetSocketAddress("127.0.0.1", PORT), 0);
        http.createContext("/", this::exchange);
        config.put("TryUserBindBeforePay", "0");
        config.put("ServiceURL", "http://127.0.0.1:" + PORT + "/service");
    }

    public static StandInServer start() throws IOException {
        StandInServer server = new StandInServer();
        server.http.start();
        return server;
    }

    public void stop() {
        http.stop(0);
    }

    /** Sets a key/value entry that the config request serves. */
    public synchronized void putConfig(String key, String value) {
        config.put(key, value);
    }

    /** For tests only: makes the payment service answer paid. */
    public void setPaying(boolean paying) {
        this.paying = paying;
    }

    /** The form fields of each request received on a path, oldest first. */
    public List<Map<String, String>> received(String path) {
        return new ArrayList<>(receivedByPath.getOrDefault(path, List.of()));
    }

    private void exchange(HttpExchange exchange) throws IOException {
        String path = exchange.getRequestURI().getPath().substring(1);
        String form = new String(exchange.getRequestBody().readAllBytes(), StandardCharsets.UTF_8);
        Map<String, String> params = parseForm(form);
        receivedByPath.computeIfAbsent(path, p -> new CopyOnWriteArrayList<>()).add(params);
        System.out.println("StandInServer <- /" + path + " " + params);
        byte[] body;
        int status = 200;
        try {
            JSONObject reply = reply(path, params);
            if (reply == null) {
                status = 404;
                body = new byte[0];
            } else {
                body = reply.toString().getBytes(StandardCharsets.UTF_8);
            }
        } catch (JSONException e) {
            status = 500;
            body = String.valueOf(e).getBytes(StandardCharsets.UTF_8);
        }
        exchange.getResponseHeaders().set("Content-Type", "application/json; charset=utf-8");
        exchange.sendResponseHeaders(status, body.length == 0 ? -1 : body.length);
        try (OutputStream out = exchange.getResponseBody()) {
            out.write(body);
        }
    }

    private JSONObject reply(String path, Map<String, String> p) throws JSONException {
        switch (path) {
            case "config":
                JSONArray entries = new JSONArray();
                synchronized (this) {
                    for (Map.Entry<String, String> entry : config.entrySet()) {
                        entries.put(new JSONObject().put("Key", entry.getKey()).put("Value", entry.getValue()));
                    }
                }
                return ok("OK", entries);
            case "login": {
                String username = p.getOrDefault("username", "");
                String password = p.getOrDefault("password", "");
                if (username.isEmpty() || password.isEmpty()) {
                    return refuse(1, "Enter a username and a password");
                }
                Account account = account("user:" + username, username, password, false);
                return account.password.equals(password) ? session(account) : refuse(2, "Wrong password");
            }
            case "trial": {
                String key = "guest:" + p.get("deviceId");
                return session(account(key, "guest" + Math.floorMod(key.hashCode(), 1000000), "", true));
            }
            case "thirdlogin": {
                if (p.getOrDefault("token", "").isEmpty() || p.getOrDefault("openId", "").isEmpty()) {
                    return refuse(1, "No token from the sign-in service");
                }
                String key = "third:" + p.get("type") + ":" + p.get("openId");
                return session(account(key, p.get("type") + "_" + p.get("openId"), "", false));
            }
            case "bind": {
                Account account = signedIn(p);
                String username = p.getOrDefault("username", "");
                String password = p.getOrDefault("password", "");
                if (account == null) {
                    return refuse(3, "Log in first");
                } else if (!account.guest) {
                    return refuse(4, "This account is already bound");
                } else if (username.isEmpty() || password.isEmpty()) {
                    return refuse(1, "Enter a username and a password");
                } else if (accounts.putIfAbsent("user:" + username, account) != null) {
                    return refuse(5, "This username is taken");
                }
                account.username = username;
                account.password = password;
                account.guest = false;
                return ok("Bound", null);
            }
            case "realName":
                if (signedIn(p) == null) {
                    return refuse(3, "Log in first");
                } else if (p.getOrDefault("name", "").isEmpty() || !p.getOrDefault("idNumber", "").matches("\\d{17}[\\dX]")) {
                    return refuse(6, "Enter your name and an 18-character ID number");
                }
                return ok("Verified", null);
            case "report":
                return ok("Recorded", null);
            case "recharge":
                if (signedIn(p) == null) {
                    return refuse(3, "Log in first");
                }
                return paying ? ok("Paid", null) : refuse(7, "Unpaid");
            case "googlePay": {
                JSONObject purchase = new JSONObject(p.getOrDefault("purchaseData", "{}"));
                if (!purchase.optString("developerPayload").equals(p.get("orderNo"))) {
                    return refuse(8, "The purchase is not for this order");
                }
                return ok("Recorded", new JSONObject().put("orderNo", p.get("orderNo")).put("orderId", purchase.optString("orderId")));
            }
            default:
                return null;
        }
    }

    /** The account that logs in under the key, registered with the given name on its first login. */
    private synchronized Account account(String key, String username, String password, boolean guest) {
        Account account = accounts.get(key);
        if (account == null) {
            account = new Account();
            account.username = username;
            account.password = password;
            account.guest = guest;
            account.userId = 100000 + Math.floorMod(key.hashCode(), 900000);
            while (accountsById.putIfAbsent(account.userId, account) != null) {
                account.userId++;
            }
            accounts.put(key, account);
        }
        return account;
    }

    private Account signedIn(Map<String, String> p) {
        try {
            Account account = accountsById.get(Integer.parseInt(p.getOrDefault("userId", "0")));
            return account != null && account.session != null && account.session.equals(p.get("session")) ? account : null;
        } catch (NumberFormatException e) {
            return null;
        }
    }

    private JSONObject session(Account account) throws JSONException {
        account.session = UUID.nameUUIDFromBytes((account.userId + ":" + System.nanoTime()).getBytes(StandardCharsets.UTF_8)).toString();
        return ok("OK", new JSONObject().put("session", account.session).put("userId", account.userId)
                .put("username", account.username));
    }

    private static JSONObject ok(String message, Object data) throws JSONException {
        return new JSONObject().put("code", 0).put("message", message).put("data", data == null ? JSONObject.NULL : data);
    }

    private static JSONObject refuse(int code, String message) throws JSONException {
        return new JSONObject().put("code", code).put("message", message);
    }

    private static Map<String, String> parseForm(String form) {
        Map<String, String> params = new LinkedHashMap<>();
        for (String pair : form.split("&")) {
            int eq = pair.indexOf('=');
            if (eq > 0) {
                params.put(URLDecoder.decode(pair.substring(0, eq), StandardCharsets.UTF_8),
                        URLDecoder.decode(pair.substring(eq + 1), StandardCharsets.UTF_8));
            }
        }
        return params;
    }
}
