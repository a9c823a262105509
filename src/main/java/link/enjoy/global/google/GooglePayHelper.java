/*
 * Wraps a Play Billing client for buying, restoring and listing purchases, with a server order
 * cached locally per sku. A buy first checks pending in-app purchases, creates a server order,
 * caches it and opens the billing flow. The resulting purchase update is verified on the server by
 * tx id and then acknowledged as a subscription or consumed; the cached order is removed and
 * reported before the buy listener is told. Retrieval runs the same verify-and-finish path on
 * pending purchases and reports to the retrieve listener. The listeners, the in-progress flag and
 * the static sku-type map are shared with the callback classes in this package.
 */
package link.enjoy.global.google;

import android.app.Activity;
import android.content.Context;
import android.util.Log;

import androidx.annotation.Nullable;

import com.android.billingclient.api.AcknowledgePurchaseParams;
import com.android.billingclient.api.AcknowledgePurchaseResponseListener;
import com.android.billingclient.api.BillingClient;
import com.android.billingclient.api.BillingClientStateListener;
import com.android.billingclient.api.BillingFlowParams;
import com.android.billingclient.api.BillingResult;
import com.android.billingclient.api.ConsumeParams;
import com.android.billingclient.api.ConsumeResponseListener;
import com.android.billingclient.api.Purchase;
import com.android.billingclient.api.PurchasesUpdatedListener;
import com.android.billingclient.api.SkuDetailsParams;
import com.android.billingclient.api.SkuDetailsResponseListener;
import com.google.gson.JsonObject;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Map;
import java.util.TreeMap;

import link.enjoy.global.base.BuyProductListenerBase;
import link.enjoy.global.base.GetSkuDetailListenerBase;
import link.enjoy.global.base.RetrieveOrderListenerBase;
import link.enjoy.global.base.Subscription;
import link.enjoy.global.base.SubscriptionQueryListenerBase;
import link.enjoy.global.base.util.LogUtil;
import link.enjoy.global.base.util.net.HttpRequestCallBack;

import org.json.JSONException;

class GooglePayHelper implements PurchasesUpdatedListener {
    private BillingClient                billingClient;
    private Context                      context;
    /**
     * Set by launchPurchaseFlow, and read by this class, BuyOrderCallback and BuySkuTypeListener
     * to report the outcome of a buy.
     */
    BuyProductListenerBase         buyListener;
    /**
     * Set by retrieveOrder; handleConsumeResult, RetrieveOrderCallback and RetrieveSkuTypeListener
     * report to it.
     */
    RetrieveOrderListenerBase      retrieveListener;
    /**
     * Set to true once a buy passes the pending-purchase check, and cleared by a result, a
     * cancellation or a billing error. While it is true, restoreInappPurchases keeps the order
     * cache even when no purchase is pending.
     */
    boolean                        buyInProgress;

    /**
     * These order fields come from the last launchPurchaseFlow call and are reused when
     * restoreInappPurchases must create a server order for a pending purchase of the same sku.
     */
    private String                       usermark;
    private String                       payload;
    private String                       extraInfo;
    /**
     * Holds the billing type per sku and is filled by every successful querySkuDetails. The order
     * callbacks read it to choose acknowledgement for subs and consumption for any other type;
     * being static, it is shared by all helper instances.
     */
    final static Map<String,String> skuTypes = new TreeMap<>();

    GooglePayHelper(Context context) {
        this.context = context;
        // Pending purchases are enabled and this helper receives every purchase update. The
        // connection starts at once, but calls made before setup finishes find the client not
        // ready and fail with 3003.
        billingClient = BillingClient.newBuilder(context)
                .enablePendingPurchases().setListener(this).build();
        connectBillingClient();
    }

