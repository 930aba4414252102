/*
 * The start (./start.sh): runs the app under Robolectric in its host, then reads one user action a
 * line from standard input (a URL, pause, resume, press TEXT) until its end, when the app is closed.
 */
package info.zenberex.fwe.anotherprince.host;

import org.junit.Test;
import org.junit.runner.JUnitCore;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;

import java.io.BufferedReader;
import java.io.File;
import java.io.InputStreamReader;
import java.nio.charset.StandardCharsets;

@RunWith(RobolectricTestRunner.class)
@Config(shadows = WebViewEngine.class)
public class Launcher {

    public static void main(String[] args) {
        System.setProperty("sound.dir", args.length > 0 ? args[0] : "stubs/sounds");
        System.exit(new JUnitCore().run(Launcher.class).wasSuccessful() ? 0 : 1);
    }

    @Test
    public void start() throws Exception {
        Host host = new Host(new File(System.getProperty("sound.dir")));
        host.launch();
        BufferedReader input = new BufferedReader(new InputStreamReader(System.in, StandardCharsets.UTF_8));
        for (String line; (line = input.readLine()) != null; ) {
            host.act(line.trim());
        }
        host.close();
    }
}
