/*
 * Callbacks of a subscription query: an error code and message, or the list of held subscriptions.
 */
package link.enjoy.global.base;

import java.util.List;

public interface SubscriptionQueryListenerBase {
    void onQueryError(String code, String msg);

    void onSubscriptionQuery(List<Subscription> subscriptions);
}
