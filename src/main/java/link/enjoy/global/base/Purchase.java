/*
 * Read-only view that the app credits from: the store sku, the order's tx id, the usermark and the
 * payload.
 */
package link.enjoy.global.base;

/**
 * A finished purchase with the server order it was paired with, for the app to credit.
 */
public interface Purchase {
    String getSku();

    String getTxId();

    String getUsermark();

    String getPayload();
}
