/*
 * Gathers device, network, locale and app details into one static map keyed by "wt." codes, and
 * builds a client user-agent string. initialize fills the map once and sets the user agent;
 * getClientInfo builds the fixed entries on its first call and refreshes the connection type,
 * network country, orientation and device id entries on every call. Most value getters catch their
 * own exceptions and report "unknown" for empty or failed lookups. Configuration settings can
 * supply the app name and version ahead of the package data and decide whether the device id is
 * included. Callers receive the shared map itself, so later calls change what they hold.
 */
package com.calnenix.mobile.analytics;

import android.content.Context;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Build;
import android.provider.Settings;
import android.telephony.TelephonyManager;
import android.util.DisplayMetrics;
import android.view.Surface;
import android.view.WindowManager;

import java.util.HashMap;
import java.util.Locale;
import java.util.Map;

class WTCoreClientInfo {

    /**
     * Created and filled only inside the synchronized getClientInfo; volatile so other threads see
     * the assigned reference.
     */
    private volatile static Map<String, String> _deviceInfo;
    /**
     * Stays "unknown" until initialize runs with a non-null context.
     */
    private static String _userAgent = "unknown";

    /**
     * With a null context the map is not filled and the user agent keeps its previous value, which
     * is still logged.
     */
    protected static void initialize(Context context) {
        if (context != null) {
            // populate _deviceInfo
            getClientInfo(context);

            // For example "CalnenixClientLibrary/3.2.9+(App_Android);" followed by the http.agent
            // property. If that property is unset, the text "null" is appended.
            _userAgent = "CalnenixClientLibrary/" + getSdkVersionName() +
                    "+(App_Android);" + System.getProperty("http.agent");
        }

        WTCoreLog.d("UserAgentString: " + _userAgent);
    }

    /**
     * Retrieves a map of client-related information. Static device details are collected only once;
     * connection type, country code, orientation and the unique id are refreshed on every call.
     */
    protected static synchronized Map<String, String> getClientInfo(Context context) {
        // Fixed entries use the context of the first call; later calls with other contexts do not
        // change them.
        if (_deviceInfo == null) {
            _deviceInfo = new HashMap<String, String>();
            _deviceInfo.put("wt.co", "yes");
            _deviceInfo.put("wt.dm", getDeviceModel());
            _deviceInfo.put("wt.os", getOsVersion());
            _deviceInfo.put("wt.av", getApplicationVersion(context));
            _deviceInfo.put("wt.a_nm", getApplicationName(context));
            _deviceInfo.put("wt.a_dc", getSimOperatorName(context));
            _deviceInfo.put("wt.ul", getLocaleLanguage());
            _deviceInfo.put("wt.uc", getLocaleCountry());
            _deviceInfo.put("wt.sr", getScreenResolution(context));
            _deviceInfo.put("wt.sdk_v", getSdkVersionName());
        }

        // Refreshed on each call because the active network and its country can change while the
        // app runs.
        _deviceInfo.put("wt.ct", getConnectionType(context));
        _deviceInfo.put("wt.g_co", getCountryCode(context));

        // Rotation can change between calls, so orientation is read each time.
        _deviceInfo.put("wt.i_ornt", getOrientation(context));

        // Turning the setting off removes an id added by an earlier call, so it is not kept in the
        // map.
        if ((Boolean) WTCoreConfigSetting.SEND_UNIQUE_ID_ENABLED.getParsedValue()) {
            _deviceInfo.put("wt.d_id", getUniqueId(context));
        } else if (_deviceInfo.containsKey("wt.d_id")) {
            _deviceInfo.remove("wt.d_id");
        }

        return _deviceInfo;
    }

    /**
     * Returns the model of the device.
     */
    private static String getDeviceModel() {
        String model = null;
        try {
            model = Build.MODEL;
            if (!WTCoreUtils.isEmpty(model)) {
                String manufacturer = Build.MANUFACTURER;
                // The case-sensitive prefix test avoids repeating the maker: MODEL "Pixel 5" with
                // MANUFACTURER "Google" becomes "GOOGLE Pixel 5", while "Google Pixel" stays
                // unchanged.
                if (manufacturer != null && !model.startsWith(manufacturer)) {
                    model = manufacturer.toUpperCase() + " " + model;
                }
            }
        } catch (Exception ex) {
            WTCoreLog.e("Exception fetching device model. ", ex);
        }

        // Covers both a thrown exception and an empty MODEL.
        if (WTCoreUtils.isEmpty(model)) {
            model = "unknown";
        }

        return model;
    }