    @Override
    public void onPurchasesUpdated(BillingResult result, @Nullable List<Purchase> purchases) {
        // Only an OK result walks the purchase list. Within it, purchases in any state other than
        // PURCHASED, such as pending ones, are skipped and get no callback here.
        if (result.getResponseCode() == BillingClient.BillingResponseCode.OK) {
            for (int i = 0; i < purchases.size(); i++) {
                final Purchase purchase = purchases.get(i);
                if (purchase.getPurchaseState() == Purchase.PurchaseState.PURCHASED) {
                    // The server order cached by launchPurchaseFlow is found by sku, and its tx id
                    // is sent with the purchase for verification; BuyOrderCallback takes over when
                    // the server answers.
                    JsonObject object = OrderCache.getOrder(context, purchase.getSku());
                    if (object != null) {
                        final OrderInfo orderInfo = OrderInfo.byJsonObject(object);
                        OrderApi.verifyPurchase(context, purchase,
                                orderInfo.getTx_id(), new BuyOrderCallback(this, purchase));
                    } else {
                        // Without a cached order the purchase cannot be tied to a server order, so
                        // the buy ends with code 7001.
                        buyInProgress = false;
                        if (buyListener != null) {
                            buyListener.onBuyFailed("7001", "order info gone. " );
                        }
                    }
                }
            }
        } else if (result.getResponseCode() == BillingClient.BillingResponseCode.USER_CANCELED) {
            if (buyListener != null) buyListener.onUserCancelled();
            if (buyInProgress) buyInProgress = false;
        } else {
            // Any other code ends the buy; the listener gets the billing response code as a string
            // with the client's debug message, so a code of 7 is sent as "7".
            if (buyInProgress) buyInProgress = false;
            LogUtil.e("GooglePay", result.getDebugMessage() + "(" + result.getResponseCode() + ")");
            if (buyListener != null)
                buyListener.onBuyFailed(String.valueOf(result.getResponseCode()),
                        result.getDebugMessage());
        }
    }

    private void connectBillingClient() {
        // A disconnect starts a new connection at once. The setup result is only logged, and each
        // entry point checks readiness with isReady instead.
        billingClient.startConnection(new BillingClientStateListener() {
            @Override
            public void onBillingServiceDisconnected() {
                connectBillingClient();
            }

            @Override
            public void onBillingSetupFinished(BillingResult billingResult) {
                if (billingResult.getResponseCode() ==
                        BillingClient.BillingResponseCode.OK) {
                    LogUtil.e("GooglePay","billingResult Connection success");
                } else {
                    LogUtil.e("GooglePay","billingClient Connection Failed . errorCode:"
                            + billingResult.getResponseCode()
                            + ":::errorMsg:" + billingResult.getDebugMessage());
                }
            }
        });
    }


    /**
     * Consumes an in-app purchase by its token so it can be bought again. The asynchronous result
     * goes to handleConsumeResult with the same server response and retrieve flag.
     */
    final void consumePurchase(final Purchase purchase, final JsonObject object, final boolean retrieve) {
        ConsumeParams consumeParams =
                ConsumeParams.newBuilder()
                        .setPurchaseToken(purchase.getPurchaseToken())
                        .build();
        billingClient.consumeAsync(consumeParams, new ConsumeResponseListener() {
            @Override
            public void onConsumeResponse(BillingResult billingResult, String purchaseToken) {
                handleConsumeResult(purchase, object, retrieve, billingResult);
            }
        });
    }


    // Reports to rc whether a purchased item matching skuDetails is still pending;
    // with neither skuDetails nor rc given, pending orders are handed to the retrieve listener.
    private void restoreInappPurchases(SkuDetails skuDetails, PurchaseCheckCallback rc) {
        // The query is synchronous and covers in-app purchases only, so subscriptions never take
        // part in this check.
        Purchase.PurchasesResult purchasesResult = billingClient.queryPurchases(BillingClient.SkuType.INAPP);
        if (purchasesResult.getResponseCode() == BillingClient.BillingResponseCode.OK) {
            List<Purchase> lists = purchasesResult.getPurchasesList();
            if (lists == null || lists.isEmpty()) {
                // When nothing is pending, cached orders are cleared, but not during a buy, whose
                // freshly cached order is still needed when the purchase update arrives.
                if (buyInProgress == false) {
                    OrderCache.clearOrders(context, true);
                }

                if (rc != null) rc.onChecked(false);
            } else {
                // For example, take skuDetails for sku A and one PURCHASED purchase of A with a
                // cached order: result becomes true. The same purchase without a cached order also
                // gives true, after a new server order is created and cached for it.
                boolean result = false;
                for (int j = 0; j < lists.size(); j++) {
                    final Purchase purchase = lists.get(j);
                    if (purchase.getPurchaseState() == Purchase.PurchaseState.PURCHASED) {
                        JsonObject object = OrderCache.getOrder(context, purchase.getSku());
                        if (object != null) {
                            if (skuDetails == null || !skuDetails.getSku().equals(purchase.getSku())) {
                                // Only retrieve mode verifies the other pending purchases; that
                                // needs both arguments null and a retrieve listener set, and a buy
                                // check leaves them alone.
                                if (skuDetails == null && rc == null && retrieveListener != null) {
                                    final OrderInfo orderInfo = OrderInfo.byJsonObject(object);
                                    OrderApi.verifyPurchase(context, purchase, orderInfo.getTx_id()
                                            , new RetrieveOrderCallback(this, purchase));
                                }
                            } else {
                                result = true;
                            }
                        } else {
                            if (skuDetails != null && skuDetails.getSku().equals(purchase.getSku())) {
                                result = true;
                                // Creates a replacement server order from the fields stored by
                                // launchPurchaseFlow. Only a successful response is cached, so a
                                // later verification of this purchase can find it by sku.
                                OrderApi
                                        .createOrder(
                                                context,
                                                skuDetails,
                                                payload,
                                                usermark,
                                                extraInfo,
                                                new HttpRequestCallBack() {
                                                    @Override
                                                    protected void onResponse(JsonObject jsonObject) {
                                                        OrderCache.saveOrder(context, jsonObject);
                                                    }
                                                });
                            }
                        }
                    }
                }
                // When rc is given, each path calls it exactly once; launchPurchaseFlow's callback
                // ignores the value and goes on either way.
                if (rc != null) rc.onChecked(result);
            }
        } else {
            if (rc != null) rc.onChecked(false);
        }
    }


