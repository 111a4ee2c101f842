package com.pushwoosh.location.a;

/**
 * A geozone: a named circle around a point, radius in meters.
 */
public class Geozone {
    public final String name;
    public final double latitude;
    public final double longitude;
    /**
     * Radius in meters. The name becomes the geofence request ID and the entered-geofence entry,
     * so zones are told apart only by name.
     */
    public final float radius;

    public Geozone(String name, double latitude, double longitude, float radius) {
        this.name = name;
        this.latitude = latitude;
        this.longitude = longitude;
        this.radius = radius;
    }
}
