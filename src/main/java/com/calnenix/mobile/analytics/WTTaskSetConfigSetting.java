/*
 * Task that writes one configuration key and value through the collector's config and says whether
 * to persist it; the task's result is whatever setConfig returns.
 */
package com.calnenix.mobile.analytics;

class WTTaskSetConfigSetting extends WTTask<Boolean> {
    private final String _key;
    private final String _value;
    private final boolean _persist;
    private final WTDataCollector _wtdc;

    protected WTTaskSetConfigSetting(String key, String value, boolean persist, WTDataCollector wtdc) {
        _key = key;
        _value = value;
        _persist = persist;
        _wtdc = wtdc;
    }

    @Override
    protected Boolean runTask() {
        return _wtdc.getConfig().setConfig(_key, _value, _persist);
    }
}
