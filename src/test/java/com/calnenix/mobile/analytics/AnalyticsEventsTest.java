/*
 * Checks that the collector's public event calls produce events with the expected wt.sys values
 * and fields. It also checks that activity calls marked as automatic are dropped while
 * ACTIVITY_AUTOMATICS_ENABLED is false. Each test starts its own CollectorStandIn and stops its
 * server at the end.
 */
package com.calnenix.mobile.analytics;

import static org.junit.Assert.assertEquals;

import java.util.HashMap;
import java.util.Map;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class AnalyticsEventsTest {

    @Test
    public void otherPublicEventCallsReachTheCollector() throws Exception {
        CollectorStandIn collector = new CollectorStandIn("v1");
        WTDataCollector dc = WTDataCollector.getInstance();
        Map<String, String> custom = new HashMap<>();
        custom.put("campaign", "winter");

        // The custom map's entries become event fields, so campaign=winter comes back as a field.
        dc.onAdClickEvent("/ad/banner", "Banner", "click", custom, "provider");
        // Impression names are joined with semicolons and each gets a count of 1, so three names
        // give a;b;c and 1;1;1.
        dc.onAdImpressionEvent("/ad/list", "List", "impression", null, new String[] {"a", "b", "c"});
        dc.onApplicationError("boom", null);
        dc.onActivityStart("Checkout", null);
        dc.onActivityResume("Checkout", null);
        dc.onActivityPause("Checkout", null);
        dc.onActivityEnd("Checkout", null);
        dc.transmitAllEvents();

        collector.await("adclick", "adimpression", "error", "start", "resume", "pause", "end");
        assertEquals("winter", collector.find("adclick").get("campaign"));
        assertEquals("a;b;c", collector.find("adimpression").get("wt.a_an"));
        assertEquals("1;1;1", collector.find("adimpression").get("wt.a_ai"));
        collector.server.stop();
    }

    @Test
    public void automaticActivityEventsAreDroppedWhileActivityAutomaticsAreOff() throws Exception {
        CollectorStandIn collector = new CollectorStandIn("v2");
        WTDataCollector dc = WTDataCollector.getInstance();
        // Flushing first empties the store, so the size check below counts only this test's
        // events.
        collector.flush();
        dc.setConfigSetting(WTConfigKeys.ACTIVITY_AUTOMATICS_ENABLED, "false", false);

        // The third argument true marks the start as automatic, so it is dropped. The manual start
        // is stored, which leaves exactly one event.
        dc.onActivityStart("Automatic", null, true);
        dc.onActivityStart("Manual", null);
        CollectorStandIn.idle();
        assertEquals(1, dc.getEventStoreSize());
        // Automatics are switched back on so later tests don't lose activity events.
        dc.setConfigSetting(WTConfigKeys.ACTIVITY_AUTOMATICS_ENABLED, "true", false);
        collector.server.stop();
    }
}
