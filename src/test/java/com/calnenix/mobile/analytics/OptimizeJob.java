package com.calnenix.mobile.analytics;

import static com.calnenix.mobile.analytics.CollectorStandIn.eventually;
import static org.junit.Assert.assertEquals;

import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.atomic.AtomicReference;

import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/**
 * Optimize started by the app, pointed at the stand-in, with the home tests fetched. Each job's test
 * class has one test: the SDK's singletons keep the first test's app, whose files go after it.
 */
@RunWith(RobolectricTestRunner.class)
public abstract class OptimizeJob {
    protected CollectorStandIn standIn;
    protected WTOptimizeManager optimize;

    /** Fetches a location and waits for the answer: the tests, or the error as its only element. */
    protected List<Object> fetch(String location) throws InterruptedException {
        AtomicReference<List<Object>> answer = new AtomicReference<>();
        optimize.fetchTestLocation(location, null, (tests, error) ->
                answer.set(error != null ? List.of(error) : new ArrayList<>(tests)));
        // Blocks until the callback has run, whichever thread runs it.
        eventually(() -> answer.get() != null);
        return answer.get();
    }

    @Before
    public void fetchTheHomeTests() throws Exception {
        standIn = new CollectorStandIn("v2");
        standIn.pointOptimize("account-1");
        optimize = WTOptimizeManager.sharedManager();
        assertEquals(1, fetch("home").size());
        standIn.flush();
        standIn.server.getEvents().clear();
    }

    @After
    public void endPageView() {
        optimize.triggerPageViewEnd();
        standIn.server.stop();
    }

    protected JSONObject last() {
        // Polls in order of arrival. Throws if none arrived.
        List<JSONObject> polls = standIn.server.getOptimizePolls();
        return polls.get(polls.size() - 1);
    }
}
