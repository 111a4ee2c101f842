/*
 * Schedules event sending on a single background thread. A periodic WTCoreEventSendTask runs every
 * SEND_INTERVAL_MILLIS, and one-off tasks run when the store reaches the auto-send count or when
 * startSend is called. Every task goes through the same single-thread executor, so sends never
 * overlap. A config observer recomputes the thresholds and restarts the periodic schedule when a
 * related setting changes. pauseSend and resumeSend only flip a flag that each task reads as it
 * starts, so a send that is already running continues.
 */
package com.calnenix.mobile.analytics;

import android.content.Context;

import java.util.Observable;
import java.util.Observer;
import java.util.concurrent.Executors;
import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.ScheduledFuture;
import java.util.concurrent.TimeUnit;

class WTCoreEventSender {

	private int _sendIntervalMillis;
	private int _autoSendEventCount;
	private boolean _paused;
	private WTDataCollector _wtdc;
	private final WTConfig _config;
    private final Context _context;
	private final WTCoreEventStore _eventStore;
	private final WTCoreSendHealthStatus _sendHealth;
	private ScheduledFuture _scheduledSendFuture;

	private final ScheduledExecutorService _sendQueue = Executors.newSingleThreadScheduledExecutor();
	
	protected boolean isPaused() {
	    return _paused;
	}
	protected WTCoreEventSender(WTDataCollector wtdc, WTCoreSendHealthStatus sendHealth)
	{	    
	    _wtdc = wtdc;
	    _config = wtdc.getConfig();
        _context = wtdc.getContext();
        _eventStore = wtdc.getEventStore();
        _sendHealth = sendHealth;
        
	    // Must run before scheduling, which needs _sendIntervalMillis. The interval has to be
	    // positive, because scheduleAtFixedRate rejects a zero or negative period.
	    updateConfig();
	    
	    _config.addObserver(new Observer() {
            @Override
            public void update(Observable observable, Object data) {
                WTCoreConfigSetting setting = (WTCoreConfigSetting)data;
                if(setting == WTCoreConfigSetting.MAX_PERSISTED_EVENTS ||
                        setting == WTCoreConfigSetting.AUTO_SEND_THRESHOLD_PERCENT ||
                        setting == WTCoreConfigSetting.SEND_INTERVAL_MILLIS) {
                	updateConfig();
                    if(_scheduledSendFuture != null) {
                        // cancel(false) stops future runs but lets a send already in progress
                        // finish; the new schedule starts immediately with the updated interval.
                        _scheduledSendFuture.cancel(false);
                    }
                    _scheduledSendFuture = _sendQueue.scheduleAtFixedRate(new WTCoreEventSendTask(false, wtdc, WTCoreEventSender.this), 0, _sendIntervalMillis, TimeUnit.MILLISECONDS);
                }
            }
	    });
	    
	    _eventStore.addObserver(new Observer() {
            @Override
            public void update(Observable observable, Object data) {
                // Runs on the thread that inserted the event; submitting a task keeps the network
                // work off that thread.
                if(_eventStore.getEventCount() >= _autoSendEventCount) {
                    startSend(false);
                }
            }
	    });

	    _scheduledSendFuture = _sendQueue.scheduleAtFixedRate(new WTCoreEventSendTask(false, _wtdc, this), 0, _sendIntervalMillis, TimeUnit.MILLISECONDS);
	}
	
	private void updateConfig() {
	    // Example: 1000 persisted events at 0.8 gives an auto-send count of 800; the product is
	    // truncated toward zero.
	    _autoSendEventCount = (int) (((Integer)WTCoreConfigSetting.MAX_PERSISTED_EVENTS.getParsedValue()) * ((Double)WTCoreConfigSetting.AUTO_SEND_THRESHOLD_PERCENT.getParsedValue()));
	    _sendIntervalMillis = (Integer)WTCoreConfigSetting.SEND_INTERVAL_MILLIS.getParsedValue();
	}
	
	protected void startSend(boolean sendAll)
	{
	    _sendQueue.submit((Runnable) new WTCoreEventSendTask(sendAll, _wtdc, this));
	}

	protected void pauseSend() {
		_paused = true;
	}

	protected void resumeSend() {
		_paused = false;
	}
	
    protected WTCoreSendHealthStatus getSendHealth() {
        return _sendHealth;
    }
    
    protected WTCoreEventStore getEventStore() {
        return _eventStore;
    }
    
    protected Context getContext() {
        return _context;
    } 
}
