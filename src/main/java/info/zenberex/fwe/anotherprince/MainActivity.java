/*
 * Hosts a game whose screens run in a WebView and links that page to native sound playback, Google
 * Play in-app billing, and the Tapjoy, AppsFlyer and Firebase SDKs. onCreate builds one shared
 * header map, wires the WebView, its cookies and a JavaScript bridge, then initTracking downloads
 * sounds and either replays a saved payment or loads the top page. A purchase runs startPurchase,
 * setupBilling, the inventory query, then launchPurchase or straight to verifyPayment, which posts
 * the receipt on a worker thread and hands UI work back through handler. Cookies and the social ID
 * in server responses flow back into webClient, prefs and Tapjoy, and every reload or POST reuses
 * them. Tapjoy placements are re-requested whenever the connection, the social ID or a server
 * response changes.
 */
package info.zenberex.fwe.anotherprince;

import android.app.Activity;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.ServiceConnection;
import android.content.SharedPreferences;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageManager;
import android.graphics.drawable.AnimationDrawable;
import android.media.AudioManager;
import android.media.MediaPlayer;
import android.os.Bundle;
import android.os.Handler;
import android.os.IBinder;
import android.os.RemoteException;
import android.provider.Settings;
import android.util.Base64;
import android.view.View;
import android.webkit.CookieManager;
import android.webkit.ValueCallback;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.widget.ImageView;

import com.android.vending.billing.IInAppBillingService;
import com.appsflyer.AFInAppEventParameterName;
import com.appsflyer.AFInAppEventType;
import com.appsflyer.AppsFlyerConversionListener;
import com.appsflyer.AppsFlyerLib;
import com.google.firebase.analytics.FirebaseAnalytics;
import com.google.gson.Gson;
import com.tapjoy.TJActionRequest;
import com.tapjoy.TJConnectListener;
import com.tapjoy.TJError;
import com.tapjoy.TJPlacement;
import com.tapjoy.TJPlacementListener;
import com.tapjoy.TJPlacementVideoListener;
import com.tapjoy.Tapjoy;

import info.zenberex.fwe.anotherprince.billing.BillingHelper;
import info.zenberex.fwe.anotherprince.billing.BillingResult;
import info.zenberex.fwe.anotherprince.billing.Inventory;
import info.zenberex.fwe.anotherprince.billing.Purchase;

import java.io.BufferedReader;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.PrintStream;
import java.net.HttpURLConnection;
import java.net.MalformedURLException;
import java.net.ProtocolException;
import java.net.URL;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Hashtable;
import java.util.List;
import java.util.Map;

import org.json.JSONObject;

/**
 * The activity is its own Tapjoy placement and video listener: requestPlacements passes this to
 * every placement, so the ad callbacks at the end of the class all arrive here.
 */
