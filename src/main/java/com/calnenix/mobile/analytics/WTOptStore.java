/*
 * Keeps the optimize data on the device: it wraps the shared test database and a persistent cookie
 * store, and answers lookups for factors, tests and projects. Each lookup links the objects it
 * returns to their related tests, projects or factors, using the same database. Server replies are
 * stored by storeProjectWithData. Their cookies go through saveCookies, which holds control
 * cookies in an in-memory map keyed by project location. Those cookies reach the persistent store
 * only when saveControlCookieForTestAlias is called with that same key. flushOptimizeTestCache
 * empties the database and that map, but not the persistent cookies.
 */
package com.calnenix.mobile.analytics;

import android.content.Context;

import java.io.IOException;
import java.io.InputStream;
import java.net.HttpCookie;
import java.net.URI;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * This class represents the interface shared between the SDK and CalneNix Optimize.
 * 
 */
class WTOptStore 
{
    private static final URI _ourURI = URI.create("http://ots.optimize.com"); 
    private Context _context = null;
    private WTPersistentCookieStore _persistentCookieStore = null;

    private WTOptDatabase _wtdb;
    
    // Map of control cookies where the key is the test location and the value is the control cookie for that location
    private HashMap<String, WTPersistentCookieStore.SerializableCookie> _temporaryControlCookieStorage;
    
    protected WTOptStore(Context context)
    {
        _context = context;
        _persistentCookieStore = new WTPersistentCookieStore(_context);
        // The database class gets its context here, before its shared instance is fetched on the
        // next line.
        WTOptDatabase.setDBContext(context);
        _wtdb = WTOptDatabase.getInstance();
        
        _temporaryControlCookieStorage = new HashMap<String, WTPersistentCookieStore.SerializableCookie>();
    }
    
    protected static interface Completion
    {
        public void completion(WTOptProject project);
    }
    
    protected WTOptDatabase getwtdb() {
    	return _wtdb;
    }
    
    protected long projectCount()
    {
        return _wtdb.projectCount();
    }
    
    protected long testCount()
    {
    	return _wtdb.testCount();
    }
    
    protected long factorCount()
    {
    	return _wtdb.factorCount();
    }
    
    // Static Test Methods
    protected WTOptFactor jsonOptimizeFactorForIdentifier(String factorId) {
    	byte[] data = null;
    	try {
        	// Raw resource names are lowercase, so "imageOptimization" is looked up as the raw
        	// resource "imageoptimization". A result of 0 means no such resource, and the method
        	// returns null without reading anything.
        	int jsonFileID = _context.getResources().getIdentifier(factorId.toLowerCase(), "raw", _context.getPackageName());
        	if (jsonFileID == 0) {
        		return null;
        	}
        	
        	InputStream is =_context.getResources().openRawResource(jsonFileID);
        	// The buffer is sized from available() and filled by a single read.
        	data = new byte[is.available()];
        	is.read(data);
        	is.close();
    		
    	} catch (IOException e) {
    		WTCoreLog.e("WTOptFactor IOException: " + e.getMessage());
    	}

        // data stays null when the read threw, and has length 0 for an empty resource; in both
        // cases nothing is saved to the database.
        if (data == null || data.length == 0) 
        {
    		return null;
    	}
    	
        // The factor is saved against the highest test identifier currently in the database.
        long testIdentifier = getwtdb().getTestsMaxIdentifier();

        // The names are compared ignoring case. Both switching names build a switching factor, and
        // any other name is parsed as a multivariate JSON factor.
        if (factorId.equalsIgnoreCase("imageOptimization")) {
        	getwtdb().saveFactorsToDB(WTOptImageFactor.class.getSimpleName(), data, testIdentifier, factorId);
        	return new WTOptImageFactor(new String(data), factorId);
        } else if (factorId.equalsIgnoreCase("switchingOptimization")) {
        	getwtdb().saveFactorsToDB(WTOptSwitchingFactor.class.getSimpleName(), data, testIdentifier, factorId);
        	return new WTOptSwitchingFactor(new String(data), factorId);
        } else if (factorId.equalsIgnoreCase("switchingOptimizationB")) { 
            getwtdb().saveFactorsToDB(WTOptSwitchingFactor.class.getSimpleName(), data, testIdentifier, factorId);
            return new WTOptSwitchingFactor(new String(data), factorId);
        } else {
        	try {
            	// The raw data is saved before it is parsed, so a JSONException still leaves the
            	// row in the database while the method returns null.
            	getwtdb().saveFactorsToDB(WTOptMultivariateFactor.class.getSimpleName(), data, getwtdb().getTestsMaxIdentifier(), factorId);
            	JSONObject json = new JSONObject(new String(data));
            	return new WTOptMultivariateFactor(json, factorId);
        	} catch (JSONException e) {
        		WTCoreLog.e("WTOptFactor JSONException: " + e.getMessage());
        	}

        	return null;
        }    	
    }

