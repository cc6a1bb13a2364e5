package net.elrenor.gobrowserkiosklockdown.util;

import java.util.HashMap;
import java.util.Map;

/**
 * The purchases the store reports as owned, and the products' details when asked for, by product ID (sku).
 */
public class Inventory {
    Map<String, Purchase> purchaseMap = new HashMap<String, Purchase>();
    Map<String, SkuDetails> skuMap = new HashMap<String, SkuDetails>();

    /** Returns the store's details of the given sku, or null when they were not asked for or not found. */
    public SkuDetails getSkuDetails(String sku) {
        return skuMap.get(sku);
    }

    /** Returns the owned purchase of the given sku, or null when it is not owned. */
    public Purchase getPurchase(String sku) {
        return purchaseMap.get(sku);
    }
}
