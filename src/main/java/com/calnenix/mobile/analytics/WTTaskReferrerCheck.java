package com.calnenix.mobile.analytics;

/**
 * Install referrer check. No referrer is stored by this app, so there is nothing to report.
 */
class WTTaskReferrerCheck extends WTTask<Void> {
    private final WTDataCollector _wtdc;

    protected WTTaskReferrerCheck(WTDataCollector wtdc) {
        _wtdc = wtdc;
    }

    /**
     * Only writes a log line. The task type is Void, so the result is always null.
     */
    @Override
    protected Void runTask() {
        WTCoreLog.d("No install referrer stored for " + _wtdc.getContext().getPackageName());
        return null;
    }
}
