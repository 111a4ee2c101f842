/*
 * Turns each newly detected barcode into a JavaScript onBarCodeRead event carrying its raw text
 * and its value kind name, then hands the detector an empty tracker that adds no per-frame
 * handling.
 */
package com.norsatec.hbbarcodescanner;

import android.content.Context;
import android.util.Log;

import com.facebook.react.bridge.Arguments;
import com.facebook.react.bridge.ReactContext;
import com.facebook.react.bridge.WritableMap;
import com.facebook.react.modules.core.DeviceEventManagerModule;
import com.google.android.gms.vision.MultiProcessor;
import com.google.android.gms.vision.Tracker;
import com.google.android.gms.vision.barcode.Barcode;

public class BarcodeTrackerFactory implements MultiProcessor.Factory<Barcode> {

    private Context context;
    private int id;

    public BarcodeTrackerFactory(Context context, int id){
        this.context = context;
        this.id = id;
    }

    @Override
    public Tracker<Barcode> create(Barcode barcode) {

        WritableMap params = Arguments.createMap();
        params.putString("data", barcode.rawValue);
        // The format field holds the kind name looked up from valueFormat (for example PRODUCT),
        // not the symbology; a kind missing from the table yields null.
        params.putString("format", BarcodeFormatHelper.getBarcodeStyle(barcode.valueFormat));

        // Events are sent only when the context is a ReactContext; the id appears only in the log.
        if (context instanceof ReactContext) {
            Log.d("TRACKER", "barcode:"+ barcode.rawValue);
            ReactContext reactContext = (ReactContext)context;
            Log.d("TRACKER", "" + id  + params);
            reactContext
                    .getJSModule(DeviceEventManagerModule.RCTDeviceEventEmitter.class)
                    .emit(DeviceEventListenerNames.ONBARCODEREAD,params);
        }
        // Pauses the detector's calling thread for 200 ms after every new barcode before the
        // tracker is returned.
        try {
            Thread.sleep(200);
        } catch (InterruptedException e) {
            e.printStackTrace();
        }
        return new BarcodeGraphicTracker();
    }

    class BarcodeGraphicTracker extends Tracker<Barcode> {

    }

}
