/*
 * Stand-in for React Native's Android library (the bridge cannot run on the JVM): only the members
 * this app calls, plus the host's part that builds the React context from the app's packages.
 */
package com.facebook.react;

import android.app.Activity;
import android.os.Bundle;
import android.widget.FrameLayout;

import com.facebook.react.bridge.ReactContext;

public abstract class ReactActivity extends Activity {

    protected String getMainComponentName() {
        return null;
    }

    protected ReactContext getReactContext() {
        return ((ReactApplication) getApplication()).getReactNativeHost().getReactContext();
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        getReactContext();
        // An empty FrameLayout is shown, and no JavaScript app is loaded, unlike React Native.
        setContentView(new FrameLayout(this));
    }

    @Override
    protected void onResume() {
        super.onResume();
        getReactContext().onHostResume(this);
    }

    @Override
    protected void onPause() {
        getReactContext().onHostPause();
        super.onPause();
    }

    @Override
    protected void onDestroy() {
        getReactContext().onHostDestroy();
        super.onDestroy();
    }
}
