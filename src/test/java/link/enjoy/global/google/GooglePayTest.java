/*
 * Robolectric tests of GooglePay against a running order server and the in-memory BillingClient.
 * setUp resets the static catalog, the owned purchases and GooglePayHelper.skuTypes, because that
 * state outlives a single test, and then idles the main looper so billing connects. Tests step the
 * looper with Heard.runUntil or first(), so handler posts and server answers interleave. To
 * simulate outages, they stop or replace the server at chosen moments, such as just after an order
 * is cached and before verification.
 */
package link.enjoy.global.google;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.os.Looper;

import com.android.billingclient.api.BillingClient;
import com.google.gson.JsonObject;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import java.util.Arrays;
import java.util.List;

import link.enjoy.global.base.SkuDetails;
import link.enjoy.global.base.Subscription;
import orderserver.OrderServer;

@RunWith(RobolectricTestRunner.class)
public class GooglePayTest {
    private OrderServer server;
    private Activity activity;
    private GooglePay pay;

    @Before
    public void setUp() throws Exception {
        // Static state lives as long as the test process; without this reset, purchases owned by
        // one test would show up in the next test's queries.
        BillingClient.reset();
        // skuTypes remembers each sku's type from querySkuDetails; clearing it keeps tests that
        // depend on looking up the type independent of test order.
        GooglePayHelper.skuTypes.clear();
        BillingClient.addProduct("gem", BillingClient.SkuType.INAPP, "Gem", "$0.99");
        BillingClient.addProduct("vip", BillingClient.SkuType.SUBS, "VIP", "$4.99");
        server = new OrderServer(0).start();
        activity = Robolectric.buildActivity(Activity.class).setup().get();
        pay = new GooglePay(activity, server.url());
        // Runs the posted connection setup so the client is ready before any test body.
        shadowOf(Looper.getMainLooper()).idle();
    }

    @After
    public void tearDown() {
        server.stop();
    }

    /**
     * If the query fails, details stays null and get throws; if it finds nothing, get(0) throws
     * IndexOutOfBoundsException.
     */
    private SkuDetails details(String sku, int type) {
        Heard heard = new Heard();
        pay.querySkuDetails(Arrays.asList(sku), heard, type);
        heard.first();
        return heard.details.get(0);
    }

    /**
     * Waits only for the first event, so the returned Heard can still receive later callbacks.
     */
    private Heard buy(SkuDetails details) {
        Heard heard = new Heard();
        pay.launchPurchaseFlow(activity, details, "user-1", "payload-1", "extra", heard);
        heard.first();
        return heard;
    }

    private List<com.android.billingclient.api.Purchase> owned(String type) {
        // A separate client reads the same static owned purchases, so this sees what GooglePay's
        // client owns without involving the app's listener.
        return BillingClient.newBuilder(activity).build().queryPurchases(type).getPurchasesList();
    }

    /** Pays for sku and stops the order server once the order is cached, before the verification. */
    private String buyWithServerDownAtVerification(String sku, int type) {
        SkuDetails details = details(sku, type);
        BillingClient.payNextPurchase();
        Heard heard = new Heard();
        pay.launchPurchaseFlow(activity, details, "user-1", "payload-1", "extra", heard);
        // The cached order already holds the server's tx_id, so it appears only after the create
        // answer; stopping the server now leaves the verification unable to connect.
        Heard.runUntil(() -> OrderCache.getOrder(activity, sku) != null);
        server.stop();
        // In these tests the first event is "onBuyFailed -1", because the server cannot be
        // reached.
        return heard.first();
    }

    @Test
    public void querySkuDetailsAnswersTheCatalogProductsOfTheAskedType() {
        Heard inapp = new Heard();
        pay.querySkuDetails(Arrays.asList("gem", "vip"), inapp, 1);
        // Type 1 filters for in-app products: vip is asked for but dropped, because its catalog
        // type is subs.
        assertEquals("onGetSkuSuccess gem(inapp)", inapp.first());
        Heard subs = new Heard();
        pay.querySkuDetails(Arrays.asList("gem", "vip"), subs, 2);
        assertEquals("onGetSkuSuccess vip(subs)", subs.first());
        // The query also records each returned sku's store type in skuTypes.
        assertEquals(BillingClient.SkuType.INAPP, GooglePayHelper.skuTypes.get("gem"));
        assertEquals(BillingClient.SkuType.SUBS, GooglePayHelper.skuTypes.get("vip"));
    }

