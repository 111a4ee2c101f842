/*
 * Checks factor lookup and the manager's counters after OptimizeJob has fetched home. Identifiers
 * from the home tests resolve to factors, including a WTOptMultivariateFactor whose button text is
 * keyed by state, while an unknown identifier gives null. Fetching sale answers with one entry,
 * yet saleLayout is not found, and the counters report one project, two tests and six factors.
 */
package com.calnenix.mobile.analytics;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertNull;

import java.net.URL;
import java.util.concurrent.atomic.AtomicReference;

import org.junit.Test;

public class OptimizeFactorTest extends OptimizeJob {

    @Test
    public void storedFactorsAreFoundOnlyWhileTheirTestHasNotExpired() throws Exception {
        assertEquals(2, optimize.optimizeFactorForIdentifier("homeLayout").getRawValue());
        assertEquals("Buy now", ((WTOptMultivariateFactor) optimize.optimizeFactorForIdentifier("buyButton"))
                .buttonText().get("normal"));
        assertNull(optimize.optimizeFactorForIdentifier("noSuchFactor"));

        assertEquals(1, fetch("sale").size());
        assertNull(optimize.optimizeFactorForIdentifier("saleLayout"));
        assertEquals(1, optimize.projectCount());
        assertEquals(2, optimize.testCount());
        assertEquals(6, optimize.factorCount());

        // A stored project comes with each test's factors.
        AtomicReference<WTOptProject> stored = new AtomicReference<>();
        // The store answers through a callback that AtomicReference captures, so the assertion
        // depends on the callback having run before fetchProjectWithDomainIdentifier returns.
        optimize.getStore().fetchProjectWithDomainIdentifier(42, stored::set);
        assertEquals(5, stored.get()._tests.get(0)._factors.size());

        // Images whose paths end in the same name are cached apart.
        assertNotEquals(WTOptImageCache.hashForURL(new URL("https://cdn.shop.example/home/banner.png")),
                WTOptImageCache.hashForURL(new URL("https://cdn.shop.example/sale/banner.png")));
    }
}
