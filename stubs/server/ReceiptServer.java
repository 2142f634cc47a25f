package server;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import java.io.IOException;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.util.Base64;
import java.util.HashMap;
import java.util.List;

/**
 * Stand-in for the app's receipt server, on this machine. GoogleAuthorisation posts it the form
 * field receipt, base64 of a JSON array of {"r": purchase JSON, "s": signature}; it answers XML
 * worked out from that receipt. verify_subscription: the subscription's state, active while the
 * receipt holds a subscription SKU, with the issues it limits access to, if any.
 * edition_credentials?sku=: a userid and password when the receipt holds a purchase of that SKU or
 * an active subscription that covers it, else an error. A test's call to refuse(sku, status)
 * makes it refuse that SKU with that status, as when the store reports it cancelled or expired.
 */
public class ReceiptServer {
    private final HttpServer server;
    private final List<String> subscriptionSkus;
    private final List<String> issues;
    private final HashMap<String, String> refusals = new HashMap<>();

    /** Issues null: a subscription covers every issue. */
    public ReceiptServer(int port, List<String> subscriptionSkus, List<String> issues) throws IOException {
        this.subscriptionSkus = subscriptionSkus;
        this.issues = issues;
        server = HttpServer.create(new InetSocketAddress("localhost", port), 0);
        server.createContext("/", this::handle);
        server.start();
    }

    public void refuse(String sku, String status) {
        refusals.put(sku, status);
    }

    public void stop() {
        server.stop(0);
    }

    private void handle(HttpExchange exchange) throws IOException {
        String reply;
        try {
            HashMap<String, String> purchases = purchases(new String(exchange.getRequestBody().readAllBytes(), StandardCharsets.UTF_8));
            String subscriptionToken = null;
            for (String sku : subscriptionSkus) {
                if (purchases.containsKey(sku) && !refusals.containsKey(sku)) {
                    subscriptionToken = purchases.get(sku);
                }
            }
            String query = exchange.getRequestURI().getQuery();
            if (exchange.getRequestURI().getPath().endsWith("/verify_subscription")) {
                reply = "<subscription state=\"" + (subscriptionToken != null ? "active" : "inactive") + "\">"
                        + (subscriptionToken != null ? "<userinfo><category scheme=\"subscription\" term=\"" + subscriptionToken + "\"/></userinfo>" : "")
                        + (issues != null ? "<issues><issue>" + String.join("</issue><issue>", issues) + "</issue></issues>" : "")
                        + "</subscription>";
            } else if (exchange.getRequestURI().getPath().endsWith("/edition_credentials") && query != null && query.startsWith("sku=")) {
                String sku = URLDecoder.decode(query.substring(4).split("&")[0], StandardCharsets.UTF_8);
                String token = purchases.get(sku);
                if (token == null && subscriptionToken != null && (issues == null || issues.contains(sku))) {
                    token = subscriptionToken;
                }
                if (refusals.containsKey(sku) || token == null) {
                    reply = "<credentials><error status=\"" + refusals.getOrDefault(sku, "NotPurchased") + "\" message=\"No access to " + sku + "\"/></credentials>";
                } else {
                    reply = "<credentials><userid>" + token + "</userid><password>" + Integer.toHexString((token + sku).hashCode()) + "</password></credentials>";
                }
            } else {
                reply = "<error status=\"NotFound\"/>";
            }
        } catch (JSONException | IllegalArgumentException e) {
            reply = "<error status=\"BadReceipt\" message=\"" + e.getMessage() + "\"/>";
        }
        byte[] body = reply.getBytes(StandardCharsets.UTF_8);
        exchange.getResponseHeaders().set("Content-Type", "application/xml");
        exchange.sendResponseHeaders(200, body.length);
        try (OutputStream out = exchange.getResponseBody()) {
            out.write(body);
        }
    }

    /** The receipt's purchase tokens by SKU. */
    private static HashMap<String, String> purchases(String form) throws JSONException {
        HashMap<String, String> purchases = new HashMap<>();
        for (String field : form.split("&")) {
            if (field.startsWith("receipt=")) {
                String json = new String(Base64.getMimeDecoder().decode(URLDecoder.decode(field.substring(8), StandardCharsets.UTF_8)), StandardCharsets.UTF_8);
                JSONArray receipt = new JSONArray(json);
                for (int index = 0; index < receipt.length(); index++) {
                    JSONObject purchase = receipt.getJSONObject(index).getJSONObject("r");
                    purchases.put(purchase.getString("productId"), purchase.getString("purchaseToken"));
                }
            }
        }
        return purchases;
    }
}
