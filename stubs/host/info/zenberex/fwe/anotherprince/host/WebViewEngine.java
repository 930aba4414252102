/*
 * The WebView engine's part (host side): Robolectric's WebView loads nothing and never calls its
 * WebViewClient. This shadow, given to Robolectric in @Config(shadows = ...), sees every loadUrl and,
 * on the main looper, does what the engine would: onPageStarted, shouldInterceptRequest with a GET
 * request (fetching the URL itself where that returns null), onReceivedError when the fetch fails,
 * onPageFinished. It prints each page with its status and the start of its body, and each script run,
 * and keeps whether remote debugging of WebViews is on.
 */
package info.zenberex.fwe.anotherprince.host;

import android.net.Uri;
import android.os.Handler;
import android.os.Looper;
import android.webkit.CookieManager;
import android.webkit.ValueCallback;
import android.webkit.WebResourceRequest;
import android.webkit.WebResourceResponse;
import android.webkit.WebView;
import android.webkit.WebViewClient;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.annotation.RealObject;
import org.robolectric.shadows.ShadowWebView;

import java.io.IOException;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.util.HashMap;
import java.util.Map;

@Implements(WebView.class)
public class WebViewEngine extends ShadowWebView {
    @RealObject
    private WebView view;
    public static boolean debuggingEnabled;

    @Implementation
    public static void setWebContentsDebuggingEnabled(boolean enabled) {
        debuggingEnabled = enabled;
    }

    @Implementation
    @Override
    protected void loadUrl(final String url, final Map<String, String> headers) {
        super.loadUrl(url, headers);
        new Handler(Looper.getMainLooper()).post(new Runnable() {
            @Override
            public void run() {
                load(url, headers == null ? new HashMap<String, String>() : headers);
            }
        });
    }

    @Implementation
    @Override
    protected void evaluateJavascript(String script, ValueCallback<String> callback) {
        super.evaluateJavascript(script, callback);
        System.out.println("[js] " + script);
    }

    private void load(String url, Map<String, String> headers) {
        WebViewClient client = getWebViewClient();
        client.onPageStarted(view, url, null);
        try {
            WebResourceResponse response = client.shouldInterceptRequest(view, request("GET", url, headers));
            if (response != null) {
                // a response made without a status stands for 200, as in the engine
                int status = response.getStatusCode() == 0 ? 200 : response.getStatusCode();
                System.out.println("[page] " + url + " " + status + " " + start(response.getData()));
            } else {
                HttpURLConnection connection = (HttpURLConnection) new URL(url).openConnection();
                for (Map.Entry<String, String> header : headers.entrySet()) {
                    connection.addRequestProperty(header.getKey(), header.getValue());
                }
                String cookie = CookieManager.getInstance().getCookie(url);
                if (cookie != null) connection.addRequestProperty("Cookie", cookie);
                // A status of 400 or more is only printed, unlike the engine, which also calls
                // onReceivedHttpError. Set-Cookie headers in the answer are not stored in
                // CookieManager here, unlike the engine.
                int status = connection.getResponseCode();
                System.out.println("[page] " + url + " " + status + " "
                        + start(status < 400 ? connection.getInputStream() : connection.getErrorStream()));
            }
        } catch (IOException e) {
            System.out.println("[page] " + url + " failed: " + e);
            // Only the older four-argument onReceivedError is called here, unlike the engine,
            // which calls the form taking a WebResourceRequest and WebResourceError. That form
            // passes main-frame errors on to this one by default.
            client.onReceivedError(view, WebViewClient.ERROR_CONNECT, e.toString(), url);
        }
        client.onPageFinished(view, url);
    }

    private static String start(InputStream body) throws IOException {
        if (body == null) return "";
        byte[] buffer = new byte[80];
        int length = Math.max(body.read(buffer), 0);
        body.close();
        return new String(buffer, 0, length, StandardCharsets.UTF_8);
    }

    public static WebResourceRequest request(final String method, final String url, final Map<String, String> headers) {
        return new WebResourceRequest() {
            @Override
            public Uri getUrl() {
                return Uri.parse(url);
            }

            @Override
            public boolean isForMainFrame() {
                return true;
            }

            @Override
            public boolean isRedirect() {
                return false;
            }

            @Override
            public boolean hasGesture() {
                return false;
            }

            @Override
            public String getMethod() {
                return method;
            }

            @Override
            public Map<String, String> getRequestHeaders() {
                return headers;
            }
        };
    }
}
