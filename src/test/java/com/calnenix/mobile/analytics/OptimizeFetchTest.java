/*
 * Checks what fetchTestLocation answers for a location with tests, for one without, and when no
 * account GUID is set. OptimizeJob's fetch helper turns an error into a one-element list, so the
 * 404 string arrives where a test would. A WTOptTaskPollServer run directly with call() reports
 * that same error through its completion block, exactly once.
 */
package com.calnenix.mobile.analytics;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.util.ArrayList;
import java.util.List;

import org.junit.Test;

public class OptimizeFetchTest extends OptimizeJob {

    @Test
    public void fetchTestLocationAnswersWithReadyTestsOrTheServersError() throws Exception {
        WTOptTest home = (WTOptTest) fetch("home").get(0);
        assertEquals("test-home", home._guid);
        // The home test arrives with all five of its factors and is ready to use.
        assertEquals(5, home._factors.size());
        assertTrue(home.isReady());

        assertEquals("404:No tests for nowhere", fetch("nowhere").get(0));

        // A poll answers once, with the server's error as with its tests.
        List<String> answers = new ArrayList<>();
        WTOptTaskPollServer poll = new WTOptTaskPollServer(optimize);
        poll._projectLocation = "nowhere";
        poll._taskCompletionBlock = (task, project, error) -> answers.add(error);
        poll.call();
        assertEquals(List.of("404:No tests for nowhere"), answers);

        // Without an account GUID nothing is polled and nobody is answered.
        standIn.pointOptimize("");
        // The poll count is taken before the fetch, so the final assertion shows that the fetch
        // added no poll.
        int polls = standIn.server.getOptimizePolls().size();
        List<Object> answer = new ArrayList<>();
        optimize.fetchTestLocation("home", null, (tests, error) -> answer.add(error));
        CollectorStandIn.idle();
        assertTrue(answer.isEmpty());
        assertEquals(polls, standIn.server.getOptimizePolls().size());
    }
}
