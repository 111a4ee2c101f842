package com.pushwoosh.location.storage;

/**
 * The geozone cache; the work is c's.
 */
public class LocationDataSource extends com.pushwoosh.location.d.c {
}
