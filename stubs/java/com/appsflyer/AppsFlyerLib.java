/*
 * Stand-in for the AppsFlyer SDK 4.x (not served by any registry here): only the members the app
 * calls. It keeps each tracked event with its values and writes it to the log; it sends nothing.
 */
package com.appsflyer;

import android.app.Application;
import android.content.Context;
import android.util.Log;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

public class AppsFlyerLib {
    private static final String TAG = "AppsFlyer";
    private static final AppsFlyerLib instance = new AppsFlyerLib();

    /** The events tracked so far, as {name, values}. */
    public final List<Object[]> trackedEvents = new ArrayList<>();

    public static AppsFlyerLib getInstance() {
        return instance;
    }

    public void setCollectIMEI(boolean collect) {
    }

    public void setAndroidIdData(String androidId) {
    }

    /**
     * The listener is dropped, so no conversion callback ever runs, unlike the SDK, which reports
     * conversion data to it.
     */
    public void init(String devKey, AppsFlyerConversionListener listener, Context context) {
    }

    public void startTracking(Application application, String devKey) {
        Log.i(TAG, "startTracking");
    }

    public void trackEvent(Context context, String eventName, Map<String, Object> eventValues) {
        trackedEvents.add(new Object[] {eventName, eventValues});
        Log.i(TAG, "trackEvent " + eventName + " " + eventValues);
    }
}
