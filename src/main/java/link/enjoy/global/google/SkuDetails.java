/*
 * forList copies each billing product into this subclass, rebuilt from its original JSON, so every
 * object is both the app's interface and the billing class. A null list gives an empty list. One
 * product whose JSON fails stops the whole copy with JSONException.
 */
package link.enjoy.global.google;

import org.json.JSONException;

import java.util.ArrayList;
import java.util.List;

/**
 * The billing library's product details, copied from their JSON, as the app sees them. The same
 * object goes back into launchPurchaseFlow and from there into the billing flow.
 */
class SkuDetails extends com.android.billingclient.api.SkuDetails
        implements link.enjoy.global.base.SkuDetails {

    SkuDetails(com.android.billingclient.api.SkuDetails details) throws JSONException {
        super(details.getOriginalJson());
    }

    static List<link.enjoy.global.base.SkuDetails> forList(
            List<com.android.billingclient.api.SkuDetails> list) throws JSONException {
        List<link.enjoy.global.base.SkuDetails> details = new ArrayList<>();
        if (list != null) {
            for (com.android.billingclient.api.SkuDetails sku : list) {
                details.add(new SkuDetails(sku));
            }
        }
        return details;
    }
}
