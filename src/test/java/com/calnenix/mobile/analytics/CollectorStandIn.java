package com.calnenix.mobile.analytics;

import static org.junit.Assert.fail;

import java.io.File;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.function.BooleanSupplier;

import standin.StandInServer;

/**
 * Starts the collection stand-in on a loopback port and points the running app's collector at it.
 */
public class CollectorStandIn {
    public final StandInServer server;

    public CollectorStandIn(String apiVersion) throws Exception {
        server = new StandInServer(0, new File("stubs/data"));
        server.start();
        WTDataCollector collector = WTDataCollector.getInstance();
        // Passing false keeps these URLs in memory only, leaving the persisted config untouched.
        collector.setConfigSetting(WTConfigKeys.COLLECTION_URL_BASE, server.baseUrl() + apiVersion + "/", false);
        collector.setConfigSetting(WTConfigKeys.RCS_URL_BASE, server.baseUrl() + "rcs/", false);
        // Waits so the new URLs are in effect before any event is queued.
        idle();
    }

    /** Points Optimize at the stand-in under domain 42, with the account GUID given ("" for none). */
    public void pointOptimize(String accountGuid) {
        WTDataCollector collector = WTDataCollector.getInstance();
        collector.setConfigSetting(WTConfigKeys.OPTIMIZE_URL_BASE, server.baseUrl() + "optimize/", false);
        collector.setConfigSetting(WTConfigKeys.OPTIMIZE_DOMAIN_ID, "42", false);
        collector.setConfigSetting(WTConfigKeys.ACCOUNT_GUID, accountGuid, false);
        idle();
    }

    /** Waits until the collector has run every task queued so far. */
    public static void idle() {
        // The value read is unused; only the wait for queued tasks matters.
        WTDataCollector.getInstance().getConfigValue(WTConfigKeys.ENABLED);
    }

    /** Sends every stored event and waits until the store is empty. */
    public void flush() throws InterruptedException {
        WTDataCollector.getInstance().transmitAllEvents();
        idle();
        // transmitAllEvents only starts sending and the store empties later, so it is polled.
        eventually(() -> WTDataCollector.getInstance().getEventStoreSize() == 0);
    }

    /** Waits up to ten seconds for the condition. */
    public static void eventually(BooleanSupplier condition) throws InterruptedException {
        // At most 200 tries × 50 ms = 10 s, plus the time the condition itself takes.
        for (int i = 0; i < 200 && !condition.getAsBoolean(); i++) {
            Thread.sleep(50);
        }
        // Checked once more, so a condition met during the last sleep still passes.
        if (!condition.getAsBoolean()) {
            fail("Condition not met in time");
        }
    }

    /** Waits until the stand-in holds an event of each wt.sys value given, and returns all events. */
    public List<Map<String, String>> await(String... systems) throws InterruptedException {
        // Same 200 × 50 ms = 10 s limit as eventually. Order, duplicates and extra events do not
        // matter.
        for (int i = 0; i < 200; i++) {
            List<String> received = new ArrayList<>();
            for (Map<String, String> event : server.getEvents()) {
                received.add(event.get("wt.sys"));
            }
            boolean all = true;
            for (String system : systems) {
                all &= received.contains(system);
            }
            if (all) {
                return server.getEvents();
            }
            Thread.sleep(50);
        }
        fail("Events " + String.join(",", systems) + " not received: " + server.getEvents());
        // fail always throws; this return only completes the method.
        return null;
    }

    /** The first received event of the given wt.sys value, or null. */
    public Map<String, String> find(String system) {
        // Returns the first match in getEvents order; later events of the same wt.sys are ignored.
        for (Map<String, String> event : server.getEvents()) {
            if (system.equals(event.get("wt.sys"))) {
                return event;
            }
        }
        return null;
    }
}
