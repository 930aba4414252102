/*
 * Checks the payment flow from a page command to the store and back. Only one purchase screen
 * opens at a time, with a payload built from the payment id and the social id. Purchases that the
 * app key does not verify are refused. On launch, a saved payment backup is either verified,
 * consumed, reported and removed, or kept when the payment is refused.
 */
package info.zenberex.fwe.anotherprince;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.content.Intent;

import com.appsflyer.AppsFlyerLib;
import com.google.gson.Gson;
import com.tapjoy.Tapjoy;

import org.junit.Test;

import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class PurchaseTest extends HostTestBase {

    @Test
    public void paymentLaunchesPurchaseScreenOnce() {
        launch();
        String socialId = activity.socialId;

        host.act("app-api://payment,gem_100,P123");
        // The first purchase is still open, so this second one starts no screen.
        host.act("app-api://payment,gem_100,P124");

        assertEquals(1, host.startedActivities.size());
        Intent screen = host.startedActivities.get(0);
        assertEquals("gem_100", screen.getStringExtra("sku"));
        // The payload is the payment id plus the last five characters of the social id; a social
        // id ending in 12345 gives P12312345.
        assertEquals("P123" + socialId.substring(socialId.length() - 5), screen.getStringExtra("developerPayload"));
    }

    @Test
    public void purchaseThatTheKeyDoesNotVerifyIsRefused() throws Exception {
        launch();
        host.act("app-api://payment,gem_100,P123");

        Intent result = new Intent().putExtra("RESPONSE_CODE", 0)
                .putExtra("INAPP_PURCHASE_DATA", "{\"productId\":\"gem_100\",\"purchaseToken\":\"t1\"}")
                .putExtra("INAPP_DATA_SIGNATURE", "c2lnbmF0dXJl");
        // 11000 is the request code the activity is expected to use for the store screen.
        activity.onActivityResult(11000, Activity.RESULT_OK, result);
        host.settle();
        // The purchase failed verification, so nothing is backed up.
        assertNull(prefs().getString("PAYMENT_BACKUP", null));

        // an owned purchase that the key does not verify makes the owned-purchase query fail
        host.store.addOwned("gem_100", "t1", "c2lnbmF0dXJl");
        host.startedActivities.clear();
        host.act("app-api://payment,gem_100,P124");
        assertTrue(host.startedActivities.isEmpty());
        assertNull(prefs().getString("PAYMENT_BACKUP", null));
    }

    @Test
    public void pendingPaymentIsVerifiedConsumedReportedAndFinished() throws Exception {
        host.store.addOwned("gem_100", "t1", "c2lnbmF0dXJl");
        // Saved before launch, so launch finds a payment left over from an earlier run.
        backUpPayment("receipt");
        List<Object[]> events = AppsFlyerLib.getInstance().trackedEvents;
        events.clear();
        Tapjoy.trackedPurchases.clear();

        launch();

        assertEquals(BASE + "game/shop/buyfinish", web().getLastLoadedUrl());
        // The owned token has been consumed at the store.
        assertFalse(host.store.owns("t1"));
        assertEquals(PRODUCT, Tapjoy.trackedPurchases.get(0));
        Object[] event = events.get(events.size() - 1);
        assertEquals("af_purchase", event[0]);
        Map<String, Object> values = new HashMap<>();
        values.put("af_content_id", "gem_100");
        values.put("af_content_type", "100 Gems");
        // 480000000 micros divided by one million.
        values.put("af_revenue", 480.0);
        values.put("af_currency", "JPY");
        assertEquals(values, event[1]);
        assertNull(prefs().getString("PAYMENT_BACKUP", null));
    }

    @Test
    public void refusedPaymentReturnsToTopPageAndKeepsBackup() throws Exception {
        host.store.addOwned("gem_100", "t1", "c2lnbmF0dXJl");
        // With an empty receipt the payment is refused, so the token stays owned and the backup is
        // kept.
        backUpPayment("");

        launch();

        assertEquals(BASE + "game/top/index", web().getLastLoadedUrl());
        assertTrue(host.store.owns("t1"));
        assertTrue(prefs().getString("PAYMENT_BACKUP", "").contains("P123"));
    }

    private void backUpPayment(String receipt) {
        Map<String, String> params = new HashMap<>();
        params.put("receipt", receipt);
        params.put("signature", "c2lnbmF0dXJl");
        params.put("paymentId", "P123");
        params.put("token", "t1");
        params.put("productId", "gem_100");
        // commit writes at once, so the backup is in place before launch reads it.
        prefs().edit().putString("PAYMENT_BACKUP", new Gson().toJson(params)).commit();
    }
}
