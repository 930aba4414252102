/* Stand-in for the AppsFlyer SDK 4.x in-app event names that the app uses. */
package com.appsflyer;

public class AFInAppEventType {
    public static final String PURCHASE = "af_purchase";
}
