/*
 * Keeps the activity, its WebView and the request header map for the object that pages reach as
 * android. The map is held by reference, so later changes to it show here.
 */
package info.zenberex.fwe.anotherprince;

import android.webkit.WebView;

import java.util.HashMap;

/*
 *  WebViewに "android" として登録されるオブジェクト
 */
public class JavaScriptInterface {
    private final MainActivity activity;
    private final WebView webView;
    private final HashMap<String, String> requestHeaders;

    public JavaScriptInterface(MainActivity activity, WebView webView, HashMap<String, String> requestHeaders) {
        this.activity = activity;
        this.webView = webView;
        this.requestHeaders = requestHeaders;
    }
}
