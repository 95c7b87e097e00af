/*
 * Shows server-chosen HTML ads in two stacked web views and plays the audio, video and VAST
 * preroll media those ads name through one shared MediaPlayer. A request runs update, then
 * requestAd, and fetches JSON on a worker thread. handle rewrites the page's marker comments into
 * calls on the "ad" JavaScript bridge, and the page loads into whichever web view is not showing.
 * onLoad then slides the old view out and the new one in; after showTime seconds the ad is hidden,
 * and after the rest of updateFrequency the next one is requested. AdState holds either step back
 * while media plays or the ad is expanded, and animationQueueCount under animationLock lets worker
 * threads wait in waitAnimation until running animations end.
 */
package com.velmetec.apptronic.ui;

import android.content.Context;
import android.content.Intent;
import android.database.DatabaseUtils;
import android.database.sqlite.SQLiteDatabase;
import android.graphics.Color;
import android.media.MediaPlayer;
import android.media.MediaPlayer.OnCompletionListener;
import android.media.MediaPlayer.OnErrorListener;
import android.media.MediaPlayer.OnPreparedListener;
import android.media.MediaPlayer.OnVideoSizeChangedListener;
import android.net.Uri;
import android.util.AttributeSet;
import android.util.Log;
import android.view.View;
import android.view.animation.AccelerateInterpolator;
import android.view.animation.AlphaAnimation;
import android.view.animation.Animation;
import android.view.animation.Animation.AnimationListener;
import android.view.animation.AnimationSet;
import android.view.animation.DecelerateInterpolator;
import android.view.animation.ScaleAnimation;
import android.view.animation.TranslateAnimation;
import android.webkit.JavascriptInterface;
import android.webkit.WebView;
import android.widget.RelativeLayout;

import com.velmetec.apptronic.AppActivity;
import com.velmetec.apptronic.util.DBUtil;
import com.velmetec.apptronic.vast.DurationConverter;
import com.velmetec.apptronic.vast.ExtensionsConverter;
import com.velmetec.apptronic.vast.MediaFileConverter;
import com.velmetec.apptronic.vast.TrackingConverter;
import com.velmetec.apptronic.vast.TrackingEvent;
import com.velmetec.apptronic.vast.Vast;
import com.velmetec.apptronic.vast.Vast.Ad;
import com.velmetec.apptronic.vast.Vast.Ad.InLine;
import com.velmetec.apptronic.vast.Vast.Ad.InLine.Creative;
import com.velmetec.apptronic.vast.Vast.Ad.InLine.Creative.Linear;
import com.velmetec.apptronic.vast.Vast.Ad.InLine.Creative.Linear.MediaFile;
import com.velmetec.apptronic.vast.Vast.Ad.InLine.Creative.Linear.VideoClicks;
import com.velmetec.apptronic.vast.Vast.Ad.InLine.Extensions;
import com.velmetec.apptronic.vast.Vast.Ad.Wrapper;
import com.thoughtworks.xstream.XStream;
import com.thoughtworks.xstream.converters.basic.URIConverter;
import com.thoughtworks.xstream.io.xml.DomDriver;
import com.thoughtworks.xstream.security.NoTypePermission;
import com.thoughtworks.xstream.security.NullPermission;
import com.thoughtworks.xstream.security.PrimitiveTypePermission;
import com.bellemex.util.AppHttpKeepAliveStrategy;
import com.bellemex.widget.AdManager;
import com.bellemex.widget.BellemexWebView;
import com.bellemex.widget.BellemexWebView.AdClickListener;
import com.bellemex.widget.BellemexWebView.OnUrlLoadedListener;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.SocketException;
import java.net.SocketTimeoutException;
import java.net.URI;
import java.net.URLEncoder;
import java.text.DecimalFormat;
import java.text.DecimalFormatSymbols;
import java.util.Arrays;
import java.util.Collection;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.LinkedList;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Set;
import java.util.StringTokenizer;
import java.util.Timer;
import java.util.TimerTask;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.apache.http.HttpResponse;
import org.apache.http.client.methods.HttpGet;
import org.apache.http.impl.client.DefaultHttpClient;
import org.apache.http.params.CoreConnectionPNames;
import org.json.JSONException;
import org.json.JSONObject;

public class LiquidAd extends com.bellemex.widget.Ad implements OnPreparedListener, OnCompletionListener, OnVideoSizeChangedListener, OnErrorListener, AdClickListener {

	/**
	 * BUTTON asks for a banner that is shown in the web views and rotated on the timer. PREROLL
	 * asks for an ad whose page names a VAST URL, played as video through the media player before
	 * a button ad returns. Each type needs its own endpoint set through setSid.
	 */
	public enum ZoneType {
		BUTTON, PREROLL
	}

	/**
	 * Flags shared by the UI thread, the request and timer threads and the media callbacks.
	 * Rotation (triggerUpdate) and hiding (triggerOut) are put off while media plays or the ad is
	 * expanded, by setting updatePending or outPending. setVideoPlaying, setAudioPlaying and
	 * setExpanded re-run triggerOut when they turn their flag off while something is pending, so
	 * the deferred step runs as soon as the blocking state ends.
	 */
	public class AdState {
		private boolean prerollPlaying = false;
		private boolean videoPlaying = false;
		private boolean audioPlaying = false;
		private boolean audioWaiting = false;
		private boolean expanded = false;
		private boolean updatePending = false;
		private boolean outPending = false;
		private boolean prerollLoading = false;
		private boolean buttonLoading = false;

		/**
		 * Requests the next BUTTON ad only when no preroll is loading or playing, no media plays
		 * and the ad is not expanded; otherwise it just marks the update pending. Going ahead also
		 * drops a pending out, as the new ad takes the old one's place.
		 */
		public void triggerUpdate() {
			if (prerollPlaying || prerollLoading || videoPlaying || audioPlaying || expanded) {
				updatePending = true;
			} else {
				updatePending = false;
				outPending = false;
				update(LiquidAd.ZoneType.BUTTON);
			}
		}

		public boolean isVideoPlaying() {
			return videoPlaying;
		}

		public boolean isPlaying() {
			return audioPlaying || videoPlaying || prerollPlaying;
		}

		public boolean isButtonLoading() {
			return buttonLoading;
		}

		public boolean isAudioPlaying() {
			return audioPlaying;
		}

		/**
		 * A pending update goes first and is retried. Otherwise hiding waits while video, audio or
		 * expansion is active (the preroll flags do not hold it back), and then executeOut slides
		 * the current view out.
		 */
		public void triggerOut() {
			if (updatePending) {
				triggerUpdate();
			} else if (videoPlaying || audioPlaying || expanded) {
				outPending = true;
			} else {
				outPending = false;
				executeOut();
			}
		}

		/**
		 * Clears every flag, pending update and out included, so a deferred rotation is dropped;
		 * attach and detach call it.
		 */
		public void reset() {
			videoPlaying = false;
			audioPlaying = false;
			expanded = false;
			updatePending = false;
			outPending = false;
			prerollLoading = false;
			buttonLoading = false;
			prerollPlaying = false;
		}

		/**
		 * Sets both zones' loading flags at once; called with false to end loading after an error
		 * or a no-ad result, whichever zone was loading.
		 */
		public void setLoading(boolean loading) {
			this.prerollLoading = loading;
			this.buttonLoading = loading;
		}

		public void setVideoPlaying(boolean videoPlaying) {
			this.videoPlaying = videoPlaying;
			if (!videoPlaying && (outPending || updatePending)) {
				triggerOut();
			}
		}

		/**
		 * Besides storing the flag, it wakes any thread waiting on adState, which playAudio does
		 * while it restarts a clip. The monitor is the view's adState field.
		 */
		public void setAudioPlaying(boolean audioPlaying) {
			this.audioPlaying = audioPlaying;
			synchronized (adState) {
				adState.notifyAll();
			}
			if (!audioPlaying && (outPending || updatePending)) {
				triggerOut();
			}
		}

		public void setExpanded(boolean expanded) {
			this.expanded = expanded;
			if (!expanded && (outPending || updatePending)) {
				triggerOut();
			}
		}

		/**
		 * True while playAudio is replacing a clip that was playing; onCompletion and onError then
		 * only clear audioPlaying instead of tearing the ad down.
		 */
		public boolean isAudioWaiting() {
			return audioWaiting;
		}

		public void setAudioWaiting(boolean audioWaiting) {
			this.audioWaiting = audioWaiting;
		}

		public boolean isPrerollLoading() {
			return prerollLoading;
		}

		/**
		 * True while either zone's request or page load is in progress; requestAd refuses new
		 * requests then, and expand only records its height.
		 */
		public boolean isLoading() {
			return prerollLoading || buttonLoading;
		}

		public void setPrerollLoading(boolean prerollLoading) {
			this.prerollLoading = prerollLoading;
		}

		public void setButtonLoading(boolean buttonLoading) {
			this.buttonLoading = buttonLoading;
		}

		public boolean isPrerollPlaying() {
			return prerollPlaying;
		}

		/**
		 * Unlike the media setters, this does not re-run a pending update; closeMediaAd,
		 * onCompletion and onError request the BUTTON ad themselves when a preroll ends.
		 */
		public void setPrerollPlaying(boolean prerollPlaying) {
			this.prerollPlaying = prerollPlaying;
		}

		@Override
		public String toString() {
			return "AdState:videoPlaying=" + videoPlaying + ",audioPlaying=" + audioPlaying + ",expanded=" + expanded + ",updatePending=" + updatePending
					+ ",outPending=" + outPending + ",prerollLoading=" + prerollLoading + ",buttonLoading=" + buttonLoading + ",prerollPlaying=" + prerollPlaying;
		}
	}

	public static final String TAG = "LiquidAd";
	/**
	 * Ad endpoint per zone, set by setSid. requestAd keeps its scheme, host and path and replaces
	 * the query with its own capabilities list; the host also serves as the zone name in log URLs.
	 */
	private Map<ZoneType, URI> sidMap = new HashMap<ZoneType, URI>();
	/**
	 * Event name to tracking URLs for the ad being loaded, such as impression, click, start,
	 * midpoint or complete. requestAd replaces the map at the start of every request, so from then
	 * on insertAdEvent logs against the new ad.
	 */
	private Map<String, List<URI>> adEventMap = new HashMap<String, List<URI>>();
	/**
	 * Seconds between requests and seconds an ad stays visible, both from the last response;
	 * handle caps showTime at updateFrequency.
	 */
	private int updateFrequency = 0;
	private int showTime = 0;
	/**
	 * Heights in the 320-pixel-wide layout units the page uses; getScaledHeight turns them into
	 * screen pixels.
	 */
	private static final int DEFAULT_COLLAPSE_HEIGHT = 48;
	private static final int DEFAULT_EXPAND_HEIGHT = 252;
	private static final int UPDATE_FREQUENCY_ON_ERROR = 60;
	private int videoWidth;
	private int videoHeight;
	private static final int PREROLL_TIMEOUT = 5000;
	/**
	 * Highest playback percentage already reported for the current preroll, -1 before start, so
	 * triggerPrerollEvents logs each quartile once.
	 */
	private int lastPrerollEvent = -1;
	private MediaPlayer mediaPlayer;
	/**
	 * Animations started and not yet ended: raised before startAnimation and lowered in
	 * onAnimationEnd, mostly followed by notifyAll on animationLock so waitAnimation can return
	 * once it reaches 0.
	 */
	private int animationQueueCount = 0;
	private Object animationLock = new Object();
	Pattern calendarPattern = Pattern.compile("(/\\*SDK Calendar (http://[^ ]+)? ?(http://[^ ]+)\\*/)", Pattern.DOTALL | Pattern.MULTILINE);
	Pattern audioPattern = Pattern.compile("(/\\*SDK Audio (play|pause) (.*?)\\*/)", Pattern.DOTALL | Pattern.MULTILINE);
	Pattern videoPattern = Pattern.compile("(/\\*SDK Video (play|pause) (.*?)\\*/)", Pattern.DOTALL | Pattern.MULTILINE);
	Pattern collapsePattern = Pattern.compile("(/\\*SDK Collapse.*?\\*/)", Pattern.DOTALL | Pattern.MULTILINE);
	Pattern expandPattern = Pattern.compile("(/\\*SDK Expand.*?\\*/)", Pattern.DOTALL | Pattern.MULTILINE);
	/**
	 * Pulls the pixel height out of an Expand or Collapse marker, e.g. 300 from height:"300px or
	 * from height:300px.
	 */
	Pattern heightPattern = Pattern.compile(".*height:\"?([0-9]+)px.*", Pattern.DOTALL | Pattern.MULTILINE);
	/**
	 * The spec must start with a known name; the rest is only searched for the word fade, so
	 * leftfade slides in from the right while fading in.
	 */
	Pattern animationPattern = Pattern.compile("(left|right|up|down|zoomIn|zoomOut|rotateX|rotateY).*", Pattern.DOTALL | Pattern.MULTILINE);
	/**
	 * Matches <!-- preroll key=value ... -->; group 1 holds the space-separated pairs that handle
	 * and preloadPreroll read.
	 */
	Pattern prerollPattern = Pattern.compile("\\<!--[ ]?preroll(.*)-->");
	DecimalFormat coordinateFormat = new DecimalFormat("#.######");
	/**
	 * Clip id to source URL. A marker in the page adds its id with a null URL until contentObject
	 * supplies the src; the id autoPlay is started by autoPlay once the ad is shown.
	 */
	private Map<String, URI> audioUrlMap = new HashMap<String, URI>();
	private Map<String, URI> videoUrlMap = new HashMap<String, URI>();
	/**
	 * VAST ClickThrough page opened by click(); cleared at the start of each request.
	 */
	private URI clickURI = null;
	/**
	 * The two views take turns: one shows the current ad while the other is rebuilt by requestAd
	 * and loads the next.
	 */
	private BellemexWebView webView1;
	private BellemexWebView webView2;
	/**
	 * currentWebView is the view on screen, null when none; nextWebView is the one handle and
	 * onLoad work on for the ad being loaded.
	 */
	private BellemexWebView currentWebView = null;
	private BellemexWebView nextWebView = null;
	/**
	 * Ad size in pixels after requestAd fits it to the display; an adHeight of 1 marks an ad that
	 * loads but is not shown. maxAdHeight is the tallest height the page can reach through expand
	 * or collapse markers.
	 */
	private int adHeight;
	private int maxAdHeight;
	private int adWidth = 320;
	/**
	 * 1 unless the tallest ad height would not fit in displayHeight, in which case it is the
	 * shrink factor that getScaledHeight applies.
	 */
	private double resizeTopLimitFactor;
	private int scale;
	/**
	 * Height an expand call asked for while the ad was still loading; onLoad opens the new ad
	 * already expanded to it.
	 */
	private int expandOnLoadHeight = 0;
	private Timer progressTimer = null;
	/**
	 * Exists only between a preroll's prepareAsync and onPrepared; its task gives up on the
	 * preroll after PREROLL_TIMEOUT milliseconds.
	 */
	private Timer prerollTimeoutTimer = null;
	/**
	 * Used when the response sets showonload false: if the page does not call ad.onLoad within 10
	 * seconds, the ad is treated as absent. onLoad cancels it.
	 */
	private Timer adTimeoutTimer = null;
	private int displayWidth = 0;
	private int displayHeight = 0;
	private AdState adState = new AdState();
	private DefaultHttpClient httpClient = null;
	private XStream xstream = null;
	/**
	 * The preroll media download in progress, kept so requestAd and playVideo can abort it before
	 * a preroll plays.
	 */
	private HttpGet preloadPrerollGet = null;
	/**
	 * prerollEventLock guards lastPrerollEvent; vastLock lets one VAST request run at a time and
	 * preloadLock one preload.
	 */
	private Object prerollEventLock = new Object();
	private Object vastLock = new Object();
	private Object preloadLock = new Object();
	/**
	 * From the closable key of the preroll comment; sent with every video size to
	 * AppActivity.setAdVideoSize.
	 */
	private boolean closable = true;
	/**
	 * When true the ad is shown as soon as its page has loaded; when false only once the page
	 * calls ad.onLoad.
	 */
	private boolean showOnLoad = true;

