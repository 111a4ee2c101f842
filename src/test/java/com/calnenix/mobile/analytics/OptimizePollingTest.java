/*
 * Drives Optimize through configuration rather than through OptimizeJob. Setting the project
 * locations to "home, sale" makes the manager fetch both, and the test waits for the counts and
 * for the banner image to be cached. Lowering the poll interval then has sale polled repeatedly
 * while home is polled only once. The test builds its own CollectorStandIn and stops its server at
 * the end.
 */
package com.calnenix.mobile.analytics;

import static com.calnenix.mobile.analytics.CollectorStandIn.eventually;
import static org.junit.Assert.assertEquals;

import java.net.URL;

import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class OptimizePollingTest {

    /**
     * Counts the recorded poll bodies whose url field equals the location; a body without a url
     * field is never counted for the non-empty locations used here.
     */
    private static int polls(CollectorStandIn standIn, String location) {
        int count = 0;
        for (JSONObject poll : standIn.server.getOptimizePolls()) {
            count += location.equals(poll.optString("url")) ? 1 : 0;
        }
        return count;
    }

    @Test
    public void eachLocationIsPolledAndStoredAndOnlyExpiredTestsArePolledAgain() throws Exception {
        CollectorStandIn standIn = new CollectorStandIn("v2");
        standIn.pointOptimize("account-1");
        WTDataCollector dc = WTDataCollector.getInstance();
        WTOptimizeManager optimize = WTOptimizeManager.sharedManager();

        dc.setConfigSetting(WTConfigKeys.OPTIMIZE_PROJECT_LOCATIONS, "home, sale", false);

        // testCount is awaited first because fetching starts asynchronously after the setting
        // changes; the other counts are asserted once it reaches 2.
        eventually(() -> optimize.testCount() == 2);
        assertEquals(1, optimize.projectCount());
        assertEquals(6, optimize.factorCount());
        URL banner = new URL(standIn.server.baseUrl() + "optimize/banner.png");
        eventually(() -> WTOptImageCache.cacheHitForURL(banner));

        dc.setConfigSetting(WTConfigKeys.OPTIMIZE_POLL_INTERVAL_MILLISECONDS, "100", false);
        // At least three sale polls at a 100 ms interval, with home still at one poll, show that
        // home's tests are not fetched again.
        eventually(() -> polls(standIn, "sale") >= 3);
        assertEquals(1, polls(standIn, "home"));
        // Changing Optimize settings leaves the account GUID given to pointOptimize in place.
        assertEquals("account-1", dc.getConfigValue(WTConfigKeys.ACCOUNT_GUID));
        standIn.server.stop();
    }
}