    @Test
    public void paidBuyIsVerifiedConsumedAndReported() {
        SkuDetails gem = details("gem", 1);
        // Without this call the flow ends USER_CANCELED; it makes only the next flow paid.
        BillingClient.payNextPurchase();
        Heard heard = buy(gem);

        String txId = heard.purchase.getTxId();
        assertEquals("onBuySuccess sku:gem txId:" + txId + " usermark:user-1 payload:payload-1", heard.first());
        // server.order looks the order up by tx_id, so finding gem here proves the purchase was
        // paired with the server's order.
        JsonObject order = server.order(txId);
        assertEquals("gem", order.get("sku").getAsString());
        // The state post has no callback, so the test polls the server's record until the field
        // appears, then expects the value 0.
        Heard.runUntil(() -> order.has("state"));
        assertEquals(0, order.get("state").getAsInt());
        // The purchase was consumed, so gem is no longer owned and can be bought again, and its
        // cached order is gone.
        assertTrue(owned(BillingClient.SkuType.INAPP).isEmpty());
        assertNull(OrderCache.getOrder(activity, "gem"));
    }

    @Test
    public void paidBuyAcknowledgesSubscriptionsAndConsumesTheRestByKnownOrLookedUpType() {
        SkuDetails vip = details("vip", 2);
        SkuDetails gem = details("gem", 1);
        BillingClient.payNextPurchase();
        assertTrue(buy(vip).first().startsWith("onBuySuccess sku:vip"));

        // With skuTypes empty, the helper has to find vip's type another way; the second vip must
        // still end acknowledged, not consumed.
        GooglePayHelper.skuTypes.clear();
        BillingClient.payNextPurchase();
        assertTrue(buy(vip).first().startsWith("onBuySuccess sku:vip"));
        List<com.android.billingclient.api.Purchase> subscriptions = owned(BillingClient.SkuType.SUBS);
        // Both subscription purchases stay owned, because acknowledging, unlike consuming, keeps
        // ownership.
        assertEquals(2, subscriptions.size());
        assertTrue(subscriptions.get(0).isAcknowledged() && subscriptions.get(1).isAcknowledged());

        GooglePayHelper.skuTypes.clear();
        BillingClient.payNextPurchase();
        // gem with no remembered type is still consumed: no in-app purchase remains afterwards.
        assertTrue(buy(gem).first().startsWith("onBuySuccess sku:gem"));
        assertTrue(owned(BillingClient.SkuType.INAPP).isEmpty());
    }

    @Test
    public void unpaidBuyIsCancelledAndRetrieveClearsItsOrderUnlessABuyIsUnderWay() {
        SkuDetails gem = details("gem", 1);
        // The unpaid flow is cancelled, yet the order created for it stays cached.
        assertEquals("onUserCancelled", buy(gem).first());
        assertNotNull(OrderCache.getOrder(activity, "gem"));

        Heard retrieve = new Heard();
        pay.retrieveOrder(retrieve);
        // Checked without running the looper, so retrieve removes the leftover order synchronously
        // when nothing is owned.
        assertNull(OrderCache.getOrder(activity, "gem"));

        Heard buying = new Heard();
        pay.launchPurchaseFlow(activity, gem, "user-1", "payload-1", "extra", buying);
        // Waits until the new order is cached, which means the buy is between create and the
        // billing result.
        Heard.runUntil(() -> OrderCache.getOrder(activity, "gem") != null);
        pay.retrieveOrder(retrieve);
        // A retrieve during a buy that is under way keeps that buy's order cached.
        assertNotNull(OrderCache.getOrder(activity, "gem"));
        assertEquals("onUserCancelled", buying.first());
        shadowOf(Looper.getMainLooper()).idle();
        // Even after the cancel is handled, this retrieve reports nothing.
        assertTrue(retrieve.events.isEmpty());
    }

