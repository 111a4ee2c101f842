package com.calnenix.mobile.analytics;

/**
 * Factor whose raw value picks one of several variants. It has nothing to download, so it is ready
 * at once.
 */
public class WTOptSwitchingFactor extends WTOptFactor {

    protected WTOptSwitchingFactor(String value, String identifier) {
        super(value, identifier);
    }

    protected WTOptSwitchingFactor(int value, String identifier, long testIdentifier, long factorIdentifier) {
        super(value, identifier);
        _testIdentifier = testIdentifier;
    }

    @Override
    protected boolean isReady() {
        // Always ready, so it never holds back its test's isReady.
        return true;
    }
}
