package com.calnenix.mobile.analytics;

import android.content.Context;

import java.util.UUID;

/**
 * The visitor and its current session. The visitor id, the session start and the last event time
 * (epoch millis) are persisted, so they are kept across starts.
 */
class WTCoreSession {
    private static final String KEY_VISITOR_ID = "visitor_id";
    private static final String KEY_SESSION_START = "session_start";
    private static final String KEY_LAST_EVENT = "last_event";

    private final WTCoreKvpStore _store;
    private String _visitorId;
    private long _sessionStart;
    private long _lastEvent;

    protected WTCoreSession(Context context, WTConfig config) {
        _store = new WTCoreKvpStore("WTSession", context);
        _visitorId = _store.get(KEY_VISITOR_ID);
        // A visitor id is made once and persisted, so it stays the same until setVisitorId
        // replaces it.
        if (_visitorId == null) {
            setVisitorId(UUID.randomUUID().toString());
        }
        // Missing values read as 0, which onEvent takes as no session. Stored text that is not a
        // number makes parseLong throw.
        _sessionStart = Long.parseLong(_store.getOrElse(KEY_SESSION_START, "0"));
        _lastEvent = Long.parseLong(_store.getOrElse(KEY_LAST_EVENT, "0"));
    }

    /**
     * Moves the session on for an event at the given time: a new session starts when there is none
     * yet, after the session timeout since the last event, or once the maximum session length is
     * reached.
     */
    protected synchronized void onEvent(long timeMillis) {
        long timeout = (Integer) WTCoreConfigSetting.SESSION_TIMEOUT_MILLIS.getParsedValue();
        long maxLength = (Integer) WTCoreConfigSetting.MAX_SESSION_MILLIS.getParsedValue();
        // With the defaults, an event 31 minutes after the last one, or more than 8 hours after
        // the session start, begins a new session.
        if (_sessionStart == 0 || timeMillis - _lastEvent > timeout || timeMillis - _sessionStart > maxLength) {
            setSessionStart(timeMillis);
        }
        // The last event time is moved only after the check, because the check measures the gap to
        // the previous event.
        setLastEvent(timeMillis);
    }

    protected synchronized String getVisitorId() {
        return _visitorId;
    }

    protected synchronized void setVisitorId(String visitorId) {
        _visitorId = visitorId;
        _store.set(KEY_VISITOR_ID, visitorId);
    }

    protected synchronized long getSessionStart() {
        return _sessionStart;
    }

    protected synchronized void setSessionStart(long sessionStart) {
        _sessionStart = sessionStart;
        _store.set(KEY_SESSION_START, String.valueOf(sessionStart));
    }

    protected synchronized long getLastEvent() {
        return _lastEvent;
    }

    protected synchronized void setLastEvent(long lastEvent) {
        _lastEvent = lastEvent;
        _store.set(KEY_LAST_EVENT, String.valueOf(lastEvent));
    }
}