    @Test
    public void refusedVerificationFailsTheBuyAndTheRetrieveAndKeepsThePurchase() throws Exception {
        SkuDetails gem = details("gem", 1);
        BillingClient.payNextPurchase();
        Heard heard = new Heard();
        pay.launchPurchaseFlow(activity, gem, "user-1", "payload-1", "extra", heard);
        Heard.runUntil(() -> OrderCache.getOrder(activity, "gem") != null);
        server.stop();
        // A fresh server on the same port has none of the old orders, so verifying the cached
        // tx_id is refused with 4004 "no order".
        server = new OrderServer(server.port()).start();

        assertTrue(heard.first().startsWith("onBuyFailed 4004 no order"));
        // A refused verification neither consumes the purchase nor drops the cached order; both
        // are left for a later retrieve.
        assertEquals(1, owned(BillingClient.SkuType.INAPP).size());
        assertNotNull(OrderCache.getOrder(activity, "gem"));

        Heard retrieve = new Heard();
        pay.retrieveOrder(retrieve);
        // The retrieve asks the same server and is refused the same way, and the purchase still
        // stays owned.
        assertTrue(retrieve.first().startsWith("onRetrieveError 4004 no order"));
        assertEquals(1, owned(BillingClient.SkuType.INAPP).size());
    }

    @Test
    public void retrieveFinishesABuyLeftUnfinishedWhenTheServerWasDown() throws Exception {
        assertTrue(buyWithServerDownAtVerification("gem", 1).startsWith("onBuyFailed -1"));
        // The tx_id is read from the cache because the failed buy reported no purchase.
        String txId = OrderInfo.byJsonObject(OrderCache.getOrder(activity, "gem")).getTx_id();
        // Starts the stopped server again; the later lookup by this tx_id shows that it kept its
        // orders.
        server.start();

        // A new GooglePay models an app restart: the owned purchase and the cached order carry
        // over.
        GooglePay restarted = new GooglePay(activity, server.url());
        shadowOf(Looper.getMainLooper()).idle();
        Heard retrieve = new Heard();
        restarted.retrieveOrder(retrieve);

        // The retrieved purchase carries the cached order's tx_id, usermark and payload.
        assertEquals("onOrderRetrieve sku:gem txId:" + txId + " usermark:user-1 payload:payload-1", retrieve.first());
        JsonObject order = server.order(txId);
        Heard.runUntil(() -> order.has("state"));
        assertEquals(0, order.get("state").getAsInt());
        assertTrue(owned(BillingClient.SkuType.INAPP).isEmpty());
        assertNull(OrderCache.getOrder(activity, "gem"));
    }

    @Test
    public void querySubscriptionsAnswersOwnedSubscriptionsOnly() throws Exception {
        Heard none = new Heard();
        pay.querySubscriptions(none);
        // Owning nothing gives an empty list, not an error.
        assertEquals("onSubscriptionQuery []", none.first());

        BillingClient.payNextPurchase();
        buy(details("vip", 2));
        com.android.billingclient.api.Purchase vip = owned(BillingClient.SkuType.SUBS).get(0);
        // Leaves an unconsumed in-app gem owned, which must not be counted as a subscription.
        buyWithServerDownAtVerification("gem", 1);
        assertEquals(1, owned(BillingClient.SkuType.INAPP).size());

        Heard heard = new Heard();
        pay.querySubscriptions(heard);
        heard.first();
        assertEquals(1, heard.subscriptions.size());
        Subscription subscription = heard.subscriptions.get(0);
        assertEquals("vip", subscription.getSku());
        assertEquals(vip.getOrderId(), subscription.getOrderId());
        assertEquals(vip.getPurchaseTime(), subscription.getPurchaseTime());
        // The subscription's tx id equals the Play purchase's developer payload.
        assertEquals(vip.getDeveloperPayload(), subscription.getTxId());
        assertTrue(subscription.isSubValid());
    }

    @Test
    public void everyJobFailsWith3003BeforeBillingIsReady() {
        // The looper is not idled after construction, so billing setup has not run yet.
        GooglePay starting = new GooglePay(activity, server.url());
        Heard heard = new Heard();
        starting.querySkuDetails(Arrays.asList("gem"), heard, 1);
        // A null details is accepted here: the not-ready answer comes before the details are used.
        starting.launchPurchaseFlow(activity, null, "user-1", "payload-1", "extra", heard);
        starting.retrieveOrder(heard);
        starting.querySubscriptions(heard);
        // All four errors arrive synchronously and in call order, without the looper being run.
        assertEquals(Arrays.asList(
                "onGetSkuFailed GooglePay Failed. ErrorCode:3003. ErrorMsg:BillingClient Is Not Ready",
                "onBuyFailed 3003 GooglePay Failed. ErrorMsg:BillingClient Is Not Ready",
                "onRetrieveError 3003 GooglePay Failed. ErrorMsg:BillingClient Is Not Ready",
                "onQueryError 3003 GooglePay Failed. ErrorMsg:BillingClient Is Not Ready"), heard.events);
    }
}
