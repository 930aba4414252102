/*
 * Maps each SKU to its owned purchase. A second purchase with the same SKU replaces the first, and
 * getPurchase returns null for SKUs not held.
 */
package info.zenberex.fwe.anotherprince.billing;

import java.util.HashMap;
import java.util.Map;

/*
 *  購入済みアイテム(SKUごと)
 */
public class Inventory {
    private final Map<String, Purchase> purchases = new HashMap<>();

    public Purchase getPurchase(String sku) {
        return purchases.get(sku);
    }

    void addPurchase(Purchase purchase) {
        purchases.put(purchase.getSku(), purchase);
    }
}
