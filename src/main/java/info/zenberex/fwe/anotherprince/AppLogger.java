/*
 * Writes log lines to the platform log under one fixed tag, forwards analytics events to the
 * AppsFlyer library, and keeps the game server base URL read from the string resource base_url.
 * All state is static, so getBaseUrl returns null until init has run.
 */
package info.zenberex.fwe.anotherprince;

import android.app.Activity;
import android.content.Context;
import android.util.Log;

import com.appsflyer.AppsFlyerLib;

import java.util.Map;

/*
 *  ログ出力と、ゲームサーバのURL(設定 base_url)の保持
 */
public class AppLogger {
    private static final String TAG = "AnotherPrince";
    private static String baseUrl;
    private static Activity activity;

    public static void init(Context context) {
        // The resource is read once here; a later init replaces the stored value.
        baseUrl = context.getString(R.string.base_url);
    }

    public static String getBaseUrl() {
        return baseUrl;
    }

    // 前面のアクティビティを保持する
    public static void attach(Activity _activity) {
        activity = _activity;
    }

    public static void info(String message) {
        Log.i(TAG, message);
    }

    public static void error(String message) {
        Log.e(TAG, message);
    }

    public static void log(String message) {
        Log.d(TAG, message);
    }

    // 解析イベントを送信する
    public static void logEvent(Context context, String eventName, Map<String, Object> params) {
        AppsFlyerLib.getInstance().trackEvent(context, eventName, params);
    }
}