    /**
     * Returns null when the factor is not stored, or when its test is expired or not ready. A
     * factor whose test cannot be found is returned with a null _test.
     */
    protected WTOptFactor optimizeFactorForIdentifier(String factorIdentifier)
    {
        // Check if the Factor has been stored in the database.
        WTOptFactor factor = _wtdb.getFactorForFactorIdentifier(factorIdentifier);
        if (factor != null) {
        	factor._test = optimizeTestForIdentifier(factor._testIdentifier);
        	// A factor without a test is returned as is
            if (factor._test != null)
            {
            	factor._test.linkFactorsWithDatabase(_wtdb);
            		
                if (factor._test.isExpired() || factor._test.isReady() == false)
                {
                    return null;    // Test is not ready or expired.
                }
            }
        }

        return factor;
    }

    // Static Test Methods
    protected WTOptTest optimizeTestForIdentifier(long testIdentifier)
    {
        WTOptTest test = _wtdb.getTestForIdentifier(testIdentifier);
        return test;
    }

    // Static Test Methods
    protected WTOptTest optimizeTestForAlias(String testAlias)
    {
        WTOptTest test = _wtdb.getTestForAlias(testAlias);
        if(test != null)
        {
            test._project = optimizeProjectForIdentifier(test._projectIdentifier);
        }
        return test;
    }

    // Static Project Methods
    protected WTOptProject optimizeProjectForIdentifier(long projectIdentifier)
    {
    	WTOptProject project = _wtdb.getProjectForIdentifier(projectIdentifier);
        return project;
    }

    /**
     * When projectWithResponse gives null, nothing is saved. Otherwise the domain id is set first
     * so it is part of what is saved.
     */
    protected WTOptProject storeProjectWithData(byte[] data, long domainId, String projectLocation) {
        WTOptProject project =  WTOptProject.projectWithResponse(data, projectLocation);
        if (project == null) {
            return null;
        }
    	project.setDomainId(domainId);
    	
    	// Save the project to the database.
    	project.saveToDatabase(_wtdb);
        return project;
    }
    
    /**
     * Loads the domain's project, then links its tests and each test's factors, so the caller gets
     * the full tree.
     */
    protected WTOptProject projectWithDomainIdentifier(int domainIdentifier) {
        WTOptProject project = _wtdb.getProjectsForDomainIdentifier(domainIdentifier);
        if (project == null) {
            return null;
        }
        project.linkTestsWithDatabase(_wtdb);
        for(WTOptTest test : project._tests) {
        	test.linkFactorsWithDatabase(_wtdb);
        }
        return project;
    }

    /**
     * Calls the completion synchronously on the caller's thread, passing either the project or
     * null.
     */
    protected void fetchProjectWithDomainIdentifier(int domainIdentifier, Completion completion)
    {
        WTOptProject project = projectWithDomainIdentifier(domainIdentifier);
        if(project != null) {
            completion.completion(project);
        }
        else {
            completion.completion(null);
        }
    }
    

    
    // Cookie methods
    protected HashMap temporaryControlCookieStorage()
    {
        // Recreates the map if it is null, so callers always get a usable map.
        if(_temporaryControlCookieStorage == null)
        {
            _temporaryControlCookieStorage = new HashMap<String, WTPersistentCookieStore.SerializableCookie>();
        }
        return _temporaryControlCookieStorage;
    }

