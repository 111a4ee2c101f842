/*
 * Image view that shows the cached image of an image factor, looked up by an identifier given
 * directly or through the wtIdentifier layout attribute. It only reads the cache: it starts no
 * download and does not observe the factor, so an image not yet cached leaves the view empty.
 */
package com.calnenix.mobile.analytics;

import android.content.Context;
import android.content.res.TypedArray;
import android.graphics.Bitmap;
import android.util.AttributeSet;
import android.widget.ImageView;

import java.net.URL;

public class WTOptImageView extends ImageView {

    private WTOptImageFactor _wtFactor;

    public WTOptImageView(Context context) {
        super(context);
    }

    public WTOptImageView(Context context, String identifier) {
        super(context);
        if (identifier != null) {
            applyTest(identifier);
        }
    }

    public WTOptImageView(Context context, AttributeSet attrs) {

        super(context, attrs);
        TypedArray a = context.obtainStyledAttributes(attrs,  R.styleable.optimize);
        String identifier = a.getString(R.styleable.optimize_wtIdentifier);
        if (identifier != null) {
            applyTest(identifier);
        }
        a.recycle();
    }

    /**
     * This constructor does not read wtIdentifier, so no factor is applied.
     */
    public WTOptImageView(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
    }

    private void applyTest (String identifier){

        WTOptStore store = WTOptimizeManager.sharedManager().getStore();
        // The store's result is cast to WTOptImageFactor; null means there is no factor for the
        // identifier.
        _wtFactor = (WTOptImageFactor)store.optimizeFactorForIdentifier(identifier);
        if(_wtFactor == null) {
            return;
        }
        URL imageUrl = _wtFactor.remoteURL();
        if(imageUrl == null || imageUrl.toString() == null) {
            return;
        }

        //show the cached image if there is one, otherwise leave the view blank
        Bitmap bm = WTOptImageCache.imageWithURL(_wtFactor.remoteURL());
        if (bm != null) {
            setImageBitmap(bm);
        }

    }
}
