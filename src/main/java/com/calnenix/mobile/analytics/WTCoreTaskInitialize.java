package com.calnenix.mobile.analytics;

import android.content.Context;

/**
 * Creates the collector's parts from its loaded config: client info, session, event store, HTTP
 * client, event sender and remote config monitor.
 */
class WTCoreTaskInitialize extends WTTask<Void> {
    private final WTDataCollector _wtdc;

    protected WTCoreTaskInitialize(WTDataCollector wtdc) {
        _wtdc = wtdc;
    }

    @Override
    protected Void runTask() {
        Context context = _wtdc.getContext();
        WTConfig config = _wtdc.getConfig();

        WTCoreClientInfo.initialize(context);
        _wtdc.setSession(new WTCoreSession(context, config));
        _wtdc.setEventStore(new WTCoreEventStore(context, config));
        // One health status is shared by the sender and the monitor, so both use the same cached
        // battery reading.
        WTCoreSendHealthStatus sendHealthStatus = new WTCoreSendHealthStatus(context);
        _wtdc.setHttpClient(new WTCoreHttpClient());
        // The sender reads the config, context and store from the collector, so they are set first.
        _wtdc.setEventSender(new WTCoreEventSender(_wtdc, sendHealthStatus));
        // The monitor does not poll until its metadata is set.
        _wtdc.setRcsMonitor(new WTCoreRcsMonitor(_wtdc, sendHealthStatus));
        return null;
    }
}