    /**
     * Device operating system version, such as "2.3.3"
     */
    private static String getOsVersion() {
        String ver = null;
        try {
            ver = Build.VERSION.RELEASE;
        } catch (Exception ex) {
            WTCoreLog.e("Exception fetching OS version. ", ex);
        }

        if (WTCoreUtils.isEmpty(ver)) {
            ver = "unknown";
        }

        return ver;
    }

    /**
     * Returns the SIM's operator name
     *
     * @return The carrier name
     */
    private static String getSimOperatorName(Context context) {
        String value = null;
        try {
            TelephonyManager telManager = (TelephonyManager) context.getSystemService(Context.TELEPHONY_SERVICE);

            // The inner catch lets a failed SIM lookup still fall through to the network operator;
            // the outer catch handles failures getting the service or reading the network name.
            try {
                value = telManager.getSimOperatorName();
            } catch (Exception ignored) {
            }

            // Fall back to the network operator when no SIM operator name is available
            if (WTCoreUtils.isEmpty(value)) {
                value = telManager.getNetworkOperatorName();
            }
        } catch (Exception ex) {
            WTCoreLog.e("Exception getting SIM operator", ex);
        }

        if (WTCoreUtils.isEmpty(value)) {
            value = "unknown";
        }

        return value;
    }

    /**
     * The application name.
     *
     * @return The application name;
     */
    protected static String getApplicationName(Context context) {
        // A configured APP_NAME wins; otherwise the label resource is tried, then the
        // PackageManager label.
        String appName = (String) WTCoreConfigSetting.APP_NAME.getParsedValue();

        if (WTCoreUtils.isEmpty(appName)) {
            try {
                // When the label is not a resource id, getString fails and the PackageManager
                // label is used instead.
                appName = context.getString(context.getApplicationInfo().labelRes);
            } catch (Exception ex) {
                WTCoreLog.e("Error determining application id from label resource");
            }

            if (WTCoreUtils.isEmpty(appName)) {
                try {
                    appName = context.getPackageManager().getApplicationLabel(
                            context.getApplicationInfo()).toString();
                } catch (Exception ex) {
                    WTCoreLog.e("Error determining application id from application info label");
                }
            }
        }

        if (WTCoreUtils.isEmpty(appName)) {
            appName = "unknown";
        }

        return appName;
    }

    /**
     * Returns the full display name of the current default locale's language given the current default locale. For example, if the default locale is
     * English, this method returns "English"; if locale is the German (Austria), this method returns "Deutsch".
     */
    private static String getLocaleLanguage() {
        String lang = null;
        try {
            Locale loc = Locale.getDefault();
            lang = loc.getDisplayLanguage();
        } catch (Exception ex) {
            WTCoreLog.e("Error determining user locale language", ex);
        }

        if (WTCoreUtils.isEmpty(lang)) {
            lang = "unknown";
        }

        return lang;
    }

    /**
     * Returns the full country name of the current default locale given the current default locale. For example, if the default locale is the United
     * States, this method returns "United States"; if the default locale is Austria, this method returns "Österreich".
     */
    private static String getLocaleCountry() {
        String country = null;
        try {
            Locale loc = Locale.getDefault();
            country = loc.getDisplayCountry();
        } catch (Exception ex) {
            WTCoreLog.e("Error determining user locale country", ex);
        }

        if (WTCoreUtils.isEmpty(country)) {
            country = "unknown";
        }

        return country;
    }

    /**
     * Retrieve the screen resolution.
     */
    private static String getScreenResolution(Context context) {
        String screenResolution = null;
        try {
            WindowManager wm = (WindowManager) context.getSystemService(Context.WINDOW_SERVICE);
            DisplayMetrics metrics = new DisplayMetrics();
            wm.getDefaultDisplay().getMetrics(metrics);

            // Both sides must be positive; a 1080 by 1920 display gives "1080x1920".
            if (metrics.widthPixels > 0 && metrics.heightPixels > 0) {
                screenResolution = metrics.widthPixels + "x" + metrics.heightPixels;
            }
        } catch (Exception e) {
            WTCoreLog.e("Error determining screen resolution", e);
        }

        if (WTCoreUtils.isEmpty(screenResolution)) {
            screenResolution = "unknown";
        }

        return screenResolution;
    }

