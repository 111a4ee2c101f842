package com.calnenix.mobile.analytics;

/**
 * Event store migration. This SDK has only its current event store, so there is nothing to move.
 */
class WTCoreTaskMigration extends WTTask<Void> {
    private final WTDataCollector _wtdc;

    protected WTCoreTaskMigration(WTDataCollector wtdc) {
        _wtdc = wtdc;
    }

    @Override
    protected Void runTask() {
        // Only logs the stored event count; nothing is changed.
        WTCoreLog.d("No older event store to migrate; " + _wtdc.getEventStoreSize() + " events stored");
        return null;
    }
}
