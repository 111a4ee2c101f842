package com.pushwoosh.gcm.device;

import com.pushwoosh.internal.specific.DeviceSpecific;

/**
 * Factory, which creates DeviceSpecific instances.
 */

public final class DeviceSpecificFactory {

    /**
     * Create object.
     *
     * @return DeviceSpecific instance
     */

    public static DeviceSpecific createDeviceSpecific() {
        // Returns a new DeviceSpecificImpl on every call; nothing is cached.
        return new DeviceSpecificImpl();
    }
}
