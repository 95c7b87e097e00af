/*
 * Holds the app's loading and splash flags and reports changes to AppActivity. The progress
 * indicator is visible while any of four flags is set: splash waiting, stream opening, ad loading
 * or page loading. The setter for each of those four calls updateProgressDisplay(); the setters
 * for initialized and splashClosed do not.
 */
package com.velmetec.apptronic.ui;

import com.velmetec.apptronic.AppActivity;

public class UIState
{
	private boolean initialized = false;
	private boolean splashClosed = false;
	private boolean splashWaiting = false;
	private boolean streamOpening = false;
	private boolean adLoading = false;
	private boolean pageLoading = false;
	
	private AppActivity callBack = null;
	
	public UIState(AppActivity callBack)
	{
		this.callBack = callBack;
	}
	
	public boolean getProgressVisibility()
	{
		return splashWaiting || streamOpening || adLoading || pageLoading;
	}
	
	public boolean isInitialized() {
		return initialized;
	}
	public void setInitialized(boolean initialized) {
		this.initialized = initialized;
	}
	public boolean isSplashClosed() {
		return splashClosed;
	}
	public void setSplashClosed(boolean splashClosed) {
		this.splashClosed = splashClosed;
	}
	public boolean isSplashWaiting() {
		return splashWaiting;
	}
	public void setSplashWaiting(boolean splashWaiting) {
		this.splashWaiting = splashWaiting;
		callBack.updateProgressDisplay();
	}
	public boolean isStreamOpening() {
		return streamOpening;
	}
	public synchronized void setStreamOpening(boolean streamOpening) {
		boolean streamReady = false;
		// Only a change from opening to not opening counts as the stream becoming ready. The
		// display is updated first and preloadPreroll() runs after it; setting true, or setting
		// false twice, triggers no preload.
		if(this.streamOpening && !streamOpening){
			streamReady = true;
		}
		this.streamOpening = streamOpening;
		callBack.updateProgressDisplay();
		if(streamReady){
			callBack.preloadPreroll();
		}
	}
	public boolean isAdLoading() {
		return adLoading;
	}
	public void setAdLoading(boolean adLoading) {
		this.adLoading = adLoading;
		callBack.updateProgressDisplay();
	}
	public boolean isPageLoading() {
		return pageLoading;
	}
	public void setPageLoading(boolean pageLoading) {
		this.pageLoading = pageLoading;
		callBack.updateProgressDisplay();
	}

	
}
