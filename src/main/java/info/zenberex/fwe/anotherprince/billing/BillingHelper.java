/*
 * Wraps the Google Play in-app billing service, version 3, which it reaches through a bound
 * service. startSetup binds, and it must report success before queryInventoryAsync or purchase
 * run, because both call the bound service directly. Owned purchases are read on a background
 * thread and handed back on the main thread. A purchase opens the store screen, and its outcome
 * returns only when the owning activity passes its activity result to handleActivityResult. Every
 * purchase JSON is checked against the app's public key before it becomes a Purchase, and dispose
 * unbinds.
 */
package info.zenberex.fwe.anotherprince.billing;

import android.app.Activity;
import android.app.PendingIntent;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.IntentSender;
import android.content.ServiceConnection;
import android.os.Bundle;
import android.os.Handler;
import android.os.IBinder;
import android.os.Looper;
import android.os.RemoteException;
import android.util.Base64;

import com.android.vending.billing.IInAppBillingService;

import info.zenberex.fwe.anotherprince.AppLogger;

import org.json.JSONException;

import java.security.GeneralSecurityException;
import java.security.KeyFactory;
import java.security.PublicKey;
import java.security.Signature;
import java.security.spec.X509EncodedKeySpec;
import java.util.ArrayList;

/*
 *  Google Play アプリ内課金サービス(バージョン3)のヘルパー
 */
public class BillingHelper {
    static final int API_VERSION = 3;
    static final String ITEM_TYPE_INAPP = "inapp";

    public interface SetupListener {
        void onSetupFinished(BillingResult result);
    }

    public interface QueryInventoryListener {
        void onQueryInventoryFinished(BillingResult result, Inventory inventory);
    }

    public interface PurchaseListener {
        void onIabPurchaseFinished(BillingResult result, Purchase info);
    }

    private final Context context;
    private final String base64PublicKey;
    /**
     * Tied to the main looper, so the inventory callback runs on the main thread even though the
     * query runs on its own thread.
     */
    private final Handler handler = new Handler(Looper.getMainLooper());
    private IInAppBillingService service;
    private ServiceConnection connection;

    // 購入処理中の情報
    private boolean purchasing = false;
    /**
     * Stays -1 until a purchase starts; handleActivityResult ignores any result whose code differs
     * from the one saved here.
     */
    private int requestCode = -1;
    private PurchaseListener purchaseListener;

    public BillingHelper(Context context, String base64PublicKey) {
        // The application context is kept, so the helper holds no activity.
        this.context = context.getApplicationContext();
        this.base64PublicKey = base64PublicKey;
    }

    // 課金サービスにバインドする
    public void startSetup(final SetupListener listener) {
        connection = new ServiceConnection() {
            @Override
            public void onServiceConnected(ComponentName name, IBinder binder) {
                // Setup reports success only from here, once the binder arrives; bindService
                // itself returns before that happens.
                service = IInAppBillingService.Stub.asInterface(binder);
                listener.onSetupFinished(new BillingResult(BillingResult.RESULT_OK, "Setup successful."));
            }

            @Override
            public void onServiceDisconnected(ComponentName name) {
                // Cleared on disconnect; the next onServiceConnected sets it again.
                service = null;
            }
        };

        Intent serviceIntent = new Intent("com.android.vending.billing.InAppBillingService.BIND");
        serviceIntent.setPackage("com.android.vending");
        // When the system cannot bind, the listener hears RESULT_BILLING_UNAVAILABLE at once, on
        // the calling thread.
        if (!context.bindService(serviceIntent, connection, Context.BIND_AUTO_CREATE)) {
            connection = null;
            listener.onSetupFinished(new BillingResult(BillingResult.RESULT_BILLING_UNAVAILABLE, "Billing service unavailable on device."));
        }
    }

    // 購入済みアイテムをバックグラウンドで取得する
    public void queryInventoryAsync(final QueryInventoryListener listener) {
        new Thread(new Runnable() {
            @Override
            public void run() {
                final Inventory inventory = new Inventory();
                BillingResult result;
                try {
                    // A null continuation token asks for the first page of owned items, and only
                    // that page is read.
                    Bundle owned = service.getPurchases(API_VERSION, context.getPackageName(), ITEM_TYPE_INAPP, null);
                    int response = owned.getInt("RESPONSE_CODE");
                    result = new BillingResult(response, "Inventory refresh (response: " + response + ")");
                    // On any other code the inventory stays empty and the result carries that
                    // code.
                    if (response == BillingResult.RESULT_OK) {
                        ArrayList<String> purchaseDataList = owned.getStringArrayList("INAPP_PURCHASE_DATA_LIST");
                        ArrayList<String> signatureList = owned.getStringArrayList("INAPP_DATA_SIGNATURE_LIST");
                        // Data and signature lists are read in step, entry i with signature i. The
                        // first failed signature stops the loop: with three purchases and the
                        // second failing, the inventory keeps only the first and the result is
                        // RESULT_ERROR.
                        for (int i = 0; i < purchaseDataList.size(); i++) {
                            if (!verify(purchaseDataList.get(i), signatureList.get(i))) {
                                result = new BillingResult(BillingResult.RESULT_ERROR, "Signature verification failed.");
                                break;
                            }
                            inventory.addPurchase(new Purchase(purchaseDataList.get(i), signatureList.get(i)));
                        }
                    }
                } catch (RemoteException | JSONException e) {
                    result = new BillingResult(BillingResult.RESULT_ERROR, "Inventory refresh failed: " + e);
                }

                // Copied to a final local so the posted Runnable can capture it.
                final BillingResult finalResult = result;
                handler.post(new Runnable() {
                    @Override
                    public void run() {
                        listener.onQueryInventoryFinished(finalResult, inventory);
                    }
                });
            }
        }).start();
    }

