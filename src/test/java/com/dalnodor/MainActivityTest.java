/*
 * Launches MainActivity under Robolectric and checks the React context held by MainApplication's
 * React Native host. Its current activity must be the launched one, and HBCalnenixModule must be
 * among its native modules. The application's package name is also checked against
 * BuildConfig.APPLICATION_ID.
 */
package com.dalnodor;

import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import com.facebook.react.bridge.ReactContext;
import com.galbevo.HBCalnenixModule;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;

@RunWith(RobolectricTestRunner.class)
public class MainActivityTest {

  @Test
  public void launchBuildsTheReactContextFromTheApplicationsPackages() {
    MainApplication application = (MainApplication) RuntimeEnvironment.getApplication();
    // setup takes the activity through to resumed before the React context is read.
    ActivityController<MainActivity> controller = Robolectric.buildActivity(MainActivity.class).setup();

    ReactContext reactContext = application.getReactNativeHost().getReactContext();
    assertSame(controller.get(), reactContext.getCurrentActivity());
    assertTrue(application.getPackageName().equals(BuildConfig.APPLICATION_ID));
    assertNotNull(reactContext.getNativeModule(HBCalnenixModule.class));
  }
}
