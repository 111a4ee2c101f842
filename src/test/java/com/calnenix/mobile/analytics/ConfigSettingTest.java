/*
 * Checks setConfigSetting. It returns whether the value was accepted and applies an accepted value
 * at once. It writes the value to the WTConfig key-value store only when its last argument is
 * true, and a rejected value leaves both the live value and the stored value unchanged.
 */
package com.calnenix.mobile.analytics;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class ConfigSettingTest {

    @Test
    public void setConfigSettingPersistsOnlyAcceptedValuesWhenAsked() {
        WTDataCollector dc = WTDataCollector.getInstance();
        WTCoreKvpStore store = new WTCoreKvpStore("WTConfig", dc.getContext());

        // With the last argument false the live value changes, but the store still has no entry
        // for the key.
        assertTrue(dc.setConfigSetting(WTConfigKeys.EVENTS_PER_SEND, "120", false));
        assertEquals("120", dc.getConfigValue(WTConfigKeys.EVENTS_PER_SEND));
        assertNull(store.get(WTConfigKeys.EVENTS_PER_SEND));

        assertTrue(dc.setConfigSetting(WTConfigKeys.EVENTS_PER_SEND, "130", true));
        assertEquals("130", dc.getConfigValue(WTConfigKeys.EVENTS_PER_SEND));
        assertEquals("130", store.get(WTConfigKeys.EVENTS_PER_SEND));

        // "many" isn't a number and "yes" isn't accepted as a boolean, so both calls return false.
        assertFalse(dc.setConfigSetting(WTConfigKeys.EVENTS_PER_SEND, "many", true));
        assertFalse(dc.setConfigSetting(WTConfigKeys.ONLY_SEND_OVER_WIFI, "yes", true));
        assertEquals("130", dc.getConfigValue(WTConfigKeys.EVENTS_PER_SEND));
        assertEquals("130", store.get(WTConfigKeys.EVENTS_PER_SEND));
        // ONLY_SEND_OVER_WIFI was never stored, so the rejected write leaves no entry.
        assertNull(store.get(WTConfigKeys.ONLY_SEND_OVER_WIFI));

        // A key the SDK doesn't know is kept as given.
        assertTrue(dc.setConfigSetting("app_custom_key", "value", true));
        assertEquals("value", dc.getConfigValue("app_custom_key"));
    }
}
