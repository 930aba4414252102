/*
 * Stand-in for Google Play's in-app billing service (host side, for the start and the tests).
 * It answers unpaid: nothing is owned unless a test's own call adds it (addOwned); the purchase
 * screen it hands out never pays; consuming an unknown token answers 8 (not owned); SKU details come
 * from the product list (SKU details JSON) given to it by whoever creates it.
 */
package info.zenberex.fwe.anotherprince.host;

import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;

import com.android.vending.billing.IInAppBillingService;

import org.json.JSONException;
import org.json.JSONObject;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

public class Store extends IInAppBillingService.Stub {
    static final int RESULT_OK = 0;
    static final int RESULT_ITEM_NOT_OWNED = 8;

    private final Context context;
    private final List<String> products;
    private final Map<String, String[]> owned = new LinkedHashMap<>(); // token -> {purchase JSON, signature}

    public Store(Context context, String... products) {
        this.context = context;
        this.products = Arrays.asList(products);
    }

    /** A test's own call: the product becomes owned, with this token and signature. */
    public synchronized void addOwned(String productId, String token, String signature) throws JSONException {
        String json = new JSONObject().put("orderId", "GPA." + token).put("packageName", context.getPackageName())
                .put("productId", productId).put("purchaseToken", token).put("purchaseState", 0).toString();
        owned.put(token, new String[] {json, signature});
    }

    public synchronized boolean owns(String token) {
        return owned.containsKey(token);
    }

    @Override
    public synchronized int b(int apiVersion, String packageName, String purchaseToken) {
        return owned.remove(purchaseToken) != null ? RESULT_OK : RESULT_ITEM_NOT_OWNED;
    }

    @Override
    public Bundle getSkuDetails(int apiVersion, String packageName, String type, Bundle skusBundle) {
        List<String> skus = skusBundle.getStringArrayList("ITEM_ID_LIST");
        ArrayList<String> details = new ArrayList<>();
        for (String product : products) {
            try {
                if (skus.contains(new JSONObject(product).getString("productId"))) details.add(product);
            } catch (JSONException e) {
                throw new IllegalArgumentException("bad product: " + product, e);
            }
        }
        Bundle result = new Bundle();
        result.putInt("RESPONSE_CODE", RESULT_OK);
        result.putStringArrayList("DETAILS_LIST", details);
        return result;
    }

    @Override
    public synchronized Bundle getPurchases(int apiVersion, String packageName, String type, String continuationToken) {
        ArrayList<String> data = new ArrayList<>();
        ArrayList<String> signatures = new ArrayList<>();
        for (String[] purchase : owned.values()) {
            data.add(purchase[0]);
            signatures.add(purchase[1]);
        }
        Bundle result = new Bundle();
        result.putInt("RESPONSE_CODE", RESULT_OK);
        result.putStringArrayList("INAPP_PURCHASE_DATA_LIST", data);
        result.putStringArrayList("INAPP_DATA_SIGNATURE_LIST", signatures);
        return result;
    }

    @Override
    public Bundle getBuyIntent(int apiVersion, String packageName, String sku, String type, String developerPayload) {
        // the purchase screen: nothing in it ever pays
        Intent screen = new Intent("com.android.vending.billing.PURCHASE")
                .putExtra("sku", sku).putExtra("developerPayload", developerPayload);
        Bundle result = new Bundle();
        result.putInt("RESPONSE_CODE", RESULT_OK);
        result.putParcelable("BUY_INTENT", PendingIntent.getActivity(context, 0, screen, PendingIntent.FLAG_IMMUTABLE));
        return result;
    }
}
