/*
 * Callbacks for a product query: the details that were found, or an error message.
 */
package link.enjoy.global.base;

import java.util.List;

public interface GetSkuDetailListenerBase {
    void onGetSkuFailed(String errMsg);

    void onGetSkuSuccess(List<SkuDetails> details);
}
