/*
 * Keeps at most one JSON order per sku in a private SharedPreferences file, so a newer order for
 * the same sku replaces the older one. Each write uses apply, which updates memory at once and
 * disk in the background. Reads parse the stored text back into a JsonObject.
 */
package link.enjoy.global.google;

import android.content.Context;
import android.content.SharedPreferences;

import com.google.gson.JsonObject;
import com.google.gson.JsonParser;

/**
 * Server orders by sku, kept in SharedPreferences so that retrieveOrder can finish the orders of an
 * earlier run.
 */
class OrderCache {
    private static final String PREFERENCES = "link.enjoy.global.google.orders";

    private static SharedPreferences preferences(Context context) {
        return context.getSharedPreferences(PREFERENCES, Context.MODE_PRIVATE);
    }

    static JsonObject getOrder(Context context, String sku) {
        String order = preferences(context).getString(sku, null);
        // A sku with nothing stored gives null.
        return order == null ? null : JsonParser.parseString(order).getAsJsonObject();
    }

    static void saveOrder(Context context, JsonObject order) {
        // The order must carry a sku string; without one, get returns null and getAsString throws
        // NullPointerException.
        preferences(context).edit().putString(order.get("sku").getAsString(), order.toString()).apply();
    }

    static void removeOrder(Context context, String sku) {
        preferences(context).edit().remove(sku).apply();
    }

    /** commitNow writes the removal before returning; otherwise it is written in the background. */
    static void clearOrders(Context context, boolean commitNow) {
        // clear drops every cached order, not only one sku's.
        SharedPreferences.Editor editor = preferences(context).edit().clear();
        if (commitNow) editor.commit();
        else editor.apply();
    }
}
