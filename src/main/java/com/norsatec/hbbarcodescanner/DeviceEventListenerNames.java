/*
 * Event names shared by native emitters and JavaScript listeners; both sides must match them
 * exactly.
 */
package com.norsatec.hbbarcodescanner;

public class DeviceEventListenerNames {
    public final static String ONBARCODEREAD = "onBarCodeRead";
    public final static String CAMERASTATUSCHANGED = "cameraStatusChanged";
    public final static String ONHOSTRESUME = "onHostResume12345";
}
