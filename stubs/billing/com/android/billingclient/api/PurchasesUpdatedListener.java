/*
 * Stand-in for Google Play Billing (no registry here serves it and Play cannot run here): only the
 * members that link.enjoy.global.google calls. See BillingClient and the README.
 */
package com.android.billingclient.api;

import java.util.List;

public interface PurchasesUpdatedListener {
    void onPurchasesUpdated(BillingResult billingResult, List<Purchase> purchases);
}
