/*
 * Scrolls the ticker bitmap held by AppActivity from right to left across the view, repeating
 * every 18 seconds. Each scroll() call derives the x offset from the time since resetScroll() and
 * invalidates only when that offset changes. onDraw() paints the bitmap at the offset, centred
 * vertically.
 */
package com.velmetec.apptronic.ui;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.util.AttributeSet;
import android.view.View;

import com.velmetec.apptronic.AppActivity;

public class TickerView extends View
{
    private final long scrollTime = 18000;	// 18 seconds in milliseconds
    private long scrollTimeOffset = 0;		// In milliseconds
    
    private int lastOffset;
    
    public TickerView(Context context) {
        super(context);
    }
    
    public TickerView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }
    
    public void resetScroll()
    {
    	// MAX_VALUE differs from any offset scroll() can compute, so the next call always redraws;
    	// the cycle also restarts from now.
    	lastOffset = Integer.MAX_VALUE;
    	scrollTimeOffset = System.currentTimeMillis();
    	invalidate();
    }
    
    public void scroll()
    {
    	AppActivity activity = (AppActivity)getContext();
    	Bitmap b = activity.getTickerBitmap();
    	if (b == null)
    		return;
    	
    	// The bitmap travels from x = view width to x = -bitmap width as timeOffset falls from 1
    	// to 0 in each period. With a 600 px bitmap, a 400 px view and 9 s elapsed, timeOffset is
    	// 0.5 and the offset is 500 - 600 = -100.
    	int scrollLength = b.getWidth() + getWidth();
    	
    	float timeOffset = 1.0f - ((System.currentTimeMillis()-scrollTimeOffset) % (scrollTime) / (float)scrollTime);
   		int offset = ((int)(scrollLength * timeOffset)) - b.getWidth();


   		if (lastOffset != offset)
   		{
   			lastOffset = offset;
   			this.invalidate();
   		}
    }
    
    protected void onDraw(Canvas canvas)
    {
    	if (isInEditMode())
    	{
    		// Viewing in the IDE designer 
    	}
    	else
    	{
	    	AppActivity activity = (AppActivity)getContext();
	    	Bitmap b = activity.getTickerBitmap();
	    	if (b == null)
	    		return;
	    	
	        canvas.drawBitmap(b,lastOffset,(getHeight() - activity.getTickerBitmap().getHeight())/2, null);

    	}
    }
    
}