    protected void launchPurchaseFlow(final Activity activity, final SkuDetails skuDetails, final String usermark,
                                      final String payload, final String extraInfo, BuyProductListenerBase listener) {
        // Fails fast with 3003 when the client is not connected, before any shared state is
        // touched.
        if (!billingClient.isReady()) {
            if (listener != null)
                listener.onBuyFailed("3003", String.format("GooglePay Failed. ErrorMsg:%s","BillingClient Is Not Ready"));
            return;
        }
        // These are stored before the check because restoreInappPurchases may need them to create
        // an order.
        buyListener = listener;
        this.usermark = usermark;
        this.payload = payload;
        this.extraInfo = extraInfo;


        restoreInappPurchases(skuDetails, new PurchaseCheckCallback() {
            @Override
            public void onChecked(boolean result) {
                // Set once the pending-purchase check has run, whatever its outcome.
                buyInProgress = true;
                // The buy goes on only if this feature check returns OK. Any other code is
                // reported to the buy listener with the client's debug message.
                BillingResult featureResult =
                        billingClient.isFeatureSupported(BillingClient.FeatureType.IN_APP_ITEMS_ON_VR);
                if(featureResult.getResponseCode() == BillingClient.BillingResponseCode.OK){
                    OrderApi
                            .createOrder(
                                    activity,
                                    skuDetails,
                                    payload,
                                    usermark,
                                    extraInfo,
                                    new HttpRequestCallBack() {

                                        @Override
                                        protected void onError(String errorCode, String errorMsg) {
                                            super.onError(errorCode, errorMsg);
                                            if (buyListener != null) buyListener.onBuyFailed(errorCode, errorMsg);
                                        }

                                        @Override
                                        protected void onResponse(JsonObject jsonObject) {
                                            // The new order is cached before the flow opens,
                                            // because onPurchasesUpdated looks it up by sku to get
                                            // the tx id for verification.
                                            OrderCache.saveOrder(activity, jsonObject);

                                            // The client is checked again because the server call
                                            // may finish after a disconnect.
                                            if (billingClient.isReady()){
                                                BillingFlowParams billingFlowParams =
                                                        BillingFlowParams
                                                                .newBuilder()
                                                                .setSkuDetails(skuDetails)
                                                                .build();
                                                billingClient.launchBillingFlow(activity, billingFlowParams);
                                            }else {
                                                if (buyListener != null)
                                                    buyListener.onBuyFailed("3003", "GooglePay Failed. BillingClient Is Not Ready");
                                            }
                                        }
                                    });
                }else {
                    if(buyListener != null)
                        buyListener.onBuyFailed(String.valueOf(featureResult.getResponseCode())
                                , "GooglePay Failed. " + featureResult.getDebugMessage());
                }
            }
        });
    }

