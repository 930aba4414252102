/*
 * Checks where links leave the app. An external-url link opens a view intent aimed at a fixed
 * browser package, or at any browser when that package has no activity. A mailto link opens a
 * send-to intent, and server_select stays in the WebView.
 */
package info.zenberex.fwe.anotherprince;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.content.pm.ResolveInfo;
import android.net.Uri;

import org.junit.Test;

public class NavigationTest extends HostTestBase {

    @Test
    public void externalLinkOpensChromeAndMailtoOpensMail() {
        launch();

        host.act("external-url://https://example.com/");
        host.act("mailto:support@example.com");

        Intent chrome = host.startedActivities.get(0);
        assertEquals(Intent.ACTION_VIEW, chrome.getAction());
        assertEquals("https://example.com/", chrome.getDataString());
        assertEquals("com.android.chrome", chrome.getComponent().getPackageName());
        Intent mail = host.startedActivities.get(1);
        assertEquals(Intent.ACTION_SENDTO, mail.getAction());
        assertEquals("mailto:support@example.com", mail.getDataString());
    }

    @Test
    public void externalLinkWithoutChromeOpensAnyBrowser() {
        launch();
        // With activity checking on, starting an intent needs a matching activity. Only the
        // generic browser below is registered, so the fixed package cannot be used.
        shadowOf(host.application).checkActivities(true);
        ResolveInfo browser = new ResolveInfo();
        browser.activityInfo = new ActivityInfo();
        browser.activityInfo.packageName = "org.example.browser";
        browser.activityInfo.name = "org.example.browser.Browser";
        shadowOf(host.application.getPackageManager()).addResolveInfoForIntent(
                new Intent(Intent.ACTION_VIEW, Uri.parse("https://example.com/")), browser);

        host.act("external-url://https://example.com/");

        Intent intent = host.startedActivities.get(0);
        // No component means the system picks the browser.
        assertNull(intent.getComponent());
        assertEquals("https://example.com/", intent.getDataString());
    }

    @Test
    public void serverSelectIsLoadedByTheWebView() {
        launch();

        // false means the client does not take over this link.
        assertFalse(activity.webClient.shouldOverrideUrlLoading(activity.webView, "app-api://server_select"));
    }
}
