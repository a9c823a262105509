/*
 * Single-method callback that carries one boolean from an ownership check.
 */
package link.enjoy.global.google;

/**
 * Hears whether the sku being bought is already owned and not yet consumed.
 */
interface PurchaseCheckCallback {
    void onChecked(boolean result);
}
