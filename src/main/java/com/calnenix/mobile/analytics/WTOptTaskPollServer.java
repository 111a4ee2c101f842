/*
 * Fetches the project for _projectLocation. It first tries cached tests, and polls the server only
 * when that cache is empty or any cached test has expired. The request body comes from payload(),
 * which sends the active cookies and device data, and goes by POST to the base URL plus
 * "control/<domainId>". Each reply object with a "body" goes through handleOneObject. That method
 * reports a server error code or saves the reply's cookies and project through the shared store.
 * The callback can fire more than once per run: once per project in an array reply, for server
 * errors, and as a closing answer.
 */
package com.calnenix.mobile.analytics;

import java.net.MalformedURLException;
import java.net.URL;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Polls the Optimize server for the project of a location and stores the result.
 *
 */
class WTOptTaskPollServer extends WTTask<Void>
{
	/**
	 * Set by cancelTask; runTask checks it only before it starts.
	 */
	private boolean _isCancelled = false;
	private WTCoreSendHealthStatus _healthStatus = null;
	private WTCoreHttpClient _httpClient = null;
	/**
	 * Set once the server's error code has been answered, so no closing answer follows it.
	 */
	private boolean _errorAnswered = false;
    
    protected interface ICompletionCallback {
        void completeBlock(WTOptTaskPollServer task, WTOptProject project, String errorMessage);
    }

    protected String _projectLocation = null;
    protected WTCoreKeyValuePairs _customData = null;
    protected ICompletionCallback _taskCompletionBlock = null;
	
	protected WTOptTaskPollServer(WTOptimizeManager manager)
	{
		_healthStatus = manager.getCollector().getEventSender().getSendHealth();
        _httpClient = manager.getHttpClient();
	}

	@Override
	protected boolean canBeDisabled() {
	   	return true;
	}

	@Override
	protected void cancelTask() {
		super.cancelTask();
		_isCancelled = true;
	}

	@Override
	protected Void runTask() throws Exception {
   		if (_isCancelled == true) {
   			return null;
   		}
   		
        // When the send health is not ok, the callback gets an error string and no project, and no
        // request is made.
        if (_healthStatus.isOk()) {
            main();
        } else {
        	WTCoreLog.i("Skipping send window due to no events, low battery, or no network connection");
        	if (_taskCompletionBlock != null) {
        		String error = "666:Skipping send window due to no events, low battery, or no network connection";
        		_taskCompletionBlock.completeBlock(this, null, error);        		
        	}
        }
        return null;
	}
	
