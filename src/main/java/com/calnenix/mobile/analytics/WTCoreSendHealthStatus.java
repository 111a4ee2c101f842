package com.calnenix.mobile.analytics;

import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.BatteryManager;

/**
 * Tells whether the device may send now: a network is up, it is Wi-Fi when only Wi-Fi may be used,
 * and the battery holds at least the minimum charge. The battery is re-read at the battery check
 * interval.
 */
class WTCoreSendHealthStatus {
    private final Context _context;
    private long _batteryCheckedAt = 0;
    private int _batteryPercent = 100;

    protected WTCoreSendHealthStatus(Context context) {
        _context = context;
    }

    /**
     * Checks run in the order network, Wi-Fi, battery, so the battery is read only when the
     * network checks pass. Synchronized because the battery cache is shared.
     */
    protected synchronized boolean isOk() {
        ConnectivityManager connectivity = (ConnectivityManager) _context.getSystemService(Context.CONNECTIVITY_SERVICE);
        NetworkInfo network = connectivity == null ? null : connectivity.getActiveNetworkInfo();
        if (network == null || !network.isConnected()) {
            WTCoreLog.i("No network connection");
            return false;
        }
        if ((Boolean) WTCoreConfigSetting.ONLY_SEND_OVER_WIFI.getParsedValue()
                && network.getType() != ConnectivityManager.TYPE_WIFI) {
            WTCoreLog.i("Not on Wi-Fi, and only Wi-Fi may be used");
            return false;
        }
        if (getBatteryPercent() < (Integer) WTCoreConfigSetting.BATTERY_MIN_CHG_PERCENT.getParsedValue()) {
            WTCoreLog.i("Battery below the minimum charge");
            return false;
        }
        return true;
    }

    private int getBatteryPercent() {
        long now = System.currentTimeMillis();
        // A check time of 0 forces the first read; with the 300000 ms default the battery is
        // re-read at most every 5 minutes.
        if (_batteryCheckedAt == 0 || now - _batteryCheckedAt >= (Integer) WTCoreConfigSetting.BATTERY_CHECK_MILLIS.getParsedValue()) {
            _batteryCheckedAt = now;
            // The battery broadcast is sticky, so registering no receiver returns the last one.
            Intent battery = _context.registerReceiver(null, new IntentFilter(Intent.ACTION_BATTERY_CHANGED));
            int level = battery == null ? -1 : battery.getIntExtra(BatteryManager.EXTRA_LEVEL, -1);
            int scale = battery == null ? -1 : battery.getIntExtra(BatteryManager.EXTRA_SCALE, -1);
            // Without a battery reading the device counts as charged.
            _batteryPercent = (level < 0 || scale <= 0) ? 100 : level * 100 / scale;
        }
        return _batteryPercent;
    }
}