    /**
     * Each test gets its project from the database. That project's _tests is then replaced by the
     * whole list for this location, so tests from one location share their siblings.
     */
    protected List cachedTestsForLocation(String testLocation)
    {
        List<WTOptTest> tests = _wtdb.getTestList(testLocation);

        for(WTOptTest test : tests)
        {
            test._project = optimizeProjectForIdentifier(test._projectIdentifier);
            if(test._project != null) {
                test._project._tests = tests;
            }
            test.linkFactorsWithDatabase(_wtdb);
        }

        return tests;
    }
    
    /**
     * Each key of cookies is a cookie name, and each value is an object with "timeout", "type" and
     * "value". A type other than "persisted" makes a session cookie. A location "home" gives the
     * path "/home". A JSONException stops the loop, and cookies stored before it stay stored.
     */
    protected void saveCookies(JSONObject cookies, String projectLocation)
    {
        if(cookies != null)
        {
            try
            {
                Iterator<String> iterator = cookies.keys();
                while (iterator.hasNext())
                {
                    String cookieName = iterator.next();

                    JSONObject cookieData = cookies.getJSONObject(cookieName);

                    long timeout = cookieData.getLong("timeout");
                    String type = cookieData.getString("type");
                    boolean isSession = !type.equals("persisted");
                    // Put an expiry date in cookie
                    HttpCookie httpCookie = new HttpCookie(cookieName, (String)cookieData.get("value"));

                	WTPersistentCookieStore.SerializableCookie sc = _persistentCookieStore.new SerializableCookie(httpCookie);
                    sc.setDomain("ots.optimize.com");
                    sc.setDiscard(isSession);
                    sc.setPath("/" + projectLocation);

                    sc.setExpire(timeout);
                    
                    // A control cookie replaces any earlier one held for the same location.
                    if(cookieName.startsWith("_wt.control", 0))
                    {
                        // Store control cookies for persistence later.
                        _temporaryControlCookieStorage.put(projectLocation, sc);
                    } 
                    else
                    {
                        _persistentCookieStore.add(_ourURI, sc);
                    }
                }
                
            }
            catch(JSONException e)
            {
            	WTCoreLog.e("saveCookies JSONException: " + e.getMessage());
            }
        }
    }
    
    /**
     * Reverses the typing of saveCookies. Each stored cookie becomes name -> {value, type}, with
     * type "session" when it is set to discard, and the result is sent as the poll payload's
     * cookies.
     */
    protected Map<String, Object> activeCookieDictionary()
    {
        Map<String, Object> activeCookies = new HashMap<String, Object>();

        List<WTPersistentCookieStore.SerializableCookie> cookies = _persistentCookieStore.get(_ourURI);

        if (cookies != null && cookies.size() > 0)
        {
            for (WTPersistentCookieStore.SerializableCookie cookie : cookies)
            {
                String cookieType = cookie.getDiscard() ? "session" : "persisted";

                Map<String, String> mapCookie = new HashMap<String, String>();
                mapCookie.put("value", cookie.getValue());
                mapCookie.put("type", cookieType);

                activeCookies.put(cookie.getName(), mapCookie);
            }
        }

        return activeCookies;
    }

    /**
     * Moves at most one held control cookie into the persistent store, removing it from the map so
     * it is not added twice.
     */
    protected void saveControlCookieForTestAlias(String testAlias) {
        WTPersistentCookieStore.SerializableCookie sc = _temporaryControlCookieStorage.get(testAlias);
        if (sc != null) {
            _temporaryControlCookieStorage.remove(testAlias);
            _persistentCookieStore.add(_ourURI, sc);
        }
    }
    
    protected void flushOptimizeTestCache()
    {
    	_wtdb.deleteData();
        _temporaryControlCookieStorage.clear();
    }
}
