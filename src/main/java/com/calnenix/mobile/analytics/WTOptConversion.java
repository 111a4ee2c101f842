package com.calnenix.mobile.analytics;

/**
 * A conversion or page view of an Optimize test, sent to the collector as an event.
 */
class WTOptConversion {

    protected enum WTConversionType {
        WTConversionTypeNormal, WTConversionTypePageView
    }

    /**
     * No constructor sets these fields; the code that builds a conversion fills them directly.
     */
    protected WTOptTest _test;
    protected WTOptProject _project;
    protected String _projectLocation;
    protected String _conversionPoint;
    protected String _testAlias;
    protected WTConversionType _conversionType;
}
