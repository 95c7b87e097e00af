/*
 * Builds the 500 ms fades; each call makes a new Animation, so callers never share one.
 */
package com.bellemex.util;

import android.view.animation.AlphaAnimation;
import android.view.animation.Animation;

/**
 * Animations shared by the ad views
 */
public class Animations {

	private static final long FADE_DURATION = 500;

	public static Animation createFadeInAnimation() {
		Animation fadeIn = new AlphaAnimation(0.0f, 1.0f);
		fadeIn.setDuration(FADE_DURATION);
		return fadeIn;
	}

	public static Animation createFadeOutAnimation() {
		Animation fadeOut = new AlphaAnimation(1.0f, 0.0f);
		fadeOut.setDuration(FADE_DURATION);
		// Keeps alpha at 0 after the fade ends, so the view stays hidden.
		fadeOut.setFillAfter(true);
		return fadeOut;
	}
}
