/*
 * Tests LocationNetworkService.loadGeozones against a PushStandIn server, with a LocationProvider
 * fixed at one coordinate pair and a LocationDataSource as the zone cache. Each call adds one
 * answer, and the test reads that answer right after the call, so it relies on the callback
 * running before loadGeozones returns. Index n of answers is therefore the result of the n-th
 * load.
 */
package com.pushwoosh.location.network;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.location.Location;
import android.support.v4.util.Pair;

import com.pushwoosh.PushStandIn;
import com.pushwoosh.exception.PushwooshException;
import com.pushwoosh.function.Result;
import com.pushwoosh.location.a.Geozone;
import com.pushwoosh.location.network.sync.LocationNetworkService;
import com.pushwoosh.location.storage.LocationDataSource;
import com.pushwoosh.location.tracker.LocationProvider;

import java.util.ArrayList;
import java.util.List;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class LocationNetworkServiceTest {

    /** The device stands at Zurich main station. */
    private static final LocationProvider AT_ZURICH = new LocationProvider() {
        @Override
        public Location getLastKnownLocation() {
            Location location = new Location("fused");
            location.setLatitude(47.3782);
            location.setLongitude(8.5402);
            return location;
        }

        @Override
        public void setHighAccuracy(boolean state) {
        }

        @Override
        public void disconnect() {
        }

        @Override
        public boolean isAvailable() {
            return true;
        }
    };

    @Test
    public void geozonesComeFromTheCacheUnlessForcedAndFailuresLeaveIt() throws Exception {
        PushStandIn standIn = new PushStandIn();
        LocationDataSource cache = new LocationDataSource();
        LocationNetworkService service = new LocationNetworkService(cache, AT_ZURICH);
        List<Result<Pair<Location, List<Geozone>>, PushwooshException>> answers = new ArrayList<>();

        // The first unforced load finds nothing cached, so it asks the server once and stores both
        // zones it returns.
        service.loadGeozones(false, answers::add);
        assertEquals(1, standIn.calls("getGeozones").size());
        List<Geozone> zones = answers.get(0).getData().second;
        assertEquals(2, zones.size());
        assertEquals("store-zurich-hb", zones.get(0).name);
        assertEquals(2, cache.getGeozones().size());

        // Unforced again, so the server count stays at 1 and the zones come from the cache.
        service.loadGeozones(false, answers::add);
        assertEquals(1, standIn.calls("getGeozones").size());
        assertEquals("store-zurich-hb", answers.get(1).getData().second.get(0).name);

        // Forcing skips the cache and makes a second server call.
        service.loadGeozones(true, answers::add);
        assertEquals(2, standIn.calls("getGeozones").size());

        // With the server stopped, a forced load fails, yet the two cached zones remain and the
        // earlier forced answer is still a success.
        standIn.server.stop();
        service.loadGeozones(true, answers::add);
        assertFalse(answers.get(3).isSuccess());
        assertEquals(2, cache.getGeozones().size());
        assertTrue(answers.get(2).isSuccess());
    }
}
