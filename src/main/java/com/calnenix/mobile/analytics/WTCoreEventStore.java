/*
 * Keeps a persisted queue of analytics events in WTCoreEventDb and tracks it by two ids.
 * _eventIdBack is the id just before the oldest stored event and _eventIdFront is the newest, so
 * the count is their difference. New events get consecutive ids at the front, and events are
 * removed only from the back, oldest first. When the store is full, an insert first drops the
 * oldest event, and each successful insert notifies observers with the inserted key-values.
 * Protected methods other than the constructor are synchronized on the store.
 */
package com.calnenix.mobile.analytics;

import android.content.Context;
import android.util.Log;

import java.util.List;
import java.util.Observable;
import java.util.Observer;
import java.util.SortedSet;

class WTCoreEventStore extends Observable {

	private int _maxEvents;
	private long _eventIdFront = 0;
	private long _eventIdBack = 0;
	private final WTCoreEventDb _db;
	
	protected WTCoreEventStore(Context context, WTConfig config)
	{
		_db = new WTCoreEventDb(context);
		List<Long> eventIds = _db.getEventIdRange();
		_maxEvents = (Integer)WTCoreConfigSetting.MAX_PERSISTED_EVENTS.getParsedValue();

		// If events in database
		if (eventIds != null)
		{
			// Example: stored ids 5 to 9 give back 4 and front 9, a count of 5.
			_eventIdBack = eventIds.get(0) - 1;
			_eventIdFront = eventIds.get(1);
		}

		config.addObserver(new Observer() {
            @Override
            public void update(Observable observable, Object data) {
                if(data==WTCoreConfigSetting.MAX_PERSISTED_EVENTS) {
        	        _maxEvents = (Integer)WTCoreConfigSetting.MAX_PERSISTED_EVENTS.getParsedValue();
                }
            }
		});
	}

	protected synchronized void insertEvent(WTCoreKeyValuePairs keyValues)
	{
        if (getEventCount() >= _maxEvents)
        {
            // Drops the oldest event so the store holds at most _maxEvents after the insert.
            trimEventStoreTo(_maxEvents - 1);
        }
        try
        {
            // The id advances only if the database write succeeds, so a failed insert leaves the
            // count unchanged.
            if (_db.insertEvent(keyValues, _eventIdFront + 1))
            {
            	_eventIdFront += 1;
                notifyEventInsert(keyValues);
            }
        }
        catch (Exception ex)
        {
            WTCoreLog.e(ex.getMessage(), ex);
        }
	}

	protected synchronized void removeEvent()
	{
		removeEvents(1);
	}
	
	protected synchronized void removeEvents(int numEvents)
	{
		int count = Math.min(numEvents, getEventCount());
		if(count == 0) {
		    return;
		}
		long start = _eventIdBack+1;
		long end = start + count - 1;
		if (_db.removeEvents(start, end))
        {
			_eventIdBack += count;
        }
	}
	
	protected synchronized void removeEventBatch(WTCoreEventBatch batch) {
	    if(batch == null || batch.size() == 0) {
	        return;
	    }
	    
	    SortedSet<Long> eventIds = batch.getEventIds();
	    // Ids below back+1 were already removed and are clipped. A batch starting after back+1
	    // would leave a gap, so it is refused. Example: with back 10, a batch of 11 to 30 removes
	    // 11 through 30 and sets back to 30.
	    long start = Math.max(eventIds.first(), _eventIdBack+1);
	    if(start > _eventIdBack+1) {
	        throw new IllegalStateException("Events can only be removed from the back of the event store");
	    }
	    long end = Math.min(eventIds.last(), _eventIdFront);
	    // Deletes the whole id range from start to end, including any ids between first and last
	    // that the batch does not hold.
	    if(_db.removeEvents(start, end)) {
	        _eventIdBack += end - start + 1;
	    }
	}

	protected synchronized WTCoreEventBatch getEvent() {
		return getEvents(1);
	}

	protected synchronized WTCoreEventBatch getEvents(int numEvents)
	{
		int count = Math.min(numEvents, getEventCount());
		if(count == 0) {
	        return new WTCoreEventBatch();
	    }
	    long start = _eventIdBack+1;
	    long end = start + count - 1; 
		return _db.getEvents(start, end);
	}

	protected synchronized int getEventCount()
	{
	    // Front 0 means no event has been inserted since creation or reset, with an empty
	    // database.
	    if (_eventIdFront == 0) return 0;
	    Log.i("getEventCount", String.valueOf(_eventIdFront - _eventIdBack));
	    
		return (int)(_eventIdFront - _eventIdBack);
	}

	protected synchronized boolean trimEventStoreTo(int newEventCount)
	{
        try
        {
            // Example: 1000 events trimmed to 999 gives numDel 1, which deletes only the oldest
            // id, back+1.
            int numDel = getEventCount() - newEventCount;
            long start = _eventIdBack+1;
            long end = start + numDel - 1;
            if (_db.removeEvents(start, end))
            {
            	_eventIdBack = end;
            	return true;
            }
        }
        catch (Exception ex)
        {
            WTCoreLog.e(ex.getMessage(), ex);
        }

        return false;
	}

	private void notifyEventInsert(WTCoreKeyValuePairs keyValues)
	{
	    // Observable only notifies observers after it has been marked changed.
	    setChanged();
		notifyObservers(keyValues);
		clearChanged();
	}

	protected synchronized void reset() {
		_db.reset();
		_eventIdBack = _eventIdFront = 0;
	}
}
