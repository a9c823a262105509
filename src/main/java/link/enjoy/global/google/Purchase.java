/*
 * Rebuilds a billing purchase from its original JSON and signature, then adds the server order's
 * fields for the app. The setters are package-private, so only this package can fill them. Until
 * they are set, getTxId, getUsermark and getPayload return null.
 */
package link.enjoy.global.google;

import org.json.JSONException;

/**
 * The billing library's purchase, copied from its JSON, with the server order's tx id, usermark
 * and payload that handleConsumeResult sets.
 */
class Purchase extends com.android.billingclient.api.Purchase
        implements link.enjoy.global.base.Purchase {
    private String txId;
    private String usermark;
    private String payload;

    Purchase(com.android.billingclient.api.Purchase purchase) throws JSONException {
        super(purchase.getOriginalJson(), purchase.getSignature());
    }

    @Override
    public String getTxId() {
        return txId;
    }

    void setTxId(String txId) {
        this.txId = txId;
    }

    @Override
    public String getUsermark() {
        return usermark;
    }

    void setUsermark(String usermark) {
        this.usermark = usermark;
    }

    @Override
    public String getPayload() {
        return payload;
    }

    void setPayload(String payload) {
        this.payload = payload;
    }
}
