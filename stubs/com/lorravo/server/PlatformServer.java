package com.lorravo.server;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpHandler;
import com.sun.net.httpserver.HttpServer;

import org.json.JSONObject;

import java.io.IOException;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Map;
import java.util.Set;
import java.util.UUID;

/**
 * Stand-in for the game platform's server (its sign-in, order and billing service), which is not
 * here: a small HTTP server on 127.0.0.1 that answers GBHttpHelper's form posts with JSON. Clients,
 * accounts, sessions and orders live in memory. The fans URL and the notice are what its starter
 * sets, and an order counts as paid only after its starter calls markPaid, as the store would.
 */
public class PlatformServer {

    public String fansUrl = "";
    public String notice = "";
    /** 帐号 → 密码、用户 id、服务器 id */
    public final Map<String, String> passwords = new HashMap<>();
    public final Map<String, String> userIds = new HashMap<>();
    public final Map<String, String> serverIds = new HashMap<>();
    /** 订单 id → sku */
    public final Map<String, String> orders = new HashMap<>();
    private final Set<String> paidOrders = new HashSet<>();
    public final Set<String> accessTokens = new HashSet<>();
    /** 用户 token → 帐号 */
    private final Map<String, String> sessions = new HashMap<>();

    public PlatformServer(int port) throws IOException {
        HttpServer server = HttpServer.create(new InetSocketAddress("127.0.0.1", port), 0);
        server.createContext("/", new HttpHandler() {
            @Override
            public void handle(HttpExchange exchange) throws IOException {
                Map<String, String> params = new HashMap<>();
                for (String pair : new String(exchange.getRequestBody().readAllBytes(), "UTF-8").split("&")) {
                    String[] nameValue = pair.split("=", 2);
                    params.put(nameValue[0], nameValue.length > 1 ? URLDecoder.decode(nameValue[1], "UTF-8") : "");
                }
                byte[] answer;
                try {
                    answer = answer(exchange.getRequestURI().getPath().substring(1), params).toString().getBytes("UTF-8");
                } catch (Exception e) {
                    answer = ("{\"code\":500,\"message\":\"" + e.getClass().getSimpleName() + "\"}").getBytes("UTF-8");
                }
                exchange.getResponseHeaders().set("Content-Type", "application/json");
                exchange.sendResponseHeaders(200, answer.length);
                OutputStream out = exchange.getResponseBody();
                out.write(answer);
                out.close();
            }
        });
        server.start();
    }

    public synchronized void markPaid(String orderId) {
        paidOrders.add(orderId);
    }

    private static JSONObject refuse(int code, String message) throws Exception {
        return new JSONObject().put("code", code).put("message", message);
    }

    private static boolean isEmpty(String value) {
        return value == null || value.isEmpty();
    }

    private synchronized JSONObject answer(String path, Map<String, String> p) throws Exception {
        JSONObject ok = new JSONObject().put("code", 0).put("message", "success");
        switch (path) {
            case "token":
                if (isEmpty(p.get("client_id")) || isEmpty(p.get("client_secret"))) {
                    return refuse(1, "invalid client");
                }
                String accessToken = UUID.randomUUID().toString();
                accessTokens.add(accessToken);
                return ok.put("access_token", accessToken);
            case "fans":
                return ok.put("url", fansUrl);
            case "notice":
                return ok.put("notice", notice);
            case "login":
                String login = p.get("account");
                if (!accessTokens.contains(p.get("access_token"))) {
                    return refuse(2, "invalid access token");
                }
                if (isEmpty(login) || isEmpty(p.get("password"))) {
                    return refuse(3, "account and password required");
                }
                if (!passwords.containsKey(login)) {
                    passwords.put(login, p.get("password"));
                    userIds.put(login, String.valueOf(100000 + userIds.size() + 1));
                } else if (!passwords.get(login).equals(p.get("password"))) {
                    return refuse(4, "wrong password");
                }
                String token = UUID.randomUUID().toString();
                sessions.put(token, login);
                return ok.put("user_id", userIds.get(login)).put("token", token);
        }
        String account = sessions.get(p.get("token"));
        if (account == null) {
            return refuse(5, "not logged in");
        }
        switch (path) {
            case "password":
                if (!passwords.get(account).equals(p.get("old_password"))) {
                    return refuse(4, "wrong password");
                }
                passwords.put(account, p.get("new_password"));
                return ok;
            case "info":
                return ok.put("account", account).put("user_id", userIds.get(account));
            case "server":
                serverIds.put(account, p.get("server_id"));
                return ok;
            case "order":
                if (isEmpty(p.get("sku")) || isEmpty(p.get("amount"))) {
                    return refuse(6, "sku and amount required");
                }
                String orderId = "GB" + (orders.size() + 1);
                orders.put(orderId, p.get("sku"));
                return ok.put("order_id", orderId).put("amount", p.get("amount"));
            case "verify":
                String sku = orders.get(p.get("order_id"));
                String productId = new JSONObject(p.get("purchase_data")).optString("productId");
                if (sku == null || !sku.equals(productId) || !paidOrders.contains(p.get("order_id"))) {
                    return refuse(7, "unpaid");
                }
                return ok;
            default:
                return refuse(404, "unknown request " + path);
        }
    }
}
