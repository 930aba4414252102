/*
 * Parses the purchase JSON once, at construction, and keeps the raw JSON and signature next to the
 * product id, order id and token. Invalid JSON throws JSONException. A missing key yields an empty
 * string rather than null, because optString is used.
 */
package info.zenberex.fwe.anotherprince.billing;

import org.json.JSONException;
import org.json.JSONObject;

/*
 *  Google Play の購入情報(購入JSONとその署名)
 */
public class Purchase {
    private final String originalJson;
    private final String signature;
    private final String sku;
    private final String orderId;
    private final String token;

    public Purchase(String originalJson, String signature) throws JSONException {
        JSONObject json = new JSONObject(originalJson);
        // The raw text is kept unchanged, since the signature was checked against exactly these
        // characters.
        this.originalJson = originalJson;
        this.signature = signature;
        this.sku = json.optString("productId");
        this.orderId = json.optString("orderId");
        this.token = json.optString("purchaseToken");
    }

    public String getSku() {
        return sku;
    }

    public String getOrderId() {
        return orderId;
    }

    public String getToken() {
        return token;
    }

    public String getOriginalJson() {
        return originalJson;
    }

    public String getSignature() {
        return signature;
    }
}
