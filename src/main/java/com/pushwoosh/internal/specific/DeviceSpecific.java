package com.pushwoosh.internal.specific;

/**
 * What is particular to the device's push provider.
 */
public interface DeviceSpecific {
}
