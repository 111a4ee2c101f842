/*
 * Drains persisted analytics events from the store and posts them to the configured collection
 * URL, once per run on the sender's queue. runTask does nothing while the sender is paused, and
 * skips the window when the store is empty or send health is not OK. Otherwise sendEvents reads
 * the oldest events in chunks and splits each chunk into requests. Each request's events are
 * removed from the store once they are posted or rejected as bad data. Any other failure ends the
 * run and leaves the remaining events stored for a later run.
 */
package com.calnenix.mobile.analytics;

import java.net.URL;

class WTCoreEventSendTask extends WTTask<Void> {
    
    private final WTDataCollector _wtdc;
	/**
	 * When true, one run tries to send every event counted at its start; otherwise it sends at
	 * most EVENTS_PER_SEND events.
	 */
	private final boolean _sendAll;
	private final WTCoreEventSender _eventSender;
	private final WTCoreEventStore _store;
	private final WTCoreSendHealthStatus _sendHealth;
	private final WTConfig _config;
	
	protected WTCoreEventSendTask(boolean sendAll, WTDataCollector wtdc,
			WTCoreEventSender eventSender) {
		_wtdc = wtdc;
		_sendAll = sendAll;
		_eventSender = eventSender;
		_store = _eventSender.getEventStore();
		_sendHealth = _eventSender.getSendHealth();
        _config = wtdc.getConfig();
	}
	
	@Override
	public Void runTask() {
		if(_eventSender.isPaused()) {
			return null;
		}

		if (_store.getEventCount() > 0 && _sendHealth.isOk()) {
			sendEvents();
		} else {
			WTCoreLog.i("Skipping send window due to no events, low battery, or no network connection");
		}
		
		return null;
	}
	
	private void sendEvents() {
        int apiVersion = _config.getDcApiVersion();
	    int eventsToSend = _sendAll ? _store.getEventCount() : (Integer)WTCoreConfigSetting.EVENTS_PER_SEND.getParsedValue();
	    final int eventsPerSend = (Integer)WTCoreConfigSetting.EVENTS_PER_SEND.getParsedValue();
        // Version 1 posts one event per request, while version 2 groups up to
        // MAX_EVENTS_PER_REQUEST events in one request.
        final int maxPerRequest = apiVersion == 1 ? 1 : (Integer)WTCoreConfigSetting.MAX_EVENTS_PER_REQUEST.getParsedValue(); 

		while (eventsToSend > 0) {
		    // Never reads more than eventsToSend events, and an empty result ends the run.
		    WTCoreEventBatch events = _store.getEvents(Math.min(eventsToSend, eventsPerSend));
		    if(events.size() == 0) {
		        break;
		    }
		    
		    while(events.size() > 0) {
    	        final WTCoreEventBatch batch = events.extractBatch(maxPerRequest);
                boolean lastBatch = false;
		        try {
	    	        switch(apiVersion) {
                        case 1:
                            // Example: eventsToSend 50 split into requests of 20, 20 and 10 leaves
                            // 30, 10 and then 0, so only the third request is flagged last. The
                            // flag is passed inverted as the final post argument.
                            lastBatch = (eventsToSend - batch.size() == 0);
	    	                sendV1(batch, lastBatch);
	    	                break;
                        case 2:
                            lastBatch = (eventsToSend - batch.size() == 0);
                            sendV2(batch, lastBatch);
                            break;
	    	            default:
	    	                // Thrown inside the try, so the generic handler below catches it and
	    	                // logs it, and nothing is removed from the store.
	    	                throw new RuntimeException("Unsupported DC API version: " + apiVersion);
	    	        }
                    
                    // If we're still alive, it was successful and we can remove the batch from the list
                    _store.removeEventBatch(batch);
                    eventsToSend -= batch.size();
	            
	            } catch(WTCoreEventSendDataException e) {
                    // In the case of bad event data, we'll remove the batch and keep going
	                _store.removeEventBatch(batch);
                    eventsToSend -= batch.size();
	                WTCoreLog.e("Bad event data found. This event will be dropped but will continue for the next event", e);
	            
	            } catch(WTCoreEventSendException e) {
	                // Returning leaves this batch and all later events in the store, to be retried
	                // on a later run.
	                WTCoreLog.e("Unknown exception while sending events. Bailing out", e);
	                return;
	            
	            } catch(Exception e) {
	                WTCoreLog.e("Unknown exception while sending event data. Bailing out", e);
	                return;
	            }
		    }
		}
	}
	
	private void sendV1(WTCoreEventBatch batch, boolean lastBatch) {
        byte[] payload = batch.getPayloadV1();
	    String contentType = "application/x-www-form-urlencoded";
        final URL postURL = _config.getCollectionUrl();

        _wtdc.getHttpClient().post(postURL, payload, contentType, !lastBatch);
	}
    
    /**
     * Sends the JSON payload through postCompressed, where version 1 sends form-encoded bytes
     * through post.
     */
    private void sendV2(WTCoreEventBatch batch, boolean lastBatch) {
        byte[] payload = batch.getPayloadV2();
        String contentType = "application/json";
        final URL postURL = _config.getCollectionUrl();

        _wtdc.getHttpClient().postCompressed(postURL, payload, contentType, !lastBatch);
    }

    @Override
    protected boolean canBeDisabled() {
        return true;
    }
}
