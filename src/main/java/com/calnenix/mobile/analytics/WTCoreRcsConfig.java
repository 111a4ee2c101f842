/*
 * Parses a JSON response into a version string and a map of config settings. Parse errors are
 * logged, not thrown: the version may stay null, and any settings read before the error are kept.
 */
package com.calnenix.mobile.analytics;

import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;

import org.json.JSONObject;

class WTCoreRcsConfig {
    private String _version = null;
    private final Map<String, String> _configSettings = new HashMap<String, String>();

    protected WTCoreRcsConfig(String rcsResponse) {
        try {
            JSONObject rcsConfig = new JSONObject(rcsResponse);
            // getString and getJSONObject throw if the key is missing, which ends parsing in the
            // catch.
            _version = rcsConfig.getString("version");
            JSONObject config = rcsConfig.getJSONObject("config");

            Iterator<String> keys = config.keys();
            while (keys.hasNext()) {
                String key = keys.next();
                _configSettings.put(key, config.getString(key));
            }

        } catch (Exception e) {
            WTCoreLog.e("Error parsing RCS response", e);
        }
    }

    protected String getVersion() {
        return _version;
    }

    protected Map<String, String> getConfigSettings() {
        // Returns the internal map itself, so any change a caller makes also changes this object.
        return _configSettings;
    }
}
