/*
 * Task that resumes the collector's event sender when built with true and pauses it when built
 * with false.
 */
package com.calnenix.mobile.analytics;

class WTCoreTaskToggleTransmission extends WTTask<Void> {
    private final WTDataCollector _wtdc;
    private final boolean _transmit;

    protected WTCoreTaskToggleTransmission(WTDataCollector wtdc, boolean transmit) {
        _wtdc = wtdc;
        _transmit = transmit;
    }

    @Override
    protected Void runTask() {
        if (_transmit) {
            // The sender is created by WTCoreTaskInitialize, so that task must have run before
            // this one.
            _wtdc.getEventSender().resumeSend();
        } else {
            _wtdc.getEventSender().pauseSend();
        }
        return null;
    }
}
