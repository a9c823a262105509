/*
 * Facade over GooglePayHelper. The constructor puts the order server URL into OrderApi's static
 * field and creates the helper, and every public method forwards its arguments unchanged. The
 * tests show that billing is ready only after the main looper has run once; calls made before that
 * fail with code 3003.
 */
package link.enjoy.global.google;

import android.app.Activity;
import android.content.Context;

import java.util.List;

import link.enjoy.global.base.BuyProductListenerBase;
import link.enjoy.global.base.GetSkuDetailListenerBase;
import link.enjoy.global.base.RetrieveOrderListenerBase;
import link.enjoy.global.base.SubscriptionQueryListenerBase;

/**
 * The app's start: connects to Google Play Billing with the app's context and sends orders to the
 * app's order server at orderServerUrl (for example "https://orders.example.com/api").
 */
public class GooglePay {
    final GooglePayHelper helper;

    public GooglePay(Context context, String orderServerUrl) {
        // The field is static, so the most recently built GooglePay sets the server for every
        // instance in the process.
        OrderApi.serverUrl = orderServerUrl;
        helper = new GooglePayHelper(context);
    }

    /** type 2 asks for subscriptions, any other value for in-app products. */
    public void querySkuDetails(List<String> skuList, GetSkuDetailListenerBase listener, int type) {
        helper.querySkuDetails(skuList, listener, type);
    }

    /** skuDetails is one of those that querySkuDetails returned. */
    public void launchPurchaseFlow(Activity activity, link.enjoy.global.base.SkuDetails skuDetails, String usermark,
                                   String payload, String extraInfo, BuyProductListenerBase listener) {
        // The cast needs this package's SkuDetails, as querySkuDetails returns them; any other
        // implementation throws ClassCastException, while null passes the cast.
        helper.launchPurchaseFlow(activity, (SkuDetails) skuDetails, usermark, payload, extraInfo, listener);
    }

    public void retrieveOrder(RetrieveOrderListenerBase listener) {
        helper.retrieveOrder(listener);
    }

    public void querySubscriptions(SubscriptionQueryListenerBase listener) {
        helper.querySubscriptions(listener);
    }
}
