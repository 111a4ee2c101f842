/*
 * Downloads one image over HTTP and hands the decoded bitmap to a callback. The caller sets
 * _imageURL and _completionBlock before the task runs. runTask first checks the send health from
 * the shared manager and only downloads when it is ok; otherwise, and when an IOException occurs,
 * the callback gets null.
 */
package com.calnenix.mobile.analytics;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;

import java.io.IOException;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;

/**
 * This class represents the base class to download an image from server.
 *
 */
class WTOptTaskDownloadImage extends WTTask<Void>
{
	protected URL _imageURL;

    /**
     * completeBlock does nothing here; callers override it to receive the bitmap.
     */
    protected class ICompletionCallback
    {
        protected Object _userParams;
        protected ICompletionCallback(Object userParams)
        {
            _userParams = userParams; 
        }
        protected void completeBlock(Bitmap data) { };
    }
	
	protected ICompletionCallback _completionBlock;
	
	protected WTOptTaskDownloadImage()
	{
		
	}

	@Override
	protected Void runTask() throws Exception {
		WTCoreSendHealthStatus sendStatus = WTOptimizeManager.sharedManager().getCollector().getEventSender().getSendHealth();
        if (sendStatus.isOk())
        {
            main();
        }
        else
        {
        	WTCoreLog.i("Skipping send window due to no events, low battery, or no network connection");
        	if (_completionBlock != null) {
        		_completionBlock.completeBlock(null);        		
        	}
        }
        return null;
	}

	protected boolean canBeDisabled() {
	   	return true;
	}

	protected void main()
	{
	    Bitmap imgBipmap = null;
	    try {
	        // Open a HTTP connection to the URL
	        HttpURLConnection conn = (HttpURLConnection)_imageURL.openConnection(); 
	        // Allow Inputs
	        conn.setDoInput(true); 
	        // Download the data in the InputStream
	        conn.connect();
	        InputStream is = conn.getInputStream(); 
	        // Decode the Image
	        imgBipmap = BitmapFactory.decodeStream(is);
	        is.close();
	        conn.disconnect();
	        	
	        if (_completionBlock != null) {
	        	_completionBlock.completeBlock(imgBipmap);
	        }
	        
	    } catch (IOException e) {
	    	WTCoreLog.e("WTOptTaskDownloadImage url:"+_imageURL.toString()+", exception:"+e.getMessage());
	        if (_completionBlock != null) {
	        	_completionBlock.completeBlock(null);
	        }
	    }
	}
}
