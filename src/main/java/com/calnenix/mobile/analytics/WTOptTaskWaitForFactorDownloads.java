/*
 * Waits until every factor of _tests is ready and then calls _downloadCompletion with a null
 * error. runTask registers this task as an Observer on each factor that is not yet ready, and
 * update counts those factors down as their notifications arrive. When nothing needs waiting for,
 * the completion runs at once. cancelTask sets a flag and removes the observers without calling
 * the completion.
 */
package com.calnenix.mobile.analytics;

import java.util.ArrayList;
import java.util.List;
import java.util.Observable;
import java.util.Observer;

/**
 * Waits until all factors of the given tests are ready, then calls the completion callback.
 *
 */
class WTOptTaskWaitForFactorDownloads extends WTTask<Void> implements Observer
{
	private boolean _isCancelled = false;
    /**
     * _waitingForCount moves with the size of _waitingFor: both grow together in runTask and
     * shrink together in update.
     */
    private List<WTOptFactor> _waitingFor = new ArrayList<WTOptFactor>();
    private int _waitingForCount = 0;

    protected interface ICompletionCallback {
        void completeBlock(final List<WTOptTest> tests, String errorMessage);
    }

    protected List<WTOptTest> _tests = null;
    protected ICompletionCallback _downloadCompletion = null;
	
	protected WTOptTaskWaitForFactorDownloads()
	{
		
	}
	
	@Override
	protected boolean canBeDisabled() {
	   	return true;
	}

	@Override
	protected void cancelTask() {
		super.cancelTask();
		_isCancelled = true;
		completeOperation();
	}

	@Override
	protected Void runTask() {
   		if (_isCancelled == true) {
   			return null;
   		}

   		if (_tests != null) {
            for (WTOptTest test : _tests)
            {
                for (WTOptFactor factor : test._factors)
                {
                    // A factor shared by two tests is waited for once, as it notifies once.
                    if (factor.isReady() == false && !_waitingFor.contains(factor))
                    {
                    	_waitingForCount++;
                        _waitingFor.add(factor);

                        // Get notified when the factor becomes ready.
                        factor.addObserver(this);
                    }
                }
            }
        } 

        if (_waitingForCount == 0)
        {
            if (_downloadCompletion != null)
                _downloadCompletion.completeBlock(_tests, null);

            completeOperation();
        }
		return null;
	}
	
	
	@Override
	public void update(Observable observable, Object data) {
		// The factor is read from the data argument, not from observable, so a notifier must pass
		// the factor as its argument.
		WTOptFactor factor = (WTOptFactor) data;
		// A notification for a factor that is still not ready is ignored, and observation
		// continues.
		if (factor.isReady()) {
	        factor.deleteObserver(this);

	        _waitingFor.remove(factor);
	        
	        _waitingForCount--;
	        
	        if (_waitingForCount == 0)
	        {
	            if (_downloadCompletion != null)
	                _downloadCompletion.completeBlock(_tests, null);

	            completeOperation();
	        }
		}
	}

	/**
	 * Removes this observer from every factor still waited for, so no later notification reaches a
	 * finished or cancelled task.
	 */
	private void completeOperation() {
		
        for (WTOptFactor obj : _waitingFor)
        {
            obj.deleteObserver(this);
        }
	}
}