	private void main() {
		
		WTOptimizeManager optimizeManager = WTOptimizeManager.sharedManager();
		WTConfig config = optimizeManager.getConfig();

		WTOptStore store = optimizeManager.getStore();
		List tests = store.cachedTestsForLocation(_projectLocation);
		// If none of the cached tests has expired, use the cached project.
		int testCount = tests.size();
		// Example: three cached tests with one expired trigger a poll. With none expired, the
		// first test's project is returned and the server is not asked. An empty list always
		// polls.
		if (testCount > 0) {
			boolean hasExpiredTest = false;
			for (Object o : tests) {
				WTOptTest test = (WTOptTest)o;
				if (test.isExpired()) {
					hasExpiredTest = true;
  				    break;
				}
			}

            if (hasExpiredTest == false)
            {
                if (_taskCompletionBlock != null) {
                    _taskCompletionBlock.completeBlock(this, ((WTOptTest)tests.get(0))._project, null);
                }

                return;
            }
		}

		String error = null;
        // Both values are stored as strings in the config and are parsed here, outside the try
        // block.
        long timeoutMillis = Long.valueOf((String)config.getOptimizeValueForKey("wt_opt_request_timeout_millis"));
        long domainIdentifier = Long.valueOf((String)config.getOptimizeValueForKey("wt_opt_domain_id"));

        Map<String, Object> payload = payload();
        JSONObject jsonObject = WTCoreMapToJsonHelper.mapToJson(payload);
    	WTCoreLog.d("payload put data :" + jsonObject.toString());
    	
        URL url = baseURLWithDomainId(domainIdentifier);
        WTOptProject taskProject = null;
        try {
			// The request timeout is cast to int for the HTTP client, and the reply is read as a
			// string.
			String data = (String)_httpClient.getURLByPost(url, jsonObject.toString().getBytes("UTF-8"), "application/json", false, (int) timeoutMillis);

			// A reply that starts with "[" is an array. The callback fires once for each element
			// that yields a project, and taskProject keeps only the last element's result.
			if (data.startsWith("["))  {
                JSONArray resultArray = new JSONArray(data);
                for (int i=0; i < resultArray.length(); i++) {
                	JSONObject resultObject= (JSONObject) resultArray.getJSONObject(i);
    	        	if (resultObject != null && resultObject.has("body")) {
    					taskProject = handleOneObject(resultObject, domainIdentifier);
    	                if (taskProject != null && _taskCompletionBlock != null)
    	                {
    	                	_taskCompletionBlock.completeBlock(this, taskProject, error);
    	                }
        			}
                }
			} else if (!data.startsWith("["))  {
                JSONObject resultObject= new JSONObject(data);
    	        if (resultObject != null && resultObject.has("body")) {
    	        	taskProject = handleOneObject(resultObject, domainIdentifier);
                    if (taskProject != null && _taskCompletionBlock != null)
                    {
                    	_taskCompletionBlock.completeBlock(this, taskProject, error);
                    }
    			}
    		}
            else
            {
                _taskCompletionBlock.completeBlock(this, null, "Error parsing response from the Optimize server. :Malformed JSON payload returned from the Optimize server.");
            }
		} catch (Exception e) {
        	WTCoreLog.e("getURLByPost exception:"+e.getMessage());
        	if (_taskCompletionBlock != null) {
				String errMsg = "getURLByPost exception:"+e.getMessage();
        		_taskCompletionBlock.completeBlock(this, null, errMsg);        		
        	}
        	return;
        }
        
        // Closing answer, only when the reply gave no project to answer with.
        if (_taskCompletionBlock != null && taskProject == null && !_errorAnswered) {
        	_taskCompletionBlock.completeBlock(this, null, null);        		
        }
    }

    
	/**
	 * An errorCode above 0 in body.message is answered as "code:message" and returns null; for
	 * example, 12 with "Bad key" gives "12:Bad key". Without errorMessage the text after the colon
	 * is "null". Otherwise the cookies are saved first, and then the whole reply object, not only
	 * its body, is stored as the project.
	 */
	private WTOptProject handleOneObject(JSONObject jsonObj, long domainIdentifier) throws JSONException {
        JSONObject body = jsonObj.getJSONObject("body");
        if (body != null && body.has("message")) {
        	JSONObject message = body.getJSONObject("message");
        	if (message != null) {
        		int errorCode = 0;
        		String errorMessage = null;
        		if (message.has("errorCode")) {
        			errorCode = message.getInt("errorCode");
        		}
        		if (message.has("errorMessage")) {
        			errorMessage = message.getString("errorMessage");
        		}
        		if (errorCode > 0) {
        			_errorAnswered = true;
                	if (_taskCompletionBlock != null) {
    	        		_taskCompletionBlock.completeBlock(this, null, errorCode + ":" + errorMessage);        		
                	}
        			return null;
        		}
        	}
        }

        // Cookies of the reply are kept and go with the next poll.
        WTOptimizeManager.sharedManager().getStore().saveCookies(body.optJSONObject("cookies"), _projectLocation);
        WTOptProject p = WTOptimizeManager.sharedManager().getStore().storeProjectWithData(jsonObj.toString().getBytes(), domainIdentifier, _projectLocation);
		return p;
	}

	private URL baseURLWithDomainId(long domainIdentifier) {
		URL url = null;
		WTOptimizeManager optimizeManager = WTOptimizeManager.sharedManager();
		WTConfig config = optimizeManager.getConfig();
		String urlsString = (String) config.getOptimizeValueForKey("wt_opt_url_base");
		// The suffix is appended directly, so a base "B/" and domain 42 give "B/control/42", and
		// the configured base needs its trailing separator. A malformed result is logged and null
		// is returned.
		String final_urlsString = urlsString +String.format("control/%d", domainIdentifier);

		try {
			url  = new URL(final_urlsString);
		} catch (MalformedURLException e) {
        	WTCoreLog.e("baseURLWithDomainId id:"+domainIdentifier+", exception:"+e.getMessage());
		}
		return url;
	}
	
	protected Map<String, Object> payload()
	{
		WTOptimizeManager optimizeManager = WTOptimizeManager.sharedManager();
		WTOptStore store = optimizeManager.getStore();
		WTConfig config = optimizeManager.getConfig();

        Map<String, Object> payload = new HashMap<String, Object>();
        payload.put("keyToken", (String)config.getOptimizeValueForKey("wt_opt_key_token"));
        // Boolean.valueOf is true only for "true", ignoring case; any other value selects
        // "active".
        boolean stagingMode = Boolean.valueOf((String)config.getOptimizeValueForKey("wt_opt_staging_mode"));
        payload.put("s_mode", stagingMode ? "staging" : "active");
        payload.put("url", _projectLocation);

        payload.put("cookies", store.activeCookieDictionary());
        payload.put("_wt.encrypted", "true");
        // The device info is merged into the _customData field itself, so its keys stay in that
        // map for later calls.
        Map<String, String> deviceInfo = WTOptProtectedImportClientInfo.getDeviceInfo();
        if (_customData == null) {
        	_customData = new WTCoreKeyValuePairs();
        }
        if (_customData != null && deviceInfo != null) {
        	_customData.putAll(deviceInfo);
        }
        payload.put("data", _customData);

        return payload;
    }
}