    /**
     * Acknowledges a subscription purchase, sending only a PURCHASED purchase that is not yet
     * acknowledged; otherwise the method returns without a request. The result joins the consume
     * path in handleConsumeResult.
     */
    void acknowledgePurchase(final Purchase purchase, final JsonObject object, final boolean retrieve) {
        if (purchase.getPurchaseState() == Purchase.PurchaseState.PURCHASED) {
            if (!purchase.isAcknowledged()) {
                AcknowledgePurchaseParams params =
                        AcknowledgePurchaseParams
                                .newBuilder()
                                .setPurchaseToken(purchase.getPurchaseToken())
                                .build();
                billingClient.acknowledgePurchase(params, new AcknowledgePurchaseResponseListener() {
                    @Override
                    public void onAcknowledgePurchaseResponse(BillingResult billingResult) {
                        handleConsumeResult(purchase, object, retrieve, billingResult);
                    }
                });
            }
        }
    }

    /**
     * Finishes both consumption and acknowledgement. The in-progress flag is cleared first,
     * whatever the result.
     */
    private void handleConsumeResult(Purchase purchase, JsonObject object, boolean retrieve, BillingResult result){
        if (buyInProgress) buyInProgress = false;
        if (result.getResponseCode() == BillingClient.BillingResponseCode.OK) {
            // Before any listener is told, the cached order is removed and its tx id is reported
            // to the server with state 0; if the order is already gone, neither step happens.
            JsonObject cachedOrder = OrderCache.getOrder(context, purchase.getSku());
            if (cachedOrder != null) {
                OrderCache.removeOrder(context, purchase.getSku());
                final OrderInfo orderInfo = OrderInfo.byJsonObject(cachedOrder);
                OrderApi.updateOrderState(context, purchase,
                        orderInfo.getTx_id(), 0);
            }

            try {
                // The record takes usermark and payload from the server response when present and
                // always reads tx_id from it; the retrieve flag picks which listener hears the
                // success.
                link.enjoy.global.google.Purchase purchaseJSON = new link.enjoy.global.google.Purchase(purchase);
                if (object.has("usermark")){
                    purchaseJSON.setUsermark(object.get("usermark").getAsString());
                }
                if (object.has("payload")){
                    purchaseJSON.setPayload(object.get("payload").getAsString());
                }
                purchaseJSON.setTxId(object.get("tx_id").getAsString());
                if (!retrieve && buyListener != null) buyListener.onBuySuccess(purchaseJSON);
                else if (retrieve && retrieveListener != null)
                    retrieveListener.onOrderRetrieve(purchaseJSON);
            } catch (JSONException e) {
                e.printStackTrace();
                // A JSONException while building the record is reported as code -3 in buy mode,
                // and retrieve mode gets no callback.
                if (!retrieve && buyListener != null) {
                    buyListener.onBuyFailed("-3", e.getLocalizedMessage());
                }
            }
        } else {
            LogUtil.e("GooglePay", "consumeFail:" + result.getDebugMessage() + "("
                    + result.getResponseCode() + ")");
            // A failed consume or acknowledgement is logged, and only a buy listener is told.
            if(!retrieve && buyListener != null){
                buyListener.onBuyFailed(String.valueOf(result.getResponseCode()),
                        result.getDebugMessage());
            }
        }
    }


