/*
 * Stand-in for Google Play Billing's BillingClient (no registry here serves the library and Play
 * cannot run here). It answers from a product catalog that the example or a test fills with
 * addProduct, and keeps the purchases owned in memory for as long as the process lives, as Play keeps
 * them across app restarts. Results reach their listeners on the main looper.
 *
 * It answers unpaid: a billing flow ends USER_CANCELED with no purchase, unless a test's own call to
 * payNextPurchase has made the next one paid.
 */
package com.android.billingclient.api;

import android.app.Activity;
import android.content.Context;
import android.os.Handler;
import android.os.Looper;

import org.json.JSONException;
import org.json.JSONObject;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.UUID;

public class BillingClient {
    public interface SkuType {
        String INAPP = "inapp";
        String SUBS = "subs";
    }

    public interface BillingResponseCode {
        int OK = 0;
        int USER_CANCELED = 1;
        int ITEM_NOT_OWNED = 8;
    }

    public interface FeatureType {
        String IN_APP_ITEMS_ON_VR = "inAppItemsOnVr";
    }

    private static final Map<String, SkuDetails> catalog = new LinkedHashMap<>();
    /** Owned purchases by token, each as the fields of its JSON. */
    private static final Map<String, Map<String, Object>> owned = new LinkedHashMap<>();
    private static boolean nextPurchasePaid;

    private final PurchasesUpdatedListener listener;
    private final Handler main = new Handler(Looper.getMainLooper());
    private boolean ready;

    private BillingClient(PurchasesUpdatedListener listener) {
        this.listener = listener;
    }

    public static Builder newBuilder(Context context) {
        return new Builder();
    }

    /** Puts a product of the given SkuType into the catalog. */
    public static void addProduct(String sku, String type, String title, String price) throws JSONException {
        Map<String, Object> fields = new HashMap<>();
        fields.put("productId", sku);
        fields.put("type", type);
        fields.put("title", title);
        fields.put("price", price);
        catalog.put(sku, new SkuDetails(new JSONObject(fields).toString()));
    }

    /** For a test's own call only: the next billing flow is paid instead of cancelled. */
    public static void payNextPurchase() {
        nextPurchasePaid = true;
    }

    /** Empties the catalog and the purchases owned, and makes the next flow unpaid again. */
    public static void reset() {
        catalog.clear();
        owned.clear();
        nextPurchasePaid = false;
    }

    /** The connection finishes when the main looper next runs. */
    public void startConnection(final BillingClientStateListener stateListener) {
        // Setup always succeeds here, on the next looper turn; Play Billing can report a failed or
        // lost connection.
        main.post(() -> {
            ready = true;
            stateListener.onBillingSetupFinished(new BillingResult(BillingResponseCode.OK, ""));
        });
    }

    public boolean isReady() {
        return ready;
    }

    /**
     * Answers OK for every feature, unlike Play Billing, whose answer depends on the feature and
     * the device.
     */
    public BillingResult isFeatureSupported(String feature) {
        return new BillingResult(BillingResponseCode.OK, "");
    }

    public void querySkuDetailsAsync(SkuDetailsParams params, final SkuDetailsResponseListener responseListener) {
        final List<SkuDetails> found = new ArrayList<>();
        for (String sku : params.skus) {
            SkuDetails details = catalog.get(sku);
            if (details != null && details.getType().equals(params.type)) found.add(details);
        }
        main.post(() -> responseListener.onSkuDetailsResponse(new BillingResult(BillingResponseCode.OK, ""), found));
    }

    public Purchase.PurchasesResult queryPurchases(String skuType) {
        List<Purchase> purchases = new ArrayList<>();
        for (Map<String, Object> fields : owned.values()) {
            SkuDetails details = catalog.get((String) fields.get("productId"));
            if (details != null && details.getType().equals(skuType)) purchases.add(toPurchase(fields));
        }
        return new Purchase.PurchasesResult(new BillingResult(BillingResponseCode.OK, ""), purchases);
    }

    public BillingResult launchBillingFlow(Activity activity, BillingFlowParams params) {
        if (!nextPurchasePaid) {
            main.post(() -> listener.onPurchasesUpdated(
                    new BillingResult(BillingResponseCode.USER_CANCELED, "User canceled"), null));
        } else {
            nextPurchasePaid = false;
            String token = UUID.randomUUID().toString();
            Map<String, Object> fields = new HashMap<>();
            fields.put("orderId", "GPA." + UUID.randomUUID());
            fields.put("productId", params.skuDetails.getSku());
            fields.put("purchaseTime", System.currentTimeMillis());
            fields.put("purchaseToken", token);
            fields.put("purchaseState", Purchase.PurchaseState.PURCHASED);
            fields.put("acknowledged", false);
            owned.put(token, fields);
            final List<Purchase> purchases = Collections.singletonList(toPurchase(fields));
            main.post(() -> listener.onPurchasesUpdated(new BillingResult(BillingResponseCode.OK, ""), purchases));
        }
        return new BillingResult(BillingResponseCode.OK, "");
    }

    /** Drops the owned purchase, so that its sku can be bought again. */
    public void consumeAsync(final ConsumeParams params, final ConsumeResponseListener responseListener) {
        final BillingResult result = ownership(owned.remove(params.purchaseToken) != null);
        main.post(() -> responseListener.onConsumeResponse(result, params.purchaseToken));
    }

    public void acknowledgePurchase(AcknowledgePurchaseParams params,
                                    final AcknowledgePurchaseResponseListener responseListener) {
        Map<String, Object> fields = owned.get(params.purchaseToken);
        if (fields != null) fields.put("acknowledged", true);
        final BillingResult result = ownership(fields != null);
        main.post(() -> responseListener.onAcknowledgePurchaseResponse(result));
    }

    private static BillingResult ownership(boolean isOwned) {
        return isOwned ? new BillingResult(BillingResponseCode.OK, "")
                : new BillingResult(BillingResponseCode.ITEM_NOT_OWNED, "Item not owned");
    }

    private static Purchase toPurchase(Map<String, Object> fields) {
        try {
            // Purchases get an empty signature, whereas Play Billing signs each purchase.
            return new Purchase(new JSONObject(fields).toString(), "");
        } catch (JSONException e) {
            throw new IllegalStateException(e);
        }
    }

    public static class Builder {
        private PurchasesUpdatedListener listener;

        public Builder enablePendingPurchases() {
            return this;
        }

        public Builder setListener(PurchasesUpdatedListener listener) {
            this.listener = listener;
            return this;
        }

        /**
         * Builds without a listener and without pending purchases enabled; Play Billing's build
         * throws in either case.
         */
        public BillingClient build() {
            return new BillingClient(listener);
        }
    }
}
