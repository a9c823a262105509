/*
 * Stand-in for Google Play Billing (no registry here serves it and Play cannot run here): only the
 * members that link.enjoy.global.google calls. See BillingClient and the README.
 */
package com.android.billingclient.api;

import org.json.JSONException;
import org.json.JSONObject;

/** A catalog product, read from its JSON. */
public class SkuDetails {
    private final String originalJson;
    private final JSONObject json;

    public SkuDetails(String originalJson) throws JSONException {
        this.originalJson = originalJson;
        this.json = new JSONObject(originalJson);
    }

    public String getOriginalJson() {
        return originalJson;
    }

    public String getSku() {
        return json.optString("productId");
    }

    public String getType() {
        return json.optString("type");
    }
}
