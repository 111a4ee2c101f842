package com.calnenix.mobile.analytics;

import android.content.Context;

import java.util.HashMap;
import java.util.Map;

/**
 * Gives Optimize the collector's device information.
 */
class WTOptProtectedImportClientInfo {
    /**
     * Static, so the context of the latest instance serves every caller.
     */
    private static Context _context;

    protected WTOptProtectedImportClientInfo(Context context) {
        _context = context;
    }

    /**
     * @return A copy of the client info, or null before an instance has been made.
     */
    protected static Map<String, String> getDeviceInfo() {
        // Copied, so changes by the caller do not reach the collector's client info.
        return _context == null ? null : new HashMap<String, String>(WTCoreClientInfo.getClientInfo(_context));
    }
}
