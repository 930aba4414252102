/*
 * The app's host (host side, for the start and the tests), inside Robolectric: starts the game
 * server on the port of base_url, binds the store to the billing intent, gives MediaPlayer the
 * device's decoder, launches MainActivity, and passes on the user's actions. After each step it runs
 * the main looper until the app's background work has posted back, and prints each dialog shown and
 * each activity started.
 */
package info.zenberex.fwe.anotherprince.host;

import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.app.Application;
import android.content.ComponentName;
import android.content.DialogInterface;
import android.content.Intent;
import android.net.Uri;
import android.os.Looper;
import android.widget.Button;

import info.zenberex.fwe.anotherprince.MainActivity;
import info.zenberex.fwe.anotherprince.R;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowLog;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.util.DataSource;

import java.io.File;
import java.io.IOException;
import java.util.ArrayList;
import java.util.List;

public class Host {
    public final Application application = RuntimeEnvironment.getApplication();
    public final GameServer server;
    public final Store store;
    public final List<Intent> startedActivities = new ArrayList<>();
    public ActivityController<MainActivity> controller;
    public MainActivity activity;
    private AlertDialog shownDialog;

    public Host(File soundDir, String... products) throws IOException {
        ShadowLog.stream = System.out;
        server = new GameServer(Uri.parse(application.getString(R.string.base_url)).getPort(), soundDir);
        server.start();
        store = new Store(application, products);
        Intent billing = new Intent("com.android.vending.billing.InAppBillingService.BIND").setPackage("com.android.vending");
        shadowOf(application).setComponentNameAndServiceForBindServiceForIntent(
                billing, new ComponentName("com.android.vending", Store.class.getName()), store);
        // Every data source gets a length of 60000 ms and is prepared at once in this host, unlike
        // a device's MediaPlayer, which takes the length from the decoded file and can take time
        // to prepare it.
        ShadowMediaPlayer.setMediaInfoProvider(new ShadowMediaPlayer.MediaInfoProvider() {
            @Override
            public ShadowMediaPlayer.MediaInfo get(DataSource dataSource) {
                return new ShadowMediaPlayer.MediaInfo(60000, 0);
            }
        });
    }

    public MainActivity launch() {
        controller = Robolectric.buildActivity(MainActivity.class).setup();
        activity = controller.get();
        settle();
        return activity;
    }

    /** One user action: a URL to navigate to, pause, resume or press TEXT. */
    public void act(String line) {
        if (line.equals("pause")) {
            controller.pause().stop();
        } else if (line.equals("resume")) {
            controller.restart().resume();
        } else if (line.startsWith("press ")) {
            press(line.substring("press ".length()));
        } else if (!line.isEmpty() && !activity.webClient.shouldOverrideUrlLoading(activity.webView, line)) {
            activity.webView.loadUrl(line);
        }
        settle();
    }

    private void press(String text) {
        AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
        int[] buttons = {DialogInterface.BUTTON_POSITIVE, DialogInterface.BUTTON_NEGATIVE, DialogInterface.BUTTON_NEUTRAL};
        for (int which : buttons) {
            Button button = dialog == null ? null : dialog.getButton(which);
            if (button != null && text.contentEquals(button.getText())) {
                button.performClick();
                return;
            }
        }
        System.out.println("[host] no button " + text);
    }

    public void close() {
        controller.pause().stop().destroy();
        server.stop();
    }

    /** Runs the main looper until it, the app's background work and the game server have been quiet for a while. */
    public void settle() {
        ShadowLooper looper = shadowOf(Looper.getMainLooper());
        long quietSince = System.currentTimeMillis();
        long deadline = quietSince + 20000;
        while (System.currentTimeMillis() - quietSince < 300 && System.currentTimeMillis() < deadline) {
            if (!looper.isIdle() || server.busy.get() > 0 || appWorking()) {
                looper.idle();
                quietSince = System.currentTimeMillis();
            }
            try {
                Thread.sleep(10);
            } catch (InterruptedException e) {
                throw new IllegalStateException(e);
            }
        }
        AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
        if (dialog != shownDialog && dialog != null && dialog.isShowing()) {
            System.out.println("[dialog] " + shadowOf(dialog).getTitle() + ": " + shadowOf(dialog).getMessage());
        }
        shownDialog = dialog;
        for (Intent intent; (intent = shadowOf(application).getNextStartedActivity()) != null; ) {
            System.out.println("[activity] " + intent.getAction() + " " + intent.getData() + " " + intent.getComponent()
                    + " " + intent.getExtras());
            startedActivities.add(intent);
        }
    }

    // the app's background work: its AsyncTasks at work and its own threads
    private static boolean appWorking() {
        for (Thread thread : Thread.getAllStackTraces().keySet()) {
            String name = thread.getName();
            if (name.startsWith("Thread-") || name.startsWith("AsyncTask #") && thread.getState() != Thread.State.WAITING) {
                return true;
            }
        }
        return false;
    }
}
