/*
 * Continues an order retrieval once the server has answered verification of one pending purchase,
 * following the buy path but with retrieve set to true. A server error goes straight to the
 * helper's retrieve listener. A response leads to acknowledgement for a sku mapped as a
 * subscription and to consumption for any other mapped type. When the sku is not mapped yet, it
 * leads to a subscription details query instead.
 */
package link.enjoy.global.google;

import com.android.billingclient.api.BillingClient;
import com.android.billingclient.api.Purchase;
import com.google.gson.JsonObject;

import java.util.Collections;

import link.enjoy.global.base.util.net.HttpRequestCallBack;

class RetrieveOrderCallback extends HttpRequestCallBack {
    final Purchase purchase;
    final GooglePayHelper helper;

    RetrieveOrderCallback(GooglePayHelper owner, Purchase purchase) {
        this.helper = owner;
        this.purchase = purchase;
    }

    @Override
    protected void onError(String errorCode, String errorMsg) {
        super.onError(errorCode, errorMsg);
        helper.retrieveListener.onRetrieveError(errorCode, errorMsg);
    }

    @Override
    protected void onResponse(JsonObject jsonObject) {
        if (GooglePayHelper.skuTypes.containsKey(purchase.getSku())) {
            if (BillingClient.SkuType.SUBS.equals(GooglePayHelper.skuTypes.get(purchase.getSku()))) {
                // Passing true makes handleConsumeResult report success to the retrieve listener,
                // and send nothing to the buy listener on failure.
                helper.acknowledgePurchase(purchase
                        , jsonObject, true);
            } else {
                helper.consumePurchase(purchase
                        , jsonObject, true);
            }
        } else {
            // unknown type: look the sku up among subscriptions
            helper.querySkuDetails(Collections.singletonList(purchase.getSku()),
                    new RetrieveSkuTypeListener(this, jsonObject),
                    2);
        }
    }
}
