/*
 * Checks the report path: events are recorded with onEvent under "game", then ReportTask.run is
 * called directly, with StatsCollector listening on the config's port when a test needs it.
 * pendingEvents is static, so each test must end with its events sent; otherwise the next test
 * would find four.
 */
package com.oppo.acs.st.util;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;

import java.lang.reflect.Field;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Timer;

import org.json.JSONArray;
import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import statsserver.StatsCollector;

/** Recorded events reported by ReportTask to the dataType's url. */
@RunWith(RobolectricTestRunner.class)
public class StatReportTest {

    private final Context context = RuntimeEnvironment.getApplication();

    private StatsCollector collector;

    /** The timer that onEvent started would race with the runs below: stop it after each test. */
    @After
    public void tearDown() throws Exception {
        if (collector != null) {
            collector.stop();
        }
        // reportTimer is private, so it is reached by reflection. Resetting it to null lets the
        // next test's first onEvent start a fresh timer.
        Field field = StatUtils.class.getDeclaredField("reportTimer");
        field.setAccessible(true);
        Timer timer = (Timer) field.get(null);
        if (timer != null) {
            timer.cancel();
        }
        field.set(null, null);
    }

    private void recordTwoEvents() {
        for (String name : new String[] {"login", "logout"}) {
            Map<String, String> event = new HashMap<>();
            event.put("event", name);
            StatUtils.onEvent(context, "game", event);
        }
    }

    /**
     * Exactly one POST, holding both events in the order they were recorded.
     */
    private static void assertBothEventsIn(List<String> bodies) throws Exception {
        assertEquals(1, bodies.size());
        JSONArray array = new JSONArray(bodies.get(0));
        assertEquals(2, array.length());
        assertEquals("login", array.getJSONObject(0).getString("event"));
        assertEquals("logout", array.getJSONObject(1).getString("event"));
    }

    @Test
    public void recordedEventsAreSentAsOneArrayOnce() throws Exception {
        collector = new StatsCollector();
        recordTwoEvents();
        new ReportTask(context).run();
        assertBothEventsIn(collector.bodies());
        new ReportTask(context).run();
        // Still only one body: the 200 answer removed the sent events, so the second run has
        // nothing to post.
        assertEquals(1, collector.bodies().size());
    }

    @Test
    public void withNoNetworkTheEventsWaitForTheNextRun() throws Exception {
        collector = new StatsCollector();
        ConnectivityManager manager = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
        // Kept so the connection can be restored later in the test.
        NetworkInfo network = manager.getActiveNetworkInfo();
        shadowOf(manager).setActiveNetworkInfo(null);
        recordTwoEvents();
        new ReportTask(context).run();
        // With no network, nothing is posted and the two events stay queued.
        assertEquals(Collections.emptyList(), collector.bodies());

        shadowOf(manager).setActiveNetworkInfo(network);
        new ReportTask(context).run();
        assertBothEventsIn(collector.bodies());
    }

    @Test
    public void withTheCollectorDownTheEventsAreKept() throws Exception {
        recordTwoEvents();
        // Nothing listens on port 18090 yet, so the POST fails and the events stay for the next
        // run.
        new ReportTask(context).run();

        collector = new StatsCollector();
        new ReportTask(context).run();
        assertBothEventsIn(collector.bodies());
    }
}
