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
public class LocalPushStorageTest {

    @Test
    public void localPushesAreSavedListedWithTheirTriggerTimeAndRemoved() {
        f storage = new f();
        Bundle sale = new Bundle();
        sale.putString("title", "Sale");
        sale.putInt("badge", 3);

        storage.a(7, sale, 1_700_000_000_000L);
        storage.a(8, new Bundle(), 1_700_000_100_000L);

        List<Bundle> pushes = new f().a();
        assertEquals(2, pushes.size());
        Bundle stored = pushes.get(0).containsKey("title") ? pushes.get(0) : pushes.get(1);
        assertEquals("Sale", stored.getString("title"));
        assertEquals(3, stored.getInt("badge"));
        assertEquals(1_700_000_000_000L, stored.getLong("trigger_at"));

        storage.a(7);
        assertEquals(1, storage.a().size());
        assertEquals(1_700_000_100_000L, storage.a().get(0).getLong("trigger_at"));
    }

    @Test
    public void requestIdsCountUpAcrossInstances() {
        assertEquals(0, new f().c());
        assertEquals(1, new f().c());
        assertEquals(2, new f().c());
    }

    @Test
    public void shownNotificationsAreDroppedByNotificationOrByRequest() throws Exception {
        f storage = new f();
        storage.a(1, 10, "tag");
        storage.a(1, 11, null);
        storage.a(2, 12, "tag");

        storage.a(10, "other");
        storage.a(10, "tag");
        assertNull(storage.b(1));
        // Only request 2's notification is left: a new one for request 2 is dropped with it.
        storage.a(2, 13, null);
        storage.b(2);
        storage.a(3, 14, null);
        assertTrue(storageHolds(storage, 14));
        assertTrue(!storageHolds(storage, 12));
    }

    /** Whether the shown notification is still listed, found by dropping it. */
    private static boolean storageHolds(f storage, int notificationId) throws Exception {
        java.lang.reflect.Field list = f.class.getDeclaredField("d");
        list.setAccessible(true);
        String entries = ((com.pushwoosh.internal.preference.PreferenceArrayListValue<?>) list.get(storage)).get().toString();
        return entries.contains("\"notificationId\":" + notificationId);
    }
}
