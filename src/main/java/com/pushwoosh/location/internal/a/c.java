package com.pushwoosh.location.internal.a;

import android.content.Context;
import android.location.LocationManager;

public class c {
    private final LocationManager a;

    public c(Context context) {
        a = (LocationManager) context.getSystemService(Context.LOCATION_SERVICE);
    }

    // Whether the GPS or the network location provider is enabled
    public boolean a() {
        boolean gps_enabled = false;
        boolean network_enabled = false;

        // Each provider is queried in its own try block so a failure on one (for example a missing
        // provider) does not hide the other's state.
        try {
            gps_enabled = a.isProviderEnabled(LocationManager.GPS_PROVIDER);
        } catch (Exception ignored) {
        }

        try {
            network_enabled = a.isProviderEnabled(LocationManager.NETWORK_PROVIDER);
        } catch (Exception ignored) {
        }

        // False when both lookups failed, so an exception reads as "disabled".
        return gps_enabled || network_enabled;
    }
}
