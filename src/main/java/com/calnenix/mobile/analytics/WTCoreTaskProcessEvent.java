package com.calnenix.mobile.analytics;

/**
 * Stores one event: moves the session on and adds the client info and session values, which the
 * event's own keys override.
 */
class WTCoreTaskProcessEvent extends WTTask<Void> {
    private final WTCoreKeyValuePairs _event;
    private final WTDataCollector _wtdc;
    private final boolean _isAutoTrack;

    protected WTCoreTaskProcessEvent(WTCoreKeyValuePairs event, WTDataCollector wtdc) {
        this(event, wtdc, false);
    }

    protected WTCoreTaskProcessEvent(WTCoreKeyValuePairs event, WTDataCollector wtdc, boolean isAutoTrack) {
        _event = event;
        _wtdc = wtdc;
        _isAutoTrack = isAutoTrack;
    }

    @Override
    protected Void runTask() {
        // Automatic activity events are dropped while activity automatics are off.
        if (_isAutoTrack && !(Boolean) WTCoreConfigSetting.ACTIVITY_AUTOMATICS_ENABLED.getParsedValue()) {
            return null;
        }
        WTCoreSession session = _wtdc.getSession();
        // The session moves on first, so the event carries the session it falls in, and its last
        // event time equals this event's time.
        session.onEvent(System.currentTimeMillis());

        WTCoreKeyValuePairs event = new WTCoreKeyValuePairs();
        event.putAll(WTCoreClientInfo.getClientInfo(_wtdc.getContext()));
        event.put("wt.vtid", session.getVisitorId());
        event.put("wt.vtvs", String.valueOf(session.getSessionStart()));
        event.put("wt.vt_f_tlh", String.valueOf(session.getLastEvent()));
        // The event's own keys go in last, so they replace any client info or session value of the
        // same name.
        event.putAll(_event);

        _wtdc.getEventStore().insertEvent(event);
        return null;
    }

    @Override
    protected boolean canBeDisabled() {
        return true;
    }
}
