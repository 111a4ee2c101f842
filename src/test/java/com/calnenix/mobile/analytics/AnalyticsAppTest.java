/*
 * Checks end to end that starting MainActivity under Robolectric and taking it through setup,
 * pause and stop produces the startup, start, resume, pause and end events. These must reach
 * CollectorStandIn's server under the v2 path.
 */
package com.calnenix.mobile.analytics;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import com.dalnodor.BuildConfig;
import com.dalnodor.MainActivity;

import java.util.Map;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class AnalyticsAppTest {

    @Test
    public void appStartAndActivityLifecycleEventsReachTheCollector() throws Exception {
        CollectorStandIn collector = new CollectorStandIn("v2");
        Robolectric.buildActivity(MainActivity.class).setup().pause().stop();

        // Events wait in the store until sent, so the test sends them all before waiting for them.
        WTDataCollector.getInstance().transmitAllEvents();
        collector.await("startup", "start", "resume", "pause", "end");

        Map<String, String> start = collector.find("start");
        assertEquals("/activity/start", start.get("dcsuri"));
        assertEquals("Shop", start.get("wt.a_nm"));
        // The start event must carry the activity URI, the app name Shop and some wt.vtid value.
        // The recorded paths must include the build-config id.
        assertNotNull(start.get("wt.vtid"));
        assertTrue(collector.server.getEventPaths().contains("/v2/" + BuildConfig.CALNENIX_ID));
    }
}
