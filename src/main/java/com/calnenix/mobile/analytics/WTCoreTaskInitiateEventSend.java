/*
 * Task that asks the collector's event sender to start a send, passing along the sendAll flag
 * given at construction.
 */
package com.calnenix.mobile.analytics;

class WTCoreTaskInitiateEventSend extends WTTask<Void> {
    private final WTDataCollector _wtdc;
    private final boolean _sendAll;

    protected WTCoreTaskInitiateEventSend(WTDataCollector wtdc, boolean sendAll) {
        _wtdc = wtdc;
        _sendAll = sendAll;
    }

    @Override
    protected Void runTask() {
        // The sender is created by WTCoreTaskInitialize, so this task relies on that task having
        // run first.
        _wtdc.getEventSender().startSend(_sendAll);
        return null;
    }
}
