/*
 * Checks a plain launch: the top game page loads with the app headers, a user agent is saved in
 * user_pref, the loading view is hidden and WebView remote debugging stays off.
 */
package info.zenberex.fwe.anotherprince;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;

import android.view.View;

import info.zenberex.fwe.anotherprince.host.WebViewEngine;

import org.junit.Test;

import java.util.Map;

public class LaunchTest extends HostTestBase {

    @Test
    public void launchLoadsTopPageWithAppHeaders() {
        launch();

        assertEquals(BASE + "game/top/index", web().getLastLoadedUrl());
        Map<String, String> headers = web().getLastAdditionalHttpHeaders();
        assertEquals("gl", headers.get("X-NOVEL-APPLICATION"));
        assertEquals("1", headers.get("X-APPLICATION-VERSION"));
        // Only presence is checked, since the saved value comes from the WebView.
        assertNotNull(prefs().getString("USER-AGENT", null));
        assertEquals(View.GONE, activity.findViewById(R.id.loadingView).getVisibility());
        // a build that is not debuggable keeps its WebView closed to remote debugging
        assertFalse(WebViewEngine.debuggingEnabled);
    }
}