    // 購入画面を表示する
    public void purchase(Activity activity, String sku, int requestCode, PurchaseListener listener, String payload) {
        // Only one purchase may run at a time. A second call made before handleActivityResult
        // clears the flag throws instead of reporting through the listener.
        if (purchasing) {
            throw new IllegalStateException("Another purchase is in progress.");
        }
        try {
            Bundle buyIntentBundle = service.getBuyIntent(API_VERSION, context.getPackageName(), sku, ITEM_TYPE_INAPP, payload);
            int response = buyIntentBundle.getInt("RESPONSE_CODE");
            // A refused buy intent is reported at once and leaves purchasing false, so another
            // purchase can start.
            if (response != BillingResult.RESULT_OK) {
                listener.onIabPurchaseFinished(new BillingResult(response, "Unable to buy item."), null);
                return;
            }
            PendingIntent pendingIntent = buyIntentBundle.getParcelable("BUY_INTENT");
            // State is saved before the screen starts, because its result only arrives later,
            // through handleActivityResult.
            purchasing = true;
            this.requestCode = requestCode;
            purchaseListener = listener;
            activity.startIntentSenderForResult(pendingIntent.getIntentSender(), requestCode, new Intent(), 0, 0, 0);
        } catch (RemoteException | IntentSender.SendIntentException e) {
            // Resets the flag set above in case starting the intent was the step that failed.
            purchasing = false;
            listener.onIabPurchaseFinished(new BillingResult(BillingResult.RESULT_ERROR, "Failed to send intent: " + e), null);
        }
    }

    // 購入画面の結果を処理する
    public boolean handleActivityResult(int requestCode, int resultCode, Intent data) {
        // Returns false for other request codes so the caller can handle them itself.
        if (requestCode != this.requestCode) return false;
        purchasing = false;

        // Starts as a failure: a cancellation, a missing intent or a nonzero code all end with
        // this result.
        BillingResult result = new BillingResult(BillingResult.RESULT_ERROR, "Purchase failed or canceled.");
        Purchase purchase = null;
        // getIntExtra falls back to 0, which equals RESULT_OK, so an intent without RESPONSE_CODE
        // passes this check.
        if (data != null && resultCode == Activity.RESULT_OK && data.getIntExtra("RESPONSE_CODE", 0) == BillingResult.RESULT_OK) {
            String purchaseData = data.getStringExtra("INAPP_PURCHASE_DATA");
            String signature = data.getStringExtra("INAPP_DATA_SIGNATURE");
            if (verify(purchaseData, signature)) {
                try {
                    purchase = new Purchase(purchaseData, signature);
                    result = new BillingResult(BillingResult.RESULT_OK, "Success");
                } catch (JSONException e) {
                    result = new BillingResult(BillingResult.RESULT_ERROR, "Bad purchase data: " + e);
                }
            } else {
                result = new BillingResult(BillingResult.RESULT_ERROR, "Signature verification failed.");
            }
        }
        // The listener saved by purchase hears every matched result, whether it succeeded or not.
        purchaseListener.onIabPurchaseFinished(result, purchase);
        return true;
    }

    public void dispose() {
        // A second call finds connection null and skips the unbind.
        if (connection != null) context.unbindService(connection);
        connection = null;
        service = null;
    }

    // 購入データの署名をアプリの公開鍵で検証する (SHA1withRSA)
    boolean verify(String signedData, String signature) {
        // Null data or a null signature, as from an intent lacking those extras, returns false
        // without logging.
        if (signedData == null || signature == null) return false;
        try {
            // The key is decoded again on every call. A malformed key or a malformed signature
            // string throws, and the catch below turns that into false.
            PublicKey key = KeyFactory.getInstance("RSA")
                    .generatePublic(new X509EncodedKeySpec(Base64.decode(base64PublicKey, Base64.DEFAULT)));
            Signature sig = Signature.getInstance("SHA1withRSA");
            sig.initVerify(key);
            // The bytes come from the platform default charset.
            sig.update(signedData.getBytes());
            return sig.verify(Base64.decode(signature, Base64.DEFAULT));
        } catch (GeneralSecurityException | IllegalArgumentException e) {
            AppLogger.error("署名検証エラー: " + e);
            return false;
        }
    }
}
