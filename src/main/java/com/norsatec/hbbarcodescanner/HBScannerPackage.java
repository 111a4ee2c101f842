/*
 * Registers the scanner with React Native, creating one HBScannerViewModule that serves both as
 * the view manager and as the delegate of the HBScannerModule native module, so commands from
 * JavaScript reach the same view manager that renders the camera view.
 */
package com.norsatec.hbbarcodescanner;

import com.facebook.react.ReactPackage;
import com.facebook.react.bridge.NativeModule;
import com.facebook.react.bridge.ReactApplicationContext;
import com.facebook.react.uimanager.ViewManager;
import com.norsatec.hbbarcodescanner.externalLibs.PermissionsModule;

import java.util.ArrayList;
import java.util.List;

public class HBScannerPackage implements ReactPackage{

    /**
     * One shared instance; the native module and the view manager must both hold this same object.
     */
    private HBScannerViewModule scannerModule = new HBScannerViewModule();


    @Override
    public List<NativeModule> createNativeModules(ReactApplicationContext reactContext) {

        List<NativeModule> modules = new ArrayList<>();
        modules.add(new HBScannerModule(reactContext, scannerModule));
        modules.add(new PermissionsModule(reactContext));

        return modules;
    }

    @Override
    public List<ViewManager> createViewManagers(ReactApplicationContext reactContext) {
        List<ViewManager> viewManagerList = new ArrayList<>();
        viewManagerList.add(scannerModule);
        return viewManagerList;


    }


}
