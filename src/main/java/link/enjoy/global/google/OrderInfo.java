/*
 * Gson fills tx_id by field name from the order object; other keys are ignored, and an order
 * without tx_id leaves the field null.
 */
package link.enjoy.global.google;

import com.google.gson.Gson;
import com.google.gson.JsonObject;

/**
 * A server order as cached by OrderCache.
 */
class OrderInfo {
    private String tx_id;

    static OrderInfo byJsonObject(JsonObject object) {
        return new Gson().fromJson(object, OrderInfo.class);
    }

    String getTx_id() {
        return tx_id;
    }
}
