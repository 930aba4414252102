/*
 * Checks the network error dialog: a failing game page shows it with retry and title buttons,
 * while errors on app links, external links and mail links show no dialog.
 */
package info.zenberex.fwe.anotherprince;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertSame;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.webkit.WebViewClient;

import org.junit.Test;
import org.robolectric.shadows.ShadowAlertDialog;

public class ErrorDialogTest extends HostTestBase {
    /**
     * Loading this address is expected to fail, and that failure is what raises the dialog.
     */
    static final String FAILING = "http://localhost:1/game/top/index";

    @Test
    public void networkErrorOffersRetryAndTitle() {
        launch();

        host.act(FAILING);
        AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
        assertEquals("通信エラー", shadowOf(dialog).getTitle());

        // Retry loads the failing address again, still sending the app header.
        host.act("press リトライ");
        assertEquals(FAILING, web().getLastLoadedUrl());
        assertEquals("gl", web().getLastAdditionalHttpHeaders().get("X-NOVEL-APPLICATION"));

        host.act("press タイトル");
        assertEquals(BASE + "game/top/index", web().getLastLoadedUrl());
    }

    @Test
    public void noDialogForAppLinksAndMail() {
        launch();
        AlertDialog before = ShadowAlertDialog.getLatestAlertDialog();

        for (String url : new String[] {"app-api://bgm,stop", "external-url://https://example.com/", "mailto:a@example.com"}) {
            activity.webClient.onReceivedError(activity.webView, WebViewClient.ERROR_CONNECT, "error", url);
        }

        // The latest dialog is still the one from before, so none of the three errors opened a new
        // one.
        assertSame(before, ShadowAlertDialog.getLatestAlertDialog());
    }
}
