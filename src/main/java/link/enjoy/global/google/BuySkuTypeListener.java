/*
 * Decides whether to acknowledge or consume a purchase whose sku type was unknown, using the
 * result of the subscription-type details query made by BuyOrderCallback. The server response it
 * carries is handed on unchanged, with retrieve set to false.
 */
package link.enjoy.global.google;

import com.google.gson.JsonObject;

import java.util.List;

import link.enjoy.global.base.GetSkuDetailListenerBase;
import link.enjoy.global.base.SkuDetails;

class BuySkuTypeListener implements GetSkuDetailListenerBase {
    final BuyOrderCallback owner;
    final JsonObject object;

    BuySkuTypeListener(BuyOrderCallback owner, JsonObject object) {
        this.owner = owner;
        this.object = object;
    }

    @Override
    public void onGetSkuFailed(String errMsg) {
        owner.helper.buyListener.onBuyFailed(errMsg, errMsg);
    }

    @Override
    public void onGetSkuSuccess(List<SkuDetails> details) {
        boolean isSub = false;
        // The query asked only for subscriptions, so finding the purchased sku among the results
        // marks it a subscription; an empty list leads to consumption.
        for (SkuDetails sku : details) {
            if (owner.purchase.getSku().equals(sku.getSku())) {
                isSub = true;
                break;
            }
        }

        if (isSub) {
            owner.helper.acknowledgePurchase(owner.purchase, object, false);
        } else {
            owner.helper.consumePurchase(owner.purchase, object, false);
        }

    }
}
