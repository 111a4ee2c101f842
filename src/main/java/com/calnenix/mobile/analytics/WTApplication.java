package com.calnenix.mobile.analytics;

import android.app.Application;

import java.util.Map;

/**
 * Derive application from this class to ensure context is available for the Data Collector.
 */
public class WTApplication extends Application
{
	@Override
    public void onCreate()
	{
        // The application is registered with the collector before config is applied, and config
        // before the start event, so the start event uses the overridden settings.
        super.onCreate();
        WTDataCollector.setApplication(this);
        processStartingConfig();
        WTDataCollector.getInstance().onApplicationStart(WTCoreClientInfo.getApplicationName(this), null);
    }

	@Override
    public void onTerminate()
	{
		// Optimize notifications are shut down before the terminate event is sent and before the
		// superclass call.
		WTOptimizeManager.sharedManager().shutdownNotification();
        WTDataCollector.getInstance().onApplicationTerminate(WTCoreClientInfo.getApplicationName(this), null);
        super.onTerminate();
	}

    /**
     * Overwrites any values set on the DC config through resource values
     */
    private void processStartingConfig()
    {
    	Map<String, String> appConfig = getWTConfig();
    	if (appConfig != null)
    	{
            // Each entry goes through setConfigSetting, so keys it rejects are handled there, not
            // here.
            for (String key : appConfig.keySet())
            {
                WTDataCollector.getInstance().setConfigSetting(key, appConfig.get(key));
            }
    	}
    }

	/**
	 * Override to use custom config options during configuration.
	 * @return A map of configuration values used during initialization.
	 */
    public Map<String, String> getWTConfig()
    {
    	// Null means no overrides; subclasses return a map to replace resource values at startup.
    	return null;
    }
}
