/*
 * Checks how the collector's configuration is put together and typed. The first test checks the
 * running collector's values from resources, upgrade values and the app's overrides. The second
 * checks how WTConfig.load chooses between persisted and resource values. The third checks how
 * WTCoreConfigSetting parses and validates single settings. The second and third tests change
 * shared state and write it back at the end.
 */
package com.calnenix.mobile.analytics;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.content.Context;

import com.dalnodor.BuildConfig;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class AnalyticsConfigTest {

    @Test
    public void configComesFromResourcesUpgradeValuesAndTheAppsOverrides() throws Exception {
        WTDataCollector dc = WTDataCollector.getInstance();

        assertEquals("Shop", dc.getConfigValue(WTConfigKeys.APP_NAME));
        // "upgrade:30000" applies on the first start of a package version.
        assertEquals("30000", dc.getConfigValue(WTConfigKeys.SEND_INTERVAL_MILLIS));
        // DCSID is read through getConfigValueAsync, whose future's get() waits for the value.
        assertEquals(BuildConfig.CALNENIX_ID, dc.getConfigValueAsync(WTConfigKeys.DCSID).get());
        assertEquals("200", dc.getConfigValue(WTConfigKeys.EVENTS_PER_SEND));
    }

    @Test
    public void persistedValuesWinOverResourcesUnlessAnUpgradeValueMeetsANewVersion() {
        // The collector keeps the context of the app that started it.
        Context context = WTDataCollector.getInstance().getContext();
        WTCoreKvpStore store = new WTCoreKvpStore("WTConfig", context);
        store.set(WTConfigKeys.APP_NAME, "Stored");
        store.set(WTConfigKeys.SEND_INTERVAL_MILLIS, "45000");
        WTConfig config = new WTConfig(context);

        // With the last argument false, the stored values Stored and 45000 win over the resource
        // values.
        config.load(context.getResources(), store, false);
        assertEquals("Stored", config.getConfigValue(WTConfigKeys.APP_NAME));
        // WTConfig returns the interval as a number, while the collector's getConfigValue above
        // returns the string "30000".
        assertEquals(45000, config.getConfigValue(WTConfigKeys.SEND_INTERVAL_MILLIS));

        // With the last argument true, the upgrade value 30000 replaces the stored interval.
        // APP_NAME has no upgrade value, so it stays Stored.
        config.load(context.getResources(), store, true);
        assertEquals("Stored", config.getConfigValue(WTConfigKeys.APP_NAME));
        assertEquals(30000, config.getConfigValue(WTConfigKeys.SEND_INTERVAL_MILLIS));
        // Both stored keys are overwritten before the test ends, so the values written above don't
        // carry into other tests.
        store.set(WTConfigKeys.APP_NAME, "");
        store.set(WTConfigKeys.SEND_INTERVAL_MILLIS, "");
    }

    @Test
    public void settingsParseToTheirTypes() {
        assertTrue(WTCoreConfigSetting.AUTO_SEND_THRESHOLD_PERCENT.setValue("25"));
        // The percentage is parsed to a fraction, so 25 becomes 0.25.
        assertEquals(0.25, (Double) WTCoreConfigSetting.AUTO_SEND_THRESHOLD_PERCENT.getParsedValue(), 1e-9);
        // 150 fails validation, as do a negative interval and a string that isn't a URL.
        assertFalse(WTCoreConfigSetting.AUTO_SEND_THRESHOLD_PERCENT.validate("150"));
        assertFalse(WTCoreConfigSetting.SEND_INTERVAL_MILLIS.validate("-1"));
        assertFalse(WTCoreConfigSetting.COLLECTION_URL_BASE.validate("not a url"));
        assertTrue(WTCoreConfigSetting.EXTRA_PARAMS.setValue("wt.cg=shop&region=ch"));
        // EXTRA_PARAMS parses a query-style string into a map, so wt.cg=shop&region=ch gives
        // region mapped to ch.
        assertEquals("ch", ((java.util.Map<?, ?>) WTCoreConfigSetting.EXTRA_PARAMS.getParsedValue()).get("region"));
        // A name that matches no setting gives null.
        assertNull(WTCoreConfigSetting.getEnum("wt_unknown"));
        // The enum constants are shared by every test in the run, so both changed settings are
        // reset to their defaults.
        WTCoreConfigSetting.AUTO_SEND_THRESHOLD_PERCENT.setDefault();
        WTCoreConfigSetting.EXTRA_PARAMS.setDefault();
    }
}
