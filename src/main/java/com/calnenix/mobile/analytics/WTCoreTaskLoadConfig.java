package com.calnenix.mobile.analytics;

/**
 * Loads the config from resources and the persisted store and hands it to the collector.
 */
class WTCoreTaskLoadConfig extends WTTask<Void> {
    private final WTDataCollector _wtdc;

    protected WTCoreTaskLoadConfig(WTDataCollector wtdc) {
        _wtdc = wtdc;
    }

    @Override
    protected Void runTask() {
        WTConfig config = new WTConfig(_wtdc.getContext());
        config.load();
        // If load throws, this config is never handed to the collector.
        _wtdc.setConfig(config);
        return null;
    }
}
