/*
 * Checks the loading view against page events. It shows at start and hides at finish for mypage,
 * stays shown after select_region finishes, and an error on an app link hides it.
 */
package info.zenberex.fwe.anotherprince;

import static org.junit.Assert.assertEquals;

import android.view.View;
import android.webkit.WebViewClient;

import org.junit.Test;

public class LoadingTest extends HostTestBase {

    @Test
    public void indicatorFollowsGamePages() {
        launch();
        View loading = activity.findViewById(R.id.loadingView);
        AppWebViewClient client = activity.webClient;

        client.onPageStarted(activity.webView, BASE + "game/mypage/index", null);
        assertEquals(View.VISIBLE, loading.getVisibility());
        client.onPageFinished(activity.webView, BASE + "game/mypage/index");
        assertEquals(View.GONE, loading.getVisibility());

        client.onPageStarted(activity.webView, BASE + "game/select_region/index", null);
        client.onPageFinished(activity.webView, BASE + "game/select_region/index");
        // Unlike mypage, finishing this page leaves the indicator on until something else hides
        // it, as the error below does.
        assertEquals(View.VISIBLE, loading.getVisibility());
        client.onReceivedError(activity.webView, WebViewClient.ERROR_CONNECT, "error", "app-api://bgm,stop");
        assertEquals(View.GONE, loading.getVisibility());
    }
}
