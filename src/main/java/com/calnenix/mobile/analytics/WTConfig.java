package com.calnenix.mobile.analytics;

import android.content.Context;
import android.content.res.Resources;

import java.net.MalformedURLException;
import java.net.URL;
import java.util.HashMap;
import java.util.Map;
import java.util.Observable;

/**
 * Manages all application configuration.  Will validate config items and fallback to sensible defaults where possible.
 */
class WTConfig extends Observable
{
	/**
	 * Application context.
	 */
	private final Context _context;

	/**
	 * Persisted store of configuration values.
	 */
	private final WTCoreKvpStore _configStore;

	/**
	 * Cached value of the determined DCAPI version.
	 */
	private int _dcApiVersion;

	/**
	 * Cached value of the determined DCAPI URL.
	 */
	private URL _dcCollectionUrl;

	/**
	 * Cached value of the determined RCS URL.
	 */
	private URL _rcsUrl;
	
	/**
	 * Creates a new instance.
	 * @param context Application context instance.
	 */
	protected WTConfig(Context context)
	{
		_context = context;

        _configStore = new WTCoreKvpStore("WTConfig", context);
	}
	
	/**
	 * Read from all resources/persisted state and determine correct values to use.
	 */
	protected void load()
	{
		// The version check also persists the new version, so the upgrade path applies only on the
		// first load after a package update.
		load(_context.getResources(), _configStore, checkAndUpdateVersionChange());
	}
	
	/**
	 * Read from values and determine correct values to use.
	 * @param resources Different resource values to use as config sources.
	 * @param settings Persisted setting values, used over app resources.
	 * @param didPackageVersionChange Notification if the package version value changed.
	 */
	protected void load(Resources resources, WTCoreKvpStore settings, boolean didPackageVersionChange)
	{
		// Iterate through each setting
		for (WTCoreConfigSetting settingEnum : WTCoreConfigSetting.values())
		{
			// Load from various sources
			String resourceValue = getValueFromResources(resources, settingEnum);
			String settingValue = null;

			// If the value is tagged for an upgrade, optionally take this value over others if the package version changed
			if (resourceValue != null && resourceValue.startsWith("upgrade:"))
			{
				resourceValue = resourceValue.substring("upgrade:".length());
				if (didPackageVersionChange && settingEnum.validate(resourceValue))
				{
					settingEnum.setValue(resourceValue);
					continue;
				}
			}

			// Next, if value exists, validate and use
            settingValue = settings.get(settingEnum.getKey());
			if (settingValue != null && settingEnum.validate(settingValue))
			{
				settingEnum.setValue(settingValue);
				continue;
			}
			
			// Try resources
			if (resourceValue != null && settingEnum.validate(resourceValue))
			{
				settingEnum.setValue(resourceValue);
				continue;
			}
			
			// Don't have a value, look for default
			if (settingEnum.isRequired())
			{
				WTCoreLog.e("No value found for required config: " + settingEnum.getKey());
			}
			// Required settings also fall back to the default; a missing required value is only
			// logged.
			settingEnum.setDefault();
		}

		// Reload cache of any important values
		_dcApiVersion = getDcApiVersion();
		_dcCollectionUrl = getCollectionUrl();

        notifyConfigChange(null);
	}

