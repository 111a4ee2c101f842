/*
 * Tests LocalNotificationStorage, which keeps scheduled local pushes as bundles with their trigger
 * time, hands out request ids, and tracks shown notifications per request. Several checks read
 * through a newly built storage object, so stored data and the id counter must be shared between
 * instances rather than held by one object. One test reads a private field by reflection to see
 * which shown notifications are still listed.
 */
package com.pushwoosh.a;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.os.Bundle;

import java.util.List;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class LocalNotificationStorageTest {

    @Test
    public void localPushesAreSavedListedWithTheirTriggerTimeAndRemoved() {
        LocalNotificationStorage storage = new LocalNotificationStorage();
        Bundle sale = new Bundle();
        sale.putString("title", "Sale");
        sale.putInt("badge", 3);

        // The first argument is the request id used as the key, so remove(7) below drops only the
        // first entry.
        storage.add(7, sale, 1_700_000_000_000L);
        storage.add(8, new Bundle(), 1_700_000_100_000L);

        // The list is read through a fresh instance, and its order is not assumed, hence the
        // lookup by the title key.
        List<Bundle> pushes = new LocalNotificationStorage().getAll();
        assertEquals(2, pushes.size());
        Bundle stored = pushes.get(0).containsKey("title") ? pushes.get(0) : pushes.get(1);
        assertEquals("Sale", stored.getString("title"));
        assertEquals(3, stored.getInt("badge"));
        // The trigger time comes back under the trigger_at key, alongside the caller's own extras.
        assertEquals(1_700_000_000_000L, stored.getLong("trigger_at"));

        storage.remove(7);
        assertEquals(1, storage.getAll().size());
        assertEquals(1_700_000_100_000L, storage.getAll().get(0).getLong("trigger_at"));
    }

    @Test
    public void requestIdsCountUpAcrossInstances() {
        // Each new instance continues the previous one's count (0, then 1, then 2), so the counter
        // is not per object.
        assertEquals(0, new LocalNotificationStorage().nextRequestId());
        assertEquals(1, new LocalNotificationStorage().nextRequestId());
        assertEquals(2, new LocalNotificationStorage().nextRequestId());
    }

    @Test
    public void shownNotificationsAreDroppedByNotificationOrByRequest() throws Exception {
        LocalNotificationStorage storage = new LocalNotificationStorage();
        storage.addShown(1, 10, "tag");
        storage.addShown(1, 11, null);
        storage.addShown(2, 12, "tag");

        // removeShown is given both a notification id and a tag, and the first call names a tag
        // that id 10 was not stored with.
        storage.removeShown(10, "other");
        storage.removeShown(10, "tag");
        assertNull(storage.removeShownOfRequest(1));
        // Only request 2's notification is left: a new one for request 2 is dropped with it.
        storage.addShown(2, 13, null);
        storage.removeShownOfRequest(2);
        // After request 2 is dropped, only the newly added notification 14 should still be listed,
        // and 12 should be gone.
        storage.addShown(3, 14, null);
        assertTrue(storageHolds(storage, 14));
        assertTrue(!storageHolds(storage, 12));
    }

    /** Whether the shown notification is still listed, found by dropping it. */
    private static boolean storageHolds(LocalNotificationStorage storage, int notificationId) throws Exception {
        // Reads the private shownNotifications value by reflection and searches its string form
        // for the key and id, so notification 14 is found by the text "notificationId":14.
        java.lang.reflect.Field list = LocalNotificationStorage.class.getDeclaredField("shownNotifications");
        list.setAccessible(true);
        String entries = ((com.pushwoosh.internal.preference.PreferenceArrayListValue<?>) list.get(storage)).get().toString();
        return entries.contains("\"notificationId\":" + notificationId);
    }
}
