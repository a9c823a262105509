/*
 * Builds the JSON bodies for the order server's three endpoints under serverUrl: create, verify
 * and state. Verify and state share purchaseBody, so each sends the server's tx_id together with
 * the Play purchase's sku, order id and token. Every call goes through HttpRequest, and only state
 * is posted without a callback.
 */
package link.enjoy.global.google;

import android.content.Context;

import com.android.billingclient.api.Purchase;
import com.google.gson.JsonObject;

import link.enjoy.global.base.util.net.HttpRequest;
import link.enjoy.global.base.util.net.HttpRequestCallBack;

/**
 * The app's order server. Each call posts a JSON object to serverUrl, which GooglePay sets from
 * the app's setting; answers reach the callback on the main thread.
 */
class OrderApi {
    /**
     * If this is still null, the URL becomes "null/order/...", which is malformed, and the post
     * reports code "-1".
     */
    static String serverUrl;

    /** The server answers the new order: tx_id, sku, usermark and payload. */
    static void createOrder(Context context, SkuDetails skuDetails, String payload, String usermark,
                            String extraInfo, HttpRequestCallBack callBack) {
        JsonObject body = new JsonObject();
        // Gson's addProperty turns a null value into a JSON null, so a null payload, usermark or
        // extra info still sends its key.
        body.addProperty("sku", skuDetails.getSku());
        body.addProperty("payload", payload);
        body.addProperty("usermark", usermark);
        body.addProperty("extra_info", extraInfo);
        HttpRequest.post(serverUrl + "/order/create", body, callBack);
    }

    /** The server answers the order when the purchase matches it, or an error code and message. */
    static void verifyPurchase(Context context, Purchase purchase, String txId, HttpRequestCallBack callBack) {
        HttpRequest.post(serverUrl + "/order/verify", purchaseBody(purchase, txId), callBack);
    }

    /** The server records the order's state; nothing waits for its answer. */
    static void updateOrderState(Context context, Purchase purchase, String txId, int state) {
        JsonObject body = purchaseBody(purchase, txId);
        body.addProperty("state", state);
        // With a null callback HttpRequest drops both the answer and any failure, so a state
        // update that fails is not reported or retried here.
        HttpRequest.post(serverUrl + "/order/state", body, null);
    }

    private static JsonObject purchaseBody(Purchase purchase, String txId) {
        JsonObject body = new JsonObject();
        body.addProperty("tx_id", txId);
        body.addProperty("sku", purchase.getSku());
        // The Play purchase's order id and token travel with the tx_id, so the server receives
        // both sides of the pairing.
        body.addProperty("order_id", purchase.getOrderId());
        body.addProperty("purchase_token", purchase.getPurchaseToken());
        return body;
    }
}
