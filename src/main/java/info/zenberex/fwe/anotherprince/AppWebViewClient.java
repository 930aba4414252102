package info.zenberex.fwe.anotherprince;

import android.app.AlertDialog;
import android.content.ActivityNotFoundException;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.Bitmap;
import android.net.Uri;
import android.webkit.CookieManager;
import android.webkit.WebResourceRequest;
import android.webkit.WebResourceResponse;
import android.webkit.WebView;
import android.webkit.WebViewClient;

import session.SessionState;

import java.io.IOException;
import java.io.UnsupportedEncodingException;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLDecoder;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;

public class AppWebViewClient extends WebViewClient {

    /**
     * Headers added to every re-sent request and to retry loads; handleResponseHeaders adds
     * X-Open-Social-Id here once the server reports it.
     */
    public HashMap<String, String> extraHeaders = new HashMap<String, String>();
    public Context context = null;
    public String socialId = null;          // ゲームサーバから通知されるソーシャルID

    /**
     * Cookie name to value, taken from Set-Cookie response headers; buildCookieHeader serializes
     * it.
     */
    public HashMap<String, String> cookies = new HashMap<String, String>();

    /**
     * Set to true when shouldOverrideUrlLoading consumes or allows a navigation, and cleared on
     * most exits of shouldInterceptRequest; while it is true, the app-api and fonts branches are
     * skipped.
     */
    private boolean requestPending = false;
    private String pageUrl = "";
    public String userAgent = "";
    public SessionState sessionState = new SessionState();

    @Override
    public WebResourceResponse shouldInterceptRequest(final WebView view,
                                                      final WebResourceRequest request){
        String url = request.getUrl().toString();

        // ロードするURLがゲームサーバの場合のみ、リクエストヘッダをセット
        if(url!=null && shouldHandleUrl(url, false) && !url.contains("app-api://")){
            // POST requests are left to the WebView, because the re-sent connection below never
            // writes a request body.
            if (request.getMethod().equals("POST")) {
                return null;
            }
        } else {
            // Anything shouldHandleUrl rejects, such as other hosts, images, stylesheets, fonts,
            // scripts outside the allowed directories and assets, falls back to the WebView's own
            // loading.
            requestPending = false;
            return null;
        }

        //　リクエストされたアセットを分析、ロードが必要なものはfalseを返す
        if(url==null || url.contains("/assets/") || url.contains("app-api://") || url.startsWith("about:")) {
            // Asset bundles, app-api URLs and about: pages are always loaded by the WebView
            // itself.
            requestPending = false;
            return null;
        } else if(!requestPending && url.contains("app-api://")){
            //　shouldOverrideUrlLoadingで処理、ダミーのレスポンスを作成
            shouldOverrideUrlLoading( view, url);
            if (url.contains(".css")) {
                return new WebResourceResponse("text/css", "UTF-8", null);
            } else if (url.contains(".js")) {
                return new WebResourceResponse("text/javascript", "UTF-8", null);
            }
            return new WebResourceResponse("text/html", "UTF-8", null);

        } else if (!requestPending && url.contains("fonts")) {
            // Font requests made while no navigation is pending go to the WebView, and
            // requestPending is left unchanged.
            return null;
        }

        if(url==null || url.contains("/assets/") || url.contains("app-api://")) {
            requestPending = false;
            return null;
        }

        HttpURLConnection connection = null;
        WebResourceResponse response = null;
        try {
            if(AppLogger.getBaseUrl() != null && !url.contains(AppLogger.getBaseUrl())){
                connection = (HttpURLConnection) new URL(AppLogger.getBaseUrl()).openConnection();
                handleResponseHeaders(connection.getHeaderFields());
                requestPending = false;
                connection.connect();
                if (url.contains(".css")) {
                    response = new WebResourceResponse("text/css", connection.getContentEncoding(), connection.getInputStream());
                } else if (url.contains(".js")) {
                    response = new WebResourceResponse("text/javascript", connection.getContentEncoding(), connection.getInputStream());
                } else {
                    response = new WebResourceResponse("text/html", connection.getContentEncoding(), connection.getInputStream());
                }
                return response;

            } else {
                // Re-sends the request to the same URL, carrying the cookies the WebView's
                // CookieManager holds for it.
                connection = (HttpURLConnection) new URL(url).openConnection();
                connection.setDoOutput(false);
                connection.addRequestProperty("Cookie", CookieManager.getInstance().getCookie(url));
                AppLogger.log("CookieManager: " + (CookieManager.getInstance().getCookie(url) != null ? "set" : "none"));


                // 改めてリクエストヘッダをセット
                Set<HashMap.Entry<String,String>> entries = extraHeaders.entrySet();
                shouldHandleUrl(url, true);
                // Every header must be added before getContentType below, because reading a
                // response header makes HttpURLConnection send the request, and adding properties
                // after that throws.
                for(HashMap.Entry<String,String> entry: entries){
                    connection.addRequestProperty(entry.getKey(), entry.getValue());
                }

                // コンテンツタイプが取れない場合はWebViewに任せる
                if(connection.getContentType() == null){
                    // When there is no content type, or the server sent no response, the WebView
                    // loads the URL on its own.
                    return null;
                }

                handleResponseHeaders(connection.getHeaderFields());
                // For example, "text/html; charset=UTF-8" gives contentType "text/html", and the
                // split on "charset=" gives charset "UTF-8". A header without "charset=" yields a
                // single part, so charset is null.
                String contentType = connection.getContentType().split(";")[0];
                String[] charsetParts = connection.getContentType().split("charset=");
                String charset = charsetParts.length > 1 ? charsetParts[1].split(";")[0].trim() : null;
                connection.connect();
                response = new WebResourceResponse(contentType, charset, connection.getInputStream());
            }

        } catch (IOException e) {
            // The default WebViewClient implementation returns null, so on any network error the
            // WebView retries the load itself.
            e.printStackTrace();
            requestPending = false;
            return super.shouldInterceptRequest(view, request);
        }
        requestPending = false;
        return response;
    }

