/*
 * Translates between the scanner's integer codes and their names through two lookup tables owned
 * by one lazily created shared instance. Format codes are single bits, so several can be combined
 * into one mask, while value kinds are numbered 1 to 12; the static getters read the instance's
 * maps, and getBarCodeKey searches the format map from name back to code.
 */
package com.norsatec.hbbarcodescanner;

import java.util.HashMap;
import java.util.Map;

public class BarcodeFormatHelper {


    private static BarcodeFormatHelper self;
    /**
     * Powers of two, one bit per format, so for example EAN_13|EAN_8 = 96 selects both.
     */
    public final static int CODE_128 =1;
    public final static int CODE_39 =2;
    public final static int CODE_93 =4;
    public final static int CODABAR =8;
    public final static int DATA_MATRIX =16;
    public final static int EAN_13 =32;
    public final static int EAN_8 =64;
    public final static int ITF =128;
    public final static int QR_CODE =256;
    public final static int UPC_A =512;
    public final static int UPC_E =1024;
    public final static int PDF417 =2048;

    /**
     * Sequential kind numbers, not bits; they overlap the format values (1, 2, 4 and 8 appear in
     * both), so each table must be queried with the matching kind of code.
     */
    public final static int CONTACT_INFO = 1;
    public final static int EMAIL = 2;
    public final static int ISBN = 3;
    public final static int PHONE = 4;
    public final static int PRODUCT = 5;
    public final static int SMS = 6;
    public final static int TEXT = 7;
    public final static int URL = 8;
    public final static int WIFI = 9;
    public final static int GEO =10;
    public final static int CALENDAR_EVENT =11;
    public final static int DRIVER_LICENSE =12;


    /**
     * The maps are filled here; their field initializers run before this body even though they are
     * declared further down.
     */
    private BarcodeFormatHelper(){

        typeMap.put(CODE_128, "CODE_128");
        typeMap.put(CODE_39, "CODE_39");
        typeMap.put(CODE_93, "CODE_93");
        typeMap.put(CODABAR, "CODABAR");
        typeMap.put(DATA_MATRIX, "DATA_MATRIX");
        typeMap.put(EAN_13, "EAN_13");
        typeMap.put(EAN_8, "EAN_8");
        typeMap.put(ITF, "ITF");
        typeMap.put(QR_CODE, "QR_CODE");
        typeMap.put(UPC_A, "UPC_A");
        typeMap.put(UPC_E, "UPC_E");
        typeMap.put(PDF417, "PDF417");
        kindMap.put(CONTACT_INFO, "CONTACT_INFO");
        kindMap.put(EMAIL, "EMAIL");
        kindMap.put(ISBN, "ISBN");
        kindMap.put(PHONE, "PHONE");
        kindMap.put(PRODUCT, "PRODUCT");
        kindMap.put(SMS, "SMS");
        kindMap.put(TEXT, "TEXT");
        kindMap.put(URL, "URL");
        kindMap.put(WIFI, "WIFI");
        kindMap.put(GEO, "GEO");
        kindMap.put(CALENDAR_EVENT, "CALENDAR_EVENT");
        kindMap.put(DRIVER_LICENSE, "DRIVER_LICENSE");


    }


    public static BarcodeFormatHelper  getInstance(){
        if (self == null){
            self = new BarcodeFormatHelper();
        }
        return self;
    }

    private HashMap<Integer, String> typeMap = new HashMap<Integer, String>();
    private HashMap<Integer, String> kindMap = new HashMap<Integer, String>();

    /**
     * Looks up a value kind, e.g. 5 gives PRODUCT; numbers not in the table give null.
     */
    public static String getBarcodeStyle(int formatNumber){
        return getInstance().kindMap.get(formatNumber);
    }

    public static String  getBarcodeFormat(int formatNumber){
     return getInstance().typeMap.get(formatNumber);
    }

    /**
     * Case-insensitive linear search, e.g. "ean_13" returns 32; no match returns -1, and a null
     * type throws NullPointerException.
     */
    public static  int getBarCodeKey(String type){
        for(Map.Entry<Integer, String> s: getInstance().typeMap.entrySet()){
            if (s.getValue().toLowerCase().equals(type.toLowerCase())){
                return s.getKey();
            }
        }
        return -1;
    }
}
