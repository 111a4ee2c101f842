/*
 * runTask delegates to main, which reads the config from the shared manager's collector and sets
 * it on that same manager, so the collector's config must already be loaded.
 */
package com.calnenix.mobile.analytics;

/**
 * Gives the Optimize manager the collector's config.
 */
class WTOptTaskLoadConfig extends WTTask<Void> {

    @Override
    protected Void runTask() {
        main();
        return null;
    }

    void main() {
        WTOptimizeManager manager = WTOptimizeManager.sharedManager();
        manager.setConfig(manager.getCollector().getConfig());
    }
}
