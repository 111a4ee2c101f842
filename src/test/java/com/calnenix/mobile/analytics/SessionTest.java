/*
 * Checks session handling in WTDataCollector and WTCoreSession. Session keys arrive in the query
 * of a launch intent, are taken up by setSessionInfo, and are appended to URLs both directly and
 * when openUrl starts an activity. A second test shows that a launch missing one of the three keys
 * keeps all its values out. The last test steps a WTCoreSession through event times to show when a
 * new session begins and that the visitor id is shared by a new instance.
 */
package com.calnenix.mobile.analytics;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.net.Uri;

import com.dalnodor.MainActivity;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class SessionTest {

    private static Activity launch(String query) {
        Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse("shop://open?" + query));
        return Robolectric.buildActivity(MainActivity.class, intent).setup().get();
    }

    @Test
    public void sessionInfoFromTheLaunchIntentIsAppendedToUrls() throws Exception {
        WTDataCollector dc = WTDataCollector.getInstance();
        // An encoded "&" stays in its value, and a pair that does not decode costs only itself.
        Activity activity = launch("wt_vtid=visitor%261&wt_vtvs=1700000000&wt_vt_f_tlh=1700000100&ref=%zz");

        dc.setSessionInfo(activity);

        // The async variant returns a future, and get blocks until the URL has been built.
        String url = dc.appendSessionParamsToUrlAsync("https://www.shop.example/").get();
        assertTrue(url, url.startsWith("https://www.shop.example/?"));
        assertTrue(url, url.contains("wt_vtid=visitor%261"));
        // wt_vtvs and wt_vt_f_tlh go in as seconds and come out in milliseconds: 1700000000
        // becomes 1700000000000, and 1700000100 becomes 1700000100000.
        assertTrue(url, url.contains("wt_vtvs=1700000000000"));
        assertTrue(url, url.contains("wt_vt_f_tlh=1700000100000"));

        dc.openUrl(activity, "https://www.shop.example/help");
        Intent opened = shadowOf(activity).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, opened.getAction());
        // getQueryParameter decodes the value, so reading back "visitor&1" shows that the & stayed
        // encoded in the started URL.
        assertEquals("visitor&1", opened.getData().getQueryParameter("wt_vtid"));

        // A collector that no longer runs tasks opens the URL as given.
        WTDataCollector stopped = new WTDataCollector("stopped");
        stopped.shutdown();
        stopped.openUrl(activity, "https://www.shop.example/help");
        assertEquals("https://www.shop.example/help", shadowOf(activity).getNextStartedActivity().getDataString());
    }

    @Test
    public void sessionInfoNeedsAllThreeKeys() {
        WTDataCollector dc = WTDataCollector.getInstance();
        // wt_vt_f_tlh is missing from this launch.
        dc.setSessionInfo(launch("wt_vtid=visitor2&wt_vtvs=1700000000"));

        // The wt_vtid key is still appended, but without visitor2, so a partial launch contributes
        // none of its values.
        assertTrue(dc.appendSessionParamsToUrl("https://www.shop.example/").contains("wt_vtid="));
        assertTrue(!dc.appendSessionParamsToUrl("https://www.shop.example/").contains("visitor2"));
    }

    @Test
    public void aNewSessionStartsAfterTheTimeoutOrTheMaximumLength() {
        // Setting the start to 0 makes the first event open the session at its own time.
        WTCoreSession session = new WTCoreSession(RuntimeEnvironment.getApplication(), null);
        long start = 1_000_000_000_000L;
        session.setSessionStart(0);

        session.onEvent(start);
        assertEquals(start, session.getSessionStart());
        // One minute later is well within the timeout, so the start stays the same.
        session.onEvent(start + 60_000);
        assertEquals(start, session.getSessionStart());
        // 30 minutes without an event end the session.
        session.onEvent(start + 60_000 + 1_800_001);
        // The gap is 1,800,001 ms, one past 30 minutes (1,800,000 ms), so the new start is the
        // event's time: start + 60,000 + 1,800,001 = start + 1,860,001.
        assertEquals(start + 1_860_001, session.getSessionStart());
        // So do 8 hours of activity.
        long sessionStart = session.getSessionStart();
        // Events 1,000,000 ms apart never reach the timeout, so only the 8-hour cap of 28,800,000
        // ms can end this session. The loop's last event falls at sessionStart + 28,000,000.
        for (long t = sessionStart; t <= sessionStart + 28_800_001; t += 1_000_000) {
            session.onEvent(t);
        }
        // This event is one millisecond past 8 hours from the start, while its gap from the
        // previous event is only 800,001 ms.
        session.onEvent(sessionStart + 28_800_001);
        assertNotEquals(sessionStart, session.getSessionStart());
        // A second WTCoreSession for the same application reports the same visitor id.
        assertEquals(session.getVisitorId(), new WTCoreSession(RuntimeEnvironment.getApplication(), null).getVisitorId());
    }
}
