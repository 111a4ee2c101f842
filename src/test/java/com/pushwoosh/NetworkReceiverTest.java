/*
 * Checks that a request which could not be sent while the push server was down stays in the
 * request store after a connectivity broadcast, and is sent once when the server answers again.
 */
package com.pushwoosh;

import static com.pushwoosh.PushStandIn.eventually;
import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.net.ConnectivityManager;
import android.os.Looper;

import com.pushwoosh.inapp.InAppManager;
import com.pushwoosh.localpush.RequestStoreProvider;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class NetworkReceiverTest {

    /**
     * Sends the system connectivity-change broadcast and drains the Robolectric main looper, so
     * any receiver registered for that action runs before the method returns.
     */
    private static void connectivityChanged() {
        RuntimeEnvironment.getApplication().sendBroadcast(new Intent(ConnectivityManager.CONNECTIVITY_ACTION));
        shadowOf(Looper.getMainLooper()).idle();
    }

    @Test
    public void storedRequestsAreSentAgainWhenTheNetworkComesBack() throws Exception {
        PushStandIn standIn = new PushStandIn();
        // With the server stopped, the setUserId call below fails, and its request is left in the
        // store.
        standIn.server.stop();
        new InAppManager().setUserId("offline-user");
        eventually(() -> RequestStoreProvider.getRequestStore().getAll().size() == 1);

        // Still unreachable: the request stays stored.
        connectivityChanged();
        // The pause gives a retry time to run before the count is checked.
        Thread.sleep(300);
        assertEquals(1, RequestStoreProvider.getRequestStore().getAll().size());

        // A new PushStandIn starts a fresh server and points the base URL at it, so the calls
        // recorded by back come only from this phase.
        PushStandIn back = new PushStandIn();
        connectivityChanged();
        eventually(() -> RequestStoreProvider.getRequestStore().getAll().isEmpty());
        // Waiting after the store empties gives a duplicate send time to reach the server before
        // the count is checked.
        Thread.sleep(300);
        // Sent again once, by the receiver that the app registers.
        assertEquals(1, back.calls("setUserId").size());
        assertEquals("offline-user", back.calls("setUserId").get(0).getString("userId"));
        back.server.stop();
    }
}
