// Stand-in for the in-app billing service: the purchases owned, by SKU.
package billing;

import java.util.HashMap;
import java.util.Map;

public class Inventory {
    private final Map<String, Purchase> purchases = new HashMap<>();

    Inventory() {
    }

    /** The owned purchase of this SKU, or null. */
    public Purchase getPurchase(String sku) {
        return purchases.get(sku);
    }

    void add(Purchase purchase) {
        purchases.put(purchase.getSku(), purchase);
    }

    boolean remove(Purchase purchase) {
        return purchase != null && purchases.remove(purchase.getSku()) != null;
    }
}
