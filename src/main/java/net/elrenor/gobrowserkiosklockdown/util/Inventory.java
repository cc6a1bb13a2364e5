package net.elrenor.gobrowserkiosklockdown.util;

import java.util.HashMap;
import java.util.Map;

/**
 * The purchases the store reports as owned, by product ID (sku).
 */
public class Inventory {
    Map<String, Purchase> purchaseMap = new HashMap<String, Purchase>();

    /** Returns the owned purchase of the given sku, or null when it is not owned. */
    public Purchase getPurchase(String sku) {
        return purchaseMap.get(sku);
    }
}
