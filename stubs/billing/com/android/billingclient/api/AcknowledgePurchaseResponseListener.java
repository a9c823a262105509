/*
 * Stand-in for Google Play Billing (no registry here serves it and Play cannot run here): only the
 * members that link.enjoy.global.google calls. See BillingClient and the README.
 */
package com.android.billingclient.api;

public interface AcknowledgePurchaseResponseListener {
    void onAcknowledgePurchaseResponse(BillingResult billingResult);
}
