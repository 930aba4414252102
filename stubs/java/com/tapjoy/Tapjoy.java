/*
 * Stand-in for the Tapjoy SDK (not served by any registry here): only the members the app calls.
 * Connecting succeeds at once; placements come from TJPlacement below; purchases are kept and logged.
 */
package com.tapjoy;

import android.app.Activity;
import android.content.Context;
import android.util.Log;

import java.util.ArrayList;
import java.util.Hashtable;
import java.util.List;

public class Tapjoy {
    static final String TAG = "Tapjoy";

    /** The SKU details of each purchase tracked so far. */
    public static final List<String> trackedPurchases = new ArrayList<>();
    private static boolean connected = false;

    /**
     * This stub returns a fixed string, unlike the SDK, which returns its version number.
     */
    public static String getVersion() {
        return "stand-in";
    }

    public static void setGcmSender(String senderId) {
    }

    /**
     * The listener is called before connect returns, unlike the SDK, which calls it once its
     * connection finishes.
     */
    public static boolean connect(Context context, String sdkKey, Hashtable<String, Object> flags, TJConnectListener listener) {
        connected = true;
        listener.onConnectSuccess();
        return true;
    }

    public static boolean isConnected() {
        return connected;
    }

    public static TJPlacement getPlacement(String name, TJPlacementListener listener) {
        return new TJPlacement(name, listener);
    }

    public static void setActivity(Activity activity) {
    }

    public static void setUserID(String userId) {
        Log.i(TAG, "setUserID " + userId);
    }

    public static void onActivityStart(Activity activity) {
    }

    public static void onActivityStop(Activity activity) {
    }

    public static void trackPurchase(String skuDetails, String purchaseData, String dataSignature, String campaignId) {
        trackedPurchases.add(skuDetails);
        Log.i(TAG, "trackPurchase " + skuDetails);
    }
}