	/**
	 * Attempts to persist the resource key/value pair.  If the key is unrecognized, this method will still persist the value.
	 * @param key Config key.
	 * @param value Config value.
	 * @param persist Optional flag to persist value to disk store.
	 * @return Boolean indicating if the value was accepted.
	 */
	protected boolean setConfig(String key, String value, boolean persist)
	{
		boolean result = true;
		WTCoreConfigSetting setting = WTCoreConfigSetting.getEnum(key);

		// If we know about the configuration option, set using logic in enum, else just store the value
		if (setting != null)
		{
			// Unknown keys skip validation and always count as accepted, so they are persisted
			// when persist is true.
			result = setting.setValue(value);
			if (result)
			{
				if (key.equals(WTCoreConfigSetting.COLLECTION_URL_BASE.getKey()))
				{
					// DCAPI is dependent on these values
					_dcApiVersion = 0;
					_dcCollectionUrl = null;
				}
				else if (key.equals(WTCoreConfigSetting.DCSID.getKey()))
				{
					// RCS and DCAPI URLs are dependent on these values
					_dcCollectionUrl = null;
					_rcsUrl = null;
				}
				else if (key.equals(WTCoreConfigSetting.ACCOUNT_GUID.getKey()))
				{
					// RCS and DCAPI URLs are dependent on these values
					_dcCollectionUrl = null;
					_rcsUrl = null;
				}
				else if (key.equals(WTCoreConfigSetting.RCS_URL_BASE.getKey()))
				{
					// The RCS URL is built from this value
					_rcsUrl = null;
				}
				else if (key.equals(WTCoreConfigSetting.DEBUG.getKey()))
				{
					// DCAPI is dependent on this value
					_dcCollectionUrl = null;
				}
				
		        notifyConfigChange(setting);
			}
		}
		
		// Rejected values are never written to the store, so a reload cannot resurrect them.
		if (persist && result)
		{
			_configStore.set(key, value);
		}
		return result;
	}
	
	/**
	 * Gets the value for the given setting from the application resources.
	 * @param resources Application resources.
	 * @param settingEnum Setting to look for.
	 * @return String value of setting.
	 */
	private String getValueFromResources(Resources resources, WTCoreConfigSetting settingEnum)
	{
		String key = _context.getPackageName() + ":string/" + settingEnum.getKey();
		// Zero means no such string resource exists, and the result is then null.
		int id = resources.getIdentifier(key, null, null);
		String result = null;
		if (id != 0)
		{
			result = resources.getString(id);
		}
		return result;
	}
	
	/**
	 * Checks this package's version against what was last used and persists new value if they differ.  
	 * This is used to determine if an upgrade occured such that any default (register time) values
	 * can be over written.
	 * @return Boolean if version has changed or not.
	 */
	private boolean checkAndUpdateVersionChange()
	{
		String currentVersion = WTCorePackageUtils.getPackageVersion(_context);
		// A first run with no stored version counts as a change, so "upgrade:" values are applied
		// on a fresh install as well.
		if (!_configStore.contains("previous_package_version") || !_configStore.get("previous_package_version").equals(currentVersion))
		{
			_configStore.set("previous_package_version", currentVersion);
			return true;
		}
		return false;
	}
	
	/**
	 * Notifies observers that the config has been changed.
	 * @param param Changed setting passed to observers (can be null).
	 */
	private void notifyConfigChange(WTCoreConfigSetting param)
	{
        setChanged();
        // Observable delivers only after setChanged. A null argument tells observers that the
        // whole config changed.
        notifyObservers(param);
        clearChanged();
	}

	/**
	 * Gets the version of the DC API from the configured collection URL.
	 * @return Determined version.
	 */
	protected int getDcApiVersion()
	{
		if (_dcApiVersion == 0)
		{
			try
			{
				// Parse URL to determine version
				URL parsedUrl = new URL((String)WTCoreConfigSetting.COLLECTION_URL_BASE.getParsedValue());
				// The version comes from the first path segment minus its first character; for
				// example the path "/v1/dcs" gives segment "v1" and version 1. Any parse failure
				// leaves 0, which is retried on the next call.
				String versionPlusStuff = parsedUrl.getPath().split("/")[1];
				_dcApiVersion = Integer.valueOf(versionPlusStuff.substring(1));
			}
			catch (Exception e)
			{
				WTCoreLog.e("Error parsing URL collection version", e);
			}
		}
		return _dcApiVersion;
	}
	
