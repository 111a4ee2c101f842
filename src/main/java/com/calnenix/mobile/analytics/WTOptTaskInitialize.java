package com.calnenix.mobile.analytics;

/**
 * Sets up the optimize manager's API manager, client info, HTTP client and RCS monitor.
 *
 */
class WTOptTaskInitialize extends WTTask<Void>
{
	protected boolean _asynchronously;

	@Override
	protected Void runTask() throws Exception {
		main();
		return null;
	}
	
	void main() {
		WTOptimizeManager manager = WTOptimizeManager.sharedManager();
		
		// The API manager, client info and HTTP client are set before the RCS monitor is created.
		manager.setAPIManager(new WTOptAPIManager(manager.getConfig()));
		manager.setClientInfo(new WTOptProtectedImportClientInfo(WTOptimizeManager.getContext()));
		manager.setHttpClient(new WTCoreHttpClient());
		
        // Resume the API manager when running asynchronously.
        if (_asynchronously)
        {
            // In the synchronous case the API manager is not resumed here.
            manager.getAPIManager().resume();
        }
		WTCoreSendHealthStatus healthStatus = new WTCoreSendHealthStatus(WTOptimizeManager.getContext());		
		manager.setRcsMonitor(new WTCoreRcsMonitor(manager.getCollector(), healthStatus));
	}
}
