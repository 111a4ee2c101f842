package com.pushwoosh.location.e;

import android.location.Location;

/**
 * Gives the device's last known location.
 */
public interface e {
    Location d();
}