    /**
     * HTTPレスポンスで返される情報を処理
     * @param headers
     */
    public void handleResponseHeaders(Map<String,List<String>> headers){

        // Reads cookies and the social ID out of the response header map. It is called for every
        // re-sent request.
        AppLogger.log(headers.keySet().toString());
        if(headers.containsKey("Set-Cookie")){
            MainActivity activity = (MainActivity) context;
            List<String> setCookieHeaders = headers.get("Set-Cookie");
            if(setCookieHeaders != null) {
                if(cookies == null){
                    cookies = new HashMap<String, String>();
                }
            }

            for(String cookieString: setCookieHeaders) {
                // For example, "sid=ab=c; Path=/" is cut at the first ";" and then split at the
                // first "=" only, giving name "sid" and value "ab=c". A bare "flag" is stored with
                // an empty value. The full raw string is also given to the activity's cookie
                // manager under the base URL.
                String[] cookie = cookieString.split(";")[0].split("=", 2);
                AppLogger.log("CookieUpdate:" + cookie[0]);
                cookies.put(cookie[0], cookie.length > 1 ? cookie[1] : "");
                if (activity.cookieManager != null) {
                    activity.cookieManager.setCookie(AppLogger.getBaseUrl(), cookieString);
                } else {
                    AppLogger.log("Cookie : notUpdate");
                }
            }
            // Flushing once after the loop persists all cookies set by this response.
            if(activity.cookieManager != null){
                activity.cookieManager.flush();
            }
        }
        // The social ID is taken only once, from the header's first value. It is cached in
        // user_pref, added to extraHeaders so later re-sent requests carry it, and passed to the
        // activity.
        if(socialId == null && headers.containsKey("X-Open-Social-Id")){

            socialId = headers.get("X-Open-Social-Id").get(0);

            // ローカルストレージにキャッシュ
            SharedPreferences sp = context.getSharedPreferences("user_pref", Context.MODE_PRIVATE);
            SharedPreferences.Editor editor = sp.edit();
            editor.putString("X-Open-Social-Id", socialId);
            editor.apply();

            // リクエストヘッダにセット
            extraHeaders.put("X-Open-Social-Id", socialId);
            MainActivity activity = (MainActivity) context;
            activity.setSocialId(socialId);
            activity.socialId = socialId;
        }
    }

