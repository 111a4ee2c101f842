package com.calnenix.mobile.analytics;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;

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
        assertEquals(5, optimize.factorCount());
    }
}
