/*
 * Stand-in for React Native's Android library (the bridge cannot run on the JVM): only the members
 * this app calls, plus the host's part that builds the React context from the app's packages.
 */
package com.facebook.react;

import android.app.Application;

import com.facebook.react.bridge.ReactApplicationContext;
import com.facebook.react.uimanager.ViewManager;

import java.util.ArrayList;
import java.util.List;

public abstract class ReactNativeHost {
    private final Application mApplication;
    private ReactApplicationContext mReactContext;
    private final List<ViewManager> mViewManagers = new ArrayList<>();

    protected ReactNativeHost(Application application) {
        mApplication = application;
    }

    protected abstract List<ReactPackage> getPackages();

    /**
     * Builds the React context on first use: every package's native modules and view managers.
     */
    public synchronized ReactApplicationContext getReactContext() {
        // This stub builds the context synchronously on the first call, unlike React Native, which
        // builds it in the background.
        if (mReactContext == null) {
            mReactContext = new ReactApplicationContext(mApplication);
            for (ReactPackage reactPackage : getPackages()) {
                mReactContext.addNativeModules(reactPackage.createNativeModules(mReactContext));
                mViewManagers.addAll(reactPackage.createViewManagers(mReactContext));
            }
        }
        return mReactContext;
    }

    public ViewManager getViewManager(String name) {
        for (ViewManager viewManager : mViewManagers) {
            if (viewManager.getName().equals(name)) {
                return viewManager;
            }
        }
        return null;
    }
}
