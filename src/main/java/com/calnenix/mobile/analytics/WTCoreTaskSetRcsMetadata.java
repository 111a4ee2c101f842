/*
 * Task that hands a component detail and resource URL to the collector's remote config monitor,
 * which stores them and starts polling at once.
 */
package com.calnenix.mobile.analytics;

class WTCoreTaskSetRcsMetadata extends WTTask<Void> {
    private final String _componentDetail;
    private final String _resourceUrl;
    private final WTDataCollector _wtdc;

    protected WTCoreTaskSetRcsMetadata(String componentDetail, String resourceUrl, WTDataCollector wtdc) {
        _componentDetail = componentDetail;
        _resourceUrl = resourceUrl;
        _wtdc = wtdc;
    }

    @Override
    protected Void runTask() {
        // Each setMetadata call cancels any earlier poll schedule, so repeating this task restarts
        // polling rather than adding a second poll.
        _wtdc.getRcsMonitor().setMetadata(_componentDetail, _resourceUrl);
        return null;
    }
}