	/**
	 * Gets the full URL to send events to.
	 * @return The resolved URL from current configuration of collection URL and DCSID.
	 */
	protected URL getCollectionUrl()
	{
		if (_dcCollectionUrl == null)
		{
			try
			{
				int dcApiVersion = getDcApiVersion();
				// Version 1 appends "/event.svc" after the transmission ID and version 2 does not.
				// Any other version leaves the URL null, and it is rebuilt on the next call.
				switch (dcApiVersion)
				{
				case 1:
					String urlStringV1 = (String)WTCoreConfigSetting.COLLECTION_URL_BASE.getParsedValue();
					urlStringV1 += getTransmissionID();
					urlStringV1 += "/event.svc";
					if ((Boolean)WTCoreConfigSetting.DEBUG.getParsedValue())
					{
						urlStringV1 += "?dcsverbose=true";
					}
					_dcCollectionUrl = new URL(urlStringV1);
					break;
					
				case 2:
					String urlStringV2 = (String)WTCoreConfigSetting.COLLECTION_URL_BASE.getParsedValue();
					urlStringV2 += getTransmissionID();
					if ((Boolean)WTCoreConfigSetting.DEBUG.getParsedValue())
					{
						urlStringV2 += "?dcsverbose=true";
					}
					_dcCollectionUrl = new URL(urlStringV2);
					break;
					
				default:
					WTCoreLog.e("Unsupported DCAPI version: " + dcApiVersion);
					break;
				}
			}
			catch (Exception e)
			{
				WTCoreLog.e("Error parsing collection URL", e);
			}
		}
		return _dcCollectionUrl;
	}

	/**
	 * Gets the RCS URL to use with the configured transmission ID.
	 * @param query Path resolved against the RCS base URL.
	 * @param buildId Query string appended after the path.
	 * @return RCS URL.
	 */
	protected URL getRcsUrl(String query, String buildId)
	{
		if (_rcsUrl == null)
		{
			try
			{
				_rcsUrl = new URL(WTCoreConfigSetting.RCS_URL_BASE.getParsedValue() + getTransmissionID() + "/");
			}
			catch (Exception e)
			{
				WTCoreLog.e("Error parsing collection URL", e);
				return null;
			}
		}
		
		try
		{
			// Because the base ends in "/", the query is resolved under the transmission ID
			// segment. A null buildId produces the literal text "null".
			return new URL(_rcsUrl, query + "?" + buildId);
		}
		catch (MalformedURLException e)
		{
			WTCoreLog.e("Error building RCS URL", e);
		}
		
		return null;
	}
	
	/**
	 * Gets the parsed/default value of the given config setting by key.
	 * @param key Key of the config value.
	 * @return Parsed value.
	 */
	protected Object getConfigValue(String key)
	{
		WTCoreConfigSetting setting = WTCoreConfigSetting.getEnum(key);
		
		if (setting != null)
		{
			return setting.getParsedValue();
		}
		// Not a known config value, fall back to checking persisted store
		if (_configStore.contains(key))
		{
			return _configStore.get(key);
		}
		return null;
	}

	/**
	 * Gets all the known config values.
	 * @return Config values in a map.
	 */
	protected Map<String, Object> getAll()
	{
		Map<String, Object> result = new HashMap<String, Object>();
		for (WTCoreConfigSetting enumVal : WTCoreConfigSetting.values())
		{
			result.put(enumVal.getKey(), enumVal.getParsedValue());
		}
		return result;
	}

	/**
	 * Gets Optimize config value by key.
	 * @param key Key of config property.
	 * @return Value of Optimize configuration.
	 */
	protected Object getOptimizeValueForKey(String key)
	{
		// An unknown key throws a NullPointerException here.
		return WTCoreConfigSetting.getEnum(key).getValue();
	}
	
	/**
	 * Gets the transmission ID to use based on configured account GUID and DCSID.  DCSID is used if configured.
	 * @return ID.
	 */
	private String getTransmissionID()
	{
		// An empty DCSID falls back to the account GUID. When both are empty only an error is
		// logged and null or "" is returned, so the URLs built from it come out malformed or with
		// the text "null".
		String result = (String)WTCoreConfigSetting.DCSID.getParsedValue();
		if (result == null || result.length() == 0)
		{
			result = (String)WTCoreConfigSetting.ACCOUNT_GUID.getParsedValue();
		}
		if (result == null || result.length() == 0)
		{
			WTCoreLog.e("You must have either a DCSID or Account GUID configured");
		}
		
		return result;
	}
}
