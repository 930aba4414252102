/*
 * Checks that an eventLog command with a name, key and value tracks one event with a single-entry
 * map, and that a command missing its value tracks nothing.
 */
package info.zenberex.fwe.anotherprince;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import com.appsflyer.AppsFlyerLib;

import org.junit.Test;

import java.util.Collections;
import java.util.List;

public class EventLogTest extends HostTestBase {

    @Test
    public void eventLogTracksNameWithKeyAndValue() {
        launch();
        List<Object[]> events = AppsFlyerLib.getInstance().trackedEvents;
        // Cleared after launch so that events sent while the app starts do not count.
        events.clear();

        host.act("app-api://eventLog,stage_clear,stage,3");
        host.act("app-api://eventLog,stage_clear,stage");

        assertEquals(1, events.size());
        assertEquals("stage_clear", events.get(0)[0]);
        assertEquals(Collections.singletonMap("stage", "3"), events.get(0)[1]);
    }
}