    /**
     * Fetches product details for skuList and records each returned sku's type in skuTypes under a
     * lock before reporting the converted details. A client that is not ready fails at once with
     * 3003 in the message.
     */
    protected void querySkuDetails(List<String> skuList, final GetSkuDetailListenerBase listener, int retrieveType) {

        // type 2 queries subscriptions, any other value in-app products
        String skuType = retrieveType != 2 ? BillingClient.SkuType.INAPP : BillingClient.SkuType.SUBS;
        SkuDetailsParams.Builder skuDetailsParamsBuilder = SkuDetailsParams.newBuilder();
        skuDetailsParamsBuilder.setSkusList(skuList).setType(skuType);
        if (billingClient.isReady()) {
            billingClient.querySkuDetailsAsync(
                    skuDetailsParamsBuilder.build(), new SkuDetailsResponseListener() {
                        @Override
                        public void onSkuDetailsResponse(BillingResult billingResult, List<com.android.billingclient.api.SkuDetails> skuDetailsList) {
                            if (billingResult.getResponseCode() == BillingClient.BillingResponseCode.OK) {
                                try {
                                    // If conversion throws JSONException, the failure is reported
                                    // and no types from this batch are recorded.
                                    List<link.enjoy.global.base.SkuDetails> details = SkuDetails.forList(skuDetailsList);
                                    synchronized (skuTypes) {
                                        for (link.enjoy.global.base.SkuDetails sku : details) {
                                            skuTypes.put(sku.getSku(), sku.getType());
                                        }
                                    }

                                    Log.i("GooglePay", "skuType:" + skuTypes);

                                    if (listener != null)
                                        listener.onGetSkuSuccess(details);
                                } catch (JSONException e) {
                                    e.printStackTrace();
                                    if (listener != null) listener.onGetSkuFailed(e.getLocalizedMessage());
                                }
                            } else {
                                if (listener != null)
                                    listener.onGetSkuFailed(
                                            String.format(
                                                    "GooglePay Get Sku Detail Failed. ErrorCode:%s. ErrorMsg:%s",
                                            String.valueOf(billingResult.getResponseCode()),
                                                    billingResult.getDebugMessage()));
                            }
                        }
                    });
        } else {
            if (listener != null) listener.onGetSkuFailed(
                    String.format("GooglePay Failed. ErrorCode:%s. ErrorMsg:%s",
                            "3003",
                    "BillingClient Is Not Ready"));
        }
    }

    /**
     * Starts a restore: with the client ready, the listener is stored, and pending in-app
     * purchases with cached orders are verified and finished through RetrieveOrderCallback.
     */
    protected void retrieveOrder(final RetrieveOrderListenerBase listener) {
        if (!billingClient.isReady()) {
            if (listener != null)
                listener.onRetrieveError("3003", String.format("GooglePay Failed. ErrorMsg:%s","BillingClient Is Not Ready"));
            return;
        }

        retrieveListener = listener;
        // A null listener still replaces the stored one, and nothing is scanned.
        if (retrieveListener == null) return;

        restoreInappPurchases(null, null);
    }

    protected void querySubscriptions(final SubscriptionQueryListenerBase listener) {
        if (!billingClient.isReady()) {
            if (listener != null)
                listener.onQueryError("3003", String.format("GooglePay Failed. ErrorMsg:%s","BillingClient Is Not Ready"));
            return;
        }

        // Lists owned subscriptions synchronously, so the listener is called on the calling thread
        // before this method returns.
        Purchase.PurchasesResult purchasesResult = billingClient.queryPurchases(BillingClient.SkuType.SUBS);
        if (purchasesResult.getResponseCode() == BillingClient.BillingResponseCode.OK) {
            List<Purchase> lists = purchasesResult.getPurchasesList();
            if (lists != null && !lists.isEmpty()) {
                List<Subscription> subscriptionList = new ArrayList<>();
                for (final Purchase purchase : lists) {
                   // Each purchase is wrapped in a view whose tx id is the developer payload and
                   // which always reports itself valid.
                   subscriptionList.add(new Subscription() {
                       @Override
                       public String getOrderId() {
                           return purchase.getOrderId();
                       }

                       @Override
                       public long getPurchaseTime() {
                           return purchase.getPurchaseTime();
                       }

                       @Override
                       public String getSku() {
                           return purchase.getSku();
                       }

                       @Override
                       public String getTxId() {
                           return purchase.getDeveloperPayload();
                       }

                       @Override
                       public String toString() {
                           return "txId:" + purchase.getDeveloperPayload() + " sku:"
                                   + purchase.getSku() + " orderId:" + purchase.getOrderId()
                                   + " isSubValid:true(Auto)";
                       }

                       @Override
                       public boolean isSubValid() {
                           return true;
                       }
                   });
                }

                listener.onSubscriptionQuery(subscriptionList);
            } else {
                // An OK result with a null or empty list gives an empty list, not an error.
                listener.onSubscriptionQuery(Collections.<Subscription>emptyList());
            }
        } else {
            // A failed query is reported as "code:<n>", with the code repeated in the message.
            LogUtil.e("GooglePay", "billingClient Connection Failed . errorCode:"
                    + purchasesResult.getResponseCode() + ":::errorMsg:" + purchasesResult.getResponseCode());
            listener.onQueryError("code:" + purchasesResult.getResponseCode(),
                    "error msg:(" + purchasesResult.getResponseCode() + ")");
        }
    }
}
