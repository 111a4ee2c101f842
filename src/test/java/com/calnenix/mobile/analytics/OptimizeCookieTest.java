/*
 * Checks how Optimize cookies travel and persist, building on OptimizeJob's setup, which has
 * already fetched the home location. A fetch of sale shows that wt_visitor rides in the next
 * poll's JSON. After a page view for homeTest, the following poll also carries _wt.control_home.
 * Fresh WTPersistentCookieStore instances from the application context then show that the stored
 * cookies outlive an instance and that removeAll empties the store.
 */
package com.calnenix.mobile.analytics;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.content.Context;

import java.net.URI;
import java.util.List;

import org.json.JSONObject;
import org.junit.Test;
import org.robolectric.RuntimeEnvironment;

public class OptimizeCookieTest extends OptimizeJob {

    @Test
    public void replyCookiesGoWithTheNextPollAndTheControlCookieAfterThePageView() throws Exception {
        // The poll body sent for sale is read back through last(). wt_visitor is already there
        // before any page view, while the control cookie is not.
        fetch("sale");
        JSONObject cookies = last().getJSONObject("cookies");
        assertEquals("visitor-1", cookies.getJSONObject("wt_visitor").getString("value"));
        assertTrue(!cookies.has("_wt.control_home"));

        // The page view comes before the second fetch, so only that second poll can carry the
        // control cookie.
        optimize.triggerPageView(new Object(), "homeTest", "/home");
        fetch("sale");
        assertEquals("control-1", last().getJSONObject("cookies").getJSONObject("_wt.control_home").getString("value"));

        // The stored cookies, which have no comment, outlive a restart.
        Context context = RuntimeEnvironment.getApplication();
        List<WTPersistentCookieStore.SerializableCookie> restored =
                new WTPersistentCookieStore(context).get(URI.create("http://ots.optimize.com"));
        // A brand-new store instance reads what was persisted, and after the two polls it holds
        // two cookies for the optimize host.
        assertEquals(2, restored.size());

        // A URI whose cookies all expired keeps its place in the list after the next restart,
        // and removeAll still clears everything.
        WTPersistentCookieStore store = new WTPersistentCookieStore(context);
        // SerializableCookie is an inner class, so it has to be built through a store instance
        // with store.new.
        WTPersistentCookieStore.SerializableCookie expired = store.new SerializableCookie("old", "1");
        // An expiry of 1 lies in the past.
        expired.setExpire(1);
        store.add(URI.create("http://old.example"), expired);
        // The constructor result is discarded, because only the reload from storage with the
        // expired entry present matters here.
        new WTPersistentCookieStore(context);
        assertTrue(new WTPersistentCookieStore(context).removeAll());
        // After removeAll, get for a host with no cookies yields null rather than an empty list.
        assertNull(new WTPersistentCookieStore(context).get(URI.create("http://ots.optimize.com")));
    }
}
