package com.velmetec.apptronic.ui;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.Gallery;

/**
 * The wheel of stream covers on the radio page
 */
public class CoverFlow extends Gallery {

	/**
	 * The three constructors the framework calls. The two-argument one is the one used when
	 * inflating from a layout.
	 */
	public CoverFlow(Context context) {
		super(context);
	}

	public CoverFlow(Context context, AttributeSet attrs) {
		super(context, attrs);
	}

	public CoverFlow(Context context, AttributeSet attrs, int defStyle) {
		super(context, attrs, defStyle);
	}

	/**
	 * @return true while the cover flow is shown
	 */
	public boolean getVisible() {
		// Both INVISIBLE and GONE count as not shown.
		return getVisibility() == VISIBLE;
	}
}
