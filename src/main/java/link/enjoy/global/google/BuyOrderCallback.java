/*
 * Continues a purchase flow once the server has answered the verification request for one Google
 * Play purchase. A server error clears the helper's in-progress flag and reports failure to the
 * buy listener. A response sends the purchase to acknowledgement when the shared sku-type map
 * marks it a subscription, and to consumption when the map holds another type. When the sku is not
 * mapped yet, it triggers a subscription details query instead.
 */
package link.enjoy.global.google;

import com.android.billingclient.api.BillingClient;
import com.android.billingclient.api.Purchase;
import com.google.gson.JsonObject;

import java.util.Collections;

import link.enjoy.global.base.util.net.HttpRequestCallBack;

class BuyOrderCallback extends HttpRequestCallBack {
    final Purchase purchase;
    final GooglePayHelper helper;

    BuyOrderCallback(GooglePayHelper owner, Purchase purchase) {
        this.helper = owner;
        this.purchase = purchase;
    }

    @Override
    protected void onError(String errorCode, String errorMsg) {
        super.onError(errorCode, errorMsg);
        helper.buyInProgress = false;
        if (helper.buyListener != null) {
            helper.buyListener.onBuyFailed(errorCode, errorMsg);
        }

    }

    @Override
    protected void onResponse(JsonObject response) {
        // The server response is passed on so handleConsumeResult can read tx_id, usermark and
        // payload from it, and false selects the buy listener rather than the retrieve listener.
        if (GooglePayHelper.skuTypes.containsKey(purchase.getSku())) {
            if (BillingClient.SkuType.SUBS.equals(GooglePayHelper.skuTypes.get(purchase.getSku()))) {
                helper.acknowledgePurchase(purchase
                          , response, false);
            } else {
                helper.consumePurchase(purchase
                        , response, false);
            }
        } else {
            // unknown type: look the sku up among subscriptions
            helper.querySkuDetails(Collections.singletonList(purchase.getSku()),
                    new BuySkuTypeListener(this, response),
                    2);
        }
    }
}
