/*
 * Test listener that implements all four listener interfaces. It turns each callback into a line
 * of text that it prints and appends to events, and keeps the last purchase, details or
 * subscriptions for assertions. runUntil drives Robolectric's paused main looper while the order
 * server and the HttpRequest threads work, and first() uses it to wait for the earliest event.
 */
package link.enjoy.global.google;

import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;

import org.robolectric.shadows.ShadowLooper;

import java.util.ArrayList;
import java.util.List;
import java.util.function.BooleanSupplier;

import link.enjoy.global.base.BuyProductListenerBase;
import link.enjoy.global.base.GetSkuDetailListenerBase;
import link.enjoy.global.base.Purchase;
import link.enjoy.global.base.RetrieveOrderListenerBase;
import link.enjoy.global.base.SkuDetails;
import link.enjoy.global.base.Subscription;
import link.enjoy.global.base.SubscriptionQueryListenerBase;

/** Records and prints what a listener hears, for the tests and the example. */
class Heard implements BuyProductListenerBase, RetrieveOrderListenerBase, GetSkuDetailListenerBase,
        SubscriptionQueryListenerBase {
    final List<String> events = new ArrayList<>();
    Purchase purchase;
    List<SkuDetails> details;
    List<Subscription> subscriptions;

    /** Runs the main looper, one task at a time, until done; the order server answers meanwhile. */
    static void runUntil(BooleanSupplier done) {
        ShadowLooper looper = shadowOf(Looper.getMainLooper());
        // A ten-second wall-clock limit makes a callback that never comes fail the test instead of
        // hanging it.
        long end = System.currentTimeMillis() + 10_000;
        while (!done.getAsBoolean()) {
            if (System.currentTimeMillis() > end) fail("timed out");
            // Running one task per turn rechecks done after each callback; when nothing is queued
            // it yields, so the HttpRequest threads can post their answers.
            if (!looper.isIdle()) looper.runOneTask();
            else Thread.yield();
        }
    }

    /** Waits for the first thing heard. */
    String first() {
        runUntil(() -> !events.isEmpty());
        // Always returns the earliest event, even if more have arrived; repeated calls return the
        // same one.
        return events.get(0);
    }

    private void hear(String event) {
        System.out.println("heard: " + event);
        events.add(event);
    }

    @Override
    public void onBuyFailed(String code, String msg) {
        hear("onBuyFailed " + code + " " + msg);
    }

    @Override
    public void onUserCancelled() {
        hear("onUserCancelled");
    }

    @Override
    public void onBuySuccess(Purchase purchase) {
        // Kept so tests can read the tx id without parsing the text.
        this.purchase = purchase;
        hear("onBuySuccess " + describe(purchase));
    }

    @Override
    public void onRetrieveError(String code, String msg) {
        hear("onRetrieveError " + code + " " + msg);
    }

    @Override
    public void onOrderRetrieve(Purchase purchase) {
        this.purchase = purchase;
        hear("onOrderRetrieve " + describe(purchase));
    }

    @Override
    public void onGetSkuFailed(String errMsg) {
        hear("onGetSkuFailed " + errMsg);
    }

    @Override
    public void onGetSkuSuccess(List<SkuDetails> details) {
        this.details = details;
        StringBuilder text = new StringBuilder("onGetSkuSuccess");
        // Example: gem as an in-app product gives "onGetSkuSuccess gem(inapp)".
        for (SkuDetails sku : details) text.append(' ').append(sku.getSku()).append('(').append(sku.getType()).append(')');
        hear(text.toString());
    }

    @Override
    public void onQueryError(String code, String msg) {
        hear("onQueryError " + code + " " + msg);
    }

    @Override
    public void onSubscriptionQuery(List<Subscription> subscriptions) {
        this.subscriptions = subscriptions;
        // Uses the list's own toString; an empty list prints as "onSubscriptionQuery []".
        hear("onSubscriptionQuery " + subscriptions);
    }

    private static String describe(Purchase purchase) {
        // Example: "sku:gem txId:<server tx id> usermark:user-1 payload:payload-1".
        return "sku:" + purchase.getSku() + " txId:" + purchase.getTxId() + " usermark:" + purchase.getUsermark()
                + " payload:" + purchase.getPayload();
    }
}
