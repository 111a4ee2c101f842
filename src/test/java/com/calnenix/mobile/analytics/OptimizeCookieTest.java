package com.calnenix.mobile.analytics;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import org.json.JSONObject;
import org.junit.Test;

public class OptimizeCookieTest extends OptimizeJob {

    @Test
    public void replyCookiesGoWithTheNextPollAndTheControlCookieAfterThePageView() throws Exception {
        fetch("sale");
        JSONObject cookies = last().getJSONObject("cookies");
        assertEquals("visitor-1", cookies.getJSONObject("wt_visitor").getString("value"));
        assertTrue(!cookies.has("_wt.control_home"));

        optimize.triggerPageView(new Object(), "homeTest", "/home");
        fetch("sale");
        assertEquals("control-1", last().getJSONObject("cookies").getJSONObject("_wt.control_home").getString("value"));
    }
}
