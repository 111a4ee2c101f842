/*
 * Holds a domain's optimize tests. projectWithResponse builds an unsaved project from a JSON
 * response that is either one test object or an array of them. saveToDatabase finds or inserts the
 * project row for the domain and saves every test under that row's identifier.
 * linkTestsWithDatabase reloads the tests from the database and points each one back at this
 * project.
 */
package com.calnenix.mobile.analytics;

import android.text.TextUtils;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONObject;

class WTOptProject {
    protected long _domainId;
    protected long _identifier;
    protected List<WTOptTest> _tests = new ArrayList<>();

    protected WTOptProject(){

    }

    protected WTOptProject(long domainId, long identifier){
        _domainId = domainId;
        _identifier = identifier;
    }

    protected void setDomainId(long id){
        this._domainId = id;
    }

    /**
     * Classifies by the first character only: 1 for '{', 2 for '[', and 0 for empty text or
     * anything else, including leading whitespace.
     */
    private static int getJSONType(String str){
        if (TextUtils.isEmpty(str)) return 0;
        final char[] strArray = str.substring(0, 1).toCharArray();
        final char first = strArray[0];
        if (first == '{') {
            return 1;
        } else if (first == '[') {
            return 2;
        } else {
            return 0;
        }
    }

    /**
     * The bytes are decoded with the platform charset. Tests that testWithDictionary rejects are
     * dropped, and a parse error anywhere in an array discards the whole project. The new project
     * keeps a domain and identifier of 0 until they are set.
     */
    protected static WTOptProject projectWithResponse(byte []response, String version){
        int jsonType = getJSONType(new String(response));
        if(jsonType == 0){
            WTCoreLog.e("projectWithResponse, Failed to parse project json");
            return null;
        }

        List<WTOptTest> tests = new ArrayList<>();
        WTOptProject newProject = new WTOptProject();
        if(jsonType == 1){
            JSONObject tmp;

            try {
                tmp = new JSONObject(new String(response));
            } catch (Exception e) {
                WTCoreLog.e("projectWithResponse, Failed to parse project JSONObject:"+ e.getMessage());
                return null;
            }
            WTOptTest wtTestForProject = WTOptTest.testWithDictionary(tmp, version);
            if(wtTestForProject != null) {
                tests.add(wtTestForProject);
            }
        }
        else if(jsonType == 2){
            JSONArray arr;
            try {
                arr = new JSONArray(new String(response));
                for(int i=0; i<arr.length(); i++){
                    WTOptTest wtTestForProject = WTOptTest.testWithDictionary(arr.getJSONObject(i), version);
                    if(wtTestForProject != null) {
                        tests.add(wtTestForProject);
                    }
                }
            } catch (Exception e) {
                WTCoreLog.e("projectWithResponse, Failed to parse project JSONArray:"+ e.getMessage());
                return null;
            }

        }
        newProject._tests = tests;

        return newProject;
    }

    void linkTestsWithDatabase(WTOptDatabase db) {
        // Replaces the in-memory list with the tests stored under this project's identifier.
        _tests = db.getTestForProjectiIdentifier(_identifier);
        for(WTOptTest test : _tests){
            test._project = this;
        }
    }

    protected void saveToDatabase(WTOptDatabase db){
        WTOptProject wtProject = db.getProjectsForDomainIdentifier(_domainId);
        // With no row for the domain, one is inserted and the identifier is taken as the largest
        // identifier in the table.
        if(wtProject == null) {
            db.insertProject(_domainId);
            _identifier = db.getProjectsMaxIdentifier();
        }
        else {
            _identifier = wtProject._identifier;
        }

        // Each test gets the project identifier before it is saved, so the identifier must be
        // settled first.
        for(WTOptTest test : _tests){
            test._projectIdentifier = _identifier;
            test.saveToDatabase(db);
        }
    }

    /**
     * Column positions in the project table.
     */
    protected enum WTProjectColumn {
        WTProjectColumnIdentifier(0),
        WTProjectColumnDomainId(1);

        private int _value;
        WTProjectColumn(int _value) {
            this._value = _value;
        }
        protected int value(){
            return _value;
        }
    }
}