    // ゲームサーバ上の、アプリで処理するURLかどうかを判定
    boolean shouldHandleUrl(String url,boolean isNavigation){

        // When a base URL is known, any URL not containing it is rejected; when it is null, every
        // host passes this check.
        String webUrl = AppLogger.getBaseUrl();
        if(webUrl != null && !url.contains(webUrl)){
            return false;
        }

        // JavaScriptの場合：特定ディレクトリのものは許可
        if(!isNavigation) {
            if (url.endsWith(".js")) {
                if (url.contains("/game/")
                        || url.contains("/tapjoy/")
                        || url.contains("/admob/")) {
                    return true;
                }
            }
        }

        // アセットバンドル
        if(url.contains("/assets/")){
            return false;
        }

        // Every remaining URL is handled unless it ends in a static-file extension. For example,
        // ".../game/top" is handled, while ".../img/a.png" and ".../style.css" are not.
        if(!url.endsWith(".png") && !url.endsWith(".jpg")
                && !url.endsWith(".js") && !url.endsWith(".css")
                && !url.endsWith(".woff")){
            return true;
        }
        return false;
    }


    @Override
    public void onPageStarted(WebView view, String url, Bitmap favicon) {
        // Only handled server pages record pageUrl and show the loading indicator.
        if(shouldHandleUrl(url, true)) {
            pageUrl = url;
            MainActivity activity = (MainActivity) context;
            if(activity!=null) {
                activity.setLoadingVisible(true);
            }
        }
        super.onPageStarted(view, url, favicon);
    }

    @Override
    public void onPageFinished(WebView view, String url) {
        // Pages whose URL contains select_region keep the loading indicator showing when they
        // finish.
        if (!url.contains("select_region") && shouldHandleUrl(url, true)) {
            final MainActivity activity = (MainActivity) context;
            if(activity!=null) {
                activity.setLoadingVisible(false);
            }
        }

        super.onPageFinished(view, url);

    }

