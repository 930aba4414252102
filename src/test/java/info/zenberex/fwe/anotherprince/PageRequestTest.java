/*
 * Checks which requests the app fetches itself. A GET for a game page on the game server goes out
 * with the session cookie, social id and app header. Requests to other hosts, images, styles,
 * asset bundles and POST requests are all left to the WebView.
 */
package info.zenberex.fwe.anotherprince;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.webkit.CookieManager;

import info.zenberex.fwe.anotherprince.host.WebViewEngine;

import org.junit.Test;

import java.util.HashMap;
import java.util.Map;

public class PageRequestTest extends HostTestBase {

    @Test
    public void gamePageIsFetchedWithCookieAndHeadersAndTakesTheSocialId() {
        launch();
        String socialId = prefs().getString("X-Open-Social-Id", null);
        // At least five characters, since the purchase payload takes the last five.
        assertTrue(socialId.length() >= 5);
        assertEquals(socialId, activity.socialId);
        assertTrue(CookieManager.getInstance().getCookie(BASE).startsWith("sid="));

        host.act(BASE + "game/mypage/index");

        // Header names are checked in lower case, as the test server records them.
        Map<String, String> sent = host.server.lastHeaders;
        assertEquals(CookieManager.getInstance().getCookie(BASE), sent.get("cookie"));
        assertEquals(socialId, sent.get("x-open-social-id"));
        assertEquals("gl", sent.get("x-novel-application"));
        assertEquals(socialId, prefs().getString("X-Open-Social-Id", null));
    }

    @Test
    public void otherRequestsAreLeftToTheWebView() {
        launch();
        Map<String, String> headers = new HashMap<>();
        String[][] requests = {
                {"GET", "https://example.com/game/top/index"},
                {"GET", BASE + "game/images/title.png"},
                {"GET", BASE + "game/style/main.css"},
                {"GET", BASE + "assets/bundle/data"},
                {"POST", BASE + "game/top/index"},
        };
        for (String[] request : requests) {
            // null from shouldInterceptRequest means the WebView loads the request itself.
            assertNull(request[1], activity.webClient.shouldInterceptRequest(activity.webView,
                    WebViewEngine.request(request[0], request[1], headers)));
        }
    }
}
