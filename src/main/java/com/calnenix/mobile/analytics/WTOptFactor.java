/*
 * Base type for optimize factors. It holds an identifier, a raw value and the test it belongs to,
 * tells Observable subscribers about changes, and writes itself to the optimize database.
 */
package com.calnenix.mobile.analytics;

import java.util.Observable;

import org.json.JSONObject;

abstract class WTOptFactor extends Observable {
    /**
     * Subclasses report whether the factor's content can be used yet.
     */
    abstract protected boolean isReady();

    /**
     * Column positions in the factor table, read through value().
     */
    protected enum WTFactorColumn {
        WTFactorColumnIdentifier(0),
        WTFactorColumnFactorType(1),
        WTFactorColumnRawValue(2),
        WTFactorColumnTestIdentifier(3),
        WTFactorColumnFactorIdentifier(4);

        private int _value;
        WTFactorColumn(int _value) {
            this._value = _value;
        }

        public int value(){
            return _value;
        }
    }

    protected String _identifier;
    protected Object _rawValue;
    protected WTOptTest _test;
    protected long _testIdentifier;


    protected void notifyConfigChange(Object data) {
        // notifyObservers sends nothing unless the changed flag is set first, and clearChanged
        // resets the flag after delivery.
        setChanged();
        notifyObservers(data);
        clearChanged();
    }

    protected WTOptFactor(Object rawValue, String identifier) {
        _identifier = identifier;
        _rawValue = rawValue;
    }

    protected WTOptFactor() {
        _identifier = null;
        _rawValue = null;
    }

    public Object getRawValue() {
        // Once the owning test has expired, the factor yields null. A factor without a test always
        // returns its value.
        if(_test != null && _test.isExpired()) {
            return null;
        }
        else {
            return _rawValue;
        }
    }

    protected void saveToDatabase(WTOptDatabase database) {
        if(_rawValue == null) {
            WTCoreLog.e("Failed to save empty raw value to database");
        }
        else if(_identifier == null) {
            WTCoreLog.e("Failed to save factor to database, factors must have an identifier");
        }
        else {
            // JSONObject, Integer and String values are stored as the bytes of their string form
            // in the platform charset; any other type passes null bytes. The class's simple name
            // is saved as the factor type.
            byte []raw = null;
            if(_rawValue instanceof JSONObject) {
                raw = _rawValue.toString().getBytes();
            }
            else if(_rawValue instanceof Integer){
                raw = String.valueOf((Integer)_rawValue).getBytes();
            }
            else if(_rawValue instanceof String){
                raw = ((String)_rawValue).getBytes();
            }
            database.saveFactorsToDB(this.getClass().getSimpleName(), raw, _testIdentifier, _identifier);
        }
    }

}
