/*
 * Drives GooglePay end to end under Robolectric: it starts the order server, fills the billing
 * catalog and builds an activity. Each job is followed by first(), which runs the main looper
 * until the listener hears something, so that handler posts and server answers get processed.
 * Because payNextPurchase is never called, the buy ends cancelled, retrieve owns nothing to
 * report, and the subscription list is empty.
 */
package link.enjoy.global.google;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.os.Looper;

import com.android.billingclient.api.BillingClient;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import java.util.Arrays;

import orderserver.OrderServer;

/**
 * The host app's part, run by mvn test -Dtest=GooglePayExample: the order server stand-in, a
 * catalog in the billing stand-in, and the four jobs, printing what each listener hears. Purchases
 * stay unpaid, so the buy ends cancelled and nothing is owned.
 */
@RunWith(RobolectricTestRunner.class)
public class GooglePayExample {
    @Test
    public void runTheFourJobs() throws Exception {
        OrderServer server = new OrderServer(0).start();
        BillingClient.addProduct("gem", BillingClient.SkuType.INAPP, "Gem", "$0.99");
        BillingClient.addProduct("vip", BillingClient.SkuType.SUBS, "VIP", "$4.99");
        Activity activity = Robolectric.buildActivity(Activity.class).setup().get();
        GooglePay pay = new GooglePay(activity, server.url());
        // Runs the posted connection setup so billing is ready; without this step every job would
        // fail with 3003, as GooglePayTest shows.
        shadowOf(Looper.getMainLooper()).idle();

        System.out.println("querySkuDetails, in-app:");
        Heard inapp = new Heard();
        // Type 1 asks for in-app products, so only gem comes back; type 2 below gives only vip.
        pay.querySkuDetails(Arrays.asList("gem", "vip"), inapp, 1);
        inapp.first();
        System.out.println("querySkuDetails, subscriptions:");
        Heard subs = new Heard();
        pay.querySkuDetails(Arrays.asList("gem", "vip"), subs, 2);
        subs.first();

        System.out.println("launchPurchaseFlow gem:");
        Heard buy = new Heard();
        // inapp.details.get(0) is gem, the only in-app product the first query found.
        pay.launchPurchaseFlow(activity, inapp.details.get(0), "user-1", "payload-1", "level 3", buy);
        buy.first();

        System.out.println("retrieveOrder:");
        Heard retrieve = new Heard();
        pay.retrieveOrder(retrieve);
        // Idles instead of calling first(): a retrieve with nothing owned calls no listener, so
        // first() would wait until its timeout.
        shadowOf(Looper.getMainLooper()).idle();
        if (retrieve.events.isEmpty()) System.out.println("heard nothing: no purchase owned");

        System.out.println("querySubscriptions:");
        Heard subscriptions = new Heard();
        pay.querySubscriptions(subscriptions);
        subscriptions.first();
        server.stop();
    }
}
