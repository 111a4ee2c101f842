/*
 * Checks page views and conversions through the optimize, standIn and fetch members inherited from
 * OptimizeJob. A conversion counts only after a page view of its test and before
 * triggerPageViewEnd. A second view of the same page object returns null, and a view of the
 * expired sale test is ignored.
 */
package com.calnenix.mobile.analytics;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;

import java.util.List;
import java.util.Map;

import org.junit.Test;

public class OptimizeConversionTest extends OptimizeJob {

    @Test
    public void pageViewsAndConversionsReachTheCollector() throws Exception {
        Object page = new Object();
        // Before any page view there is nothing to convert, so null comes back.
        assertNull(optimize.triggerConversionEvent("homeTest", "/checkout", "purchase"));

        assertNotNull(optimize.triggerPageView(page, "homeTest", "/home"));
        assertNull(optimize.triggerPageView(page, "homeTest", "/home"));
        assertNotNull(optimize.triggerConversionEvent("homeTest", "/checkout", "purchase"));
        optimize.triggerPageViewEnd();
        // After triggerPageViewEnd, a conversion for the ended view returns null.
        assertNull(optimize.triggerConversionEvent("homeTest", "/checkout", "again"));
        // The sale test has expired, so a view of its page counts no more.
        fetch("sale");
        assertNull(optimize.triggerPageView(new Object(), "sale", "/sale"));
        standIn.flush();

        List<Map<String, String>> events = standIn.await("conversion");
        // Only the first view and the first conversion are sent, so two events arrive: the page
        // view, then the conversion.
        assertEquals(2, events.size());
        Map<String, String> pageView = events.get(0);
        assertEquals("/home", pageView.get("dcsuri"));
        // The page view carries the test's guid and its project, test and experiment ids.
        assertEquals("test-home", pageView.get("opt.guid"));
        assertEquals("42", pageView.get("opt.project_id"));
        assertEquals("11", pageView.get("opt.test_id"));
        assertEquals("21", pageView.get("opt.experiment_id"));
        assertEquals("purchase", events.get(1).get("opt.conversion_point"));
    }
}
