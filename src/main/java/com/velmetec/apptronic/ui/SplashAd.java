/*
 * Fetches a splash ad off the calling thread, fits it to the screen, shows it in a web view inside
 * a dialog and plays any audio clips the ad response lists. show() starts a thread that runs
 * requestAd(). requestAd() calls handle() to read the audio map and set the 320x480 design size,
 * scales that size to the display, and posts the HTML load to the UI thread. onLoad() shows the
 * dialog, sizes the web view and starts the "autoPlay" clip if the response has one. playAudio()
 * and the listener callbacks share one MediaPlayer, and dismiss() waits on playLock while it
 * plays.
 */
package com.velmetec.apptronic.ui;

import android.content.Context;
import android.graphics.Color;
import android.media.MediaPlayer;
import android.view.Display;
import android.view.View;
import android.view.WindowManager;
import android.view.animation.AlphaAnimation;
import android.view.animation.Animation;
import android.widget.RelativeLayout;

import com.velmetec.apptronic.AppActivity;
import com.bellemex.widget.AdManager;
import com.bellemex.widget.BellemexWebView;

import java.net.URI;
import java.net.URL;
import java.net.URLEncoder;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;
import java.util.regex.Pattern;

import org.json.JSONException;
import org.json.JSONObject;

public class SplashAd extends com.bellemex.widget.SplashAd implements Animation.AnimationListener,  MediaPlayer.OnErrorListener, MediaPlayer.OnPreparedListener, MediaPlayer.OnCompletionListener{

	/**
	 * Ad size in pixels: handle() sets it to 320x480, requestAd() replaces it with the
	 * screen-fitted size, and onLoad() applies it to the web view's layout.
	 */
	private int adWidth, adHeight;

	/**
	 * Monitor that dismiss() waits on while audio plays; onCompletion() and onError() notify it.
	 */
	private Object playLock = new Object();
	/** Matches the SDK audio play/pause markers */
	Pattern audioPattern = Pattern
			.compile("(/\\*SDK Audio (play|pause) (.*?)\\*/)", Pattern.DOTALL | Pattern.MULTILINE);
	private MediaPlayer mediaPlayer;
	/**
	 * Maps each audio id to its source URL; handle() clears it and refills it from the response's
	 * contentObject.audio on every call.
	 */
	private Map<String, URL> audioUrlMap = new HashMap<String, URL>();
	private AdManager adManager;
	
	
	public SplashAd(Context context, URI sid) {
		super(context, sid);
		adManager = AdManager.getInstance(getContext());
		mediaPlayer = new MediaPlayer();
		mediaPlayer.setOnErrorListener(this);
		mediaPlayer.setOnPreparedListener(this);
		mediaPlayer.setOnCompletionListener(this);
	}

	@Override
	public void show(){
		// Cleared so that, if the request throws before the assignment below, no response from an
		// earlier show() is left.
		adResponse = null;
		// The ad request runs on a new thread so show() returns at once; all view work is posted
		// back to the UI thread.
		new Thread(new Runnable() {
			@Override
			public void run() {
				requestAd();
			}
		}).start();
	}
	private void requestAd(){
		try{
			URI sidUri = new URI(sid.getScheme(), sid.getHost(), sid.getPath(), "capabilities="+URLEncoder.encode("8"), null);
			adResponse = adManager.requestAd(sidUri);
			// Nothing is shown when the request yields null or the ad was dismissed while waiting
			// for it.
			if (adResponse != null && !isDismissed) {
				stopTimer();
				handle(adResponse);
				Display display = ((WindowManager)this.getContext().getSystemService(Context.WINDOW_SERVICE)).getDefaultDisplay(); 
				
				int displayWidth = display.getWidth();
				int displayHeight = display.getHeight();
				
				
				double displayAspectRatio = (double)displayWidth / (double)displayHeight;
				double aspectRatio = (double)adWidth / (double)adHeight;
				
				// Final so the UI-thread runnable can capture it; it is the percentage that maps
				// the design width or height onto the screen.
				final int newScale;
				// The side that fills the screen decides the scale. On a 480x800 display (ratio
				// 0.6) against 320x480 (ratio 0.667), the width fills: the scale is
				// round(480/320*100) = 150 and the size becomes 480x720. On 800x480 (ratio 1.667),
				// the height fills: the scale is 100 and the size is 320x480.
				if(displayAspectRatio <= aspectRatio){
					newScale = (int)Math.round((double)displayWidth / (double)adWidth*100.0);
					adWidth = displayWidth;
					adHeight = (int)((double)displayWidth / aspectRatio);
				}else{
					newScale =  (int)Math.round((double)displayHeight / (double)adHeight * 100.0);
					adHeight = displayHeight;
					adWidth = (int)((double)displayHeight * aspectRatio);
				}
				
				 
				
				 ((AppActivity)getContext()).runOnUiThread(new Runnable() {
					 
					@Override
					public void run() {
						webView.setInitialScale(newScale);
						webView.setOnUrlLoadedListener(new BellemexWebView.OnUrlLoadedListener() {
							
							@Override
							public void onUrlLoaded() {
								runOnLoadOnUIThread(webView);
							}
						});
						webView.loadDataWithBaseURL(null, html, "text/html", "utf-8", null);
					}
				});
			}
		}catch (Exception e) {
			e.printStackTrace();
		}
	}
	
