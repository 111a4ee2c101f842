/*
 * Checks when stored events leave the device: at the send interval, on reaching the auto-send
 * threshold, and in chunks of EVENTS_PER_SEND. It checks that nothing is sent while paused,
 * without a network or while disabled. It also checks what happens to batches that are refused or
 * fail. Before each test a new CollectorStandIn starts, the app's start events are flushed and the
 * server's record is cleared. After each test the settings go back to enabled, 30000 ms, 1000
 * events and 200 per send, and the server stops.
 */
package com.calnenix.mobile.analytics;

import static com.calnenix.mobile.analytics.CollectorStandIn.eventually;
import static com.calnenix.mobile.analytics.CollectorStandIn.idle;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.net.ConnectivityManager;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class EventSendingTest {
    private CollectorStandIn collector;
    private WTDataCollector dc;

    @Before
    public void flushStartEvents() throws Exception {
        collector = new CollectorStandIn("v2");
        dc = WTDataCollector.getInstance();
        // Flushing before clearing keeps the startup activity events out of each test's counts.
        collector.flush();
        collector.server.getEvents().clear();
        collector.server.getEventPaths().clear();
    }

    @After
    public void restoreSettings() {
        dc.setConfigSetting(WTConfigKeys.ENABLED, "true", false);
        dc.setConfigSetting(WTConfigKeys.SEND_INTERVAL_MILLIS, "30000", false);
        dc.setConfigSetting(WTConfigKeys.MAX_PERSISTED_EVENTS, "1000", false);
        dc.setConfigSetting(WTConfigKeys.EVENTS_PER_SEND, "200", false);
        idle();
        collector.server.stop();
    }

    @Test
    public void storedEventsAreSentAtTheSendInterval() throws Exception {
        // A 200 ms interval lets the scheduled send fire well inside await's ten-second window
        // without any transmit call.
        dc.setConfigSetting(WTConfigKeys.SEND_INTERVAL_MILLIS, "200", false);
        dc.onCustomEvent("/interval", "interval", null);

        collector.await("custom");
        eventually(() -> dc.getEventStoreSize() == 0);
    }

    @Test
    public void reachingTheAutoSendThresholdStartsASend() throws Exception {
        // 50% of 4 stored events: the second event starts a send.
        dc.setConfigSetting(WTConfigKeys.MAX_PERSISTED_EVENTS, "4", false);
        dc.onCustomEvent("/first", "first", null);
        idle();
        // The 300 ms sleep gives a send time to happen; an empty server shows that one stored
        // event out of four stays below the threshold.
        Thread.sleep(300);
        assertTrue(collector.server.getEvents().isEmpty());

        dc.onButtonClick("/second", "second", "second", null);
        collector.await("custom", "button");
    }

    @Test
    public void transmitEventsSendsOneChunkAndTransmitAllSendsTheRest() throws Exception {
        // With two per send, three events split into a chunk of two and a remainder of one.
        dc.setConfigSetting(WTConfigKeys.EVENTS_PER_SEND, "2", false);
        for (int i = 0; i < 3; i++) {
            dc.onCustomEvent("/chunk/" + i, "chunk", null);
        }
        idle();
        assertEquals(3, dc.getEventStoreSize());

        // transmitEvents sends a single chunk, so the store drops from 3 to 1 and the server holds
        // 2 events.
        dc.transmitEvents();
        eventually(() -> dc.getEventStoreSize() == 1);
        assertEquals(2, collector.server.getEvents().size());

        // transmitAllEvents sends the remaining event too, which brings the server to 3.
        dc.transmitAllEvents();
        eventually(() -> collector.server.getEvents().size() == 3);
    }

    @Test
    public void pausedTransmissionSendsNothingUntilResumed() throws Exception {
        // While transmission is paused, transmitAllEvents sends no request and the event stays in
        // the store.
        dc.pauseEventTransmission();
        dc.onCustomEvent("/paused", "paused", null);
        dc.transmitAllEvents();
        idle();
        Thread.sleep(300);
        assertTrue(collector.server.getEventPaths().isEmpty());
        assertEquals(1, dc.getEventStoreSize());

        // After resuming, flush sends the held event, so exactly one arrives.
        dc.resumeEventTransmission();
        collector.flush();
        assertEquals(1, collector.server.getEvents().size());
    }

    @Test
    public void refusedBatchesAreDroppedAndFailedOnesKeptForLater() throws Exception {
        // With a 400 reply, flush still empties the store but the server records no event, so the
        // refused batch is dropped.
        collector.server.setEventStatus(400);
        dc.onCustomEvent("/refused", "refused", null);
        collector.flush();
        assertTrue(collector.server.getEvents().isEmpty());

        // A 503 reply leaves the event stored. The two recorded paths are the refused request and
        // this one.
        collector.server.setEventStatus(503);
        dc.onCustomEvent("/kept", "kept", null);
        dc.transmitAllEvents();
        eventually(() -> collector.server.getEventPaths().size() == 2);
        assertEquals(1, dc.getEventStoreSize());

        // A collector that can't be reached keeps the event as well.
        collector.server.stop();
        // The stopped server can't be reached. The new CollectorStandIn points the collector at
        // another port, and its flush delivers the kept event.
        dc.transmitAllEvents();
        CollectorStandIn next = new CollectorStandIn("v2");
        next.flush();
        // The delivered custom event's dcsuri is /kept, so the batch survived both the 503 and the
        // failed connection.
        assertEquals("/kept", next.await("custom").get(0).get("dcsuri"));
        next.server.stop();
    }

    @Test
    public void nothingIsSentWithoutNetworkOrWhileDisabled() throws Exception {
        ConnectivityManager connectivity = (ConnectivityManager) RuntimeEnvironment.getApplication()
                .getSystemService(Context.CONNECTIVITY_SERVICE);
        android.net.NetworkInfo network = connectivity.getActiveNetworkInfo();
        // With no active network, transmitAllEvents sends nothing, so no request path arrives.
        shadowOf(connectivity).setActiveNetworkInfo(null);
        dc.onCustomEvent("/offline", "offline", null);
        dc.transmitAllEvents();
        idle();
        Thread.sleep(300);
        assertTrue(collector.server.getEventPaths().isEmpty());

        // Putting the saved network back lets flush deliver the one offline event.
        shadowOf(connectivity).setActiveNetworkInfo(network);
        collector.flush();
        assertEquals(1, collector.server.getEvents().size());

        // While disabled, the new event isn't stored: the store stays at 0 and the server still
        // holds only the earlier event.
        dc.setConfigSetting(WTConfigKeys.ENABLED, "false", false);
        dc.onCustomEvent("/disabled", "disabled", null);
        dc.transmitAllEvents();
        idle();
        assertEquals(0, dc.getEventStoreSize());
        Thread.sleep(300);
        assertEquals(1, collector.server.getEvents().size());
    }
}
