/*
 * Chooses acknowledgement or consumption for a retrieved purchase whose sku type was unknown,
 * using the details returned by the subscription query made in RetrieveOrderCallback. On failure,
 * the error message is passed as both code and message.
 */
package link.enjoy.global.google;

import com.android.billingclient.api.BillingClient;
import com.google.gson.JsonObject;

import java.util.List;

import link.enjoy.global.base.GetSkuDetailListenerBase;
import link.enjoy.global.base.SkuDetails;

class RetrieveSkuTypeListener implements GetSkuDetailListenerBase {
    final RetrieveOrderCallback owner;
    final JsonObject object;

    RetrieveSkuTypeListener(RetrieveOrderCallback owner, JsonObject object) {
        this.owner = owner;
        this.object = object;
    }

    @Override
    public void onGetSkuFailed(String errMsg) {
        owner.helper.retrieveListener.onRetrieveError(errMsg, errMsg);
    }

    @Override
    public void onGetSkuSuccess(List<SkuDetails> details) {
        boolean isSub = false;
        // Any returned detail of type subs marks the purchase a subscription, without comparing
        // skus; an empty result leads to consumption.
        for (SkuDetails sku : details) {
            if (sku.getType().equals(BillingClient.SkuType.SUBS)) {
                isSub = true;
                break;
            }
        }

        if (isSub) {
            owner.helper.acknowledgePurchase(owner.purchase, object, true);
        } else {
            owner.helper.consumePurchase(owner.purchase, object, true);
        }
    }
}