	@Override
	protected void handle(JSONObject adResponse) throws JSONException{
		super.handle(adResponse);

		audioUrlMap.clear();
		try{
			// Any failure while reading the entries, such as a missing src, a non-object entry or
			// a malformed URL, is rethrown as JSONException.
			if(adResponse.has("contentObject") && ((JSONObject)adResponse.get("contentObject")).has("audio")){
				JSONObject audioMap = (JSONObject)((JSONObject)adResponse.get("contentObject")).get("audio");
				Iterator<String> audioEntries = audioMap.keys();
				while(audioEntries.hasNext()){
					String audioKey = audioEntries.next();
					String urlString = (String) ((JSONObject)audioMap.get(audioKey)).get("src");
					audioUrlMap.put(audioKey, new URL(urlString));
				}
			}
		}catch (Exception e) {
			e.printStackTrace();
			throw new JSONException("Unable to initialize audio:"+e.getMessage());
		}
		// Fixed design size that requestAd() scales to the screen after this returns.
		adWidth = 320;
		adHeight = 480;
	}


	@SuppressWarnings("deprecation")
	@Override
	protected void onLoad() {
		if (!isDismissed) {
			try {
				if (transparent) {
					webView.setBackgroundColor(Color.TRANSPARENT);
				}
				else {
					webView.setBackgroundColor(Color.BLACK);
				}
				splashDialog.show();
				// The layout params are changed in place after the dialog is shown, using the
				// fitted size from requestAd().
				RelativeLayout.LayoutParams layoutParams = (RelativeLayout.LayoutParams)webView.getLayoutParams();
				layoutParams.height = adHeight;
				layoutParams.width = adWidth;
				layoutParams.addRule(RelativeLayout.CENTER_IN_PARENT, RelativeLayout.TRUE);
				webView.startAnimation(fadeIn);
				
				// Only the entry keyed "autoPlay" is started here; other ids are not played by
				// this method.
				for(final String audioId : audioUrlMap.keySet()){
					if("autoPlay".equals(audioId)){
						handler.post(new Runnable() {
							public void run() {
								playAudio("autoPlay");
							}
						});
					}
				}

			} catch (Exception e) {
			}
		}
	}

	@Override
	public void dismiss() {
		try {

			if (!isDismissed) {
				// If audio is playing, this blocks until onCompletion or onError calls notifyAll
				// on playLock. The thread that calls this must not be the one that delivers those
				// callbacks.
				// Checked under the lock, so an end of playback in between is not missed.
				synchronized(playLock){
					if(mediaPlayer.isPlaying()){
						// Wait for the media player to finish what it is doing.
						playLock.wait();
					}
				}
				
				// Set only after any playback has ended, so the close listener runs after the
				// audio finishes.
				isDismissed = true;
				if (onCloseListener != null) {
					onCloseListener.onClose();
				}
				
			}
			// Runs even on a repeated dismissal, returning the player to its idle state.
			mediaPlayer.reset();
		} catch (Exception e) {}
	}
	
	public void closeDialog() {
		handler.post(new Runnable()
		{
			public void run()
			{
				// Fades out over one second; onAnimationEnd() then dismisses the dialog.
				Animation fadeOut = new AlphaAnimation(1, 0);
				fadeOut.setDuration(1000);
				fadeOut.setAnimationListener(SplashAd.this);
				SplashAd.this.startAnimation(fadeOut);
				SplashAd.this.setVisibility(View.GONE);
			}
		});
	}

	@SuppressWarnings("deprecation")
	@Override
	public void onAnimationEnd(Animation animation) {
		splashDialog.dismiss();
	}

	@Override
	public void onAnimationRepeat(Animation animation) {
	}

	@Override
	public void onAnimationStart(Animation animation) {
	}
	public void playAudio(String audioId) {

		mediaPlayer.setScreenOnWhilePlaying(false);
		// An id that is not in audioUrlMap gives null here; toString() then throws inside the try,
		// and that is rethrown as RuntimeException.
		final URL audioUrl = audioUrlMap.get(audioId);

		try {
			mediaPlayer.reset();
			mediaPlayer.setDataSource(audioUrl.toString());
			// Preparation is asynchronous; onPrepared() starts playback when it completes.
			mediaPlayer.prepareAsync();
		} catch (Exception e) {
			throw new RuntimeException(e);
		}
	}

	@Override
	public void onPrepared(MediaPlayer mp) {

			mediaPlayer.start();	
		
	}
	@Override
	public void onCompletion(MediaPlayer mp) {
		// Returns the player to idle so a later playAudio() can set a new data source.
		mediaPlayer.reset();
		synchronized(playLock){
			playLock.notifyAll();
		}
	}
	@Override
	public boolean onError(MediaPlayer mp, int what, int extra) {
		// Wakes any dismiss() waiter; returning false makes MediaPlayer call onCompletion(), which
		// does the reset.
		synchronized(playLock){
			playLock.notifyAll();
		}
		// No need to perform cleanup. The onCompletion method will be called.
		return false;
	}
}
