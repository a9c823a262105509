/*
 * Callbacks that end one buy: a failure with code and message, a user cancel, or a verified
 * success.
 */
package link.enjoy.global.base;

/**
 * Hears how a buy ends: onBuySuccess once the purchase is verified and consumed or acknowledged.
 */
public interface BuyProductListenerBase {
    void onBuyFailed(String code, String msg);

    void onUserCancelled();

    void onBuySuccess(Purchase purchase);
}
