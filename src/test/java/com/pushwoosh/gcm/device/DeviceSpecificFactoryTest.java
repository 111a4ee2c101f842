/*
 * Checks that DeviceSpecificFactory.createDeviceSpecific returns a DeviceSpecificImpl and builds a
 * new object on each call instead of reusing one.
 */
package com.pushwoosh.gcm.device;

import static org.junit.Assert.assertNotSame;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

public class DeviceSpecificFactoryTest {

    @Test
    public void eachCallMakesANewDeviceSpecificImpl() {
        assertTrue(DeviceSpecificFactory.createDeviceSpecific() instanceof DeviceSpecificImpl);
        assertNotSame(DeviceSpecificFactory.createDeviceSpecific(), DeviceSpecificFactory.createDeviceSpecific());
    }
}
