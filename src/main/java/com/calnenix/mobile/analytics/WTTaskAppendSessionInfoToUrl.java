package com.calnenix.mobile.analytics;

/**
 * Does the actual work of taking a given URL and appending session information
 * and parameters to it.
 */
class WTTaskAppendSessionInfoToUrl extends WTTask<String> {
    private final WTDataCollector _wtdc;
    private String _urlString;

    /**
     * Constructor for URL appending requests
     * 
     * @param wtdc Calnenix collector with data to be used in appending URLs
     * @param urlString String representing the URL to append to
     */
    protected WTTaskAppendSessionInfoToUrl(WTDataCollector wtdc, String urlString) {
        _wtdc = wtdc;
        _urlString = urlString;    	    	
    }
    
    /**
     * Static helper method:  appendQueryString
     * 
     * Will append the given query string parameters to the given String URL, and 
     * will do the right thing if there are already query string parameters present
     * 
     * @param urlString String representing the web page request URL.
     * @param queryString WTCoreKeyValuePairs to be added to the query string 
     * @return String that is the given URL with the parameters added
     */
    protected static String appendQueryString(String urlString, WTCoreKeyValuePairs queryString){
    	// urlString must be non-null; surrounding whitespace is removed before the separator
    	// check.
    	final String url = urlString.trim();
    	String appendedUrl = url;
    	
    	String[] urlPieces = url.split("\\?", 2);
    	if(urlPieces.length == 1)
    	{
    		//no query string, needs to add '?' in the end
    		appendedUrl += "?";
    	}
    	else if (urlPieces.length == 2 && urlPieces[1].length() > 0 && !urlPieces[1].endsWith("&")){
    		//query string present, doesn't end with &, needs to add '&' in the end
    		appendedUrl += "&";
    	}
    	
    	final String encodedQueryString = queryString.asQueryString();
    	appendedUrl += encodedQueryString;
    	
    	return appendedUrl;
    }

    @Override
    protected String runTask() throws Exception {
    	// These three keys are the ones WTTaskSetSessionInfo reads back, so a URL built here can
    	// feed that task.
    	WTCoreSession session = _wtdc.getSession();    	
        WTCoreKeyValuePairs wtUrlParams = new WTCoreKeyValuePairs();
        wtUrlParams.put("wt_vtid", session.getVisitorId());
        wtUrlParams.put("wt_vt_f_tlh",String.valueOf(session.getLastEvent()));
        wtUrlParams.put("wt_vtvs", String.valueOf(session.getSessionStart()));
    	    	
    	return appendQueryString(_urlString, wtUrlParams);
    }

    /**
     * Overrides task type to get that URL appending request is a debugEvent
     * 
     */
    @Override
    protected WTDebugHook.WTDebugEventType getTaskType() {
        return WTDebugHook.WTDebugEventType.APPEND_SESSION_INFO;
    }
}
