package com.calnenix.mobile.analytics;

/**
 * Reads a config value as text, or null when the key has none.
 */
class WTTaskGetConfigValue extends WTTask<String> {
    private final WTDataCollector _wtdc;
    private final String _key;

    protected WTTaskGetConfigValue(WTDataCollector wtdc, String key) {
        _wtdc = wtdc;
        _key = key;
    }

    @Override
    protected String runTask() {
        Object value = _wtdc.getConfig().getConfigValue(_key);
        // Non-string values become their String.valueOf text, for example Boolean true gives
        // "true".
        return value == null ? null : String.valueOf(value);
    }
}
