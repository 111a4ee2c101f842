package com.pushwoosh.location.storage;

import com.pushwoosh.location.a.Geozone;

import java.util.ArrayList;
import java.util.List;

/**
 * The geozones last fetched, in memory; null until some are.
 */
public class LocationDataSource {
    private List<Geozone> geozones;

    public synchronized List<Geozone> getGeozones() {
        // Copies are made in both directions so callers cannot change the cache. A null list
        // passed to setGeozones throws.
        return geozones == null ? null : new ArrayList<>(geozones);
    }

    public synchronized void setGeozones(List<Geozone> geozones) {
        this.geozones = new ArrayList<>(geozones);
    }
}
