/*
 * Checks that after setRcsMetadata the collector fetches configuration from the CollectorStandIn's
 * server and applies it. The wait is on EVENTS_PER_SEND reaching 150. MAX_EVENTS_PER_REQUEST is
 * read only after that value has been applied.
 */
package com.calnenix.mobile.analytics;

import static com.calnenix.mobile.analytics.CollectorStandIn.eventually;
import static org.junit.Assert.assertEquals;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class RemoteConfigTest {

    @Test
    public void remoteConfigIsFetchedFromTheServiceAndApplied() throws Exception {
        CollectorStandIn collector = new CollectorStandIn("v2");
        WTDataCollector dc = WTDataCollector.getInstance();

        dc.setRcsMetadata("build=7", "config.json");

        eventually(() -> "150".equals(dc.getConfigValue(WTConfigKeys.EVENTS_PER_SEND)));
        assertEquals("25", dc.getConfigValue(WTConfigKeys.MAX_EVENTS_PER_REQUEST));
        collector.server.stop();
    }
}
