package com.pushwoosh.location;

/**
 * The location part's settings.
 */
public class LocationSettings {
}
