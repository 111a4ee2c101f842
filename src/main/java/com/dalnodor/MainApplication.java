/*
 * Application entry point that starts the analytics collector through its superclass, then the
 * optimize manager, the push SDK's platform module, network receiver and location components, and
 * hands React Native a host built with the two native packages. getWTConfig supplies the
 * collector's configuration as a one-entry map under the DCSID key.
 */
package com.dalnodor;

import android.content.IntentFilter;
import android.net.ConnectivityManager;

import com.calnenix.mobile.analytics.WTApplication;
import com.calnenix.mobile.analytics.WTConfigKeys;
import com.calnenix.mobile.analytics.WTOptimizeManager;
import com.facebook.react.ReactApplication;
import com.facebook.react.ReactNativeHost;
import com.facebook.react.ReactPackage;
import com.galbevo.HBCalnenixPackage;
import com.norsatec.hbbarcodescanner.HBScannerPackage;
import com.pushwoosh.NetworkReceiver;
import com.pushwoosh.internal.platform.AndroidPlatformModule;
import com.pushwoosh.location.internal.LocationComponents;

import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class MainApplication extends WTApplication implements ReactApplication {

  /**
   * The host is built once with the application and returned by every getReactNativeHost call.
   */
  private final ReactNativeHost mReactNativeHost = new ReactNativeHost(this) {
    @Override
    protected List<ReactPackage> getPackages() {
      return Arrays.<ReactPackage>asList(
          new HBCalnenixPackage(),
          new HBScannerPackage()
      );
    }
  };

  @Override
  public void onCreate() {
    // super.onCreate runs before the rest, so WTApplication's own setup comes before the optimize
    // manager and the push modules start.
    super.onCreate();
    // Optimize runs beside the collector; WTApplication.onTerminate shuts it down.
    WTOptimizeManager.sharedManager(this);
    // Initialised before the rest of the push SDK, since HwidManager and NotificationPrefsProvider
    // read preferences through AndroidPlatformModule.getPrefsProvider.
    AndroidPlatformModule.init(this);
    // Stored push requests go out again once the device is back online.
    registerReceiver(new NetworkReceiver(), new IntentFilter(ConnectivityManager.CONNECTIVITY_ACTION));
    LocationComponents.init();
  }

  @Override
  public ReactNativeHost getReactNativeHost() {
    return mReactNativeHost;
  }

  /**
   * The analytics collector sends under this app's Calnenix id.
   */
  @Override
  public Map<String, String> getWTConfig() {
    Map<String, String> config = new HashMap<>();
    config.put(WTConfigKeys.DCSID, BuildConfig.CALNENIX_ID);
    return config;
  }
}