    /**
     * Retrieves the connection type (WiFi or 2G/3G/4G)
     *
     * @return "WiFi" or "2G", "3G", "4G", "unknown"
     */
    private static String getConnectionType(Context context) {
        // Stays "unknown" for network types other than WiFi and mobile, for mobile subtypes not
        // listed below, and when there is no active network: getActiveNetworkInfo then returns
        // null and the exception from using it is caught.
        String connectionType = "unknown";
        try {
            ConnectivityManager connectivityManager = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
            NetworkInfo networkInfo = connectivityManager.getActiveNetworkInfo();

            int type = networkInfo.getType();
            if (type == ConnectivityManager.TYPE_WIFI) {
                connectionType = "WiFi";
            } else if (type == ConnectivityManager.TYPE_MOBILE) {
                int subType = networkInfo.getSubtype();
                // Groups radio technologies into generations; any subtype not listed leaves the
                // default in place.
                switch (subType) {
                    case TelephonyManager.NETWORK_TYPE_EDGE:    // 2
                    case TelephonyManager.NETWORK_TYPE_GPRS:    // 1
                    case TelephonyManager.NETWORK_TYPE_CDMA:    // 4
                    case TelephonyManager.NETWORK_TYPE_1xRTT:   // 7
                    case TelephonyManager.NETWORK_TYPE_IDEN:    // 11
                        connectionType = "2G";
                        break;
                    case TelephonyManager.NETWORK_TYPE_EVDO_0:  // 5
                    case TelephonyManager.NETWORK_TYPE_EVDO_A:  // 6
                    case TelephonyManager.NETWORK_TYPE_HSDPA:   // 8
                    case TelephonyManager.NETWORK_TYPE_HSPA:    // 10
                    case TelephonyManager.NETWORK_TYPE_HSUPA:   // 9
                    case TelephonyManager.NETWORK_TYPE_UMTS:    // 3
                    case TelephonyManager.NETWORK_TYPE_EVDO_B:  // 12
                    case TelephonyManager.NETWORK_TYPE_EHRPD:   // 14
                    case TelephonyManager.NETWORK_TYPE_HSPAP:   // 15
                        connectionType = "3G";
                        break;
                    case TelephonyManager.NETWORK_TYPE_LTE:     // 13
                        connectionType = "4G";
                        break;
                }
            }
        } catch (Exception e) {
            WTCoreLog.e("Error determining connection type", e);
        }

        return connectionType;
    }

    /**
     * Retrieves the user's country code.
     */
    private static String getCountryCode(Context context) {
        String iso = null;
        try {
            TelephonyManager telephonyManager = (TelephonyManager) context.getSystemService(Context.TELEPHONY_SERVICE);
            // ISO code of the registered network's country, such as "us"; empty when not
            // registered, which becomes "unknown".
            iso = telephonyManager.getNetworkCountryIso();
        } catch (Exception ex) {
            WTCoreLog.e("Error determining country code", ex);
        }

        if (WTCoreUtils.isEmpty(iso)) {
            iso = "unknown";
        }

        return iso;
    }

    /**
     * Returns the HTTP user-agent string.
     */
    protected static String getUserAgent() {
        return _userAgent;
    }

    /**
     * The Android_ID as a unique identifier for this device.
     */
    private static String getUniqueId(Context context) {
        // No "unknown" fallback or exception handling here, unlike the other lookups.
        return Settings.Secure.getString(context.getContentResolver(), Settings.Secure.ANDROID_ID);
    }

    /**
     * Retrieves the application version from a manifest or configuration setting.
     */
    protected static String getApplicationVersion(Context context) {
        // A configured APP_VERSION takes priority over the version read from the package.
        String version = (String) WTCoreConfigSetting.APP_VERSION.getParsedValue();

        if (WTCoreUtils.isEmpty(version)) {
            try {
                version = WTCorePackageUtils.getPackageVersion(context);
            } catch (Exception ex) {
                WTCoreLog.e("Error determining application version from label resource");
            }
        }

        if (WTCoreUtils.isEmpty(version)) {
            version = "unknown";
        }

        return version;
    }

    /**
     * Based only on display rotation from the natural orientation: ROTATION_0 and ROTATION_180
     * give "portrait" whatever the screen's proportions.
     */
    protected static String getOrientation(Context context){
        WindowManager wm = (WindowManager) context.getSystemService(Context.WINDOW_SERVICE);

        switch(wm.getDefaultDisplay().getRotation()){
            case Surface.ROTATION_0:
            case Surface.ROTATION_180:
                return "portrait";
            case Surface.ROTATION_90:
            case Surface.ROTATION_270:
                return "landscape";
            default:
                break;
        }

        return "unknown";
    }

    /**
     * The version of the Calnenix Client Library SDK
     */
    protected static String getSdkVersionName() {
        // The same value goes into the user agent and the "wt.sdk_v" entry.
        return "3.2.9";
    }

}
