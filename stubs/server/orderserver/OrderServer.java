/*
 * Stand-in for the app's order server, which no registry serves: a small working replacement on the
 * JDK's HTTP server, bound to 127.0.0.1, keeping its orders in memory for as long as the object
 * lives. It takes and answers the JSON objects that link.enjoy.global.google.OrderApi posts:
 *   /order/create  {sku, payload, usermark, extra_info}      -> the order, with a fresh tx_id
 *   /order/verify  {tx_id, sku, order_id, purchase_token}    -> the order, when tx_id and sku match
 *   /order/state   {tx_id, ..., state}                       -> the order, with state recorded
 * A refusal is a 4xx answer {code, msg}. stop() and start() model a server that can't be reached for
 * a while; a new OrderServer on the same port is one that has lost its orders.
 */
package orderserver;

import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.util.Map;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;

public class OrderServer {
    private final Map<String, JsonObject> orders = new ConcurrentHashMap<>();
    private int port;
    private HttpServer http;

    /** port 0 takes a free one, kept for later starts. */
    public OrderServer(int port) {
        this.port = port;
    }

    public OrderServer start() throws IOException {
        http = HttpServer.create(new InetSocketAddress("127.0.0.1", port), 0);
        port = http.getAddress().getPort();
        http.createContext("/order/create", exchange -> {
            JsonObject order = read(exchange);
            order.addProperty("tx_id", UUID.randomUUID().toString());
            orders.put(order.get("tx_id").getAsString(), order);
            answer(exchange, 200, order);
        });
        http.createContext("/order/verify", exchange -> {
            JsonObject request = read(exchange);
            JsonObject order = matching(request);
            if (order != null) answer(exchange, 200, order);
            else refuse(exchange, request);
        });
        http.createContext("/order/state", exchange -> {
            JsonObject request = read(exchange);
            JsonObject order = matching(request);
            if (order != null) {
                order.add("state", request.get("state"));
                answer(exchange, 200, order);
            } else {
                refuse(exchange, request);
            }
        });
        http.start();
        return this;
    }

    public void stop() {
        http.stop(0);
    }

    public String url() {
        return "http://127.0.0.1:" + port;
    }

    public int port() {
        return port;
    }

    /** The order as the server holds it, or null. */
    public JsonObject order(String txId) {
        return orders.get(txId);
    }

    private JsonObject matching(JsonObject request) {
        JsonObject order = orders.get(request.get("tx_id").getAsString());
        return order != null && order.get("sku").equals(request.get("sku")) ? order : null;
    }

    private static void refuse(HttpExchange exchange, JsonObject request) throws IOException {
        JsonObject error = new JsonObject();
        error.addProperty("code", "4004");
        error.addProperty("msg", "no order " + request.get("tx_id") + " for this purchase");
        answer(exchange, 404, error);
    }

    private static JsonObject read(HttpExchange exchange) throws IOException {
        try (InputStreamReader in = new InputStreamReader(exchange.getRequestBody(), StandardCharsets.UTF_8)) {
            return JsonParser.parseReader(in).getAsJsonObject();
        }
    }

    private static void answer(HttpExchange exchange, int status, JsonObject body) throws IOException {
        byte[] bytes = body.toString().getBytes(StandardCharsets.UTF_8);
        exchange.getResponseHeaders().set("Content-Type", "application/json; charset=utf-8");
        exchange.sendResponseHeaders(status, bytes.length);
        try (OutputStream out = exchange.getResponseBody()) {
            out.write(bytes);
        }
    }
}