	public LiquidAd(Context context, AttributeSet attrs, Map<String, String> dictionary) {
		super(context, attrs, dictionary);
		onCreate();
	}

	public LiquidAd(Context context, Map<String, String> dictionary) {
		super(context, dictionary);
		onCreate();
	}

	@SuppressWarnings("deprecation")
	private void onCreate() {
		// Layout previews skip all setup, player and HTTP client included.
		if (!isInEditMode()) {
			// US symbols give coordinateFormat a period as decimal separator whatever the device
			// locale.
			DecimalFormatSymbols symbols = new DecimalFormatSymbols(Locale.US);
			coordinateFormat.setDecimalFormatSymbols(symbols);
			// The layout fills its parent, anchored bottom and centered; both web views share
			// these rules and lie on top of each other, so bringToFront decides which one shows.
			RelativeLayout.LayoutParams lp = new RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.FILL_PARENT, RelativeLayout.LayoutParams.FILL_PARENT);
			lp.addRule(RelativeLayout.ALIGN_PARENT_BOTTOM);
			lp.addRule(RelativeLayout.CENTER_HORIZONTAL, RelativeLayout.TRUE);
			this.setLayoutParams(lp);
			webView1 = createWebView(1);
			webView2 = createWebView(2);
			this.addView(webView1, lp);
			this.addView(webView2, lp);
			// playAudio and playVideo rebuild the player with the same four listeners after
			// resetMedia or a detach has released it.
			this.mediaPlayer = new MediaPlayer();
			mediaPlayer.setOnErrorListener(this);
			mediaPlayer.setOnPreparedListener(this);
			mediaPlayer.setOnCompletionListener(this);
			mediaPlayer.setOnVideoSizeChangedListener(this);
			// Used for VAST documents and preroll media: 10 seconds to connect and 15 seconds of
			// socket silence before a timeout.
			httpClient = new DefaultHttpClient();
			httpClient.setKeepAliveStrategy(new AppHttpKeepAliveStrategy());
			httpClient.getParams().setIntParameter(CoreConnectionPNames.CONNECTION_TIMEOUT, 10000);
			httpClient.getParams().setIntParameter(CoreConnectionPNames.SO_TIMEOUT, 15000);
			// XStream starts from no allowed types and then admits null, primitives, String, URI,
			// collections and the classes under the vast model package, so a reply can be read
			// into those types alone.
			xstream = new XStream(new DomDriver());
			xstream.addPermission(NoTypePermission.NONE);
			xstream.addPermission(NullPermission.NULL);
			xstream.addPermission(PrimitiveTypePermission.PRIMITIVES);
			xstream.allowTypes(new Class[] { String.class, URI.class });
			xstream.allowTypeHierarchy(Collection.class);
			xstream.allowTypesByWildcard(new String[] { "com.velmetec.apptronic.vast.**" });
			xstream.registerConverter(new URIConverter());
			xstream.registerConverter(new TrackingConverter());
			xstream.registerConverter(new MediaFileConverter());
			xstream.registerConverter(new ExtensionsConverter());
			// Aliases map VAST element names onto the model classes and fields; elements this code
			// does not use, such as Survey, AdParameters, CompanionAds and NonLinearAds, are
			// omitted.
			xstream.alias("VAST", Vast.class);
			xstream.alias("Ad", Ad.class);
			xstream.alias("Wrapper", Wrapper.class);
			xstream.alias("InLine", InLine.class);
			xstream.alias("Creative", InLine.Creative.class);
			xstream.alias("Linear", InLine.Creative.Linear.class);
			xstream.alias("VideoClicks", InLine.Creative.Linear.VideoClicks.class);
			xstream.alias("MediaFile", InLine.Creative.Linear.MediaFile.class);
			xstream.alias("Tracking", TrackingEvent.class);
			xstream.alias("Extensions", Extensions.class);
			xstream.aliasField("Ad", Vast.class, "ads");
			// Repeated Ad elements directly under VAST fill the ads list, and repeated Impression
			// elements fill impressionURI, with no wrapping element.
			xstream.addImplicitCollection(Vast.class, "ads", "Ad", Ad.class);
			xstream.aliasField("InLine", Ad.class, "inLine");
			xstream.aliasField("Wrapper", Ad.class, "wrapper");
			xstream.aliasField("AdSystem", Wrapper.class, "system");
			xstream.aliasField("VASTAdTagURI", Wrapper.class, "vastAdTagURI");
			xstream.aliasField("Error", Wrapper.class, "errorURI");
			xstream.addImplicitCollection(Wrapper.class, "impressionURI", "Impression", URI.class);
			xstream.aliasField("Creatives", Wrapper.class, "creatives");
			xstream.aliasField("Extensions", Wrapper.class, "extensions");
			xstream.aliasField("AdSystem", InLine.class, "system");
			xstream.aliasField("AdTitle", InLine.class, "title");
			xstream.aliasField("Description", InLine.class, "description");
			xstream.aliasField("Error", InLine.class, "errorURI");
			xstream.omitField(InLine.class, "Survey");
			xstream.addImplicitCollection(InLine.class, "impressionURI", "Impression", URI.class);
			xstream.aliasField("Creatives", InLine.class, "creatives");
			xstream.aliasField("Linear", Creative.class, "linear");
			xstream.aliasField("Duration", Linear.class, "duration");
			xstream.registerLocalConverter(Linear.class, "duration", new DurationConverter());
			xstream.omitField(Linear.class, "AdParameters");
			xstream.aliasField("VideoClicks", Linear.class, "videoClicks");
			xstream.aliasField("ClickThrough", VideoClicks.class, "clickThrough");
			xstream.aliasField("ClickTracking", VideoClicks.class, "clickTracking");
			xstream.aliasField("CustomClick", VideoClicks.class, "customClick");
			xstream.aliasField("MediaFiles", Linear.class, "mediaFiles");
			xstream.omitField(Linear.class, "CompanionAds");
			xstream.omitField(Linear.class, "NonLinearAds");
			xstream.aliasField("TrackingEvents", Linear.class, "trackingEvents");
			xstream.aliasField("Extensions", InLine.class, "extensions");
		}
	}

	public long getUpdateFrequency() {
		return updateFrequency;
	}

	/**
	 * Turns layout units into screen pixels by the screen width and resizeTopLimitFactor, e.g. 252
	 * on a 480-pixel-wide screen with factor 1 gives 480 / 320 * 252 = 378.
	 */
	private int getScaledHeight(int height) {
		int width = getResources().getDisplayMetrics().widthPixels;
		return (int) ((width / 320f) * height * resizeTopLimitFactor);
	}

	/**
	 * Each attach starts over: both views hidden, no current view, flags cleared and the count
	 * zeroed, with notifyAll releasing any thread blocked in waitAnimation.
	 */
	@Override
	protected void onAttachedToWindow() {
		super.onAttachedToWindow();
		synchronized (animationLock) {
			webView1.clearAnimation();
			webView2.clearAnimation();
			webView1.setVisibility(View.GONE);
			webView2.setVisibility(View.GONE);
			this.currentWebView = null;
			adState.reset();
			this.animationQueueCount = 0;
			animationLock.notifyAll();
		}
	}


	@Override
	public void onWindowFocusChanged(boolean hasWindowFocus) {
		super.onWindowFocusChanged(hasWindowFocus);
	}


	/**
	 * The rotation timer stops when the window is hidden; update stops it and onLoad starts it
	 * again.
	 */
	@Override
	protected void onWindowVisibilityChanged(int visibility) {
		if (visibility == View.INVISIBLE || visibility == View.GONE) {
			stopTimer();
		}
		super.onWindowVisibilityChanged(visibility);
	}

	/**
	 * The field is nulled before release so code that checks mediaPlayer for null sees no player
	 * rather than a released one.
	 */
	@Override
	protected void onDetachedFromWindow() {
		super.onDetachedFromWindow();
		this.currentWebView = null;
		stopTimer();
		MediaPlayer player = mediaPlayer;
		mediaPlayer = null;
		if (player != null) {
			try {
				player.reset();
				player.release();
			} catch (Exception e) {
				//ignore
			}
		}
		synchronized (animationLock) {
			webView1.stopLoading();
			webView2.stopLoading();
			this.webView1.clearAnimation();
			this.webView2.clearAnimation();
			webView1.setVisibility(View.GONE);
			webView2.setVisibility(View.GONE);
			this.currentWebView = null;
			this.animationQueueCount = 0;
			adState.reset();
			animationLock.notifyAll();
		}
	}

	/**
	 * Stops the rotation timer and runs requestAd through handler, so any thread can ask for an
	 * ad.
	 */
	public void update(final ZoneType zoneType) {
		stopTimer();
		handler.post(new Runnable() {

			@Override
			public void run() {
				requestAd(zoneType);
			}
		});
	}

	/**
	 * Stops the rotation timer only; the ad stays on screen.
	 */
	public void stop() {
		super.stopTimer();
	}

	/**
	 * Starts loading an ad for zoneType unless one is already loading or a preroll is busy. It
	 * picks the hidden view slot and marks the zone loading, then does the network request and
	 * page rewriting on an AdRequest thread; the page then loads in the view, and onLoad or a
	 * no-ad result ends the cycle. Synchronized so two calls cannot claim a slot at once.
	 */
	synchronized private void requestAd(final ZoneType zoneType) {
		// A preroll request aborts any preroll media download still running in preloadPreroll.
		if (zoneType == ZoneType.PREROLL) {
			try {
				if (preloadPrerollGet != null) {
					preloadPrerollGet.abort();
					preloadPrerollGet = null;
				}
			} catch (Exception e) {
				//ignore
			}
		}
		// A preroll that is loading or playing is not interrupted, whichever zone is asked for.
		if (adState.isPrerollLoading() || adState.isPrerollPlaying()) {
			return;
		}
		// A preroll outranks a button ad still loading: the button request is aborted and its view
		// marked cancelled, so the worker thread drops its reply. The preroll is then asked for
		// again from another thread after hideAd, which waits for animations and so cannot run
		// here.
		if (zoneType == ZoneType.PREROLL && adState.isButtonLoading()) {
			final AdManager adManager = AdManager.getInstance(getContext());
			adManager.abortRequest();
			if (nextWebView != null) {
				nextWebView.setCancelled(true);
				nextWebView.stopLoading();
				adState.setButtonLoading(false);
			}
			Thread thread = new Thread(new Runnable() {
				@Override
				public void run() {
					hideAd();
					update(ZoneType.PREROLL);
				}
			});
			thread.start();
			return;
		}
		if (adState.isLoading()) {
			return;
		}
		// Releases the previous ad's media before the new ad loads.
		resetMedia();
		((AppActivity) this.getContext()).getUiState().setAdLoading(false);
		if (sidMap.get(zoneType) == null) {
			return;
		}
		RelativeLayout.LayoutParams lp = new RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.FILL_PARENT, RelativeLayout.LayoutParams.FILL_PARENT);
		lp.addRule(RelativeLayout.ALIGN_PARENT_BOTTOM);
		lp.addRule(RelativeLayout.CENTER_HORIZONTAL, RelativeLayout.TRUE);
		// Replaces the view that is not on screen with a new one: webView1 when nothing is shown
		// or webView2 is current, webView2 when webView1 is. The new view is added before the old
		// one is removed and keeps the slot's id.
		if (currentWebView == null) {
			BellemexWebView ww = createWebView(1);
			this.addView(ww, lp);
			this.removeView(webView1);
			webView1 = ww;
			nextWebView = webView1;
		} else if (currentWebView.equals(webView1)) {
			BellemexWebView ww = createWebView(2);
			this.addView(ww, lp);
			this.removeView(webView2);
			webView2 = ww;
			nextWebView = webView2;
		} else {
			BellemexWebView ww = createWebView(1);
			this.addView(ww, lp);
			this.removeView(webView1);
			webView1 = ww;
			nextWebView = webView1;
		}
		final AdManager adManager = AdManager.getInstance(getContext());
		// The flag is set before the thread starts, so a second call is refused by the checks
		// above.
		if (zoneType == ZoneType.BUTTON) {
			adState.setButtonLoading(true);
		} else {
			adState.setPrerollLoading(true);
		}


		// Captured so the worker thread keeps working on this view even if nextWebView moves on.
		final BellemexWebView nextView = nextWebView;

		Thread thread = new Thread(new Runnable() {
			@Override
			public void run() {
				try {
					adEventMap = new HashMap<String, List<URI>>();
					clickURI = null;
					URI sidUri = sidMap.get(zoneType);
					URI requestUri;
					// The query lists capability numbers: a preroll request sends 17 both as
					// offered and as required, a button request sends the other list.
					if (zoneType == ZoneType.PREROLL) {
						requestUri = new URI(sidUri.getScheme(), sidUri.getHost(), sidUri.getPath(), "capabilities=" + URLEncoder.encode("17") + "&capabilitiesRequired=" + URLEncoder.encode("{17}", "US-ASCII"), null);
					} else {
						requestUri = new URI(sidUri.getScheme(), sidUri.getHost(), sidUri.getPath(), "capabilities=" + URLEncoder.encode("0,1,2,3,4,5,6,10,11,12,13,15,16"), null);
					}
					// Blocking network call on this thread; null means no ad or a failed request.
					JSONObject adResponse = adManager.requestAd(requestUri);
					if (adResponse == null) {
						updateFrequency = UPDATE_FREQUENCY_ON_ERROR;
						runOnNoAdOnUIThread();
					} else if (nextView.isCancelled()) {
						adState.setPrerollLoading(false);
						nextView.setCancelled(false);
					} else {
						// handle rewrites html and fills the sizes, media maps and preroll URL; a
						// blacklisted app leaves html null.
						handle(adResponse);
						if (html == null) {
							runOnNoAdOnUIThread();
						} else {
							// Fits the ad to the display width keeping its aspect ratio, e.g. a
							// 320x50 ad on a 480-pixel display gives scale 150, adWidth 480 and
							// adHeight 75. A height of 1 is left as is, so a hidden ad stays
							// hidden.
							double aspectRatio = (double) adWidth / adHeight;
							scale = 100;
							if (adWidth != displayWidth) {
								scale = (int) Math.round((double) displayWidth / adWidth * 100);
								adWidth = displayWidth;
								if (adHeight != 1) {
									adHeight = (int) (adWidth / aspectRatio);
								}
							}
							// If the tallest height the ad can reach would not fit, everything
							// shrinks by displayHeight over that height. Continuing the example on
							// a 480-wide screen, maxAdHeight 252 scales to 378; with displayHeight
							// 300 the factor is about 0.794, giving adHeight 60, adWidth 380,
							// scale 119, and getScaledHeight(252) then yields about 300.
							if (displayHeight < getScaledHeight(maxAdHeight)) {
								resizeTopLimitFactor = (double) displayHeight / getScaledHeight(maxAdHeight);
								if (adHeight != 1) {
									adHeight = (int) Math.round(adHeight * resizeTopLimitFactor);
								}
								adWidth = (int) (adWidth * resizeTopLimitFactor);
								scale = (int) Math.round(resizeTopLimitFactor * scale);
							}
							// A preroll is shown only if its page named a VAST URL, getVastAd
							// resolves it, and some video URL ends up in videoUrlMap; otherwise it
							// counts as no ad.
							if (zoneType == ZoneType.PREROLL && nextView.getPrerollURI() != null && !getVastAd(nextView.getPrerollURI())) {
								runOnNoAdOnUIThread();
							} else if (zoneType == ZoneType.PREROLL && nextView.getPrerollURI() == null) {
								runOnNoAdOnUIThread();
							} else if (zoneType == ZoneType.PREROLL && videoUrlMap.size() == 0) {
								runOnNoAdOnUIThread();
							} else {
								// VAST impression URLs move to the front of the start list, so
								// they are logged when playback starts; the impression list then
								// holds only this client's own impression log URL, which onLoad
								// logs. A button ad without VAST data gets only the start log URL
								// in its start list.
								List<URI> impressionList = adEventMap.get("impression");
								if (impressionList == null) {
									impressionList = new LinkedList<URI>();
									adEventMap.put("impression", impressionList);
								}
								List<URI> startList = adEventMap.get("start");
								if (startList == null) {
									startList = new LinkedList<URI>();
									adEventMap.put("start", startList);
								}
								startList.addAll(0, impressionList);
								impressionList.clear();
								// The uid placeholder stays literally in the URL; the ad id and
								// the endpoint host are URL-encoded into it.
								String impressionURI = ((AppActivity) getContext()).getServer() + "/logging/ad.php?event=impression&uid=[uid]&adid="
										+ URLEncoder.encode(nextWebView.getCurrentAdId(), "utf-8") + "&type=" + (zoneType == ZoneType.BUTTON ? "button" : "preroll") + "&zone="
										+ URLEncoder.encode(sidMap.get(zoneType).getHost(), "utf-8");
								impressionList.add(new URI(impressionURI));
								// The click log URL follows any VAST ClickTracking URL in the
								// list, so onAdClicked and click() log both.
								List<URI> clickList  = adEventMap.get("click");
								String clickLogURI = ((AppActivity) getContext()).getServer() +
										"/logging/ad.php?event=click&uid=[uid]&adid="+URLEncoder.encode(nextWebView.getCurrentAdId(),"utf-8")+"&type="+ (zoneType==ZoneType.BUTTON?"button":"preroll")+
										"&zone="+URLEncoder.encode(sidMap.get(zoneType).getHost(),"utf-8");
								if(clickList==null) {
									clickList = new LinkedList<URI>();
									adEventMap.put("click", clickList);
								}
								clickList.add(new URI(clickLogURI));
								String startLogURI = ((AppActivity) getContext()).getServer() + "/logging/ad.php?event=start&uid=[uid]&adid="
										+ URLEncoder.encode(nextWebView.getCurrentAdId(), "utf-8") + "&type=" + (zoneType == ZoneType.BUTTON ? "button" : "preroll") + "&zone="
										+ URLEncoder.encode(sidMap.get(zoneType).getHost(), "utf-8");
								startList.add(new URI(startLogURI));
								((AppActivity) getContext()).runOnUiThread(new Runnable() {

									@Override
									public void run() {
										// One pixel tall at the ad width, the view can load and
										// lay out the page without being seen; onLoad gives it its
										// real height.
										nextView.getLayoutParams().height = 1;
										nextView.getLayoutParams().width = adWidth;
										if (showOnLoad) {
											nextView.setOnUrlLoadedListener(new OnUrlLoadedListener() {

												@Override
												public void onUrlLoaded() {
													runOnLoadOnUIThread(nextView);
												}
											});
										} else {
											nextView.setOnUrlLoadedListener(null);
											adTimeoutTimer = new Timer();
											adTimeoutTimer.schedule(new TimerTask() {

												@Override
												public void run() {
													runOnNoAdOnUIThread();
												}
											}, 10000);
										}
										// Clearing expandOnLoadHeight before the load means only
										// an expand the new page asks for while loading opens it
										// expanded.
										nextView.resetOnLoad();
										expandOnLoadHeight = 0;
										nextView.setInitialScale(scale);
										nextView.loadDataWithBaseURL(null, html, "text/html", "utf-8", null);
									}
								});
							}
						}
					}
				} catch (Exception e) {
					// Any exception, including those thrown from handle for bad media, animation
					// or preroll data, ends loading and sets the retry interval to 60 seconds
					// before reporting no ad.
					adState.setLoading(false);
					e.printStackTrace();
					updateFrequency = UPDATE_FREQUENCY_ON_ERROR;
					runOnNoAdOnUIThread();
				}
			}
		}, "AdRequest");
		thread.start();
	}

	/**
	 * Builds a hidden, clickable view with the bridge and the default animations, sliding in from
	 * the right and out to the right; its id, 1 or 2, names the slot it fills.
	 */
	private BellemexWebView createWebView(int id) {
		BellemexWebView webView = new BellemexWebView(this.getContext());
		// Exposed as "ad", the name the rewritten page calls, e.g. ad.expand(252);.
		webView.addJavascriptInterface(new AdBridge(), "ad");
		webView.setVisibility(View.GONE);
		webView.setId(id);
		webView.setClickable(true);
		webView.setInAnimation(getAnimation("left", true, false));
		webView.setOutAnimation(getAnimation("right", false, false));
		webView.setAdClickListener(this);
		return webView;
	}

	/** what the ad page's script calls as "ad", and no more of this view */
	public class AdBridge {
		/**
		 * The page's script calls these methods on a thread other than the UI thread, so the
		 * methods they reach post their view work to handler or start their own threads.
		 */
		@JavascriptInterface
		public void expand(int height) {
			LiquidAd.this.expand(height);
		}

		@JavascriptInterface
		public void collapse(int height) {
			LiquidAd.this.collapse(height);
		}

		@JavascriptInterface
		public void close() {
			LiquidAd.this.close();
		}

		@JavascriptInterface
		public void onNoAd() {
			LiquidAd.this.onNoAd();
		}

		@JavascriptInterface
		public void onLoad() {
			LiquidAd.this.onLoad();
		}

		@JavascriptInterface
		public void playAudio(String audioId) {
			LiquidAd.this.playAudio(audioId);
		}

		@JavascriptInterface
		public void playVideo(String videoId) {
			LiquidAd.this.playVideo(videoId);
		}
	}

	/**
	 * Reads one ad response into this view's fields and rewrites html, the ad page, into runnable
	 * script. It resets sizes, flags, media maps and the preroll URL, then applies the response's
	 * timing, animations and layout, swaps marker comments for ad.* bridge calls and placeholders
	 * for device values, and reads the preroll comment. Errors surface as JSONException, or
	 * IllegalArgumentException from getAnimation, and requestAd turns them into a no-ad result; a
	 * blacklisted app ends with html set to null.
	 */
	protected void handle(JSONObject adResponse) throws JSONException {
		super.handle(adResponse);
		audioUrlMap.clear();
		videoUrlMap.clear();
		nextWebView.setPrerollURI(null);
		// A missing updateFrequency reads as 0, and with no showTime key the ad stays up for the
		// whole interval.
		updateFrequency = adResponse.optInt("updateFrequency", 0);
		if (adResponse.has("showTime")) {
			showTime = adResponse.optInt("showTime", 0);
		} else {
			showTime = updateFrequency;
		}
		// An ad never stays longer than the interval, e.g. updateFrequency 30 with showTime 45
		// gives 30.
		showTime = Math.min(showTime, updateFrequency);
		// maxAdHeight starts at 0 and only grows, through the layout height and the Expand and
		// Collapse markers below.
		adHeight = 0;
		maxAdHeight = adHeight;
		adWidth = 320;
		resizeTopLimitFactor = 1;
		closable = true;
		showOnLoad = true;
		if (adResponse.has("showonload")) {
			showOnLoad = adResponse.getBoolean("showonload");
		}
		nextWebView.setInAnimation(getAnimation("left", true, false));
		nextWebView.setOutAnimation(getAnimation("right", false, false));
		if (adResponse.has("adId")) {
			nextWebView.setCurrentAdId(adResponse.getString("adId"));
		}
		// A value that does not start with a known name is ignored and the default stays; a known
		// name in the wrong direction, such as zoomIn as outAnimation, throws.
		if (adResponse.has("inAnimation")) {
			Matcher m = animationPattern.matcher(adResponse.getString("inAnimation"));
			if (m.matches()) {
				String animationType = m.group(1);
				boolean fade = m.group(0).contains("fade");
				Animation animation = getAnimation(animationType, true, fade);
				nextWebView.setInAnimation(animation);
			}
		}
		if (adResponse.has("outAnimation")) {
			Matcher m = animationPattern.matcher(adResponse.getString("outAnimation"));
			if (m.matches()) {
				String animationType = m.group(1);
				boolean fade = m.group(0).contains("fade");
				Animation animation = getAnimation(animationType, false, fade);
				nextWebView.setOutAnimation(animation);
			}
		}
		// Only values ending in px are read, e.g. "60px" gives 60; other units keep the defaults.
		if (adResponse.has("adLayout")) {
			if (adResponse.getJSONObject("adLayout").has("height")) {
				String height = adResponse.getJSONObject("adLayout").getString("height");
				if (height.endsWith("px")) {
					adHeight = Integer.parseInt(height.substring(0, height.length() - 2));
					maxAdHeight = Math.max(adHeight, maxAdHeight);
				}
			}
			if (adResponse.getJSONObject("adLayout").has("width")) {
				String width = adResponse.getJSONObject("adLayout").getString("width");
				if (width.endsWith("px")) {
					adWidth = Integer.parseInt(width.substring(0, width.length() - 2));
				}
			}
		}
		if (adHeight == 0) {
			adHeight = DEFAULT_COLLAPSE_HEIGHT;
		}
		if (html.contains("/*SDK Expand*/")) {
			maxAdHeight = Math.max(DEFAULT_EXPAND_HEIGHT, maxAdHeight);
		}
		// Plain markers become bridge calls with the default heights; markers that carry a height
		// differ from these strings and are left for the pattern loops below.
		html = html.replace("/*SDK Expand*/", "ad.expand(" + DEFAULT_EXPAND_HEIGHT + ");");
		html = html.replace("/*SDK Collapse*/", "ad.collapse(" + DEFAULT_COLLAPSE_HEIGHT + ");");
		html = html.replace("/*SDK Close*/", "ad.close();");
		html = html.replace("/*SDK Noad*/", "ad.onNoAd();");
		html = html.replace("/*SDK Show*/", "ad.onLoad();");
		AdManager adManager = AdManager.getInstance(getContext());
		// Placeholders such as *DEVICEID* are filled with device and app values; these are regex
		// replacements, hence the escaped asterisks.
		html = html.replaceAll("\\*DEVICEID\\*", adManager.getDic().getUuid());
		html = html.replaceAll("\\*SCREENWIDTH\\*", adManager.getDic().getScreenWidth());
		html = html.replaceAll("\\*SCREENHEIGHT\\*", adManager.getDic().getScreenHeight());
		String appnetId = ((AppActivity) getContext()).getAppnetId();
		if (appnetId == null) {
			appnetId = "";
		}
		html = html.replaceAll("\\*REGISTRATIONID\\*", appnetId);
		html = html.replaceAll("\\*STOREID\\*", ((AppActivity) getContext()).getPackageName());
		Matcher m = collapsePattern.matcher(html);
		while (m.find()) {
			String fullMatch = m.group(1);
			Matcher heightMatcher = heightPattern.matcher(fullMatch);
			if (heightMatcher.matches()) {
				int closeHeight = Integer.parseInt(heightMatcher.group(1));
				html = html.replace(fullMatch, "ad.collapse(" + closeHeight + ");");
				maxAdHeight = Math.max(closeHeight, maxAdHeight);
			}
		}
		m = expandPattern.matcher(html);
		while (m.find()) {
			String fullMatch = m.group(1);
			Matcher heightMatcher = heightPattern.matcher(fullMatch);
			if (heightMatcher.matches()) {
				int expandHeight = Integer.parseInt(heightMatcher.group(1));
				html = html.replace(fullMatch, "ad.expand(" + expandHeight + ");");
				maxAdHeight = Math.max(expandHeight, maxAdHeight);
				if (adHeight == 0) {
					adHeight = 1;
				}
			}
		}
		try {
			// Each audio marker becomes ad.playAudio or ad.pauseAudio with its id, registered with
			// no URL yet; contentObject.audio then maps ids to src URLs, ids the page never
			// mentions included.
			m = audioPattern.matcher(html);
			while (m.find()) {
				String fullMatch = m.group(1);
				html = html.replace(fullMatch, "ad." + m.group(2) + "Audio('" + m.group(3) + "');");
				audioUrlMap.put(m.group(3), null);
			}
			if (adResponse.has("contentObject") && ((JSONObject) adResponse.get("contentObject")).has("audio")) {
				JSONObject audioMap = (JSONObject) ((JSONObject) adResponse.get("contentObject")).get("audio");
				Iterator<String> audioEntries = audioMap.keys();
				while (audioEntries.hasNext()) {
					String audioKey = audioEntries.next();
					// An entry without src, or with a non-string src, throws and fails the whole
					// request.
					String urlString = (String) ((JSONObject) audioMap.get(audioKey)).get("src");
					audioUrlMap.put(audioKey, new URI(urlString));
				}
			}
		} catch (Exception e) {
			e.printStackTrace();
			throw new JSONException("Unable to initialize audio:" + e.getMessage());
		}
		try {
			m = videoPattern.matcher(html);
			while (m.find()) {
				String fullMatch = m.group(1);
				html = html.replace(fullMatch, "ad." + m.group(2) + "Video('" + m.group(3) + "');");
				videoUrlMap.put(m.group(3), null);
			}
			if (adResponse.has("contentObject") && ((JSONObject) adResponse.get("contentObject")).has("video")) {
				JSONObject videoMap = (JSONObject) ((JSONObject) adResponse.get("contentObject")).get("video");
				Iterator<String> videoEntries = videoMap.keys();
				while (videoEntries.hasNext()) {
					String videoKey = videoEntries.next();
					String urlString = (String) ((JSONObject) videoMap.get(videoKey)).get("src");
					videoUrlMap.put(videoKey, new URI(urlString));
				}
			}
			// An ad with any video is refused while the app does not allow a video ad, which fails
			// the request like any other error.
			if (videoUrlMap.size() > 0) {
				if (!((AppActivity) getContext()).allowVideoAd()) {
					throw new JSONException("Can't play ad video while playing a video stream");
				}
			}
		} catch (Exception e) {
			e.printStackTrace();
			throw new JSONException("Unable to initialize video:" + e.getMessage());
		}
		try {
			// Calendar markers are removed without replacement.
			m = calendarPattern.matcher(html);
			while (m.find()) {
				String fullMatch = m.group(1);
				html = html.replace(fullMatch, "");
			}
		} catch (Exception e) {
			e.printStackTrace();
			throw new JSONException("Unable to initialize calendar:" + e.getMessage());
		}
		// parse preroll params
		try {
			// Reads <!-- preroll url="..." blacklist="..." closable="YES" -->; pairs are split at
			// spaces, and a leading and a trailing quote are stripped from each value.
			m = prerollPattern.matcher(html);
			while (m.find()) {
				String fullMatch = m.group(1);
				StringTokenizer pairTokenizer = new StringTokenizer(fullMatch, " ");
				while (pairTokenizer.hasMoreElements()) {
					String pair = pairTokenizer.nextToken();
					// A token without = makes indexOf return -1, so substring throws and the
					// request fails.
					String key = pair.substring(0, pair.indexOf("="));
					String value = pair.substring(key.length() + 1);
					key = key.trim();
					value = value.trim();
					if (value.startsWith("\"")) {
						value = value.substring(1);
					}
					if (value.endsWith("\"")) {
						value = value.substring(0, value.length() - 1);
					}
					if ("url".equals(key)) {
						// *RANDOM* becomes a 10-digit zero-padded random number, e.g. 12345 gives
						// 0000012345.
						if (value.indexOf("*RANDOM*") != -1) {
							String random = "0000000000" + String.valueOf((int) (Math.random() * 1000000000));
							random = random.substring(random.length() - 10);
							value = value.replace("*RANDOM*", random);
						}
						if (value.indexOf("*APPID*") != -1) {
							value = value.replace("*APPID*", String.valueOf(((AppActivity) getContext()).getAppId()));
						}
						nextWebView.setPrerollURI(new URI(value));
					} else if ("blacklist".equals(key)) {
						String[] items = value.split(",");
						Set<String> blacklistIDs = new HashSet<String>(Arrays.asList(items));
						if (blacklistIDs.contains(String.valueOf(((AppActivity) getContext()).getAppId()))) {
							html = null;
							return;
						}
					} else if ("closable".equals(key)) {
						// closable stays true when the key is absent; when present, only the exact
						// value YES keeps it true.
						closable = "YES".equals(value);
					}
				}
			}
		} catch (Exception e) {
			e.printStackTrace();
			throw new JSONException("Unable to initialize video:" + e.getMessage());
		}
		// Location markers are removed, so no coordinates go into the page.
		if (html.contains("/*SDK Latitude*/") || html.contains("/*SDK Longitude*/")) {
			html = html.replaceAll("/\\*SDK Latitude\\*/", "");
			html = html.replaceAll("/\\*SDK Longitude\\*/", "");
		}
	}

	/**
	 * Builds the slide, zoom or squeeze animation named by animationType, for entering when in is
	 * true and leaving otherwise, optionally merged with a fade. Unknown names, zoomIn for leaving
	 * and zoomOut for entering throw IllegalArgumentException.
	 */
	private Animation getAnimation(String animationType, boolean in, boolean fade) throws IllegalArgumentException {
		Animation animation = null;
		// fast moves like up but lasts 1 ms, so VAST ads swap in and out at once.
		if ("fast".equals(animationType)) {
			if (in) {
				animation = new TranslateAnimation(TranslateAnimation.RELATIVE_TO_SELF, 0, TranslateAnimation.RELATIVE_TO_SELF, 0, TranslateAnimation.RELATIVE_TO_SELF, 1,
						TranslateAnimation.RELATIVE_TO_SELF, 0);
			} else {
				animation = new TranslateAnimation(TranslateAnimation.RELATIVE_TO_SELF, 0, TranslateAnimation.RELATIVE_TO_SELF, 0, TranslateAnimation.RELATIVE_TO_SELF, 0,
						TranslateAnimation.RELATIVE_TO_SELF, -1);
			}
			animation.setDuration(1);
		} else if ("left".equals(animationType)) {
			// left enters from the parent's right edge and leaves past its left edge; right
			// mirrors it. Both take one second.
			if (in) {
				animation = new TranslateAnimation(TranslateAnimation.RELATIVE_TO_PARENT, 1, TranslateAnimation.RELATIVE_TO_PARENT, 0, TranslateAnimation.RELATIVE_TO_SELF, 0,
						TranslateAnimation.RELATIVE_TO_SELF, 0);
			} else {
				animation = new TranslateAnimation(TranslateAnimation.RELATIVE_TO_PARENT, 0, TranslateAnimation.RELATIVE_TO_PARENT, -1, TranslateAnimation.RELATIVE_TO_SELF, 0,
						TranslateAnimation.RELATIVE_TO_SELF, 0);
			}
			animation.setDuration(1000);
		} else if ("right".equals(animationType)) {
			if (in) {
				animation = new TranslateAnimation(TranslateAnimation.RELATIVE_TO_PARENT, -1, TranslateAnimation.RELATIVE_TO_PARENT, 0, TranslateAnimation.RELATIVE_TO_SELF, 0,
						TranslateAnimation.RELATIVE_TO_SELF, 0);
			} else {
				animation = new TranslateAnimation(TranslateAnimation.RELATIVE_TO_PARENT, 0, TranslateAnimation.RELATIVE_TO_PARENT, 1, TranslateAnimation.RELATIVE_TO_SELF, 0,
						TranslateAnimation.RELATIVE_TO_SELF, 0);
			}
			animation.setDuration(1000);
		} else if ("up".equals(animationType)) {
			// up enters from one view height below and leaves upward; down mirrors it.
			if (in) {
				animation = new TranslateAnimation(TranslateAnimation.RELATIVE_TO_SELF, 0, TranslateAnimation.RELATIVE_TO_SELF, 0, TranslateAnimation.RELATIVE_TO_SELF, 1,
						TranslateAnimation.RELATIVE_TO_SELF, 0);
			} else {
				animation = new TranslateAnimation(TranslateAnimation.RELATIVE_TO_SELF, 0, TranslateAnimation.RELATIVE_TO_SELF, 0, TranslateAnimation.RELATIVE_TO_SELF, 0,
						TranslateAnimation.RELATIVE_TO_SELF, -1);
			}
			animation.setDuration(1000);
		} else if ("down".equals(animationType)) {
			if (in) {
				animation = new TranslateAnimation(TranslateAnimation.RELATIVE_TO_SELF, 0, TranslateAnimation.RELATIVE_TO_SELF, 0, TranslateAnimation.RELATIVE_TO_SELF, -1,
						TranslateAnimation.RELATIVE_TO_SELF, 0);
			} else {
				animation = new TranslateAnimation(TranslateAnimation.RELATIVE_TO_SELF, 0, TranslateAnimation.RELATIVE_TO_SELF, 0, TranslateAnimation.RELATIVE_TO_SELF, 0,
						TranslateAnimation.RELATIVE_TO_SELF, 1);
			}
			animation.setDuration(1000);
		} else if ("zoomIn".equals(animationType)) {
			// zoomIn grows from the center and zoomOut shrinks into it, in half a second.
			if (in) {
				animation = new ScaleAnimation(0, 1, 0, 1, TranslateAnimation.RELATIVE_TO_SELF, 0.5f, TranslateAnimation.RELATIVE_TO_SELF, 0.5f);
			} else {
				throw new IllegalArgumentException("outAnimation may not be zoomIn");
			}
			animation.setDuration(500);
		} else if ("zoomOut".equals(animationType)) {
			if (in) {
				throw new IllegalArgumentException("outAnimation may not be zoomOut");
			} else {
				animation = new ScaleAnimation(1, 0, 1, 0, TranslateAnimation.RELATIVE_TO_SELF, 0.5f, TranslateAnimation.RELATIVE_TO_SELF, 0.5f);
			}
			animation.setDuration(500);
		} else if ("rotateX".equals(animationType)) {
			// rotateX squeezes the width to or from zero and rotateY the height, about the center;
			// entering accelerates and leaving decelerates.
			if (in) {
				animation = new ScaleAnimation(0, 1, 1, 1, TranslateAnimation.RELATIVE_TO_SELF, 0.5f, TranslateAnimation.RELATIVE_TO_SELF, 0.5f);
				animation.setInterpolator(new AccelerateInterpolator(2));
			} else {
				animation = new ScaleAnimation(1, 0, 1, 1, TranslateAnimation.RELATIVE_TO_SELF, 0.5f, TranslateAnimation.RELATIVE_TO_SELF, 0.5f);
				animation.setInterpolator(new DecelerateInterpolator(2));
			}
			animation.setDuration(500);
		} else if ("rotateY".equals(animationType)) {
			if (in) {
				animation = new ScaleAnimation(1, 1, 0, 1, TranslateAnimation.RELATIVE_TO_SELF, 0.5f, TranslateAnimation.RELATIVE_TO_SELF, 0.5f);
				animation.setInterpolator(new AccelerateInterpolator(2));
			} else {
				animation = new ScaleAnimation(1, 1, 1, 0, TranslateAnimation.RELATIVE_TO_SELF, 0.5f, TranslateAnimation.RELATIVE_TO_SELF, 0.5f);
				animation.setInterpolator(new DecelerateInterpolator(2));
			}
			animation.setDuration(500);
		}
		if (animation == null) {
			throw new IllegalArgumentException("Unknown animation " + animationType);
		} else {
			// The fade runs alongside the main animation in one set of the same duration, sharing
			// its interpolator.
			if (fade) {
				Animation fadeAnimation;
				if (in) {
					fadeAnimation = new AlphaAnimation(0, 1);
				} else {
					fadeAnimation = new AlphaAnimation(1, 0);
				}
				AnimationSet combinedAnimation = new AnimationSet(true);
				combinedAnimation.addAnimation(animation);
				combinedAnimation.setDuration(animation.getDuration());
				combinedAnimation.addAnimation(fadeAnimation);
				animation = combinedAnimation;
			}
		}
		return animation;
	}

	/**
	 * Runs when the show time ends and waits out the rest of the interval, e.g. updateFrequency 60
	 * with showTime 20 hides the ad now and requests the next one in 40 seconds; equal values
	 * request at once.
	 */
	protected void onExecuteTimerTask() {
		startUpdateTimer(Math.max(0, updateFrequency - showTime));
	}

	/**
	 * Handles an absent or failed ad. After a preroll it asks for a button ad and restores the
	 * app's volume off this thread. After a button ad it blanks both views, cancels their
	 * animations, zeroes the count and waits updateFrequency seconds (none if 0) before the next
	 * try.
	 */
	public void onNoAd() {
		boolean prerollLoading = adState.isPrerollLoading();
		adState.setLoading(false);
		resetMedia();
		if (prerollLoading) {
			update(ZoneType.BUTTON);
			new Thread(new Runnable() {
				@Override
				public void run() {
					((AppActivity) getContext()).raiseVolume();
				}
			}, "No ad raise volume").start();
		} else {
			// Listeners are dropped first so the blank pages loaded below are not reported as
			// loaded ads.
			webView1.setOnUrlLoadedListener(null);
			webView2.setOnUrlLoadedListener(null);
			handler.post(new Runnable() {
				@Override
				public void run() {
					webView1.stopLoading();
					webView2.stopLoading();
					webView1.setVisibility(GONE);
					webView2.setVisibility(GONE);
					webView1.loadDataWithBaseURL(null, "", "text/html", "utf-8", null);
					webView2.loadDataWithBaseURL(null, "", "text/html", "utf-8", null);
					currentWebView = null;
					// Stops and resets the stored animations and zeroes the count, with notifyAll
					// releasing any thread in waitAnimation.
					synchronized (animationLock) {
						webView1.getInAnimation().cancel();
						webView1.getInAnimation().reset();
						webView1.getOutAnimation().cancel();
						webView1.getOutAnimation().reset();
						webView2.getInAnimation().cancel();
						webView2.getInAnimation().reset();
						webView2.getOutAnimation().cancel();
						webView2.getOutAnimation().reset();
						animationQueueCount = 0;
						animationLock.notifyAll();
					}
					adState.setExpanded(false);
				}
			});
			// startUpdateTimer may hide a current ad through triggerOut, which waits for
			// animations, so it runs on its own thread.
			Thread thread = new Thread(new Runnable() {
				@Override
				public void run() {
					startUpdateTimer(updateFrequency);
				}
			});
			thread.start();
		}
	}

	/**
	 * Shows the ad that has finished loading in nextWebView. A worker thread waits for running
	 * animations and posts the view steps to handler: a visible current ad slides out first, then
	 * the new one slides in, or opens expanded if the page asked to expand while loading. An
	 * adHeight of 1 or less leaves it invisible; afterwards the new view is current and the
	 * show-time timer starts.
	 */
	public void onLoad() {
		// The page called back in time, so the showonload timeout must not fire.
		if (adTimeoutTimer != null) {
			adTimeoutTimer.cancel();
			adTimeoutTimer = null;
		}
		if (getVisibility() == View.GONE) {//hidden during request
			return;
		}
		final BellemexWebView nextView = nextWebView;
		final BellemexWebView currentView = currentWebView;
		Thread thread = new Thread(new Runnable() {
			@Override
			public void run() {
				// The same view reporting loaded twice, e.g. a second ad.onLoad call, changes
				// nothing.
				if (currentView != null && nextView != null && currentView.equals(nextView)) {
					return;
				}
				if (currentView != null) {
					waitAnimation();
				}
				// Logs the impression list, which requestAd left holding only this client's
				// impression log URL.
				insertAdEvent("impression");
				if (transparent) {
					nextView.setBackgroundColor(Color.TRANSPARENT);
				} else {
					nextView.setBackgroundColor(Color.BLACK);
				}
				// Three paths: a visible current ad slides out first and the new one is shown from
				// that animation's end; an invisible current ad is replaced directly; with no
				// current ad the new one is shown directly.
				if (currentView != null) {
					if (currentView.getVisibility() == View.VISIBLE) {
						currentView.getOutAnimation().setAnimationListener(new AnimationListener() {
							@Override
							public void onAnimationStart(Animation animation) {
							}

							@Override
							public void onAnimationRepeat(Animation animation) {
							}

							@Override
							public void onAnimationEnd(Animation animation) {
								// The old ad has left, so it is hidden and its count lowered
								// before the new view's entry is posted.
								currentView.setVisibility(GONE);
								animationQueueCount--;
								nextView.post(new Runnable() {
									@Override
									public void run() {
										synchronized (animationLock) {
											// An expand asked for while loading opens the new ad
											// at its expanded height, sliding up from the gap
											// between the expanded and current heights, e.g. 378
											// px over a 48 px view starts 330 px down. Its end
											// clears loading, marks the ad expanded and starts
											// autoplay media.
											if (expandOnLoadHeight != 0) {
												Animation expand = createTranslateAnimation(getScaledHeight(expandOnLoadHeight) - nextView.getHeight(), 0);
												expand.setAnimationListener(new AnimationListener() {

													@Override
													public void onAnimationStart(Animation animation) {
													}

													@Override
													public void onAnimationRepeat(Animation animation) {
													}

													@Override
													public void onAnimationEnd(Animation animation) {
														synchronized (animationLock) {
															adState.setButtonLoading(false);
															animationQueueCount--;
															animationLock.notifyAll();
														}
														adState.setExpanded(true);
														autoPlay();

													}
												});
												animationQueueCount++;
												nextView.setVisibility(VISIBLE);
												nextView.getLayoutParams().height = getScaledHeight(expandOnLoadHeight);
												getLayoutParams().height = LayoutParams.FILL_PARENT;
												requestLayout();
												nextView.startAnimation(expand);
											} else {
												// Otherwise the view gets its scaled height and, if
												// taller than 1, the in animation; the container is
												// held at that height during the slide and set back
												// to filling its parent at the end, when loading is
												// cleared and autoplay starts.
												nextView.getLayoutParams().height = adHeight;
												if (adHeight > 1) {
													nextView.getInAnimation().setAnimationListener(new AnimationListener() {
														@Override
														public void onAnimationStart(Animation animation) {
														}

														@Override
														public void onAnimationRepeat(Animation animation) {
														}

														@Override
														public void onAnimationEnd(Animation animation) {
															getLayoutParams().height = LayoutParams.FILL_PARENT;
															requestLayout();
															synchronized (animationLock) {
																adState.setButtonLoading(false);
																animationQueueCount--;
																animationLock.notifyAll();
															}
															autoPlay();
														}
													});
													getLayoutParams().height = adHeight;
													requestLayout();
													animationQueueCount++;
													nextView.setVisibility(VISIBLE);
													nextView.startAnimation(nextView.getInAnimation());
												} else {
													// A height of 1 keeps the ad loaded but invisible,
													// so loading ends at once and nothing autoplays.
													nextView.setVisibility(View.INVISIBLE);
													adState.setButtonLoading(false);
												}
											}
											// The new view goes on top and the old one gets a
											// blank page, unloading its ad.
											nextView.bringToFront();
											currentView.setOnUrlLoadedListener(null);
											currentView.loadDataWithBaseURL(null, "", "text/html", "utf-8", null);
										}
									}
								});
							}
						});
						// The count is raised before the post, so a waitAnimation call in between
						// already waits for this slide-out; the container keeps the old ad's
						// height while it plays.
						synchronized (animationLock) {
							animationQueueCount++;
							handler.post(new Runnable() {
								@Override
								public void run() {
									getLayoutParams().height = currentView.getHeight();
									requestLayout();
									currentView.startAnimation(currentView.getOutAnimation());
								}
							});
						}
					} else {
						// Same entry steps as above, posted straight to handler because no
						// slide-out has to finish first.
						synchronized (animationLock) {
							if (expandOnLoadHeight != 0) {
								Animation expand = createTranslateAnimation(getScaledHeight(expandOnLoadHeight) - nextView.getHeight(), 0);
								expand.setAnimationListener(new AnimationListener() {

									@Override
									public void onAnimationStart(Animation animation) {
									}

									@Override
									public void onAnimationRepeat(Animation animation) {
									}

									@Override
									public void onAnimationEnd(Animation animation) {
										synchronized (animationLock) {
											adState.setButtonLoading(false);
											animationQueueCount--;
											animationLock.notifyAll();
										}
										adState.setExpanded(true);
										autoPlay();
									}
								});
								animationQueueCount++;
								handler.post(new Runnable() {
									@Override
									public void run() {
										nextView.setVisibility(VISIBLE);
										nextView.getLayoutParams().height = getScaledHeight(expandOnLoadHeight);
										nextView.requestLayout();
										nextView.startAnimation(expand);
									}
								});
							} else {
								nextView.getLayoutParams().height = adHeight;
								if (adHeight > 1) {
									nextView.getInAnimation().setAnimationListener(new AnimationListener() {
										@Override
										public void onAnimationStart(Animation animation) {
										}

										@Override
										public void onAnimationRepeat(Animation animation) {
										}

										@Override
										public void onAnimationEnd(Animation animation) {
											getLayoutParams().height = LayoutParams.FILL_PARENT;
											requestLayout();
											synchronized (animationLock) {
												adState.setButtonLoading(false);
												animationQueueCount--;
												animationLock.notifyAll();
											}
											autoPlay();
										}
									});
									animationQueueCount++;
									handler.post(new Runnable() {
										@Override
										public void run() {
											getLayoutParams().height = adHeight;
											requestLayout();
											nextView.setVisibility(VISIBLE);
											nextView.startAnimation(nextView.getInAnimation());
										}
									});
								} else {
									adState.setButtonLoading(false);
									handler.post(new Runnable() {
										@Override
										public void run() {
											nextView.setVisibility(View.INVISIBLE);
										}
									});
								}
							}
							handler.post(new Runnable() {
								@Override
								public void run() {
									nextView.bringToFront();
								}
							});
						}
					}
				} else {
					// currentWebView is read again rather than using the captured value, and any
					// view it names is hidden.
					final BellemexWebView currentView1 = currentWebView;
					if (currentView1 != null) {
						handler.post(new Runnable() {
							@Override
							public void run() {
								currentView1.setVisibility(GONE);
							}
						});
					}
					if (expandOnLoadHeight != 0) {
						Animation expand = createTranslateAnimation(getScaledHeight(expandOnLoadHeight) - nextView.getHeight(), 0);
						expand.setAnimationListener(new AnimationListener() {

							@Override
							public void onAnimationStart(Animation animation) {
							}

							@Override
							public void onAnimationRepeat(Animation animation) {
							}

							@Override
							public void onAnimationEnd(Animation animation) {
								synchronized (animationLock) {
									adState.setButtonLoading(false);
									animationQueueCount--;
									animationLock.notifyAll();
								}
								adState.setExpanded(true);
								autoPlay();
							}
						});
						animationQueueCount++;
						handler.post(new Runnable() {
							@Override
							public void run() {
								nextWebView.setVisibility(VISIBLE);
								nextWebView.getLayoutParams().height = getScaledHeight(expandOnLoadHeight);
								nextView.requestLayout();
								nextWebView.startAnimation(expand);
							}
						});
					} else {
						nextWebView.getLayoutParams().height = adHeight;
						if (adHeight > 1) {
							nextWebView.getInAnimation().setAnimationListener(new AnimationListener() {
								@Override
								public void onAnimationStart(Animation animation) {
								}

								@Override
								public void onAnimationRepeat(Animation animation) {
								}

								@Override
								public void onAnimationEnd(Animation animation) {
									getLayoutParams().height = LayoutParams.FILL_PARENT;
									requestLayout();
									synchronized (animationLock) {
										adState.setButtonLoading(false);
										animationQueueCount--;
										animationLock.notifyAll();
									}
									autoPlay();
								}
							});
							animationQueueCount++;
							handler.post(new Runnable() {
								@Override
								public void run() {
									getLayoutParams().height = adHeight;
									requestLayout();
									nextWebView.setVisibility(VISIBLE);
									nextWebView.startAnimation(nextWebView.getInAnimation());
								}
							});
						} else {
							adState.setButtonLoading(false);
							handler.post(new Runnable() {
								@Override
								public void run() {
									nextView.setVisibility(View.INVISIBLE);
								}
							});
						}
					}
					handler.post(new Runnable() {
						@Override
						public void run() {
							nextView.bringToFront();
						}
					});
				}
				// The new view is current from here; the timer counts showTime seconds from now,
				// while the entry animation may still be running.
				currentWebView = nextWebView;
				startTimer(showTime);
			}

		});
		thread.start();
	}

	/**
	 * Opens the ad to height, in layout units, with a slide up. While an ad is loading it only
	 * stores the height for onLoad. Otherwise it logs expand and animates the current view; the ad
	 * counts as expanded, which holds back rotation, once the slide ends.
	 */
	public void expand(final int height) {
		synchronized (animationLock) {
			if (adState.isLoading()) {
				expandOnLoadHeight = height;
				return;
			}
		}
		final WebView webView = currentWebView;
		handler.post(new Runnable() {
			@Override
			public void run() {
				if (webView == null) {
					return;
				}
				// Skips the expand if another ad became current after the call.
				if (webView != currentWebView) {
					return;
				}
				insertAdEvent("expand");
				// Starts shifted down by the height gained and slides to rest, e.g. 48 to 252
				// units on a 320-wide screen moves from 204 px down to 0.
				Animation expand = createTranslateAnimation(getScaledHeight(height) - webView.getHeight(), 0);
				expand.setAnimationListener(new AnimationListener() {

					@Override
					public void onAnimationStart(Animation animation) {
					}

					@Override
					public void onAnimationRepeat(Animation animation) {
					}

					@Override
					public void onAnimationEnd(Animation animation) {
						synchronized (animationLock) {
							animationQueueCount--;
							animationLock.notifyAll();
						}
						adState.setExpanded(true);
					}
				});
				webView.setVisibility(VISIBLE);
				webView.getLayoutParams().height = getScaledHeight(height);
				getLayoutParams().height = LayoutParams.FILL_PARENT;
				requestLayout();
				animationQueueCount++;
				webView.startAnimation(expand);
				webView.bringToFront();
			}
		});
	}

	/**
	 * Closes the ad at the page's request: after running animations end, media stops and the
	 * current view slides out; at its end both views are blanked and hidden and no view is
	 * current.
	 */
	public void close() {
		final BellemexWebView currentView = currentWebView;
		// waits on the calling thread, as the main thread must run the animations to their end
		waitAnimation();
		handler.post(new Runnable() {
			@Override
			public void run() {
				if (adState.isPrerollPlaying()) {
					insertAdEvent("close");
				}
				if (mediaPlayer != null && mediaPlayer.isPlaying()) {
					closeMediaAd(true);
				}
				resetMedia();
				if (currentView != null) {
					// The layout is held at the ad's height during the slide and set back to
					// filling its parent when it ends.
					currentView.getOutAnimation().setAnimationListener(new AnimationListener() {
						@Override
						public void onAnimationStart(Animation animation) {
						}

						@Override
						public void onAnimationRepeat(Animation animation) {
						}

						@Override
						public void onAnimationEnd(Animation animation) {
							getLayoutParams().height = LayoutParams.FILL_PARENT;
							requestLayout();
							synchronized (animationLock) {
								webView1.setVisibility(GONE);
								webView2.setVisibility(GONE);
								webView1.setOnUrlLoadedListener(null);
								webView1.loadDataWithBaseURL(null, "", "text/html", "utf-8", null);
								webView2.setOnUrlLoadedListener(null);
								webView2.loadDataWithBaseURL(null, "", "text/html", "utf-8", null);
								currentWebView = null;
								animationQueueCount--;
								animationLock.notifyAll();
								adState.setExpanded(false);
							}
						}
					});
					synchronized (animationLock) {
						getLayoutParams().height = currentView.getHeight();
						requestLayout();
						animationQueueCount++;
						currentView.startAnimation(currentView.getOutAnimation());
					}
				}
			}
		});
	}

	/**
	 * Shrinks the current ad to height, in layout units, by sliding it down by the difference; at
	 * the end the view takes the new height, is hidden if that is 0, and stops counting as
	 * expanded. Exceptions, such as from a null current view, are swallowed.
	 */
	public void collapse(final int height) {
		final WebView collapsingView = currentWebView;
		handler.post(new Runnable() {

			@Override
			public void run() {
				try {
					insertAdEvent("collapse");
					// E.g. a 378 px view collapsing to 48 units on a 480-wide screen (72 px)
					// slides 306 px down, then its height is cut to 72.
					Animation collapse = createTranslateAnimation(0, collapsingView.getHeight() - getScaledHeight(height));
					collapse.setAnimationListener(new AnimationListener() {
						@Override
						public void onAnimationStart(Animation animation) {
						}

						@Override
						public void onAnimationRepeat(Animation animation) {
						}

						@Override
						public void onAnimationEnd(Animation animation) {
							collapsingView.clearAnimation();
							int scaledHeight = getScaledHeight(height);
							collapsingView.getLayoutParams().height = scaledHeight;
							collapsingView.requestLayout();
							if (scaledHeight == 0) {
								collapsingView.setVisibility(GONE);
							}
							adState.setExpanded(false);
							synchronized (animationLock) {
								animationQueueCount--;
								animationLock.notifyAll();
							}
						}
					});
					synchronized (animationLock) {
						animationQueueCount++;
						collapsingView.startAnimation(collapse);
					}
				} catch (Exception e) {
					//ignore
				}
			}
		});
	}

	/**
	 * Waits out updateFrequency seconds before the next request. With 0 the update is triggered at
	 * once; otherwise the current ad is hidden first and the update fires when the timer does.
	 * AdState may hold either step back while media plays or the ad is expanded.
	 */
	private void startUpdateTimer(int updateFrequency) {
		if (updateFrequency == 0) {
			adState.triggerUpdate();
		} else {
			// The timer and task fields are shared with startTimer; any scheduled task is
			// cancelled so only this one fires.
			adState.triggerOut();
			timer = new Timer("LiquidAd");
			if (timerTask != null) {
				timerTask.cancel();
			}
			timerTask = new TimerTask() {
				@Override
				public void run() {
					timer = null;
					adState.triggerUpdate();
				}
			};
			timer.schedule(timerTask, (long) updateFrequency * 1000);
		}
	}


	/**
	 * Removes the current ad with a 750 ms slide down and blanks its page, after stopping its
	 * media. If the view cannot animate (zero height, not visible, or this layout gone),
	 * everything is reset directly. It waits for running animations, so it must run off the thread
	 * that plays them.
	 */
	public void hideAd() {
		if (adState.isPlaying() && mediaPlayer != null && mediaPlayer.isPlaying()) {
			closeMediaAd(true);
		}
		resetMedia();
		if (currentWebView != null) {
			final BellemexWebView currentView = currentWebView;
			handler.post(new Runnable() {
				@Override
				public void run() {
					currentView.stopLoading();
				}
			});
			adState.setLoading(false);
			// waitAnimation re-enters animationLock, and its wait releases the monitor, so the
			// animations' listeners can still take the lock.
			synchronized (animationLock) {
				waitAnimation();
				TranslateAnimation hideAnimation = new TranslateAnimation(TranslateAnimation.RELATIVE_TO_SELF, 0, TranslateAnimation.RELATIVE_TO_SELF, 0, TranslateAnimation.RELATIVE_TO_SELF, 0,
						TranslateAnimation.RELATIVE_TO_SELF, 1);
				hideAnimation.setDuration(750);
				hideAnimation.setAnimationListener(new AnimationListener() {
					@Override
					public void onAnimationStart(Animation animation) {
					}

					@Override
					public void onAnimationRepeat(Animation animation) {
					}

					@Override
					public void onAnimationEnd(Animation animation) {
						getLayoutParams().height = LayoutParams.FILL_PARENT;
						requestLayout();
						synchronized (animationLock) {
							currentView.setVisibility(GONE);
							currentView.getLayoutParams().height = 0;
							currentView.setOnUrlLoadedListener(null);
							currentView.loadDataWithBaseURL(null, "", "text/html", "utf-8", null);
							animationQueueCount--;
							animationLock.notifyAll();
							adState.setExpanded(false);
						}
					}
				});
				// Raised before the post; the direct-reset branch lowers it itself, since no
				// animation will end to do so.
				animationQueueCount++;
				handler.post(new Runnable() {
					@Override
					public void run() {
						if (currentView.getHeight() == 0 || currentView.getVisibility() != View.VISIBLE || LiquidAd.this.getVisibility() == View.GONE) {
							synchronized (animationLock) {
								webView1.clearAnimation();
								webView2.clearAnimation();
								webView1.setVisibility(GONE);
								webView2.setVisibility(GONE);
								webView1.getLayoutParams().height = 0;
								webView2.getLayoutParams().height = 0;
								webView1.setOnUrlLoadedListener(null);
								webView1.loadDataWithBaseURL(null, "", "text/html", "utf-8", null);
								webView2.setOnUrlLoadedListener(null);
								webView2.loadDataWithBaseURL(null, "", "text/html", "utf-8", null);
								adState.setLoading(false);
								animationQueueCount--;
								animationLock.notifyAll();
								adState.setExpanded(false);
							}
						} else {
							currentView.startAnimation(hideAnimation);
						}
					}
				});
			}
		}
	}

	/**
	 * Blocks the calling thread until animationQueueCount reaches 0 or neither web view has an
	 * animation attached, checking again every 200 ms; returns at once while this layout is not
	 * visible. It must not be called on the thread that runs the animations, as they could then
	 * never end.
	 */
	public void waitAnimation() {
		if (getVisibility() == View.VISIBLE) {
			synchronized (animationLock) {
				if (webView1.getAnimation() == null && webView2.getAnimation() == null) {
					animationQueueCount = 0;
					return;
				}
				while (true) {
					// A count driven below zero by extra decrements after a reset is treated as
					// zero.
					if (animationQueueCount < 0) {
						animationQueueCount = 0;
					}
					if (animationQueueCount == 0) {
						break;
					}
					try {
						animationLock.wait(200);
						if (webView1.getAnimation() == null && webView2.getAnimation() == null) {
							animationQueueCount = 0;
							break;
						} else {
							if (webView1.getAnimation() != null) {
								// An animation that has not started on a zero-height view is
								// cleared, so a later pass can find no animation and stop waiting.
								if (!webView1.getAnimation().hasStarted()) {
									if (webView1.getHeight() == 0) {
										webView1.clearAnimation();
									}
								}
							}
							if (webView2.getAnimation() != null) {
								if (!webView2.getAnimation().hasStarted()) {
									if (webView2.getHeight() == 0) {
										webView2.clearAnimation();
									}
								}
							}
						}
					} catch (InterruptedException e) {
						e.printStackTrace();
					}
				}
			}
		}
	}

	/**
	 * Starts the clips registered under the id autoPlay, each on its own thread and without the
	 * loading indicator; the id comes from a VAST media file or from the page's markers and
	 * contentObject.
	 */
	private void autoPlay() {
		for (String audioId : audioUrlMap.keySet()) {
			if ("autoPlay".equals(audioId)) {
				Thread thread = new Thread(new Runnable() {
					@Override
					public void run() {
						playAudio("autoPlay", false);
					}
				});
				thread.start();
			}
		}
		for (String videoId : videoUrlMap.keySet()) {
			if ("autoPlay".equals(videoId)) {
				Thread thread = new Thread(new Runnable() {
					@Override
					public void run() {
						playVideo("autoPlay", false);
					}
				});
				thread.start();
			}
		}
	}

	public void playAudio(final String audioId) {
		Thread thread = new Thread(new Runnable() {
			@Override
			public void run() {
				playAudio(audioId, true);
			}
		});
		thread.start();
	}

	/**
	 * Plays the clip for audioId through the shared player. If audio is already playing, another
	 * thread resets the player and marks audioWaiting so the resulting callbacks do not end the
	 * ad, then waits up to a second on adState and calls this again. Otherwise the player is
	 * rebuilt if released, the source set and prepareAsync started; onPrepared begins playback.
	 */
	private void playAudio(final String audioId, boolean showProgress) {
		// A new clip restarts progress reporting, so the old clip's timer is stopped.
		if (progressTimer != null) {
			progressTimer.cancel();
			progressTimer = null;
		}
		if (showProgress) {
			((AppActivity) getContext()).getUiState().setAdLoading(true);
		}
		if (adState.isAudioPlaying()) {
			Thread thread = new Thread(new Runnable() {
				@Override
				public void run() {
					synchronized (adState) {
						if (mediaPlayer == null) {
							adState.setAudioPlaying(false);
						} else {
							adState.setAudioWaiting(true);
							if (mediaPlayer != null) {
								mediaPlayer.reset();
							}
							adState.setAudioPlaying(false);
							try {
								adState.wait(1000);
								playAudio(audioId, showProgress);
							} catch (InterruptedException e) {
							}
						}
					}
				}
			});
			thread.start();
		} else {
			if (mediaPlayer == null) {
				this.mediaPlayer = new MediaPlayer();
				mediaPlayer.setOnErrorListener(this);
				mediaPlayer.setOnPreparedListener(this);
				mediaPlayer.setOnCompletionListener(this);
				mediaPlayer.setOnVideoSizeChangedListener(this);
				mediaPlayer.setVolume(1f, 1f);
			}
			adState.setAudioWaiting(false);
			adState.setAudioPlaying(true);
			// An id without a src URL gives null here, so toString throws and the catch below
			// resets the media.
			URI audioUrl = audioUrlMap.get(audioId);
			try {
				mediaPlayer.setScreenOnWhilePlaying(false);
				mediaPlayer.reset();
				mediaPlayer.setDataSource(audioUrl.toString());
				mediaPlayer.prepareAsync();
			} catch (IllegalStateException ise) {
				// A player in the wrong state is retried by calling this again with audio marked
				// stopped.
				adState.setAudioPlaying(false);
				playAudio(audioId, showProgress);
			} catch (Exception e) {
				e.printStackTrace();
				// no audio plays, so the ad is not held up by it
				resetMedia();
			}
		}
	}

	public void playVideo(final String videoId) {
		Thread thread = new Thread(new Runnable() {
			@Override
			public void run() {
				playVideo(videoId, true);
			}
		});
		thread.start();
	}

	/**
	 * Prepares the video for videoId on the app's ad surface. During a preroll load the preloaded
	 * file is used when AppActivity has one; the app's audio is faded, streaming paused, the state
	 * moved from loading to playing and a 5-second timeout armed. Other videos just mark
	 * videoPlaying. Any exception ends a preroll load through onNoAd and otherwise resets the
	 * media.
	 */
	private void playVideo(String videoId, boolean showProgress) {
		if (showProgress) {
			((AppActivity) getContext()).getUiState().setAdLoading(true);
		}
		if (mediaPlayer == null) {
			this.mediaPlayer = new MediaPlayer();
			mediaPlayer.setOnErrorListener(this);
			mediaPlayer.setOnPreparedListener(this);
			mediaPlayer.setOnCompletionListener(this);
			mediaPlayer.setOnVideoSizeChangedListener(this);
			mediaPlayer.setVolume(1f, 1f);
		}
		URI videoUrl = videoUrlMap.get(videoId);
		try {
			// Playback comes before a preroll download still running.
			if (preloadPrerollGet != null) {
				preloadPrerollGet.abort();
				preloadPrerollGet = null;
			}
		} catch (Exception e) {
			//ignore
		}
		try {
			mediaPlayer.setDisplay(((AppActivity) this.getContext()).getAdSurface());
			mediaPlayer.setScreenOnWhilePlaying(true);
			if (adState.isPrerollLoading()) {
				File file = ((AppActivity) this.getContext()).getPrerollFile(videoUrl);
				if (file != null) {
					FileInputStream fis = new FileInputStream(file);
					// The player reads from the descriptor; the stream is closed once
					// setDataSource returns.
					mediaPlayer.setDataSource(fis.getFD());
					fis.close();
					videoUrl = file.toURI();
				} else {
					mediaPlayer.setDataSource(videoUrl.toString());
				}
			} else {
				mediaPlayer.setDataSource(videoUrl.toString());
			}
			mediaPlayer.prepareAsync();
			if (adState.isPrerollLoading()) {
				((AppActivity) this.getContext()).fadeVolume();
				((AppActivity) this.getContext()).pauseStreaming();
				adState.setPrerollPlaying(true);
				adState.setPrerollLoading(false);
				lastPrerollEvent = -1;
				// Cancelled by onPrepared; if the player is not ready in time, the app's ad view
				// is hidden, streaming resumes, the volume returns and a button ad is requested.
				TimerTask timeoutTimerTask = new TimerTask() {
					@Override
					public void run() {
						MediaPlayer player = mediaPlayer;
						if (player != null) {
							mediaPlayer.setDisplay(null);
						}
						adState.setPrerollLoading(false);
						adState.setPrerollPlaying(false);
						prerollTimeoutTimer = null;
						resetMedia();
						((AppActivity) LiquidAd.this.getContext()).hideAdView();
						((AppActivity) LiquidAd.this.getContext()).resumeStreaming();
						((AppActivity) LiquidAd.this.getContext()).raiseVolume();
						((AppActivity) LiquidAd.this.getContext()).getUiState().setAdLoading(false);
						update(ZoneType.BUTTON);
					}
				};
				prerollTimeoutTimer = new Timer();
				prerollTimeoutTimer.schedule(timeoutTimerTask, PREROLL_TIMEOUT);
			} else {
				adState.setVideoPlaying(true);
			}
		} catch (Exception e) {
			e.printStackTrace();
			// a preroll that can't play gives way as one without media does
			if (adState.isPrerollLoading())
				onNoAd();
			else
				resetMedia();
		}
	}

	/**
	 * Stops the ad's media, hides the app's ad view and optionally restores the app's volume.
	 * Clearing the audio and video flags can run a deferred rotation or hide; a preroll also logs
	 * close and is followed by a button ad request.
	 */
	public void closeMediaAd(boolean raiseVolume) {
		((AppActivity) this.getContext()).getUiState().setAdLoading(false);
		((AppActivity) this.getContext()).hideAdView();
		if (mediaPlayer != null) {
			mediaPlayer.stop();
		}
		if (raiseVolume) {
			((AppActivity) this.getContext()).raiseVolume();
		}
		adState.setAudioPlaying(false);
		adState.setVideoPlaying(false);
		if (adState.isPrerollPlaying()) {
			insertAdEvent("close");
			adState.setPrerollPlaying(false);
			update(ZoneType.BUTTON);
		}
	}

	/**
	 * Releases the player and clears the playing flags; the next play call builds a new player.
	 * The field is nulled first so other threads see no player rather than a released one.
	 */
	private void resetMedia() {
		((AppActivity) this.getContext()).getUiState().setAdLoading(false);
		MediaPlayer player = mediaPlayer;
		mediaPlayer = null;
		if (player != null) {
			player.reset();
			player.release();
		}
		adState.setAudioPlaying(false);
		adState.setVideoPlaying(false);
		adState.setPrerollPlaying(false);
	}

	/**
	 * Starts the prepared clip: cancels the preroll timeout, logs creativeView and start, fades
	 * the app's audio and polls the player every 500 ms from now to report the remaining seconds
	 * and the quartile events.
	 */
	@Override
	public void onPrepared(MediaPlayer mp) {
		// Ignored if the player was released while it prepared.
		if (mediaPlayer != null) {
			if (prerollTimeoutTimer != null) {
				prerollTimeoutTimer.cancel();
				prerollTimeoutTimer = null;
			}
			mediaPlayer.start();
			insertAdEvent("creativeView");
			triggerPrerollEvents(0);
			((AppActivity) this.getContext()).fadeVolume();
			((AppActivity) this.getContext()).getUiState().setAdLoading(false);
			TimerTask progressTimerTask = new TimerTask() {
				@Override
				public void run() {
					try {
						if (mediaPlayer == null) {
							progressTimer.cancel();
						} else {
							long duration = mediaPlayer.getDuration();
							duration -= mediaPlayer.getCurrentPosition();
							// Streaming resumes once playback has moved past 0. E.g. duration
							// 30000 ms at position 7600 ms reports 22 seconds left and 25 percent,
							// which logs firstQuartile.
							if (mediaPlayer.getCurrentPosition() != 0) {
								((AppActivity) LiquidAd.this.getContext()).resumeStreaming();
							}
							((AppActivity) LiquidAd.this.getContext()).setAdProgress((int) Math.round(duration / 1000d));
							triggerPrerollEvents((int) ((double) mediaPlayer.getCurrentPosition() / mediaPlayer.getDuration() * 100));
						}
					} catch (Exception e) {
						// A failing poll, e.g. after the player was released meanwhile, resets the
						// player and clears the playing flags.
						try {
							mediaPlayer.reset();
						} catch (Exception ex) {
							//ignore
						}
						adState.setAudioPlaying(false);
						adState.setVideoPlaying(false);
						adState.setPrerollPlaying(false);
					}
				}
			};
			progressTimer = new Timer();
			progressTimer.schedule(progressTimerTask, 0, 500);
		}
	}

	/**
	 * Logs each VAST progress event once per clip: start only at 0 after -1, each quartile the
	 * first time the percentage passes it, and complete at 100. A percentage not above the last
	 * does nothing, so a jump from 20 to 55 logs firstQuartile and midpoint together and a second
	 * 100 logs nothing.
	 */
	private void triggerPrerollEvents(int percentage) {
		synchronized (prerollEventLock) {
			if (lastPrerollEvent < percentage) {
				if (percentage == 0) {
					insertAdEvent("start");
				}
				if (percentage >= 25 && lastPrerollEvent < 25) {
					insertAdEvent("firstQuartile");
				}
				if (percentage >= 50 && lastPrerollEvent < 50) {
					insertAdEvent("midpoint");
				}
				if (percentage >= 75 && lastPrerollEvent < 75) {
					insertAdEvent("thirdQuartile");
				}
				if (percentage == 100) {
					insertAdEvent("complete");
				}
				lastPrerollEvent = percentage;
			}
		}
	}

	/**
	 * End of a clip. If playAudio is restarting audio, only the audio flag is cleared. Otherwise a
	 * preroll logs complete, the player is reset, the app's ad view hidden, volume and streaming
	 * restored, the flags cleared and, after a preroll, a button ad requested.
	 */
	@Override
	public void onCompletion(MediaPlayer mp) {
		if (progressTimer != null) {
			progressTimer.cancel();
			progressTimer = null;
		}
		if (adState.isAudioWaiting()) {
			adState.setAudioPlaying(false);
		} else {
			if (adState.isPrerollPlaying()) {
				triggerPrerollEvents(100);
			}
			if (mediaPlayer != null) {
				mediaPlayer.reset();
			}
			((AppActivity) this.getContext()).getUiState().setAdLoading(false);
			((AppActivity) this.getContext()).hideAdView();
			((AppActivity) this.getContext()).raiseVolume();
			((AppActivity) LiquidAd.this.getContext()).resumeStreaming();
			adState.setAudioPlaying(false);
			adState.setVideoPlaying(false);
			if (adState.isPrerollPlaying()) {
				adState.setPrerollPlaying(false);
				update(ZoneType.BUTTON);
			}
		}
	}

	/**
	 * Same teardown as onCompletion, without the complete event.
	 */
	@Override
	public boolean onError(MediaPlayer mp, int what, int extra) {
		if (progressTimer != null) {
			progressTimer.cancel();
			progressTimer = null;
		}
		if (adState.isAudioWaiting()) {
			adState.setAudioPlaying(false);
		} else {
			((AppActivity) this.getContext()).getUiState().setAdLoading(false);
			((AppActivity) this.getContext()).hideAdView();
			if (mediaPlayer != null) {
				mediaPlayer.reset();
			}
			((AppActivity) this.getContext()).raiseVolume();
			((AppActivity) LiquidAd.this.getContext()).resumeStreaming();
			adState.setAudioPlaying(false);
			adState.setVideoPlaying(false);
			if (adState.isPrerollPlaying()) {
				adState.setPrerollPlaying(false);
				update(ZoneType.BUTTON);
			}
		}
		// Returning false tells MediaPlayer the error was not handled, so it also calls
		// onCompletion; the preroll flag is already cleared by then, so no second button request
		// follows.
		return false;
	}

	/**
	 * Passes the video size to the app only while a video or preroll plays, and keeps it for
	 * redisplay.
	 */
	@Override
	public void onVideoSizeChanged(MediaPlayer mp, int width, int height) {
		if (adState.isVideoPlaying() || adState.isPrerollPlaying()) {
			this.videoWidth = width;
			this.videoHeight = height;
			((AppActivity) this.getContext()).setAdVideoSize(width, height, closable);
		}
	}

	/**
	 * Schedules onExecuteTimerTask after showTime seconds on a new timer, replacing any running
	 * one; a showTime of 0 or less schedules nothing, so the ad stays until something else asks
	 * for an update.
	 */
	protected synchronized void startTimer(final int showTime) {
		if (timer != null) {
			stopTimer();
		}
		if (timer == null) {
			if (showTime > 0) {
				// The task compares against this captured timer so that, once fired, it clears the
				// field only if no newer timer has replaced it.
				final Timer firedTimer = new Timer("LiquidAd");
				timer = firedTimer;

				if (timerTask != null) {
					timerTask.cancel();
				}
				timerTask = new TimerTask() {
					@Override
					public void run() {
						// the fired timer ends with its thread; one started since stays
						synchronized (LiquidAd.this) {
							firedTimer.cancel();
							if (timer == firedTimer)
								timer = null;
						}
						LiquidAd.this.onExecuteTimerTask();
					}
				};
				timer.schedule(timerTask, (long) showTime * 1000);
			}
		}
	}

	/**
	 * Vertical-only slide in screen pixels over 625 ms, used by expand, collapse and the
	 * expand-on-load path.
	 */
	private Animation createTranslateAnimation(int fromYDelta, int toYDelta) {
		Animation animation = new TranslateAnimation(TranslateAnimation.RELATIVE_TO_SELF, 0, TranslateAnimation.RELATIVE_TO_SELF, 0, TranslateAnimation.ABSOLUTE, fromYDelta,
				TranslateAnimation.ABSOLUTE, toYDelta);
		animation.setDuration(625);
		return animation;
	}

	/**
	 * Drops the views' animations and releases waitAnimation callers by zeroing the count.
	 */
	public void clearAnimations() {
		if (webView1 != null) {
			webView1.clearAnimation();
		}
		if (webView2 != null) {
			webView2.clearAnimation();
		}
		synchronized (animationLock) {
			animationQueueCount = 0;
			animationLock.notifyAll();
		}
	}

	/**
	 * Must be called for a zone before update can request anything for it; the display size given
	 * here is what ads are fitted to.
	 */
	public void setSid(URI sid, ZoneType zoneType, int displayWidth, int displayHeight) {
		this.sidMap.put(zoneType, sid);
		this.displayWidth = displayWidth;
		this.displayHeight = displayHeight;
	}

	/**
	 * Frees the player only; views and timers are left as they are.
	 */
	public void release() {
		try {
			MediaPlayer player = mediaPlayer;
			mediaPlayer = null;
			if (player != null) {
				player.reset();
				player.release();
			}
		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	/**
	 * Slides the current ad out for the gap between ads and blanks its page when the animation
	 * ends; does nothing when no ad is current or it is already gone. It waits for running
	 * animations first.
	 */
	private void executeOut() {
		final BellemexWebView currentView = currentWebView;
		if (currentView == null || currentView.getVisibility() == View.GONE) {
			return;
		}
		waitAnimation();
		handler.post(new Runnable() {
			@Override
			public void run() {
				currentView.getOutAnimation().setAnimationListener(new AnimationListener() {

					@Override
					public void onAnimationStart(Animation animation) {
					}

					@Override
					public void onAnimationRepeat(Animation animation) {
					}

					@Override
					public void onAnimationEnd(Animation animation) {
						getLayoutParams().height = LayoutParams.FILL_PARENT;
						requestLayout();
						synchronized (animationLock) {
							currentView.setOnUrlLoadedListener(null);
							currentView.loadDataWithBaseURL(null, "", "text/html", "utf-8", null);
							animationQueueCount--;
							animationLock.notifyAll();
						}
					}
				});
				synchronized (animationLock) {
					getLayoutParams().height = currentView.getHeight();
					requestLayout();
					animationQueueCount++;
					currentView.startAnimation(currentView.getOutAnimation());
					currentView.setVisibility(GONE);
				}
			}
		});
	}

	/**
	 * Fetches and parses a VAST document; any network or parse failure is logged and returns null,
	 * which callers treat as no ad.
	 */
	public Vast requestVast(URI uri) {
		// only one VAST request at a time
		synchronized(vastLock)
		{
			Vast vast = null;
			InputStream vastXMLStream = null;
			try {
				HttpGet httpGet = new HttpGet(uri);
				httpGet.setHeader("User-Agent", AppActivity.userAgent);
				httpGet.addHeader("Cache-Control", "no-cache, no-transform");
				HttpResponse response = httpClient.execute(httpGet, ((AppActivity) this.getContext()).getHttpContext());
				vastXMLStream = response.getEntity().getContent();
				// XStream reads the stream into the model classes aliased in onCreate; any type
				// outside the allowed ones fails the parse.
				vast = (Vast) xstream.fromXML(vastXMLStream);
				vastXMLStream.close();
			} catch (SocketException se) {
				Log.w(TAG, "Vast Ad request socket broken", se);
				vast = null;
			} catch (SocketTimeoutException ste) {
				Log.w(TAG, "Vast Ad request timed out");
				vast = null;
			} catch (Exception e) {
				Log.w(TAG, "Unhandled exception thrown from Vast ad request", e);
				vast = null;
			} finally {
				if (vastXMLStream != null) {
					try {
						vastXMLStream.close();
					} catch (Exception e) {
						Log.w(TAG, "Error closing reader in request Vast ad method", e);
					}
				}
			}
			return vast;
		}
	}

	public AdState getAdState() {
		return adState;
	}

	/**
	 * Stops a preroll that is still loading; one already playing is left to run.
	 */
	public void cancelPreroll() {
		if (adState.isPrerollPlaying()) {
			return;
		}
		Thread thread = new Thread(new Runnable() {
			@Override
			public void run() {
				if (mediaPlayer != null && mediaPlayer.isPlaying()) {
					closeMediaAd(true);
				}
				resetMedia();
				adState.setPrerollLoading(false);
			}
		});
		thread.start();
	}

	/**
	 * Stores one adevents row per non-blank URL listed for eventName in the current event map,
	 * with both values escaped as SQL literals, then calls triggerLog. An event without a list
	 * does nothing, and a URL listed twice is stored twice.
	 */
	public void insertAdEvent(String eventName) {
		List<URI> uriList = adEventMap.get(eventName);
		if (uriList != null) {
			DBUtil dbu = new DBUtil(getContext());
			SQLiteDatabase db = dbu.getDb();
			for (URI uri : uriList) {
				if (uri.toString().trim().length() == 0) {
					continue;
				}
				String query = "INSERT INTO adevents(EVENT_NAME,EVENT_URL) VALUES";
				query += "(" +
						DatabaseUtils.sqlEscapeString(eventName) +
						"," +
						DatabaseUtils.sqlEscapeString(uri.toString()) +
						")";
				db.execSQL(query);
			}
			db.close();
			((AppActivity) getContext()).triggerLog();
		}
	}

	/**
	 * Called when the web view reports a click; logs the click list, which holds any VAST
	 * ClickTracking URL and this client's click log URL.
	 */
	@Override
	public void onAdClicked() {
		insertAdEvent("click");
	}

	/**
	 * Opens the VAST ClickThrough page through an ACTION_VIEW intent and logs click; without one
	 * it does nothing.
	 */
	public void click() {
		if (clickURI != null) {
			Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse(clickURI.toString()));
			getContext().startActivity(intent);
			insertAdEvent("click");
		}

	}

	/**
	 * Sends the last stored video size and closable flag to the app again.
	 */
	public void redisplay() {
		handler.post(new Runnable() {
			@Override
			public void run() {
				((AppActivity) LiquidAd.this.getContext()).setAdVideoSize(videoWidth, videoHeight, closable);
			}
		});
	}

	/**
	 * Resolves a VAST URL into this ad's media and tracking data. An InLine reply adds its
	 * impressions and, from the first linear creative with a video media file, the click-through,
	 * click tracking, tracking events and an autoPlay video entry. A Wrapper reply adds its
	 * impressions and tracking, then follows its VASTAdTagURI. Returns false for no reply, no ads,
	 * no creatives or an empty wrapper target.
	 */
	private boolean getVastAd(URI uri) throws Exception {
		// Two passes at most: the first fetch and one wrapped target; a wrapper inside that target
		// makes the third pass throw.
		for (int i = 0; i < 3; i++) {
			if (i == 2) {
				throw new Exception("VAST depth limit exceeded");
			}
			Vast vast = requestVast(uri);
			if (vast == null) {
				return false;
			}
			if (vast.getAds().size() == 0) {
				return false;
			}
			// Only the first Ad of each reply is used.
			Ad ad = vast.getAds().get(0);
			InLine inLine = ad.getInLine();
			if (inLine != null) {
				// VAST impressions gathered here are moved to the start list later by requestAd.
				List<URI> impressionList = adEventMap.get("impression");
				if (impressionList == null) {
					adEventMap.put("impression", inLine.getImpressionURIs());
				} else {
					impressionList.addAll(inLine.getImpressionURIs());
				}
				List<Creative> creatives = inLine.getCreatives();
				if (creatives == null || creatives.size() == 0) {
					Log.w(TAG, "No Creative in VAST reply");
					return false;
				}
				boolean video = false;
				for (Creative creative : creatives) {
					Linear linear = creative.getLinear();
					if (linear == null) {
						Log.w(TAG, "No Linear in VAST Creative");
						continue;
					}
					List<MediaFile> mediaFiles = linear.getMediaFiles();
					if (mediaFiles == null || mediaFiles.size() == 0) {
						Log.w(TAG, "No MediaFile in VAST Linear");
						continue;
					}
					MediaFile mediaFile = mediaFiles.get(0);
					// A creative with a media file blanks the page, so the ad shows no HTML of its
					// own, and switches the view to the instant fast animations.
					html = "";
					if (mediaFile.getType() != null) {
						nextWebView.setInAnimation(getAnimation("fast", true, false));
						nextWebView.setOutAnimation(getAnimation("fast", false, false));
						if (mediaFile.getType().startsWith("video")) {
							VideoClicks videoClicks = linear.getVideoClicks();
							if (videoClicks != null) {
								if (videoClicks.getClickThrough() != null) {
									clickURI = videoClicks.getClickThrough();
								}
								if (videoClicks.getClickTracking() != null) {
									List<URI> uriList = adEventMap.get("click");
									if (uriList == null) {
										uriList = new LinkedList<URI>();
										adEventMap.put("click", uriList);
									}
									uriList.add(videoClicks.getClickTracking());
								}
							}
							videoUrlMap.put("autoPlay", mediaFile.getUri());
							video = true;
						} else if (mediaFile.getType().startsWith("audio")) {
							// An audio media file only fills the audio map; unless the page
							// supplied a video entry, requestAd then finds no video and reports no
							// ad.
							audioUrlMap.put("autoPlay", mediaFile.getUri());
							html = "audio preroll ads not implemented";
						}
					}
					// Tracking is read only from the video creative, and the loop stops after it.
					if (video) {
						List<TrackingEvent> trackingEventList = linear.getTrackingEvents();
						if (trackingEventList != null) {
							for (TrackingEvent event : trackingEventList) {
								if (event.getEvent() != null) {
									String eventName = event.getEvent().getName();
									URI eventUri = event.getURI();
									List<URI> uriList = adEventMap.get(eventName);
									if (uriList == null) {
										uriList = new LinkedList<URI>();
										adEventMap.put(eventName, uriList);
									}
									uriList.add(eventUri);
								}
							}
						}
						break;
					}
				}
				// true means the InLine was read, even if none of its creatives had a video;
				// requestAd then checks the video map.
				return true;
			} else {
				Wrapper wrapper = ad.getWrapper();
				if (wrapper != null) {
					List<URI> impressionList = adEventMap.get("impression");
					if (impressionList == null) {
						adEventMap.put("impression", wrapper.getImpressionURIs());
					} else {
						impressionList.addAll(wrapper.getImpressionURIs());
					}
					// a wrapper may have no creative, or no linear one, to add to the ad
					Linear wrapperLinear = wrapper.getCreatives() == null || wrapper.getCreatives().isEmpty() ? null : wrapper.getCreatives().get(0).getLinear();
					VideoClicks videoClicks = wrapperLinear == null ? null : wrapperLinear.getVideoClicks();
					if (videoClicks != null) {
						if (videoClicks.getClickThrough() != null) {
							clickURI = videoClicks.getClickThrough();
						}
						if (videoClicks.getClickTracking() != null) {
							List<URI> uriList = adEventMap.get("click");
							if (uriList == null) {
								uriList = new LinkedList<URI>();
								adEventMap.put("click", uriList);
							}
							uriList.add(videoClicks.getClickTracking());
						}
					}
					List<TrackingEvent> trackingEventList = wrapperLinear == null ? null : wrapperLinear.getTrackingEvents();
					if (trackingEventList != null) {
						for (TrackingEvent event : trackingEventList) {
							if (event.getEvent() != null) {
								String eventName = event.getEvent().getName();
								URI eventUri = event.getURI();
								List<URI> uriList = adEventMap.get(eventName);
								if (uriList == null) {
									uriList = new LinkedList<URI>();
									adEventMap.put(eventName, uriList);
								}
								uriList.add(eventUri);
							}
						}
					}
					if (wrapper.getVastAdTagURI() == null || wrapper.getVastAdTagURI().toString().trim().length() == 0) {
						Log.w(TAG, "Wrapper URI empty in VAST reply");
						return false;
					}
					// The wrapper's target replaces uri and is fetched on the next pass; events
					// gathered so far stay in the map.
					uri = wrapper.getVastAdTagURI();
				}
				// An Ad with neither InLine nor Wrapper ends the search.
				if (wrapper == null && inLine == null) {
					Log.w(TAG, "No InLine or Wrapper in VAST reply");
					return false;
				}
			}
		}
		return true;
	}

	/**
	 * Fetches the next preroll ahead of time and caches its media file so playVideo can play it
	 * from disk. It polls every second until no preroll is loading or playing, so it must run off
	 * the UI thread. It then repeats the preroll request, reads the preroll comment from the
	 * returned code, resolves its VAST URL and downloads the first audio or video media file
	 * unless the app already has it cached. Failures are logged and leave nothing cached.
	 */
	public void preloadPreroll() {
		while (adState.isPrerollLoading() || adState.isPrerollPlaying()) {
			try {
				Thread.sleep(1000);
			} catch (InterruptedException e) {
			}
		}
		synchronized (preloadLock) {
			try {
				URI sidUri = sidMap.get(ZoneType.PREROLL);
				if (sidUri == null) {
					return;
				}
				// Built the same way as requestAd's preroll query.
				URI requestUri = new URI(sidUri.getScheme(), sidUri.getHost(), sidUri.getPath(), "capabilities=" + URLEncoder.encode("17") + "&capabilitiesRequired=" + URLEncoder.encode("{17}", "US-ASCII"), null);
				final AdManager adManager = AdManager.getInstance(getContext());
				JSONObject adResponse = adManager.requestAd(requestUri);
				URI prerollURI = null;
				if (adResponse != null) {
					// Works on the raw code field rather than html, filling the same placeholders
					// handle fills before the preroll comment is read.
					String code = adResponse.getString("code");
					code = code.replaceAll("\\*DEVICEID\\*", adManager.getDic().getUuid());
					code = code.replaceAll("\\*SCREENWIDTH\\*", adManager.getDic().getScreenWidth());
					code = code.replaceAll("\\*SCREENHEIGHT\\*", adManager.getDic().getScreenHeight());
					String appnetId = ((AppActivity) getContext()).getAppnetId();
					if (appnetId == null) {
						appnetId = "";
					}
					code = code.replaceAll("\\*REGISTRATIONID\\*", appnetId);
					code = code.replaceAll("\\*STOREID\\*", ((AppActivity) this.getContext()).getPackageName());
					try {
						// Same parsing as in handle, except that closable is ignored and a
						// blacklisted app simply ends the preload; parse errors are printed and
						// the preload goes on with whatever URL was found.
						Matcher m = prerollPattern.matcher(code);
						while (m.find()) {
							String fullMatch = m.group(1);
							StringTokenizer pairTokenizer = new StringTokenizer(fullMatch, " ");
							while (pairTokenizer.hasMoreElements()) {
								String pair = pairTokenizer.nextToken();
								String key = pair.substring(0, pair.indexOf("="));
								String value = pair.substring(key.length() + 1);
								key = key.trim();
								value = value.trim();
								if (value.startsWith("\"")) {
									value = value.substring(1);
								}
								if (value.endsWith("\"")) {
									value = value.substring(0, value.length() - 1);
								}
								if ("url".equals(key)) {
									if (value.indexOf("*RANDOM*") != -1) {
										String random = "0000000000" + String.valueOf((int) (Math.random() * 1000000000));
										random = random.substring(random.length() - 10);
										value = value.replace("*RANDOM*", random);
									}
									if (value.indexOf("*APPID*") != -1) {
										value = value.replace("*APPID*", String.valueOf(((AppActivity) getContext()).getAppId()));
									}
									prerollURI = new URI(value);
								} else if ("blacklist".equals(key)) {
									String[] items = value.split(",");
									Set<String> blacklistIDs = new HashSet<String>(Arrays.asList(items));
									if (blacklistIDs.contains(String.valueOf(((AppActivity) getContext()).getAppId()))) {
										return;
									}
								}
							}
						}
					} catch (Exception e) {
						e.printStackTrace();
					}
					URI mediaURI = null;
					if (prerollURI != null) {
						// Follows at most one wrapper, as the pass with i == 2 stops the search;
						// the first linear creative with an audio or video media file supplies the
						// URL.
						for (int i = 0; i < 3; i++) {
							Vast vast;
							if (i == 2) {
								System.out.println("VAST depth limit exceeded");
								break;
							}
							vast = requestVast(prerollURI);
							if (vast == null) {
								break;
							}
							if (vast.getAds().size() == 0) {
								continue;
							}
							Ad ad = vast.getAds().get(0);
							InLine inLine = ad.getInLine();
							if (inLine == null) {
								Wrapper wrapper = ad.getWrapper();
								if (wrapper != null) {
									if (wrapper.getVastAdTagURI() == null || wrapper.getVastAdTagURI().toString().trim().length() == 0) {
										Log.w(TAG, "Wrapper URI empty in VAST reply");
										break;
									}
									prerollURI = wrapper.getVastAdTagURI();
								}
								if (wrapper == null && inLine == null) {
									Log.w(TAG, "No InLine or Wrapper in VAST reply");
									break;
								}
								continue;
							}
							List<Creative> creatives = inLine.getCreatives();
							if (creatives == null || creatives.size() == 0) {
								Log.w(TAG, "No Creative in VAST reply");
								break;
							}
							for (Creative creative : creatives) {
								Linear linear = creative.getLinear();
								if (linear == null) {
									Log.w(TAG, "No Linear in VAST Creative");
									continue;
								}
								List<MediaFile> mediaFiles = linear.getMediaFiles();
								if (mediaFiles == null || mediaFiles.size() == 0) {
									Log.w(TAG, "No MediaFile in VAST Linear");
									continue;
								}
								MediaFile mediaFile = mediaFiles.get(0);
								if (mediaFile.getType() != null) {
									if (mediaFile.getType().startsWith("audio") || mediaFile.getType().startsWith("video")) {
										mediaURI = mediaFile.getUri();
										break;
									}
								}
							}
							// Once an InLine has been read the search ends, whether or not a media
							// file was found.
							break;
						}
						if (mediaURI != null) {
							// The extension comes from the last path segment, e.g. .../clip.mp4
							// gives mp4, and the file is named by the current time in the app's
							// private preroll directory.
							String extension = mediaURI.toASCIIString();
							extension = extension.substring(extension.lastIndexOf('/'));
							extension = extension.substring(extension.lastIndexOf('.') + 1);
							File mediaFile = new File(getContext().getDir("preroll", Context.MODE_PRIVATE), String.valueOf(System.currentTimeMillis()) + "." + extension);
							// Media the app has already cached for this URL is not downloaded
							// again.
							if (((AppActivity) this.getContext()).getPrerollFile(mediaURI) == null) {
								try {
									// Kept in the field so requestAd or playVideo can abort it; an
									// abort surfaces as an exception caught below.
									preloadPrerollGet = new HttpGet(mediaURI);
									preloadPrerollGet.setHeader("User-Agent", AppActivity.userAgent);
									preloadPrerollGet.addHeader("Cache-Control", "no-cache, no-transform");
									HttpResponse response = httpClient.execute(preloadPrerollGet, ((AppActivity) this.getContext()).getHttpContext());
									// Only a 200 reply is saved; the body is copied in 1 KB
									// blocks, and both streams are closed even if the copy fails.
									if (response.getStatusLine().getStatusCode() == 200) {
										InputStream mediaIn = response.getEntity().getContent();
										OutputStream out = new FileOutputStream(mediaFile);
										int size = 0;
										byte[] buffer = new byte[1024];
										int blockSize;
										try {
											while ((blockSize = mediaIn.read(buffer)) != -1) {
												out.write(buffer, 0, blockSize);
												size += blockSize;
											}
										} finally {
											mediaIn.close();
											out.close();
										}
										((AppActivity) this.getContext()).addPrerollFile(mediaURI, mediaFile);
										// the file is now cached, so it must not be deleted below
										mediaFile = null;
									}
									preloadPrerollGet = null;
								} catch (SocketException se) {
									Log.d(TAG, "Vast Preload Ad request interrupted");
								} catch (SocketTimeoutException ste) {
									Log.d(TAG, "Vast Preload Ad request timed out:" + mediaURI);
								} catch (Exception e) {
									Log.e(TAG, "Unhandled exception thrown from Vast Preload ad request", e);
								} finally {
									// remove a file that was not added to the cache
									if (mediaFile != null) {
										mediaFile.delete();
									}
								}
							}
						}
					}
				}
			} catch (Exception e) {
				e.printStackTrace();
			}
		}

	}
}
