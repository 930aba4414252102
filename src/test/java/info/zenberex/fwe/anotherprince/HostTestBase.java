/*
 * Base for the app tests. Each test gets a temporary sounds folder holding two stub files, a Host
 * that serves those files and PRODUCT, and helpers that reach the launched activity, its user_pref
 * preferences and the WebView shadow that records loads and scripts.
 */
package info.zenberex.fwe.anotherprince;

import android.content.Context;
import android.content.SharedPreferences;

import info.zenberex.fwe.anotherprince.host.Host;
import info.zenberex.fwe.anotherprince.host.WebViewEngine;

import org.junit.After;
import org.junit.Before;
import org.junit.Rule;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.shadow.api.Shadow;

import java.io.File;
import java.nio.file.Files;
import java.nio.file.Paths;

/** The app started as ./start.sh starts it, with its own sound folder on the game server. */
@RunWith(RobolectricTestRunner.class)
@Config(shadows = WebViewEngine.class)
public abstract class HostTestBase {
    static final String BASE = "http://localhost:18080/";
    /**
     * Store product details; 480000000 micros in JPY is the 480.0 revenue that PurchaseTest
     * expects.
     */
    static final String PRODUCT = "{\"productId\":\"gem_100\",\"title\":\"100 Gems\","
            + "\"price_amount_micros\":480000000,\"price_currency_code\":\"JPY\"}";

    @Rule
    public TemporaryFolder folder = new TemporaryFolder();
    File sounds;
    Host host;
    MainActivity activity;

    @Before
    public void startHost() throws Exception {
        sounds = folder.newFolder("sounds");
        for (String name : new String[] {"bgm_title.wav", "voice_hello.wav"}) {
            Files.copy(Paths.get("stubs/sounds", name), new File(sounds, name).toPath());
        }
        // The host is built before each test, so a test can change the server or the store before
        // calling launch.
        host = new Host(sounds, PRODUCT);
    }

    @After
    public void closeHost() {
        // A live activity is closed through the host; otherwise only the server needs stopping.
        if (activity != null && !activity.isDestroyed()) host.close();
        else host.server.stop();
    }

    MainActivity launch() {
        return activity = host.launch();
    }

    SharedPreferences prefs() {
        return host.application.getSharedPreferences("user_pref", Context.MODE_PRIVATE);
    }

    WebViewEngine web() {
        return Shadow.extract(activity.webView);
    }
}
