package com.calnenix.mobile.analytics;

/**
 * Reports the results of debug tasks and the data of HTTP posts through the debug log.
 */
class WTDebugHook {

    protected enum WTDebugEventType {
        HTTP_POST, APPEND_SESSION_INFO, SET_SESSION_INFO
    }

    private static final WTDebugHook INSTANCE = new WTDebugHook();

    protected static WTDebugHook getInstance() {
        return INSTANCE;
    }

    protected void debugEvent(WTDebugEventType type, Object data) {
        // Byte arrays log only their length, so posted bodies are not written to the log; null
        // logs as "null".
        String text = data instanceof byte[] ? ((byte[]) data).length + " bytes" : String.valueOf(data);
        WTCoreLog.d("Debug event " + type + ": " + text);
    }
}
