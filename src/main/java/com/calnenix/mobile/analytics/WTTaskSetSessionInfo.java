package com.calnenix.mobile.analytics;

import java.util.Map;

/**
 * Specialized WTTask that is for syncing session information between a web
 * view and the native application.
 */
class WTTaskSetSessionInfo extends WTTask<Void> {
    private final WTDataCollector _wtdc;
    private final Map<String,String> _sessionInfo;

    /**
     * Constructor for session information syncing
     * 
     * @param wtdc Calnenix collector with data to be used for session syncing
     * @param sessionInfo Map containing session info to be loaded into the current session
     */
    protected WTTaskSetSessionInfo(WTDataCollector wtdc, Map<String,String> sessionInfo) {
        _wtdc = wtdc;
        _sessionInfo = sessionInfo;
    }

    /**
     * This will update the session state within the current appliation to use
     * the session state provided by the hosting web page.
     *
     * @return void
     * @throws NumberFormatException If unable to parse a valid number out of the
     *   string that was provided.
     */
    @Override
    protected Void runTask() throws Exception {

        WTCoreSession session = _wtdc.getSession();
        String wtVisitorId = _sessionInfo.get("wt_vtid".trim());
        String wtLastEvent = _sessionInfo.get("wt_vt_f_tlh");
        String wtSessionStart = _sessionInfo.get("wt_vtvs");

        // Long.valueOf throws for a missing or non-numeric value, and execute catches it. All
        // parsing happens before any setter runs, so the session is left unchanged then.
        long lastEvent = Long.valueOf(wtLastEvent);
        long sessionStart = Long.valueOf(wtSessionStart);
        // last event and session start come in as seconds, but we use millis, so check for that time
        if (lastEvent < 1000000000000L) {
            // Values under 10^12 are taken as seconds: 1,400,000,000 becomes 1,400,000,000,000. A
            // negative value stays negative and fails the check below.
            lastEvent = lastEvent * 1000;
        }
        if (sessionStart < 1000000000000L) {
            sessionStart = sessionStart * 1000;
        }

        // A missing visitor id throws here rather than failing the check. An empty id or a
        // negative time leaves the session untouched.
        boolean validSessionInfo = (wtVisitorId.length() > 0) && (lastEvent >= 0) && (sessionStart >= 0);

        if (validSessionInfo) {
            session.setLastEvent(lastEvent);
            session.setVisitorId(wtVisitorId);
            session.setSessionStart(sessionStart);
        }

        return null;
    }

    /**
     * Overrides task type to return that this task is a set session info debug
     * event.
     *
     * @return {@code WTDebugEventType.SET_SESSION_INFO}
     */
    @Override
    protected WTDebugHook.WTDebugEventType getTaskType() {
        return WTDebugHook.WTDebugEventType.SET_SESSION_INFO;
    }
}
