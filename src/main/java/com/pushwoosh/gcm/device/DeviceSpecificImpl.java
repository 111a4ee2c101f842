package com.pushwoosh.gcm.device;

import com.pushwoosh.internal.specific.DeviceSpecific;

/**
 * The device specifics of a device that gets its pushes through Google's service.
 */
public class DeviceSpecificImpl implements DeviceSpecific {
}