public class MainActivity extends Activity implements TJPlacementListener, TJPlacementVideoListener{

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        // Setup order matters here: the header map is built before webClient and
        // JavaScriptInterface receive it, and both hold that same map object rather than a copy
        // made here, so entries added later are seen by every holder.
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_main);

        // for ロギング
        AppLogger.init(this);

        // アプリ内課金サービスにバインドする
        Intent serviceIntent = new Intent("com.android.vending.billing.InAppBillingService.BIND");
        // Naming the Play Store package makes the bind intent explicit; Android refuses to bind
        // services from implicit intents on newer versions.
        serviceIntent.setPackage("com.android.vending");
        // Binding completes asynchronously, so billingService stays null until
        // billingConnection.onServiceConnected runs; verifyPayment later calls billingService to
        // consume the item and read SKU details.
        bindService(serviceIntent, billingConnection, Context.BIND_AUTO_CREATE);

        // The same private "user_pref" file holds the social ID, the saved user agent and the
        // PAYMENT_BACKUP entry written by buildPaymentParams.
        prefs = getSharedPreferences("user_pref", Context.MODE_PRIVATE);

        // リクエストヘッダ生成
        requestHeaders = new HashMap<>();
        requestHeaders.put("X-NOVEL-APPLICATION", "gl");
        // getVersionCode returns 0 when the package lookup fails, so the header is then sent as
        // "0".
        requestHeaders.put("X-APPLICATION-VERSION", String.valueOf(getVersionCode(this)));

        // Open Social IDが既に保存されている場合、リクエストヘッダに設定
        socialId = prefs.getString("X-Open-Social-Id", null);
        // socialId is null on a first launch, so the header appears only when an earlier run saved
        // an ID; an ID captured by handleResponseHeaders reaches this header map on the next
        // onCreate.
        if (socialId != null) requestHeaders.put("X-Open-Social-Id", socialId);

        // ウェブクライアントにヘッダとコンテキストを渡す
        webClient.extraHeaders = requestHeaders;
        webClient.context = this;

        // The WebView must exist before the cookie setup below, because third-party cookie
        // acceptance is set per WebView instance.
        webView = findViewById(R.id.mainWebView);

        cookieManager = CookieManager.getInstance();
        cookieManager.setAcceptCookie(true);
        cookieManager.acceptCookie();
        cookieManager.setAcceptThirdPartyCookies(webView, true);
        CookieManager.setAcceptFileSchemeCookies(true);
        // flush writes the cookie store to disk so that the acceptance settings and any current
        // cookies persist across restarts.
        cookieManager.flush();

        webView.setWebViewClient(webClient);
        webView.getSettings().setAppCacheEnabled(true);
        webView.getSettings().setJavaScriptEnabled(true);
        webView.getSettings().setJavaScriptCanOpenWindowsAutomatically(true);
        webView.getSettings().setDomStorageEnabled(true);

        // Page scripts reach this bridge as window.android; it receives the same header map as
        // webClient.
        JavaScriptInterface jsi = new JavaScriptInterface(this, webView, requestHeaders);
        webView.addJavascriptInterface(jsi, "android");

        // Remote debugging with Chrome DevTools is switched on only for builds whose manifest
        // marks them debuggable.
        WebView.setWebContentsDebuggingEnabled((getApplicationInfo().flags & ApplicationInfo.FLAG_DEBUGGABLE) != 0);

        // ハードウェアレイヤーを使用
        webView.setLayerType(View.LAYER_TYPE_HARDWARE, null);

        // キャッシュ設定
        webView.getSettings().setCacheMode(WebSettings.LOAD_NO_CACHE);

        // ユーザーエージェントを保存
        SharedPreferences.Editor editor = prefs.edit();
        // A throwaway WebView supplies the default user agent string before the main WebView loads
        // anything; the stored copy lets verifyPayment send the same agent from its plain HTTP
        // connection.
        WebView wv = new WebView(this);
        // ユーザーエージェントを設定
        editor.putString("USER-AGENT", wv.getSettings().getUserAgentString());
        // 編集内容を保存
        editor.apply();

        // ユーザーエージェントを設定
        webClient.userAgent = wv.getSettings().getUserAgentString();

        // Passing false also looks up and caches loadingView on this first call and leaves the
        // spinner hidden.
        setLoadingVisible(false);

        analytics = FirebaseAnalytics.getInstance(this);

        // initTracking runs last because its download callback calls loadTopPage or verifyPayment,
        // which need webView, requestHeaders and prefs already set.
        initTracking();
    }

    /**
     * The initialized flag makes SDK setup happen once per activity instance; repeat calls only
     * re-request ad placements. Every call then starts a sound download, and only after it
     * succeeds does the page load, so the first screen never asks for sounds before they are on
     * disk.
     */
    void initTracking() {
        if (!initialized) {
            initialized = true;
            connectTapjoy();

            // AppsFlyer is told not to collect the IMEI and is given the Android ID from secure
            // settings instead.
            AppsFlyerLib.getInstance().setCollectIMEI(false);
            //Android_IDを取得
            String androidId = Settings.Secure.getString(getContentResolver(),Settings.Secure.ANDROID_ID);
            AppLogger.info("androidId:" + androidId);
            AppsFlyerLib.getInstance().setAndroidIdData(androidId);

            // The conversion listener only logs what AppsFlyer reports; none of the attribution
            // data feeds back into the app.
            AppsFlyerConversionListener conversionListener = new AppsFlyerConversionListener() {

                // 必須
                @Override
                public void onInstallConversionDataLoaded(Map<String, String> conversionData) {

                    for (String attrName : conversionData.keySet()) {
                        AppLogger.info(
                                "[AppsFlyer]" + " attribute: " + attrName + " = " + conversionData.get(attrName)
                        );
                    }

                }

                // 必須
                @Override
                public void onInstallConversionFailure(String errorMessage) {

                    AppLogger.info("[AppsFlyer]" + " error getting conversion data: " + errorMessage);
                }

                @Override
                public void onAppOpenAttribution(Map<String, String> conversionData) {
                    for (String attrName : conversionData.keySet()) {
                        AppLogger.info(
                                "[AppsFlyer]" + " attribute: " + attrName + " = " + conversionData.get(attrName)
                        );
                    }
                }

                @Override
                public void onAttributionFailure(String errorMessage) {
                    AppLogger.info("[AppsFlyer]" + " error onAttributionFailure : " + errorMessage);
                }
            };

            // init registers the listener and startTracking begins the session; both receive the
            // same dev key string.
            AppsFlyerLib.getInstance().init("YOUR_APPSFLYER_DEV_KEY", conversionListener, getApplicationContext());
            AppsFlyerLib.getInstance().startTracking(this.getApplication(), "YOUR_APPSFLYER_DEV_KEY");

        } else {
            requestPlacements();
        }

        // The task gets the shared headers, so the download request carries the same version and
        // social ID headers as page loads.
        SoundDownloadTask task = new SoundDownloadTask(this);
        task.configure(
                new SoundDownloadTask.DownloadListener() {
                    @Override
                    public void onComplete(Boolean result) {
                        super.onComplete(result);
                        AppLogger.info("HTTPFileDownload : 非同期処理が終了しました。");
                        if (result) {
                            AppLogger.info("サウンド読み込み成功");
                            // A saved payment wins over the top page: verifyPayment itself
                            // navigates to buyfinish or back to the top page, so calling
                            // loadTopPage as well would race with it.
                            if (!restorePendingPayment()) loadTopPage();
                        } else {
                            // After a failed download nothing is loaded into the WebView and no
                            // retry is scheduled here.
                            AppLogger.info("サウンド読み込み失敗");
                        }
                    }
                }, requestHeaders);
        task.execute(AppLogger.getBaseUrl());
    }

    // HTTPヘッダー解析
    public void handleResponseHeaders(Map<String, List<String>> headerFields) {
        AppLogger.info("ヘッダー: " + headerFields);

        if (headerFields.containsKey("Set-Cookie")) {
            List<String> cookies = headerFields.get("Set-Cookie");
            if (cookies != null && webClient.cookies == null) {
                webClient.cookies = new HashMap<>();
            }
            for (String cookie : cookies) {
                // Only the part before the first ';' is kept, then split on the first '=' so
                // values containing '=' survive; for example "sid=a=b; Path=/" stores sid ->
                // "a=b", and a bare "flag" stores flag -> "". A later cookie with the same name
                // overwrites the earlier one.
                String[] splits = cookie.split(";")[0].split("=", 2);
                webClient.cookies.put(splits[0], splits.length > 1 ? splits[1] : "");
            }
        } else {
            AppLogger.error("Cookieないよ");
        }

        // The ID is taken only while socialId is still null, using the first value of the header;
        // it is saved to prefs and passed to Tapjoy, but this method does not put it into
        // requestHeaders.
        if ((socialId == null) && (headerFields.containsKey("X-Open-Social-Id"))) {
            socialId = headerFields.get("X-Open-Social-Id").get(0);
            SharedPreferences.Editor editor = getSharedPreferences("user_pref", Context.MODE_PRIVATE).edit();
            //PRIVATEを指定すれば他のアプリから読み取られる心配なし
            editor.putString("X-Open-Social-Id", socialId);
            editor.apply();
            Tapjoy.setUserID(socialId);

            AppLogger.info("ソーシャルID : " + socialId);
        }

        // 広告設定
        requestPlacements();
    }

    /**
     * Joins the stored cookies as name=value pairs, each ending in ';' with no space, e.g. {sid=1,
     * lang=ja} gives "sid=1;lang=ja;" in HashMap order. It reads webClient.cookies directly, so
     * that map must already have been created by handleResponseHeaders.
     */
    public String getCookieString() {
        StringBuilder cookieBuilder = new StringBuilder();
        for (Map.Entry e : webClient.cookies.entrySet()) {
            cookieBuilder.append(e.getKey() + "=" + e.getValue() + ";");
        }
        AppLogger.info("Cookie読出 : " + cookieBuilder.toString());
        return cookieBuilder.toString();
    }

    /**
     * Does nothing while webView is null; the shared headers go with the request so the server
     * sees the version and any stored social ID.
     */
    public void loadTopPage() {
        if (webView != null) {
            //提供済みURL
            String url = AppLogger.getBaseUrl() + "game/top/index";

            //HTTPヘッダーの設定
            webView.loadUrl(url, requestHeaders);
        }
    }

    /**
     * Static so it can run before any instance fields are ready; a failed package lookup is logged
     * and yields 0.
     */
    public static int getVersionCode(Context context) {
        PackageManager pm = context.getPackageManager();
        int versionCode = 0;
        try {
            versionCode = pm.getPackageInfo(context.getPackageName(), 0).versionCode;
        } catch (PackageManager.NameNotFoundException e) {
            AppLogger.error(e.toString());
        }
        return versionCode;
    }

    /**
     * Tapjoy needs matching start and stop notifications to track sessions, so onStart and onStop
     * must stay paired.
     */
    @Override
    protected void onStart() {
        super.onStart();
        // Tapjoyにアクティビティ開始を通知
        Tapjoy.onActivityStart(this);

        AppLogger.info("Tapjoy:" + Tapjoy.getVersion());
        AppLogger.attach(this);
    }

    @Override
    protected void onStop() {
        super.onStop();
        // Tapjoyにアクティビティ終了を通知
        Tapjoy.onActivityStop(this);
    }

    /**
     * stopBgm and stopVoice release any player that is currently playing and clear its file name,
     * so the next play request for the same file starts afresh; pauseMedia then only affects
     * players that were not stopped here.
     */
    @Override
    protected void onPause() {
        super.onPause();
        if (webView != null) {
            stopBgm();
            stopVoice();
        }
        pauseMedia();
    }

    /**
     * resumeMedia restarts only players that pauseMedia marked as paused, so released players stay
     * silent until the page asks again.
     */
    @Override
    protected void onResume() {
        super.onResume();

        // BGM、Voiceを再開する。
        resumeMedia();
    }

    /**
     * Setting billingHelper to null after dispose makes the billing listeners, which check for
     * null first, ignore any result that arrives late.
     */
    @Override
    protected void onDestroy() {
        super.onDestroy();
        if (webView != null) {
            webView.destroy();
        }

        if (billingHelper != null) billingHelper.dispose();
        billingHelper = null;

        if (billingConnection != null) unbindService(billingConnection);

        stopBgm();
        stopVoice();
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent intent) {
        // billingHelper gets first claim on results, such as the purchase screen started with
        // request code 11000; only results it reports as not handled go to the default handling.
        if (!billingHelper.handleActivityResult(requestCode, resultCode, intent)) {
            super.onActivityResult(requestCode, resultCode, intent);
        }
    }

    @Override
    protected void onNewIntent(Intent intent) {
        // Only calls super, so the intents started by the Tapjoy purchase and reward callbacks do
        // nothing here beyond bringing this activity to the front.
        super.onNewIntent(intent);
    }

    //WebView Media
    MediaPlayer bgmPlayer;
    MediaPlayer voicePlayer;
    /**
     * An empty name means no track is current; playBgm compares against it to skip a repeat
     * request for the track already playing.
     */
    String bgmFileName = "";
    String voiceFileName = "";
    /**
     * Set only by pauseMedia and cleared by resumeMedia or the stop methods, so resume never
     * restarts a player that was not paused.
     */
    boolean bgmPaused;
    boolean voicePaused;

    /**
     * Only the modes "play" and "stop" do anything. A repeat play of the current file returns at
     * once so the looping BGM does not restart. Sounds are read from the app's private files; a
     * missing file starts a download and, if the file then exists, one retry. For example, play
     * "a.mp3" with no file: download, then playBgm("play", "a.mp3") again; if the download
     * succeeds but still leaves no file, nothing further happens.
     */
    public void playBgm(String mode, String src) {
        if(mode.equals("play")) {
            if(bgmFileName.equals(src)) {
                return;
            }
            stopBgm();
            // The null check comes after stopBgm, so a play request with a null file name still
            // stops the current track.
            if(src == null) {
                AppLogger.error("エラー：ファイル名がない");
                return;
            }
            try {
                FileInputStream fstream = openFileInput(src);
                bgmPlayer = new MediaPlayer();
                // The player keeps using the descriptor after setDataSource returns, so the stream
                // can be closed before prepare.
                bgmPlayer.setDataSource(fstream.getFD());
                fstream.close();
                // The hardware volume keys then adjust the music stream while this activity is in
                // front.
                setVolumeControlStream(AudioManager.STREAM_MUSIC);
                bgmPlayer.setLooping(true);
                // prepare is synchronous, so the file is decoded on the calling thread before
                // start.
                bgmPlayer.prepare();
                bgmPlayer.start();
                bgmFileName = src;
                bgmPaused = false;
                bgmPlayer.setOnCompletionListener(new MediaPlayer.OnCompletionListener() {
                    @Override
                    public void onCompletion(MediaPlayer mp) {
                        AppLogger.info("再生終了");
                    }
                });
            } catch (FileNotFoundException e) {
                e.printStackTrace();
                bgmPlayer = null;

                // ファイルがなければダウンロードしてから再生し直す
                SoundDownloadTask task = new SoundDownloadTask(this);
                task.configure(
                        new SoundDownloadTask.DownloadListener() {
                            @Override
                            public void onComplete(Boolean result) {
                                super.onComplete(result);
                                AppLogger.info("HTTPFileDownload : 非同期処理が終了しました。");
                                if (result) {
                                    AppLogger.info("サウンド読み込み成功");
                                    // The existence check stops this retry from looping: if the
                                    // download did not produce the file, playBgm is not called
                                    // again.
                                    if (getFileStreamPath(src).exists()) playBgm(mode, src);
                                } else {
                                    AppLogger.info("サウンド読み込み失敗");
                                }
                            }
                        }, requestHeaders);
                task.execute(AppLogger.getBaseUrl());
            } catch (IOException e) {
                AppLogger.error("BGM再生エラー");
                e.printStackTrace();
            }
        } else if(mode.equals("stop")) {
            stopBgm();
        }
    }

    /**
     * Acts only while the player is playing; a paused player (isPlaying false) is not released and
     * keeps its file name and paused flag.
     */
    private void stopBgm() {
        if(bgmPlayer != null && bgmPlayer.isPlaying()) {
            bgmPlayer.stop();
            bgmPlayer.reset();
            bgmPlayer.release();
            bgmPlayer = null;
            bgmFileName = "";
            bgmPaused = false;
        }
    }

    /**
     * Same flow as playBgm, but the voice plays once. A request for the file already sounding is
     * ignored, while the completion listener clears the name so the same line can be played again
     * after it ends.
     */
    public void playVoice(String mode, String src) {
        if(mode.equals("play")) {
            if(voiceFileName.equals(src)) {
                return;
            }
            stopVoice();
            if(src == null) {
                AppLogger.error("エラー：ファイル名がない");
                return;
            }
            try {
                FileInputStream fstream = openFileInput(src);
                voicePlayer = new MediaPlayer();
                voicePlayer.setDataSource(fstream.getFD());
                fstream.close();
                setVolumeControlStream(AudioManager.STREAM_MUSIC);
                voicePlayer.setLooping(false);
                voicePlayer.prepare();
                voicePlayer.start();
                voiceFileName = src;
                voicePaused = false;
                voicePlayer.setOnCompletionListener(new MediaPlayer.OnCompletionListener() {
                    @Override
                    public void onCompletion(MediaPlayer mp) {
                        AppLogger.info("再生終了");
                        // The player releases itself when done, so stopVoice and pauseMedia see
                        // voicePlayer as null rather than touching a released player.
                        mp.release();
                        voicePlayer = null;
                        voiceFileName = "";
                    }
                });
            } catch (FileNotFoundException e) {
                e.printStackTrace();
                voicePlayer = null;

                // ファイルがなければダウンロードしてから再生し直す
                SoundDownloadTask task = new SoundDownloadTask(this);
                task.configure(
                        new SoundDownloadTask.DownloadListener() {
                            @Override
                            public void onComplete(Boolean result) {
                                super.onComplete(result);
                                AppLogger.info("HTTPFileDownload : 非同期処理が終了しました。");
                                if (result) {
                                    AppLogger.info("サウンド読み込み成功");
                                    if (getFileStreamPath(src).exists()) playVoice(mode, src);
                                } else {
                                    AppLogger.info("サウンド読み込み失敗");
                                }
                            }
                        }, requestHeaders);
                task.execute(AppLogger.getBaseUrl());
            } catch (IOException e) {
                AppLogger.error("Voice再生エラー");
                e.printStackTrace();
            }
        } else if(mode.equals("stop")) {
            stopVoice();
        }
    }

    private void stopVoice() {
        if(voicePlayer != null && voicePlayer.isPlaying()) {
            voicePlayer.stop();
            voicePlayer.reset();
            voicePlayer.release();
            voicePlayer = null;
            voiceFileName = "";
            voicePaused = false;
        }
    }

    /**
     * Marks only players that are actually playing, so a voice that already finished is never
     * restarted by resumeMedia.
     */
    private void pauseMedia() {
        if(bgmPlayer != null && bgmPlayer.isPlaying()) {
            bgmPlayer.pause();
            bgmPaused = true;
        }

        if(voicePlayer != null && voicePlayer.isPlaying()) {
            voicePlayer.pause();
            voicePaused = true;
        }
    }

    /**
     * Restarts each player from where pause left it and clears its flag, so a second resume does
     * nothing.
     */
    private void resumeMedia() {
        if(bgmPlayer != null && bgmPaused) {
            bgmPlayer.start();
            bgmPaused = false;
        }

        if(voicePlayer != null && voicePaused) {
            voicePlayer.start();
            voicePaused = false;
        }
    }

    // billing関連
    private ImageView loadingView;
    /**
     * Set and cleared by billingConnection; null until the Play Store service is bound or after it
     * disconnects.
     */
    IInAppBillingService billingService;
    CookieManager cookieManager;
    /**
     * onCreate replaces this starting value with the saved ID or null; launchPurchase treats null
     * and "" the same way.
     */
    String socialId = "";
    /**
     * Created on the first setupBilling call and set back to null in onDestroy; the billing
     * listeners use null as the sign that the activity is gone.
     */
    private BillingHelper billingHelper;
    private SharedPreferences prefs;
    private HashMap<String, String> requestHeaders;
    public WebView webView = null;
    /**
     * Built when the field is initialised, so onCreate can fill in its headers, context and user
     * agent before the WebView uses it.
     */
    public AppWebViewClient webClient = new AppWebViewClient();
    private HttpURLConnection connection = null;
    private FirebaseAnalytics analytics;

    ServiceConnection billingConnection = new ServiceConnection() {
        @Override
        public void onServiceDisconnected(ComponentName name) {
            billingService = null;
        }

        @Override
        public void onServiceConnected(ComponentName name, IBinder service) {
            billingService = IInAppBillingService.Stub.asInterface(service);
        }
    };

    /**
     * Runs after setup has finished. An owned but unconsumed purchase of productId is sent
     * straight to verification instead of being bought again; otherwise the purchase screen opens
     * with request code 11000.
     */
    private BillingHelper.QueryInventoryListener inventoryListener = new BillingHelper.QueryInventoryListener() {
        @Override
        public void onQueryInventoryFinished(BillingResult result, Inventory inventory) {
            AppLogger.info("購入済みアイテムの取得完了");

            // ヘルパーが破棄済みなら何もしない
            if (billingHelper == null) return;

            if (result.isFailure()) {
                AppLogger.info("購入済みアイテムの取得失敗");
                return;
            }
            AppLogger.info("購入済みアイテムの取得成功");

            // 既に購入済のユーザーかの判定
            Purchase purchase = inventory.getPurchase(productId);
            if (purchase != null) {
                AppLogger.info("商品を購入済みです。");
                Map<String, String> params = buildPaymentParams(purchase);
                verifyPayment(params);
            } else {
                AppLogger.error("requestBilling");
                launchPurchase(11000);
            }
        }
    };

    /**
     * Reached when the purchase screen returns through onActivityResult. Successful purchases of a
     * SKU other than the current productId are logged as a success but not verified.
     */
    private BillingHelper.PurchaseListener purchaseListener = new BillingHelper.PurchaseListener() {
        // ここには購入処理完了時に通る
        @Override
        public void onIabPurchaseFinished(BillingResult result, Purchase info) {
            AppLogger.info("購入結果 result:" + result + ", purchase: " + info);
            if (billingHelper == null) return;

            if (result.isFailure()) {
                AppLogger.info("購入失敗");
                return;
            }

            AppLogger.info("購入成功");
            if (info.getSku().equals(productId)) {
                AppLogger.info("PRODUCT_ID： " + productId);
                AppLogger.info("INAPP_PURCHASE_DATA JSON： " + info.getOriginalJson());

                // サーバーに送るパラメータの作成
                Map<String, String> params = buildPaymentParams(info);

                // サーバーで検証する
                verifyPayment(params);
            }
        }
    };

    /**
     * Both are set by startPurchase and read later by launchPurchase, the listeners and
     * buildPaymentParams, so only one purchase can be in progress at a time; a new startPurchase
     * overwrites them.
     */
    String paymentId;
    String productId;

    /**
     * Stores the item and payment IDs first, because setupBilling and every step after it read
     * them from these fields instead of taking parameters.
     */
    public void startPurchase(String itemId, String paymentID) {
        AppLogger.info("購入処理スタート product_id: " + itemId + " ,  payment_id: " + paymentID);
        productId = itemId;
        paymentId = paymentID;
        setupBilling();
    }

    /**
     * The first call creates the helper and runs its asynchronous setup, which queries inventory
     * once it succeeds; later calls reuse the helper and query at once.
     */
    private void setupBilling() {
        // アイテムの購入履歴を取得する
        if (billingHelper == null) {
            // PublickKeyを設定する
            String key = "YOUR_BASE64_PUBLIC_KEY";

            billingHelper = new BillingHelper(this, key);

            // 購入結果を受け取るためのヘルパーを準備する。
            billingHelper.startSetup(new BillingHelper.SetupListener() {
                @Override
                public void onSetupFinished(BillingResult result) {
                    AppLogger.info("セットアップ完了");
                    if (!result.isSuccess()) {
                        AppLogger.info("セットアップ失敗");
                        return;
                    }
                    // Setup is asynchronous, so onDestroy may already have disposed of the helper
                    // and cleared the field by the time this runs.
                    if (billingHelper == null) return;
                    AppLogger.info("セットアップ成功。購入済みアイテムを取得する");
                    billingHelper.queryInventoryAsync(inventoryListener);
                }
            });
        } else {
            billingHelper.queryInventoryAsync(inventoryListener);
        }
    }

    /**
     * 購入フローを開始する
     * @param requestCode
     */
    protected void launchPurchase(int requestCode) {
        // Falls back to the saved ID when the field is empty, and gives up without opening the
        // purchase screen if none was ever stored.
        try {
            if (socialId == null || socialId.length() == 0) {
                // Open Social IDを取得
                socialId = prefs.getString("X-Open-Social-Id", null);

                if (socialId == null || socialId.length() == 0) {
                    AppLogger.info("例外：SOCIAL_ID 取得エラー");
                    return;
                }
            }

            // The developer payload is paymentId followed by the last five characters of the
            // social ID, e.g. paymentId "P100" and social ID "abc1234567" give "P10034567".
            String id = socialId.substring(socialId.length() - 5);
            String iap_payload = paymentId + id;
            //購入画面の表示処理
            billingHelper.purchase(this, productId, requestCode, purchaseListener, iap_payload);

        } catch (IllegalStateException e) {
            AppLogger.info("例外：購入処理中です。");
        }
    }

    private Map<String, String> buildPaymentParams(Purchase info) {

        // URL-safe Base64 without line wraps avoids '+', '/' and newlines, so the receipt can go
        // into the form body unchanged.
        String receipt = Base64.encodeToString(info.getOriginalJson().getBytes(), Base64.NO_WRAP|Base64.URL_SAFE);
        // ペイメントサーバーへ送るパラメーター
        Map<String, String> params = new HashMap<>();

        params.put("orderId", info.getOrderId());
        params.put("signature", info.getSignature());
        params.put("token", info.getToken());
        params.put("receipt", receipt);
        // paymentId and productId come from the fields set by startPurchase, not from the purchase
        // itself.
        params.put("paymentId", paymentId);
        params.put("productId", productId);

        Gson gson = new Gson();
        SharedPreferences.Editor editor = prefs.edit();
        // The parameters are saved before verification starts; the backup is removed only after
        // the server accepts it, so an interrupted verification can be retried by
        // restorePendingPayment on a later launch.
        editor.putString("PAYMENT_BACKUP", gson.toJson(params));
        editor.apply();
        return params;
    }

    /**
     * Gson returns null for a null JSON string, so with no backup this returns false and the
     * caller loads the top page instead. Returning true means verification has started and will
     * handle navigation.
     */
    private boolean restorePendingPayment() {
        Gson gson = new Gson();
        Map<String, String> jsonMap = gson.fromJson(prefs.getString("PAYMENT_BACKUP", null), Map.class);
        if (!(jsonMap == null)) {
            verifyPayment(jsonMap);
            return true;
        }
        return false;
    }

    // ペイメントサーバーとの通信
    private void verifyPayment(final Map<String, String> params) {

        // The body is built by plain concatenation with status fixed at "2"; for example receipt
        // "eyJ", signature "s" and paymentId "P100" give
        // "receipt=eyJ&signature=s&paymentId=P100&status=2".
        String postParams = "receipt=" + params.get("receipt") + "&signature=" + params.get("signature") + "&paymentId=" + params.get("paymentId")
                + "&status=" +"2";
        final String url = AppLogger.getBaseUrl() + "game/shop/callback";

        // Network work runs on a new thread because Android throws when network calls are made on
        // the main thread; all UI work afterwards goes back through handler.
        new Thread(new Runnable() {
            @Override
            public void run() {
                try {
                    HttpURLConnection connection = (HttpURLConnection) new URL(url).openConnection();
                    connection.setRequestMethod("POST");

                    AppLogger.info("PaymentServerCheck: " + url);
                    AppLogger.info("Post params: " + postParams);
                    // HTTPヘッダーの設定
                    for (String key : requestHeaders.keySet()) {
                        // The same headers as the WebView loads, so the server sees the same
                        // version and social ID.
                        connection.addRequestProperty(key, requestHeaders.get(key));
                    }

                    //Cookieを追加する
                    connection.addRequestProperty("Cookie", webClient.buildCookieHeader());
                    // The user agent saved in onCreate makes this request look like it came from
                    // the WebView.
                    connection.setRequestProperty("User-Agent", prefs.getString("USER-AGENT", null));
                    connection.setDoInput(true);
                    connection.setDoOutput(true);
                    connection.connect();

                    // POSTデータを書き込む
                    PrintStream ps = new PrintStream(connection.getOutputStream());
                    ps.print(postParams);
                    // Closing the stream finishes the body; asking for the response headers next
                    // sends the request and waits for the reply.
                    ps.close();

                    // HTTP応答のレスポンスヘッダ-解析
                    handleResponseHeaders(connection.getHeaderFields());

                    // ステータスの取得
                    String stateCode = connection.getHeaderField("Status");

                    if (stateCode.equals("200")) {
                        // アイテムを消費させる
                        String token = params.get("token");
                        try {
                            // The token comes from params rather than the Purchase object, so a
                            // backup restored after a restart carries everything this step needs.
                            int response = billingService.b(3, getPackageName(), token);
                            AppLogger.info("アイテム消費 response：" + response);
                        } catch (RemoteException e) {
                            e.printStackTrace();
                        }

                        // 購入完了後に計測イベントを送信
                        try {
                            ArrayList<String> skuList = new ArrayList<String>();
                            skuList.add(params.get("productId"));
                            Bundle querySkus = new Bundle();
                            querySkus.putStringArrayList("ITEM_ID_LIST", skuList);

                            // SKU details for the single product give the price data for the
                            // tracking events. Any failure in this block is only logged, so
                            // analytics problems never stop the page from reaching buyfinish.
                            Bundle skuDetails = billingService.getSkuDetails(3, getPackageName(),"inapp", querySkus);
                            ArrayList<String> skuDetailList = skuDetails.getStringArrayList("DETAILS_LIST");

                            // Tapjoyに購入を送信
                            Tapjoy.trackPurchase(skuDetailList.get(0), null, null, null);

                            JSONObject skuDetailsObj = new JSONObject(skuDetailList.get(0));
                            // The price is stored in micros, e.g. price_amount_micros 120000000
                            // becomes 120.0 before it goes to AppsFlyer as revenue.
                            double price = skuDetailsObj.getDouble("price_amount_micros") / 1000000.0;
                            Map<String, Object> eventValues = new HashMap<String, Object>();
                            eventValues.put(AFInAppEventParameterName.CONTENT_ID, skuDetailsObj.getString("productId"));
                            eventValues.put(AFInAppEventParameterName.CONTENT_TYPE, skuDetailsObj.getString("title"));
                            eventValues.put(AFInAppEventParameterName.REVENUE, price);
                            eventValues.put(AFInAppEventParameterName.CURRENCY, skuDetailsObj.getString("price_currency_code"));
                            AppsFlyerLib.getInstance().trackEvent(getApplicationContext(), AFInAppEventType.PURCHASE, eventValues);

                        } catch (NullPointerException e) {
                            e.printStackTrace();
                        } catch (RemoteException e) {
                            e.printStackTrace();
                        } catch (Exception e) {
                            e.printStackTrace();
                        }

                        // 成功時の後処理をUIスレッドで行う
                        handler.post(new Runnable() {
                            @Override
                            public void run() {
                                // バックアップを削除する。
                                Gson gson = new Gson();
                                Map<String, String> jsonMap = gson.fromJson(prefs.getString("PAYMENT_BACKUP", null), Map.class);
                                if (!(jsonMap == null)) {
                                    SharedPreferences.Editor editor = prefs.edit();
                                    editor.remove("PAYMENT_BACKUP");
                                    editor.apply();
                                }
                                // 購入完了処理に移る
                                String url = AppLogger.getBaseUrl() + "game/shop/buyfinish";
                                webView.loadUrl(url, requestHeaders);
                            }
                        });

                    } else {
                        AppLogger.error("レシート認証エラー: " + stateCode);

                        // トップページに戻す。
                        handler.post(new Runnable() {
                            @Override
                            public void run() {
                                loadTopPage();
                            }
                        });
                    }

                    connection.disconnect();
                } catch (MalformedURLException e) {
                    AppLogger.error("MalformedURLException　" + e.toString());
                } catch (ProtocolException e) {
                    AppLogger.error("ProtocolException　" + e.toString());
                } catch (IOException e) {
                    AppLogger.error("IOException　" + e.toString());
                } catch (Exception e) {
                    AppLogger.error("Exception　" + e.toString());
                }
            }
        }).start();

    }

    // ストリームを文字列として読み込む
    public String readStream(InputStream is) {
        // Reads the stream as UTF-8 and appends the system line separator after every line,
        // including the last, so "a\nb" comes back as "a\nb\n". Any error returns "", because
        // result is set only after the whole stream is read; the stream is not closed here.
        String result = "";
        try {
            BufferedReader reader = new BufferedReader(new InputStreamReader(is, "UTF-8"));
            StringBuilder sb = new StringBuilder();
            String line = reader.readLine();
            String ls = System.getProperty("line.separator");
            while (line != null) {
                sb.append(line);
                sb.append(ls);
                line = reader.readLine();
            }
            result = sb.toString();
        } catch (IOException e) {
            AppLogger.error("IOException　" + e.toString());
        } catch (Exception e) {
            AppLogger.error("Exception　" + e.toString());
        }
        return result;
    }

    public void setLoadingVisible(boolean visible) {
        if(loadingView == null) {
            loadingView = findViewById(R.id.loadingView);
        }
        // The view is hidden up front, so the only path that ends visible is a show request while
        // the animation is not running.
        loadingView.setVisibility(View.GONE);

        // The drawable is found by name at run time, and the cast below expects it to be an
        // animation list.
        int loadingImage = getResources().getIdentifier("animation_loading", "drawable", getPackageName());
        loadingView.setImageResource(loadingImage);

        AnimationDrawable animationDrawable = (AnimationDrawable) loadingView.getDrawable();
        boolean isRunning = animationDrawable.isRunning();
        if(visible && !isRunning) {
            animationDrawable.start();
            loadingView.setVisibility(View.VISIBLE);
        } else if (!visible && isRunning){
            animationDrawable.stop();
            loadingView.setVisibility(View.GONE);
        }
    }

    //Tapjoy -------------------------------------------------------------------------------------

    boolean initialized = false;
    String sessionKey;
    /**
     * The three placements stay null until requestPlacements runs while Tapjoy is connected, and
     * each later request replaces them with new objects.
     */
    TJPlacement currencyShopPlacement;
    TJPlacement insufficientTicketPlacement;
    TJPlacement insufficientHpPlacement;

    /**
     * Created while the activity is constructed on the main thread, so it posts to the UI looper;
     * verifyPayment's worker thread relies on this.
     */
    final Handler handler = new Handler();

    /**
     * Tells the page whether to show an ad button. Only the three known placement names can be
     * ready, so any other name, or a placement not yet requested, hides the button. A ready
     * "CurrencyShop" runs tapjoy.CurrencyShopShow() on the page.
     */
    public void refreshAdButton(String placementName) {

        boolean readyToDisplayPlacement = false;

        if (placementName.equals("CurrencyShop")) {
            readyToDisplayPlacement = ((currencyShopPlacement != null) &&
                    currencyShopPlacement.isContentAvailable() &&
                    currencyShopPlacement.isContentReady());

        } else if (placementName.equals("InsufficientTicket")) {
            readyToDisplayPlacement = ((insufficientTicketPlacement != null) &&
                    insufficientTicketPlacement.isContentAvailable() &&
                    insufficientTicketPlacement.isContentReady());

        } else if (placementName.equals("InsufficientHp")) {
            readyToDisplayPlacement = ((insufficientHpPlacement != null) &&
                    insufficientHpPlacement.isContentAvailable() &&
                    insufficientHpPlacement.isContentReady());
        }

        if (readyToDisplayPlacement) {
            final String js = "javascript:tapjoy." + placementName + "Show();";
            // evaluateJavascript must run on the WebView's UI thread, so the call is posted to the
            // view instead of running on the caller's thread.
            webView.post(new Runnable() {
                @Override
                public void run() {
                    webView.evaluateJavascript(js, new ValueCallback<String>() {
                        @Override
                        public void onReceiveValue(String s) {
                            logResult(s);
                        }

                        public void logResult(String response) {
                            AppLogger.info("return:" +response);
                        }
                    });
                }
            });
            AppLogger.info("adButton show");
        } else {
            final String js = "javascript:tapjoy.hide();";
            webView.post(new Runnable() {
                @Override
                public void run() {
                    webView.evaluateJavascript(js, new ValueCallback<String>() {
                        @Override
                        public void onReceiveValue(String s) {
                            logResult(s);
                        }

                        public void logResult(String response) {
                            AppLogger.info("return:" +response);
                        }
                    });
                }
            });
            AppLogger.info("adButton hide");
        }
    }

    /**
     * Always tells the page to hide the ad button first, then shows the placement only if its
     * content is both available and ready; unknown names just hide the button.
     */
    public void showPlacement(String placement) {

        final String js = "javascript:tapjoy.hide();";
        webView.post(new Runnable() {
            @Override
            public void run() {
                webView.evaluateJavascript(js, new ValueCallback<String>() {
                    @Override
                    public void onReceiveValue(String s) {
                        logResult(s);
                    }

                    public void logResult(String response) {
                        AppLogger.info("return:" +response);
                    }
                });
            }
        });
        AppLogger.info("adButton hide");

        if (placement.equals("CurrencyShop")) {
            if (currencyShopPlacement.isContentAvailable() && currencyShopPlacement.isContentReady()) {
                currencyShopPlacement.showContent();
            }

        } else if (placement.equals("InsufficientTicket")) {
            if (insufficientTicketPlacement.isContentAvailable() && insufficientTicketPlacement.isContentReady()) {
                // The two reward placements pause the sounds before their video plays;
                // onVideoComplete resumes them and grants the reward. The currency shop leaves
                // sound running.
                pauseMedia();
                insufficientTicketPlacement.showContent();
            }

        } else if (placement.equals("InsufficientHp")) {
            if (insufficientHpPlacement.isContentAvailable() && insufficientHpPlacement.isContentReady()) {
                pauseMedia();
                insufficientHpPlacement.showContent();
            }
        }
    }

    /**
     * Connection is asynchronous: success leads to onTapjoyConnected and placement requests, while
     * failure is only logged. The connect flags table is empty, so the SDK runs with its default
     * options.
     */
    void connectTapjoy() {
        // 接続フラグ
        Hashtable<String, Object> connectFlags = new Hashtable<>();

        // プッシュ通知の送信者ID
        Tapjoy.setGcmSender("YOUR_GCM_SENDER_ID");

        // Tapjoyコネクトの接続
        Tapjoy.connect(this.getApplicationContext(), "YOUR_TAPJOY_SDK_KEY", connectFlags, new TJConnectListener() {

            @Override
            public void onConnectSuccess() {
                onTapjoyConnected();
            }

            @Override
            public void onConnectFailure() {
                onTapjoyConnectFailed();
            }
        });
    }

    // 接続成功時
    public void onTapjoyConnected() {
        // Runs when Tapjoy reports a connection. socialId is passed even when it is "", since only
        // null is skipped; placements are requested only now because requestPlacements does
        // nothing until Tapjoy is connected.
        AppLogger.info("Tapjoy SDK connected");
        Tapjoy.setActivity(this);
        if (socialId != null) Tapjoy.setUserID(socialId);

        requestPlacements();
    }

    // ソーシャルIDを設定し、広告を再取得する
    public void setSocialId(String soId) {
        // Updates only the in-memory ID and Tapjoy; prefs and the request headers keep their old
        // values.
        socialId = soId;
        Tapjoy.setUserID(socialId);
        requestPlacements();
    }

    // Failなら
    public void onTapjoyConnectFailed() {
        AppLogger.error("Tapjoy SDK connect fail");
    }

    // 接続済みなら各広告を取得する
    void requestPlacements() {
        // Called after connecting, after every handled server response, on social ID changes and
        // on repeat initTracking calls; before the connection completes it does nothing.
        if (Tapjoy.isConnected()) {
            AppLogger.info("--- Get Placement --");
            currencyShopPlacement = Tapjoy.getPlacement("CurrencyShop", this);
            currencyShopPlacement.requestContent();
            insufficientTicketPlacement = Tapjoy.getPlacement("InsufficientTicket", this);
            // Only the two reward placements get the video listener, because onVideoComplete is
            // what grants a reward; the currency shop has no video callbacks.
            insufficientTicketPlacement.setVideoListener(this);
            insufficientTicketPlacement.requestContent();
            insufficientHpPlacement = Tapjoy.getPlacement("InsufficientHp", this);
            insufficientHpPlacement.setVideoListener(this);
            insufficientHpPlacement.requestContent();
        }
    }

    // 広告リワードをJavaScriptに通知する
    void callJsReward(String placementName) {
        final String rewardSecret = "YOUR_REWARD_SECRET";
        // The hash covers social ID, placement, session key and a secret joined with ':'; the
        // secret itself never reaches the page, while a receiver holding the same secret can
        // recompute the hash to check the other three values. For "InsufficientHp" the page gets
        // tapjoy.getInsufficientHp('<id>','<key>','<32 hex chars>').
        String hashString = socialId + ":" + placementName + ":" + sessionKey + ":" + rewardSecret;
        String md5String = md5Hex(hashString);
        final String js = "javascript:tapjoy.get" + placementName + "('" + socialId + "','" + sessionKey + "','" + md5String + "')";
        AppLogger.info(js);

        webView.post(new Runnable() {
            @Override
            public void run() {
                //上記で作った文字列でJavaScriptを実行
                webView.evaluateJavascript(js, new ValueCallback<String>() {
                    @Override
                    public void onReceiveValue(String s) {
                        logResult(s);
                    }

                    public void logResult(String response) {
                        AppLogger.info("return:" +response);
                    }
                } );
            }
        });
    }

    // md5hex 作成
    String md5Hex (String message) {
        // Each byte is masked to 0..255 and values up to 0xF get a leading "0", so 0x0a becomes
        // "0a" and the byte -1 becomes "ff"; a 16-byte MD5 digest always yields 32 lowercase hex
        // characters. If MD5 is unavailable the result is "".
        String digest = "";
        try{
            MessageDigest md = MessageDigest.getInstance("MD5");
            md.update(message.getBytes());
            byte[] hash = md.digest();
            StringBuilder outputBuilder = new StringBuilder();

            for (int i=0;i< hash.length;i++) {

                // Bytes to int
                int number = hash[i] & 0xff;

                if (number<=0xF){
                    outputBuilder.append("0");
                }

                outputBuilder.append(Integer.toHexString(number));
            }
            digest = outputBuilder.toString();
        }catch(NoSuchAlgorithmException e){
            e.printStackTrace();
        }
        return digest;
    }

    // 広告リスナー ----------------------------------------------------------
    // placement requests
    @Override
    public void onRequestSuccess(TJPlacement placement) {

        // Request and content callbacks only log; whether the page shows a button is decided by
        // refreshAdButton reading the placement state directly.
        AppLogger.info("onRequestSuccess for placement " + placement.getName());
    }

    @Override
    public void onRequestFailure(TJPlacement placement, TJError error) {

        AppLogger.error("onRequestFailure for placement " + placement.getName() + " -- error: " + error.message);
    }

    // content callbacks

    @Override
    public void onContentReady(TJPlacement placement) {

        AppLogger.info( "onContentReady for placement " + placement.getName());
    }

    @Override
    public void onContentShow(TJPlacement placement) {

        AppLogger.info("onContentShow for placement " + placement.getName());
    }

    @Override
    public void onContentDismiss(TJPlacement placement) {

        // Dismissed content has been used, so a fresh request is made at once so that the next
        // refreshAdButton or showPlacement can find the placement ready again.
        AppLogger.info("onContentDismiss for placement " + placement.getName());

        // 次のコンテンツを要求する
        placement.requestContent();
    }

    @Override
    public void onPurchaseRequest(TJPlacement placement, TJActionRequest request, String productId) {

        // CLEAR_TOP with SINGLE_TOP brings the running instance of this activity back to the front
        // through onNewIntent instead of creating a new one; the request is then marked completed
        // without starting any purchase.
        Intent intent = new Intent(getApplicationContext(), MainActivity.class);
        intent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP | Intent.FLAG_ACTIVITY_SINGLE_TOP);
        startActivity(intent);
        request.completed();
    }

    @Override
    public void onRewardRequest(TJPlacement placement, TJActionRequest request, String itemId, int quantity) {

        // Handled the same way as a purchase request: the activity returns to the front and the
        // request is completed without granting anything here; rewards come only through
        // onVideoComplete.
        Intent intent = new Intent(getApplicationContext(), MainActivity.class);
        intent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP | Intent.FLAG_ACTIVITY_SINGLE_TOP);
        startActivity(intent);
        request.completed();
    }

    @Override
    public void onVideoStart(TJPlacement placement) {
        AppLogger.info("Video has started has started for: " + placement.getName());
    }

    @Override
    public void onVideoError(TJPlacement placement, String error) {
        AppLogger.info("Video error: " + error + " for " + placement.getName());
    }

    @Override
    public void onVideoComplete(TJPlacement placement) {
        AppLogger.info("Video has completed for: " + placement.getName());
        // Resumes the sounds paused by showPlacement before telling the page which placement
        // earned the reward.
        resumeMedia();
        callJsReward(placement.getName());
    }

    /**
     * Clicks need no handling.
     */
    @Override
    public void onClick(TJPlacement placement) { }

    // ---------------------------------------------------------------------
}
