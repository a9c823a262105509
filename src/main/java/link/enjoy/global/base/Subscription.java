/*
 * Read-only view of one held subscription: its order, purchase time, tx id and validity.
 */
package link.enjoy.global.base;

/**
 * A subscription that the user holds.
 */
public interface Subscription {
    String getOrderId();

    long getPurchaseTime();

    String getSku();

    String getTxId();

    boolean isSubValid();
}
