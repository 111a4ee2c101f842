package com.pushwoosh.location.d;

import com.pushwoosh.location.a.a;

import java.util.ArrayList;
import java.util.List;

/**
 * The geozones last fetched, in memory; null until some are.
 */
public class c {
    private List<a> geozones;

    public synchronized List<a> a() {
        return geozones == null ? null : new ArrayList<>(geozones);
    }

    public synchronized void a(List<a> geozones) {
        this.geozones = new ArrayList<>(geozones);
    }
}
