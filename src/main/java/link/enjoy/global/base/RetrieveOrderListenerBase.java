/*
 * Callbacks of retrieveOrder: an error code and message, or one finished purchase on each call.
 */
package link.enjoy.global.base;

/**
 * Hears each unfinished order that a retrieve completes, or why it could not.
 */
public interface RetrieveOrderListenerBase {
    void onRetrieveError(String code, String msg);

    void onOrderRetrieve(Purchase purchase);
}
