/*
 * Minimal product view that exposes only the sku and its store type.
 */
package link.enjoy.global.base;

/**
 * A product that can be bought; type is in-app or subscription, as the store names it.
 */
public interface SkuDetails {
    String getSku();

    String getType();
}