    @Override
    public void onReceivedError(final WebView view, final int errorCode, String description, final String failingUrl) {
        // The indicator is always hidden on an error; the dialog is skipped only for app-api,
        // external-url and mailto URLs, which are handled by shouldOverrideUrlLoading rather than
        // loaded.
        final MainActivity activity = (MainActivity) context;
        if(activity!=null) {
            activity.setLoadingVisible(false);
        }

        // アプリ連携・外部リンク・メールのURLは除外
        if (failingUrl.contains("app-api://") || failingUrl.contains("external-url://")
                || failingUrl.startsWith("mailto:")) {
            return;
        }

        // The dialog cannot be dismissed without a choice: the positive button returns to the top
        // page, and the negative button reloads the failing URL with extraHeaders.
        new AlertDialog.Builder(this.context)
                .setTitle("通信エラー")
                .setMessage("通信に失敗しました。\n少し時間を置いてから通信環境の良い場所で「リトライ」をするか、「タイトル」に戻ってください。")
                .setCancelable(false)
                .setPositiveButton("タイトル", new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialogInterface, int i) {
                        activity.loadTopPage();
                    }
                })
                .setNegativeButton("リトライ", new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialogInterface, int i) {
                        activity.webView.loadUrl(failingUrl, extraHeaders);
                    }
                })
                .show();
        super.onReceivedError(view, errorCode, description, failingUrl);
    }

    /**
     * WebViewでページ表示を実行する際に呼ばれる場所
     * @return 処理を横取りするかどうか
     */
    @Override
    public boolean shouldOverrideUrlLoading(final WebView view, String url) {
        // Returning true consumes the URL; returning false lets the WebView load it. The
        // activity's sessionKey is cleared on every navigation and reset only by the tapjoy
        // command.
        final MainActivity activity = (MainActivity) context;
        AppLogger.log("shouldOverrideUrlLoading: " + url);
        activity.sessionKey = "";

        if (url.contains("app-api://")) {
            try {
                // Decoding happens first, so percent-encoded commas become separators in the split
                // below.
                url = URLDecoder.decode(url, "UTF-8");
            } catch (UnsupportedEncodingException e) {
                e.printStackTrace();
            }
            url = url.substring(10);
            AppLogger.log("アプリ連携： " + url);

            // カンマ区切りで、先頭がコマンド名
            final String[] parts = url.split(",", 0);

            // The command runs later through the activity's handler, after this method has already
            // returned its result.
            activity.handler.post(new Runnable() {

                @Override
                public void run() {
                    switch(parts[0]) {
                        // voice and bgm take a required parts[1] and an optional file name in
                        // parts[2]; with only two parts, the file is null.
                        case "voice":
                            String voiceFile = parts.length >= 3 ? parts[2] : null;
                            activity.playVoice(parts[1], voiceFile);
                            break;
                        case "bgm":
                            String bgmFile = parts.length >= 3 ? parts[2] : null;
                            activity.playBgm(parts[1], bgmFile);
                            break;

                        // payment first steps the WebView back one history entry, then starts a
                        // purchase with parts[1] and parts[2], so it needs at least three parts.
                        case "payment":
                            if (activity.webView.canGoBack()) {
                                activity.webView.goBackOrForward(-1);
                            }

                            activity.startPurchase(parts[1], parts[2]);
                            break;

                        // For "tapjoy,check,<key>", the key becomes sessionKey and the ad button
                        // is refreshed. "tapjoy,show,<placement>[,<key>]" sets sessionKey to the
                        // key, or to "0" when absent, and shows the placement.
                        case "tapjoy":
                            if (parts[1].equals("check")) {
                                activity.sessionKey = parts[2];
                                activity.refreshAdButton(parts[2]);
                            } else if (parts[1].equals("show")) {

                                if(parts.length > 3) {
                                    activity.sessionKey = parts[3];
                                } else {
                                    activity.sessionKey = "0";
                                }
                                activity.showPlacement(parts[2]);
                            }
                            break;

                        case "eventLog":
                            // eventLog needs four parts and logs event parts[1] with a single
                            // parameter parts[2]=parts[3]; shorter commands are ignored.
                            if(parts.length >= 4) {
                                Map<String, Object> params = new HashMap<>();
                                params.put(parts[2], parts[3]);
                                AppLogger.logEvent(activity.getApplicationContext(), parts[1], params);
                            }
                            break;

                        case "server_select":
                            break;

                        default:
                            break;
                    }
            }
            });

            // server_select is the only command the WebView goes on to load; all others are
            // consumed and mark requestPending.
            if (parts[0].equals("server_select")) {
                return false;
            }
            requestPending = true;
            return true;

        } else if (url.contains("external-url://")) { // ゲーム内リンク遷移

            // chromeで表示
            String trimmedUrl = url.substring(15);
            try{
                Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse(trimmedUrl));
                intent.setClassName("com.android.chrome", "com.google.android.apps.chrome.Main");
                intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                activity.startActivity(intent);
            } catch (ActivityNotFoundException intentException) {
                // chromeで表示できない場合は、リンク先のURLの表示を他のアプリに任せる
                Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse(trimmedUrl));
                intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                activity.startActivity(intent);
            }

            requestPending = true;
            return true;

        } else if (url.startsWith("mailto:")) { // メールアプリを呼び出す

            // mailto links open a mail app through ACTION_SENDTO; requestPending is not changed.
            Intent intent = new Intent(Intent.ACTION_SENDTO, Uri.parse(url));
            activity.startActivity(intent);
            return true;

        } else {
            // Ordinary navigations are loaded by the WebView (false is returned) after showing the
            // loading indicator through the handler.
            requestPending = true;

            activity.handler.post(new Runnable() {

                @Override
                public void run() {
                    MainActivity activity = (MainActivity) context;
                    if(activity!=null) {
                        activity.setLoadingVisible(true);
                    }
                }
            });
        }
        return false;
    }

    /**
     * For example, {a=1, b=2} gives "a=1;b=2;", in HashMap order, which is unspecified; an empty
     * map gives "".
     */
    public String buildCookieHeader(){

        StringBuilder builder = new StringBuilder();
        for(Map.Entry<String, String> entry: cookies.entrySet()){
            builder.append(entry.getKey() + "=" + entry.getValue() + ";");
        }
        AppLogger.log("Cookie読出 : " + cookies.keySet());
        return builder.toString();
    }
}
