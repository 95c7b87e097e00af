package com.bellemex.widget;

import android.content.Context;
import android.os.Handler;
import android.util.AttributeSet;
import android.widget.RelativeLayout;

import java.net.URI;
import java.util.Map;
import java.util.Timer;
import java.util.TimerTask;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Abstract class responsible for controlling the creation and display of general ads
 */
public abstract class Ad extends RelativeLayout {

	public static final String TAG = "Ad";

	private final String HTML_TEMPLATE = "<html><head></head><body style='margin:0px;'>%s</body></html>";

	protected URI sid;

	public static final int TIMEOUT_ERROR = 0;
	public static final int RESPONSE_ERROR = 1;

	/**
	 * Ad Listener interface
	 */
	public interface AdListener {
		/**
		 * Called when an ad is loaded
		 * @param sid The requested SID
		 */
		public void onLoad(URI sid);

		/**
		 * Called if an ad fails to load
		 * @param sid The requested SID
		 */
		public void onNoAd(URI sid);
	}

	AdListener adListener;
	
	protected Handler handler = new Handler();
	
	boolean isNoAd = false;

	public Ad(Context context, AttributeSet attrs, Map<String, String> dictionary) {
		super(context, attrs);
		this.context = context;
		this.dictionary = dictionary;
	}

	public Ad(Context context, Map<String, String> dictionary) {
		super(context);
		this.context = context;
		this.dictionary = dictionary;
	}

	private Context context;
	private Map<String, String> dictionary;

	public URI getSid() {
		return sid;
	}

	public void setSid(URI sid) {
		this.sid = sid;
	}

	/**
	 * Allows the setting of ad Listener. ad Listener allows custom actions to be taken at different stages during ad display
	 */
	public void setAdListener(AdListener listener){
		adListener = listener;
	}
	
	public AdListener getAdListener(){
		return adListener;
	}
	

	protected Timer timer;
	protected TimerTask timerTask;
	/**
	 * Start an ad display or load Timer
	 * @param seconds in seconds
	 */
	protected synchronized void startTimer(int seconds) {
		
		//if an existing timer is running, stop it, as we are creating a new one
		if(timer != null){
			stopTimer();
		}
		
		if (timer == null && seconds > 0) {
			final Timer firedTimer = new Timer(TAG);
			timer = firedTimer;
			// The timer can already be null after a task fired, which leaves stopTimer nothing to
			// cancel. The old task is cancelled here instead.
			if(timerTask != null)
				timerTask.cancel();
			
			timerTask = new TimerTask() {
				@Override
				public void run() {
					// the fired timer ends with its thread; one started since stays
					synchronized (Ad.this) {
						// The callback runs after the lock is released, so subclass work on the
						// timer thread does not hold this monitor.
						firedTimer.cancel();
						if (timer == firedTimer)
							timer = null;
					}
					onExecuteTimerTask();
				}
			};
			// A long multiply keeps large values from overflowing int. For example, 3,000,000
			// seconds is 3,000,000,000 ms.
			timer.schedule(timerTask, seconds*1000L);
		}
	}

	/**
	 * Stop an ad display or load timer
	 */
	protected synchronized void stopTimer() {
		if (timer != null) {
			if (timerTask != null) {
				timerTask.cancel();
				timerTask = null;
			}
			timer.cancel();
			timer = null;
		}
	}
	
	/**
	 * Runs on the Timer thread, not the UI thread.
	 */
	protected abstract void onExecuteTimerTask();
	protected abstract void onNoAd();
	protected abstract void onLoad();

	/**
	 * Both runnables call the subclass hook before notifying the listener. The listener is read
	 * when the runnable runs, not when it is posted.
	 */
	private Runnable onNoAdTask = new Runnable() {
	
		@Override
		public void run() {
			onNoAd();
			if(adListener != null){
				adListener.onNoAd(sid);
			}
		}
	};

	private Runnable onLoadTask = new Runnable() {

		@Override
		public void run() {
			onLoad();
			if(adListener != null){
				adListener.onLoad(sid);
			}
		}

	};
	
	/**
	 * The ad code is a format argument, so percent signs inside it are not read as format
	 * specifiers.
	 */
	private String createHtml(String code) {
		return String.format(HTML_TEMPLATE, code);
	}

	String code;
	protected String html;
	protected boolean transparent = true;
	/*
	 * reads the ad code and transparency from the response and builds the html page
	 */
	protected void handle(JSONObject responseObj) throws JSONException {
		// A missing "code" throws JSONException. A missing "transparent" counts as true.
		code = responseObj.getString("code");
		transparent = responseObj.optBoolean("transparent", true);
		html = createHtml(code);
	}
	
	/**
	 * The Handler is bound to the looper of the thread that constructed this view, so posting here
	 * runs the callbacks on that thread.
	 */
	protected final void runOnLoadOnUIThread(final BellemexWebView nextWebView) {
		handler.post(onLoadTask);

	}

	protected final void runOnNoAdOnUIThread() {
		handler.post(onNoAdTask);
	}
	


}
