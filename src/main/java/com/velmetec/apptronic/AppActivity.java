/*
 * Hosts the whole app UI as a map-capable activity, driven by a Configuration object parsed from
 * XML with XStream. On start it loads the configuration, either the copy stored through DBUtil or
 * the bundled config.xml, whose splash, bar and button images are copied into database blobs. It
 * then shows a splash, fetches a newer configuration in the background and refreshes only the
 * blobs whose URL or last-modified value changed. If a stream tab exists it binds StreamService,
 * and finally builds the tab bar, web pages and radio view on the UI thread. The UIState object is
 * the shared monitor: closeSplash blocks until initializeUI marks it initialized and calls
 * notifyAll. Tab clicks run activatePage, then applyViewTransition and executeViewTransition,
 * which slide pages left or right. The stream service calls back into setPlayerState,
 * setVideoSize, handleNewTitle and handleStreamError. removeWebViews tears the UI down once when
 * paused or stopped, and onResume or onRestart rebuild it.
 */
package com.velmetec.apptronic;

import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.ServiceConnection;
import android.content.pm.ActivityInfo;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.content.pm.PackageManager.NameNotFoundException;
import android.content.res.AssetManager;
import android.database.Cursor;
import android.database.DatabaseUtils;
import android.database.SQLException;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.graphics.Rect;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.ColorDrawable;
import android.media.AudioManager;
import android.os.Bundle;
import android.os.IBinder;
import android.os.PowerManager;
import android.telephony.PhoneStateListener;
import android.telephony.TelephonyManager;
import android.util.DisplayMetrics;
import android.util.Log;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.OrientationEventListener;
import android.view.Surface;
import android.view.SurfaceHolder;
import android.view.SurfaceView;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.ViewGroup.LayoutParams;
import android.view.ViewTreeObserver.OnGlobalLayoutListener;
import android.view.animation.Animation;
import android.view.animation.Animation.AnimationListener;
import android.view.animation.AnimationUtils;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.widget.AdapterView;
import android.widget.AdapterView.OnItemClickListener;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.ImageView.ScaleType;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;
import android.widget.SeekBar;
import android.widget.SeekBar.OnSeekBarChangeListener;
import android.widget.TextView;
import android.widget.Toast;

import com.google.android.maps.MapActivity;
import com.google.android.maps.MapView;
import com.velmetec.apptronic.Configuration.Buttonbar;
import com.velmetec.apptronic.Configuration.Cacheable;
import com.velmetec.apptronic.Configuration.Icon;
import com.velmetec.apptronic.Configuration.Stream;
import com.velmetec.apptronic.ui.AppView;
import com.velmetec.apptronic.ui.CoverFlow;
import com.velmetec.apptronic.ui.CoverFlowAdapter;
import com.velmetec.apptronic.ui.LiquidAd;
import com.velmetec.apptronic.ui.LiquidAd.ZoneType;
import com.velmetec.apptronic.ui.LogView;
import com.velmetec.apptronic.ui.TickerView;
import com.velmetec.apptronic.ui.UIState;
import com.velmetec.apptronic.util.DBUtil;
import com.velmetec.apptronic.util.Util;
import com.velmetec.apptronic.util.Util.HttpResult;
import com.velmetec.spodtronic.AlbumArtThread;
import com.velmetec.spodtronic.StreamService;
import com.velmetec.spodtronic.StreamService.StreamBinder;
import com.velmetec.spodtronic.StreamStartException;
import com.loopj.android.http.PersistentCookieStore;
import com.thoughtworks.xstream.XStream;
import com.thoughtworks.xstream.converters.basic.BooleanConverter;
import com.thoughtworks.xstream.io.xml.DomDriver;
import com.thoughtworks.xstream.security.NoTypePermission;
import com.thoughtworks.xstream.security.NullPermission;
import com.thoughtworks.xstream.security.PrimitiveTypePermission;
import com.bellemex.widget.Ad.AdListener;
import com.bellemex.widget.SplashAd.OnCloseListener;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.lang.reflect.Method;
import java.net.URI;
import java.net.URISyntaxException;
import java.net.URL;
import java.net.URLEncoder;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.HashMap;
import java.util.Iterator;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;
import java.util.Map.Entry;
import java.util.Timer;
import java.util.TimerTask;
import java.util.TreeMap;
import java.util.regex.Pattern;

import org.apache.http.client.protocol.ClientContext;
import org.apache.http.protocol.BasicHttpContext;
import org.apache.http.protocol.HttpContext;

/**
 * This class is responsible for hosting the UI of the application.
 * 
 */
public class AppActivity extends MapActivity implements OnClickListener, OnItemClickListener, SurfaceHolder.Callback, AnimationListener, OnSeekBarChangeListener, AdListener, OnCloseListener {
	/**
	 * Log tag used by the stream error and reconnect messages in handleStreamError.
	 */
	private static final String TAG = "com.velmetec.apptronic.AppActivity";
	
	/**
	 * Values of playerState. INITIALIZING marks that no stream has been started yet: closeSplash
	 * auto-starts a stream only in that state, and stopStreaming returns at once in it, as it does
	 * in STOPPED.
	 */
	public final static int PLAYER_STATE_INITIALIZING = -1;
	public final static int PLAYER_STATE_STOPPED = 0;
	public final static int PLAYER_STATE_PREPARING = 1;
	public final static int PLAYER_STATE_PLAYING = 2;
	
	/**
	 * Negative ids belong to the tab bar's paging arrows and are skipped wherever buttons are
	 * treated as tabs, and onClick routes every other negative id to paging. BUTTON_INFO keys the
	 * info page in buttonViewMap, BUTTON_SETTINGS gets the JavaScript settings bridge, and 0 means
	 * no tab has been chosen yet.
	 */
	public final static int BUTTON_NAVIGATION_LEFT_ID = -1;
	public final static int BUTTON_NAVIGATION_RIGHT_ID = -2;
	public final static int BUTTON_INFO = -4;
	public final static int BUTTON_SETTINGS = 49;
	public final static int BUTTON_UNDEFINED_ID = 0;
	
	/**
	 * 64 * 1024 * 1024 = 67,108,864 bytes. addPrerollFile deletes cached preroll files once their
	 * summed size, counted newest first, passes this.
	 */
	public final static long PREROLL_CACHE_MAX_SIZE = 1024*1024*64;
	public static final String SHARED_REG_KEY = "registration";
	
	/**
	 * Static so the static getDictionary can reach it. fetchCurrentConfiguration replaces it from
	 * a background thread, while the UI thread reads it.
	 */
	protected static Configuration configuration;
	/**
	 * Must be set before any getResourceId call, because it names the generated R class that
	 * getResourceId loads; onCreate sets it before setContentView.
	 */
	private static String packageName;
	private static String server;
	/**
	 * Built in onCreate as the server meta-data value plus "/apptronic/";
	 * fetchCurrentConfiguration appends the app id, platform, version and language.
	 */
	private static String configUrl = null;
	/**
	 * Each name is turned into a getter by reflection ("splash" becomes getSplash) and also serves
	 * as the database blob key under which that image is stored.
	 */
	private final static List<String> assets = Arrays.asList(new String[]{"splash","headerbar","buttonbar"});
	private static String appVersion = null;
	/**
	 * Set in onCreate to the WebView's default user agent with the app id and version appended;
	 * the stream variant carries only the id and version.
	 */
	public static String userAgent = null;
	public static String streamUserAgent = null;
	
	public static final int EXTERNAL_ACTIVITY_END = 1;
	
	private ProgressBar progressBar;
	private RelativeLayout rootLayout, radioLayout, contentLayout, mapLayout;
	private LiquidAd bellemexView;
	private SurfaceView videoView, adView;
	private RelativeLayout adLayout;
	private TextView titleTextView;
	private ImageView backButton, splashView, infoButton, adClose;
	private ImageButton startButton, stopButton;
	/**
	 * The first four page animations report to this activity's onAnimationEnd until moveToLeft or
	 * moveToRight replaces their listener. The navigation copies are loaded separately, so tab bar
	 * paging never triggers page listeners.
	 */
	private Animation slideMiddleToRightAnimation, slideLeftToMiddleAnimation, slideRightToMiddleAnimation, slideMiddleToLeftAnimation, slideNavigationMiddleToRightAnimation, slideNavigationLeftToMiddleAnimation, slideNavigationRightToMiddleAnimation, slideNavigationMiddleToLeftAnimation, pulseAnimation;
	private SeekBar volumeSeekBar;
	private CoverFlow coverFlow;
	private AlbumArtThread albumArtThread;
	private CoverFlowAdapter coverFlowAdapter;
	private TickerView tickerView;
	/**
	 * tickerTimer scrolls the ticker every 10 ms while a stream tab is shown. volumeTimer syncs
	 * the seek bar with the media volume each second and manages the wake lock. adTimer dismisses
	 * the splash ad.
	 */
	private Timer tickerTimer, volumeTimer, adTimer;
	private BitmapDrawable coverArt;
	/**
	 * Holds the persistent cookie store; getHttpContext hands out fresh contexts that share this
	 * one store.
	 */
	private BasicHttpContext httpContext;
	
	private com.velmetec.apptronic.ui.SplashAd splashAdView;
	private View currentMainView, adCloseView, adControlView;
	
	/**
	 * Set by setLanguage. While true, every fetch skips the conditional Last-Modified header and
	 * every asset is downloaded again; it is cleared only after a fetch succeeds.
	 */
	private boolean forceConfigReload = false;
	/**
	 * Kept so onDestroy can unregister the same listener instance with LISTEN_NONE.
	 */
	private PhoneStateListener phoneStateListener = null;
	/**
	 * Also read by removeWebViews, which passes !inCall to closeMediaAd when the UI is torn down.
	 */
	private boolean inCall = false; // true if call out is set,
									// or call in is ringing / active
	private boolean inSubActivity = false;	// true if launched external activity (email, phone, maps)
											// action in progress
	private boolean stopped = false;
	
	// initially language value is null
	private String language = null;

	// config DEFAULT configuration
	private boolean defaultConfiguration = true;
	
	// index of visible tab navigation subscreen
	private int navigationIndex = 0;

	// id of the active button
	private int currentButtonId = BUTTON_UNDEFINED_ID;
	
	// parse of streamlist.xml file
	private Configuration.StreamList streamList = null;
	
	/**
	 * Read from activity meta-data and passed to the MapView built in initializeUI.
	 */
	private String apiKey = null;
	
	/**
	 * Built by setupButtons. The button and text lists hold one entry per real tab in getButtons
	 * order, which refreshTabButtonGfx relies on when it walks them alongside the buttons.
	 * navigationSubscreenList holds one layout per page of the tab bar.
	 */
	private ArrayList<ImageView> navigationItemButtonList;
	private ArrayList<TextView> navigationItemTextList;
	private ArrayList<LinearLayout> navigationItemLayoutList;
	private ArrayList<LinearLayout> navigationSubscreenList;
	/**
	 * Maps a button id to the layout shown for it. Every stream tab maps to the single radioLayout
	 * from the XML layout, and the info page is keyed by BUTTON_INFO. A TreeMap keeps iteration in
	 * id order.
	 */
	private TreeMap<Integer, RelativeLayout> buttonViewMap = null;
	/**
	 * Ad zone height per button id, taken from getHeight of the cover flow or the content layout
	 * while initializeUI runs.
	 */
	private Map<Integer, Integer> adHeightMap = new HashMap<Integer, Integer>();
	/**
	 * Tab icons per button id; removeWebViews recycles their bitmaps and clears the map.
	 */
	private HashMap<Integer, BitmapDrawable> buttonIconMap;
	/**
	 * Index into streamList.getStreams(), not a stream id; -1 until initializeUI derives it from
	 * the cover flow selection.
	 */
	private int currentStreamIndex = -1;
	/**
	 * The fade starts at 256 and drops by 8 every 40 ms, so it reaches exactly 0 after 32 ticks,
	 * about 1.3 seconds.
	 */
	private int splashAlpha;
	/**
	 * Time the splash was shown; onLoad uses it to keep a loaded splash ad on screen for at most
	 * about 8 seconds in total.
	 */
	private long splashTime;
	/**
	 * Single-line title rendered by setStreamTitle and handed to the ticker through
	 * getTickerBitmap.
	 */
	private Bitmap tickerBitmap;
	
	private int playerState = PLAYER_STATE_INITIALIZING;

	/**
	 * Last title given to setStreamTitle, so repeating the same title does not render a new
	 * bitmap.
	 */
	private String streamTitle;
	
	/**
	 * Station name reported by the stream; handleNewTitle shows it when a stream without metadata
	 * sends a blank title.
	 */
	private String radioNamefromWeb = null; 
	
	/**
	 * Fires 4000 ms after the splash appears. onLoad and onClose cancel it when the splash ad
	 * takes over the timing.
	 */
	Timer splashProgressTimer;
	
	DBUtil dbUtil = null;
	
	// thread logging activity on server
	LogThread logThread = null;
	
	// stream service, player
	protected StreamService streamService = null;

	/**
	 * Height of the ad control bar, read in initializeUI and subtracted from the space available
	 * to the ad video.
	 */
	private int adControlHeight;
	
	/**
	 * Created in fetchCurrentConfiguration for each stream tab; onDestroy unbinds it and sets it
	 * to null.
	 */
	private ServiceConnection conn = null;

	/**
	 * Set once the splash timer has dismissed the splash ad. closeSplash then uses the fade path
	 * instead of the ad path, and onLoad resets it.
	 */
	private boolean splashAdTimeout = false;

	/**
	 * Monitor shared between threads: initializeUI sets initialized and calls notifyAll, and
	 * closeSplash waits on it. Its page-loading flag tells onPageFinished whether a load was
	 * requested.
	 */
	private UIState uiState = null;

	private boolean debuggable = false;

	/**
	 * Id returned by the log thread for the latest start event; stop entries refer to it, and it
	 * returns to 0 after a stop.
	 */
	private int currentStreamEventId = 0;

	/**
	 * Start time in milliseconds, used to compute the duration written with the stop log entry.
	 */
	private long currentStreamStart;

	/**
	 * Partial wake lock created in onCreate; only the volume timer acquires it, and onPause
	 * releases it.
	 */
	PowerManager.WakeLock wakeLock = null;

	/**
	 * Computed by checkAdPermissions; initializeUI creates the LiquidAd view only when this is
	 * true.
	 */
	private boolean hasAds = true;

	private AppOrientationListener orientationListener = null;

	/**
	 * Origin written with the start log entry, "streamlist" or "pushnotification" in the shown
	 * callers.
	 */
	private String streamAction = null;
	
	/** Called when the activity is first created. */
	@Override
	public void onCreate(Bundle icicle) {
		super.onCreate(icicle);
		
		// add a persistent cookie store
		httpContext = new BasicHttpContext();
		// Requests made with a context from getHttpContext share this store, so cookies persist
		// across launches.
		httpContext.setAttribute(ClientContext.COOKIE_STORE, new PersistentCookieStore(this));

		// The version name chooses the config path in fetchCurrentConfiguration: versions starting
		// with "0." use 0.0, all others 1.2.
		appVersion = getVersionName(this, AppActivity.class);
		
		//create a wake lock to avoid CPU to shutdown
		PowerManager mgr = (PowerManager) getSystemService(Context.POWER_SERVICE);
		// Created here but acquired only by the volume timer while a stream plays.
		wakeLock = mgr.newWakeLock(PowerManager.PARTIAL_WAKE_LOCK, "StreamWake");
		
		// enable event listener for phone call
		phoneStateListener = new PhoneStateListener()
		{
			public void onCallStateChanged(int state, String incomingNumber)
	    		{
                    // Ringing or off-hook fades the stream and idle raises it again; raiseVolume
                    // does nothing while an external activity is open.
                    if (state == TelephonyManager.CALL_STATE_RINGING || state == TelephonyManager.CALL_STATE_OFFHOOK) {
						inCall = true;
                    	// lower volume during call
   						fadeVolume();
                    } else {
                    	// restore volume
						inCall = false;
   						raiseVolume();
                    }
	    			super.onCallStateChanged(state, incomingNumber);
	    		}
	    };
		TelephonyManager telephonyManager = (TelephonyManager)  this.getSystemService(Context.TELEPHONY_SERVICE);
		// getSystemService can return null on devices without telephony, so the listener is then
		// never registered.
		if (telephonyManager != null) telephonyManager.listen(phoneStateListener, PhoneStateListener.LISTEN_CALL_STATE);
		
		// check debuggable flag in order to give a visual hint when report ui events
		debuggable = (this.getApplicationInfo().flags & ApplicationInfo.FLAG_DEBUGGABLE) != 0;
		
		// get application's packagename
		packageName = getPackage(this, AppActivity.class);
		
		// get main view
		setContentView(getResourceId("layout.main"));
		stopped = false;		
		AssetManager assetManager = getAssets();
		
		// activity was launched, try to copy head/button bar and splashscreen
		dbUtil = new DBUtil(this);

		// read meta data of the activity
		Bundle bundle = null;
		// Meta-data supplies language, server and apiKey. Without it the activity cannot run, so
		// displayFatalError finishes it.
		try {
			bundle = getPackageManager().getActivityInfo(this.getComponentName(), PackageManager.GET_META_DATA).metaData;
		} catch (NameNotFoundException e) {
			displayFatalError(e, e.getMessage());
			return;
		}

		// read language setting from database
		language = dbUtil.getSetting("language");
		// A language stored in the database wins over the manifest value. On first run the
		// manifest value is copied in, so later changes made by setLanguage persist.
		if (language == null)
		{
			language = (String) bundle.get("language");
			// write language to database
			dbUtil.setSetting("language", language);
		}
		
		// All config and asset downloads go to this server under the /apptronic/ path.
		server = (String) bundle.get("server");
		configUrl = server+"/apptronic/";
		apiKey = (String) bundle.get("apiKey");
		
		// try to load configuration from database, or bundled 
		packageName = getPackage(this, AppActivity.class);
		try {
			
			Object config;
			try {
				config = dbUtil.readDBObject("config");
			} catch (Exception e) {
				// a stored configuration that can't be read is replaced by the bundled one below
				config = null;
			}
			// A readable stored configuration becomes current, and the bundled assets are not
			// copied again.
			if (config != null)
			{
				configuration = (Configuration) config;
				defaultConfiguration = false;
			}

			// Runs only when no stored configuration could be read. It clears blobs with the same
			// deleteDBBlob(null) call used for cleanup below, then parses config.xml and copies
			// every bundled image into the database.
			if (defaultConfiguration)
			{
				dbUtil.deleteDBBlob(null);
				try {
		            InputStream in = assetManager.open("config.xml");
		            configuration = parseConfiguration(in);
		            in.close();
    			} catch (Exception e) {
    				String error = "Bundled configuration parsing error" + e.getMessage();
    				displayFatalError(e, error);
    				return;
    			}
				
    			if (!checkAdPermissions()) return;
    			
    			try {
					// For "headerbar", substring and toUpperCase build "getHeaderbar". The
					// Cacheable it returns gives the URL from which Util.getFilename derives the
					// bundled file name, and the stored blob key is the plain name.
					for (String asset:assets)
					{
						Method method = configuration.getClass().getDeclaredMethod("get"+asset.substring(0,1).toUpperCase()+asset.substring(1));
						Cacheable cacheable = (Cacheable) method.invoke(configuration);
						dbUtil.writeDBBlob(asset, assetManager.open(Util.getFilename(asset,cacheable.getUrl())),-1);
					}
					// getAllButtons includes the negative-id paging arrows, so their icons are
					// stored too; setupButtons later reads them as "button/-1" and "button/-2".
					for (Buttonbar.Button button:configuration.getButtonbar().getAllButtons())
					{
						// copy asset to database
						InputStream image = assetManager.open("button/"+Util.getFilename(String.valueOf(button.getId()),button.getIcon().getUrl()));
						dbUtil.writeDBBlob("button/"+button.getId(), image, 128000);
						image.close();
						
						// Stream lists and page images are copied only for real tabs with
						// non-negative ids.
						if (button.getId() >= 0)
						{
							// if button is a stream button
							if (button.getMimetype().equals("media/stream"))
							{
								streamList = button.getStreamlist();
								image = assetManager.open(Util.getFilename("streamlist", button.getStreamlist().getUrl()));
								if (image!=null) {
									dbUtil.writeDBBlob("streamlist", image, 256000);
									image.close();
								}
								for (Stream stream:button.getStreamlist().getStreams())
								{
									// copy asset to database
									 image = assetManager.open("stream/"+Util.getFilename(String.valueOf(stream.getId()), stream.getIcon().getUrl()));
									if (image!=null) {
									dbUtil.writeDBBlob("stream/"+String.valueOf(stream.getId()), image, 128000);
									image.close();
									}
								}
							}
							
							// copy image file from button url
							if (button.getUrl() != null && button.getUrl().startsWith("http"))
							{
								String filename = new URL(button.getUrl()).getFile();
								if (filename.endsWith(".jpg") || filename.endsWith(".png"))
								{
									image = assetManager.open("image/"+Util.getFilename(String.valueOf(button.getId()),button.getUrl()));
									if (image!=null) {
									dbUtil.writeDBBlob("image/"+URLEncoder.encode(button.getUrl(),"utf-8"), image, 256000);
									image.close();
									}
								}
							}
							
						}
					}
        		} catch (Exception e) {
        			String error = "Error copying asset:"+e.getMessage();
        			displayFatalError(e, error);
        			return;
        		}
    			// Storing the parsed object means the next launch takes the early path and skips
    			// the copying above.
    			dbUtil.writeDBObject("config", configuration, -1);
			}
		} catch (Exception e) {
			// cleanup previous configuration
			try {
				// Any failure outside the inner handlers clears the stored blobs; the activity
				// then continues with whatever configuration holds.
				dbUtil.deleteDBBlob(null);
			} catch (SQLException ex) {
				displayFatalError(ex, "Unable to delete obsolete database data, please re-install application");
				return;
			}
		}
		
		// Creating a throwaway WebView is how the default browser user agent is obtained.
		userAgent = new WebView(this).getSettings().getUserAgentString();
		userAgent += " apptronic "+getAppId()+"/"+getVersion();
		streamUserAgent = "spodtronic "+getAppId()+"/"+getVersion();
		// The log thread gets the LogView from the layout and runs for the activity's lifetime;
		// onDestroy ends it.
		logThread = new LogThread(this, (LogView) findViewById(getResourceId("id.LogView")));
		logThread.start();
	    
    	displaySplash();
 	
	    // The listener switches to landscape for prerolls and videos; it is enabled only if the
	    // sensor can report orientation.
	    orientationListener = new AppOrientationListener(this);
        if (orientationListener.canDetectOrientation())
       		orientationListener.enable();
			
	}
	
	/**
	 * Starts a splash cycle: a fresh UIState, an optional splash ad, the stored splash image, a
	 * 4-second close timer and a background configuration fetch. It runs from onCreate and again
	 * when the settings page changes language.
	 */
	private void displaySplash()
	{
		// The splash and UI flags start false, so closeSplash has to wait for the next
		// initializeUI.
		uiState = new UIState(this);
		
		uiState.setInitialized(false);
		uiState.setSplashClosed(false);

		//	activate splash ad
    	if (configuration.getSplash().getAd() != null && configuration.getSplash().getAd().startsWith("bellemex://"))
		{
			try {
				splashAdView = new com.velmetec.apptronic.ui.SplashAd(this, new URI(configuration.getSplash().getAd()));
				splashAdView.setAdListener(this);
				splashAdView.setOnCloseListener(this);
	        	 splashAdView.show();
			} catch (URISyntaxException e) {
				e.printStackTrace();
			}
		}
        progressBar = (ProgressBar) findViewById(getResourceId("id.WebBusyIndicator_ProgressBar"));
	    progressBar.bringToFront();
	    

		// show splash
		try {
			splashView = new ImageView(this);
			splashView.setLayoutParams(new LinearLayout.LayoutParams(LinearLayout.LayoutParams.FILL_PARENT, LinearLayout.LayoutParams.FILL_PARENT,1));
			// The splash image comes from the "splash" blob written when assets were copied or
			// refreshed.
			splashView.setImageDrawable(Util.loadBitmap(getResources(), dbUtil.readDBBlob("splash")));
			splashView.setScaleType(ScaleType.CENTER_CROP);
			RelativeLayout root = (RelativeLayout) findViewById(getResourceId("id.RootView_RelativeLayout"));
			root.addView(splashView);
			splashView.setVisibility(View.VISIBLE);
			splashView.setAlpha(255);
		} catch (Exception e) {
			String error = "Error  in splash:"+e.getMessage();
			displayFatalError(e, error);
			return;
		}
	    // close splash screen after 4 seconds
	    splashTime = System.currentTimeMillis();
	    try {
			// After 4 s the task notes that the UI is still building, dismisses a splash ad that
			// is still showing, and calls closeSplash, which blocks this timer thread until
			// initializeUI finishes.
			TimerTask splashProgressTimerTask =  new TimerTask() {
				@Override
				public void run() {
					if (!uiState.isInitialized())
					{
						uiState.setSplashWaiting(true);
					}
		        	if (splashAdView != null && !splashAdTimeout) {
		        		splashAdTimeout = true;
			        	splashAdView.dismiss();
		        	}
					closeSplash();
				}
			};
			splashProgressTimer = new Timer();
			splashProgressTimer.schedule(splashProgressTimerTask, 4000);
	    } catch (Exception e) {
			String error = "Error  initializing splash timer:"+e.getMessage();
			displayFatalError(e, error);
			return;
		}
		// Fetch current configuration from server
  	    new Thread() { @Override public void run() { fetchCurrentConfiguration(configuration.getId()); }  }.start();
	}
	
	/**
	 * closes a splash ad if any (or splash) once the UI is initialized,
	 * an audio stream starts now and the splash screen is closed or faded out.
	 * 
	 * Splash cannot be closed more than once.
	 */
	private void closeSplash()
	{
		// The waiting callers are the splash timer thread and the thread started in onClose. The
		// check and set of splashClosed happen under the same lock, so only the first caller gets
		// past it.
		synchronized (uiState) {
			// wait for the UI to be initialized
			if (!uiState.isInitialized())
			{
				try {
					uiState.wait();
				} catch (InterruptedException e) {}
			}
			uiState.setSplashWaiting(false);
			
			// check if ALREADY closed
			if (uiState.isSplashClosed()) return;
			uiState.setSplashClosed(true);
		}
		
		uiState.setSplashWaiting(false);
		
		// While a splash ad is still open, the splash image is dropped at once and the ad dialog
		// is closed. Otherwise the image fades out on a 40 ms timer.
		if (splashAdView != null && !splashAdTimeout) {
			runOnUiThread(new Runnable() {
				@Override
				public void run() {
				    splashView.setVisibility(View.GONE);
				    ((BitmapDrawable)splashView.getDrawable()).getBitmap().recycle();
		        	
		        	// start streaming
					if (streamList != null && playerState == PLAYER_STATE_INITIALIZING)
					{
						Stream stream = streamList.getStreams().get(currentStreamIndex);
						if ("audio/stream".equals(stream.getMimetype()))
						{
							// The toast naming the stream is shown only while the main layout is
							// visible.
							if (rootLayout != null && rootLayout.getVisibility() == View.VISIBLE) {
				            	Toast t = Toast.makeText(AppActivity.this, stream.getName(), Toast.LENGTH_SHORT);
				            	t.setGravity(Gravity.CENTER, 0, 115);
				            	t.show();
							}
							startStreaming(currentStreamIndex,"streamlist");
						}
					}
		        	
		        	if (bellemexView != null)
		        	{
		        		bellemexView.update(ZoneType.BUTTON);
		        		bellemexView.setVisibility(View.VISIBLE);
		        		bellemexView.bringToFront();
		        	}
		        }
			});
			splashAdView.closeDialog();
		} else {
	        // remove splash screen
	        splashAlpha = 256;
	        // fade out splash view
			final Timer timer = new Timer();
	        TimerTask alphaTimerTask = new TimerTask() {
				@Override
				public void run() {
					runOnUiThread(new Runnable() {
						@Override
						public void run() {
							// start streaming
							if (splashAlpha == 256 && streamList != null && playerState == PLAYER_STATE_INITIALIZING)
							{
								Stream stream = streamList.getStreams().get(currentStreamIndex);
								if ("audio/stream".equals(stream.getMimetype()))
								{
									if (rootLayout != null && rootLayout.getVisibility() == View.VISIBLE) {
						            	Toast t = Toast.makeText(AppActivity.this, stream.getName(), Toast.LENGTH_SHORT);
						            	t.setGravity(Gravity.CENTER, 0, 115);
						            	t.show();
									}
									startStreaming(currentStreamIndex,"streamlist");
								}
							}
							
							splashAlpha= splashAlpha - 8;
							if (splashAlpha > 0)
							{
								// Subtracting 1 keeps the alpha within 0 to 255: the first step
								// sets 247, and the last visible step sets 7.
								splashView.setAlpha(splashAlpha-1);
							} else if (splashAlpha == 0) {
								splashView.setVisibility(View.GONE);
	        					((BitmapDrawable)splashView.getDrawable()).getBitmap().recycle();
								
	        					// check if bellemex view exists
								if (bellemexView != null)
								{
									bellemexView.update(ZoneType.BUTTON);
									bellemexView.setVisibility(View.VISIBLE);
									bellemexView.bringToFront();
								}
								// the faded splash ends the timer with its thread
								timer.cancel();
							}
						}
					});
				}
			};
			// No delay, 40 ms period; the timer thread ends when the fade reaches 0.
			timer.schedule(alphaTimerTask, 0, 40);
		}

	}
	
	/**
	 * Asks the server for a newer configuration with a conditional request, diffs it against the
	 * current one, and updates only the changed blobs. It then binds the stream service, logs the
	 * first tab and posts initializeUI. It runs on a background thread.
	 */
	private void fetchCurrentConfiguration(int appId)
	{
		try {
			
			String url;
			if (appVersion.startsWith("0."))
				url = configUrl + appId+"/config/android/0.0/"+language+"/config.xml";
			else
				url = configUrl + appId+"/config/android/1.2/"+language+"/config.xml";
	
			// A null last-modified, used when a reload is forced, makes the request unconditional.
			// A null result or a not-modified answer keeps the current configuration and its
			// blobs.
			HttpResult result = Util.fetchFile(url, forceConfigReload ? null : configuration.getLastmodified());
			
			// check if fetch result returns new config, an empty result means no modification
			if (result != null && ! result.isNotModified())
			{
				// The old configuration is kept for the diff, which decides which blobs to delete
				// and which to fetch again.
				Configuration oldConfiguration = configuration;
				configuration = parseConfiguration(result.getIn());
				result.getIn().close();
				
				
    			if (!checkAdPermissions()) return;
    			
				// remove unavailable tabs from database
				for (Buttonbar.Button oldButton : oldConfiguration.getButtonbar().getAllButtons())
				{
					// skip prev/next button
					if (oldButton.getId() < 0) continue;
		    		Buttonbar.Button newButton = configuration.getButtonbar().getButtonById(oldButton.getId());
					if (newButton == null)
					{
						// delete old button
						dbUtil.deleteDBBlob("button/"+oldButton.getId());
						
						// delete old button image
						if (oldButton.getUrl() != null && oldButton.getUrl().startsWith("http"))
						{
							String filename = new URL(oldButton.getUrl()).getFile();
							if (filename.endsWith(".jpg") || filename.endsWith(".png"))
								dbUtil.deleteDBBlob("image/"+URLEncoder.encode(oldButton.getUrl(),"utf-8"));
							
							if (oldButton.getMimetype().equals("media/stream"))
							{
								dbUtil.deleteDBBlob("streamlist");
								for (Stream oldStream:oldButton.getStreamlist().getStreams())
								{
									dbUtil.deleteDBBlob("stream/"+String.valueOf(oldStream.getId()));
								}
							}
						}
					} else {
						// For a kept stream tab, the new stream list becomes current, and icons of
						// streams whose id is no longer listed are deleted.
						if (newButton.getMimetype().equals("media/stream"))
						{
							streamList = newButton.getStreamlist();
							
							// delete old button stream
							for (Stream oldStream:oldButton.getStreamlist().getStreams())
							{
								Stream newStream = null;
								for (Stream stream:newButton.getStreamlist().getStreams())
								{
									if (stream.getId() == oldStream.getId())
									{
										newStream = stream;
										break;
									}
								}
								if (newStream == null)
								{
									// delete old stream from database
									dbUtil.deleteDBBlob("stream/"+String.valueOf(oldStream.getId()));
								}
							}
						}
					}
				}
				
				for (String asset:assets)
				{
					Method method = configuration.getClass().getDeclaredMethod("get"+asset.substring(0,1).toUpperCase()+asset.substring(1));
					Cacheable assetNew = (Cacheable) method.invoke(configuration);
					Cacheable assetOld = (Cacheable) method.invoke(oldConfiguration);
	
	
					// An asset is fetched again when forced or when its last-modified value or URL
					// changed. The conditional date is sent only when the URL is unchanged and no
					// reload is forced. If an unchanged URL yields no result, IOException aborts
					// the whole update.
					if (forceConfigReload || !assetOld.getLastmodified().equals(assetNew.getLastmodified())||!assetOld.getUrl().equals(assetNew.getUrl()))
					{
						HttpResult res = Util.fetchFile(assetNew.getUrl(), (
								assetOld.getUrl().equals(assetNew.getUrl())
								&& !forceConfigReload)?
								assetOld.getLastmodified()
								:null);
						if (res != null)
						{
							if (! res.isNotModified())
								dbUtil.writeDBBlob(asset, res.getIn(), -1);
						} else {
							// if new url is the same as old url, and new url couldn't be fetch, then we raise an error
							if (assetOld.getUrl().equals(assetNew.getUrl())) throw new IOException(assetNew.getUrl()+" not available");
							}
					}	
				}
				// Negative-id arrows are skipped before any fetch. Each real tab then refreshes
				// its stream list and stream icons, or its page image, and finally its tab icon.
				for (Buttonbar.Button assetNew:configuration.getButtonbar().getAllButtons())
				{
					Buttonbar.Button assetOld = oldConfiguration.getButtonbar().getButtonById(assetNew.getId());
	
					// skip prev/next button
					if (assetNew.getId() < 0) continue;
					if (assetNew.getMimetype().equals("media/stream"))
					{
						// get an updated file if stream list is different between 2 versions
						if (assetOld == null 
								|| !assetOld.getStreamlist().getLastmodified().equals(assetNew.getStreamlist().getLastmodified())
								|| !assetOld.getStreamlist().getUrl().equals(assetNew.getStreamlist().getUrl()))
						{
							HttpResult res = Util.fetchFile(assetNew.getStreamlist().getUrl(),
									((assetOld != null && assetOld.getStreamlist().getUrl().equals(assetNew.getStreamlist().getUrl()))
											&& !forceConfigReload)?
											(assetOld == null? null : assetOld.getStreamlist().getLastmodified())
											:null);
							if (res != null)
							{
								if (! res.isNotModified())
									dbUtil.writeDBBlob("streamlist", res.getIn(), 256000);
							} else {
								// if new url is the same as old url, and new url couldn't be fetch, then we raise an error
								if (assetOld == null || !assetOld.getStreamlist().getUrl().equals(assetNew.getStreamlist().getUrl())) throw new IOException(assetNew.getIcon().getUrl()+"not available");
							}
						}
						
						// get updated stream icon files
						for (Stream streamNew:assetNew.getStreamlist().getStreams())
						{
							// try to find equivalent button in old configuration
							Icon iconNew = streamNew.getIcon();
							Icon iconOld = null;
	
							if (assetOld != null)
							{
								Stream streamOld = null;
								for (Stream st:assetOld.getStreamlist().getStreams())
								{
									if (streamNew.getId() == st.getId())
									{
										streamOld = st;
										break;
									}
								}
								if (streamOld != null)
								{
									iconOld = streamOld.getIcon();
								}
							}
							// Icons are matched by stream id. For example, a stream with id 7
							// whose icon URL is unchanged but newer is fetched with the old date,
							// and a stream new to the list is fetched unconditionally.
							if ( forceConfigReload ||
									(iconOld == null
									||
									!iconOld.getLastmodified().equals(iconNew.getLastmodified())
									||
									!iconOld.getUrl().equals(iconNew.getUrl())
									)
							)
							{
								HttpResult res = Util.fetchFile(iconNew.getUrl(), ((iconOld != null && iconOld.getUrl().equals(iconNew.getUrl())) && !forceConfigReload)? (iconOld == null? null : iconOld.getLastmodified()):null);
								if (res != null)
								{
									if (! res.isNotModified())
										dbUtil.writeDBBlob("stream/"+String.valueOf(streamNew.getId()), res.getIn(), 128000);
								} else {
									// if new url is the same as old url, and new url couldn't be fetch, then we raise an error
									if (iconOld == null || !iconOld.getUrl().equals(iconNew.getUrl())) throw new IOException(assetNew.getIcon().getUrl()+"not available");
								}
							}
						}
					} else {
						// buttons without an http url are skipped
						if (assetNew.getUrl() == null || !assetNew.getUrl().startsWith("http")) continue;
						// download images
						String filename = new URL(assetNew.getUrl()).getFile();
						// A page counts as an image when its mimetype starts with "image/" or its
						// URL path ends in .jpg or .png.
						if (assetNew.getMimetype().startsWith("image/") || filename.endsWith(".jpg") || filename.endsWith(".png"))
						{
							// unchanged image, the button is skipped
							if (!forceConfigReload
									&& assetOld != null
									&& assetOld.getMimetype().startsWith("image/")
			    					&& assetOld.getLastmodified() != null
			    					&& assetOld.getLastmodified().equals(assetNew.getLastmodified())
									&& assetOld.getUrl().equals(assetNew.getUrl()))
								continue;
							HttpResult res = Util.fetchFile(assetNew.getUrl(), ((assetOld != null && assetOld.getUrl().equals(assetNew.getUrl())) && !forceConfigReload)?(assetOld == null? null : assetOld.getLastmodified()):null);
							if (res != null && ! res.isNotModified())
							{
								dbUtil.writeDBBlob("image/"+URLEncoder.encode(assetNew.getUrl(),"utf-8"), res.getIn(), 256000);
								}
						}
					}
					// Every real tab, stream or not, finally checks its tab icon by the same date
					// and URL rule.
					if (
							forceConfigReload ||
							(assetOld == null
							|| !assetOld.getIcon().getLastmodified().equals(assetNew.getIcon().getLastmodified())
							|| !assetOld.getIcon().getUrl().equals(assetNew.getIcon().getUrl())
							)
					)
					{
						HttpResult res = Util.fetchFile(assetNew.getIcon().getUrl(), ((assetOld !=null &&assetOld.getIcon().getUrl().equals(assetNew.getIcon().getUrl())) && !forceConfigReload)?(assetOld==null ? null:assetOld.getIcon().getLastmodified()):null);
						if (res != null)
						{
							if (! res.isNotModified())
								dbUtil.writeDBBlob("button/"+assetNew.getId(), res.getIn(),16000);
						} else {
							// if new url is the same as old url, and new url couldn't be fetch, then we raise an error
							if (assetOld == null || !assetOld.getIcon().getUrl().equals(assetNew.getIcon().getUrl())) throw new IOException(assetNew.getIcon().getUrl()+" not available");
							}
					}
				}
				// write to database
				dbUtil.writeDBObject("config", configuration, -1);
			}
		} catch (Exception e) {
			// Any failure ends in displayFatalError with the dictionary's network error text,
			// which finishes the activity.
			String error = configuration.getDictionary().get("error.network");
			displayFatalError(e, error);
			return;
		}
		// Cleared only on success, so a failed forced reload stays forced for the next fetch.
		forceConfigReload = false;

		// bind the stream service
		boolean streamTab = false;
		// Each stream tab binds StreamService. On connect the service gets this activity as
		// listener, and streamService stays null until then, which the null checks elsewhere allow
		// for.
		for(Buttonbar.Button button:configuration.getButtonbar().getAllButtons())
        {
        	if (button.getId() < 0) continue;
        	if (button.getMimetype().equals("media/stream")) {
        		streamTab = true;
           		streamList = button.getStreamlist();
        	    conn = new ServiceConnection() {
        	        public void onServiceConnected(ComponentName className, IBinder service) {
        	            streamService = ((StreamBinder) service).getService();
        	            streamService.setListener(AppActivity.this);
        	        }

        	        public void onServiceDisconnected(ComponentName className) {
        	            streamService = null;
        	        }
        	    };
				bindService(new Intent(this, StreamService.class), conn , BIND_AUTO_CREATE);
			}
       }
		// a configuration without a stream tab has no streams
		if (!streamTab) streamList = null;
		
		// send first log now on thread
		currentButtonId = configuration.getButtonbar().getButtons().get(0).getId();
		logThread.addButtonClick(currentButtonId);

		// Views may only be touched on the UI thread. closeSplash stays blocked until this
		// runnable has built the UI.
		runOnUiThread(new Runnable() {
			@Override
			public void run() {
				initializeUI();	
			}
		});
	}
	
	/**
	 * Sets hasAds when the splash or any button, arrows included, names an ad; the result is
	 * always true.
	 */
	private boolean checkAdPermissions() {
		
        hasAds = configuration.getSplash().getAd() != null;
        if (!hasAds) {
            for (Buttonbar.Button button:configuration.getButtonbar().getAllButtons())
            {
            	if (button.getAd() != null)
            	{
               		hasAds = true;
            		break;
            	}
            }
        }
        return true;
	}

	/**
	 * Builds an XStream reader that first denies every type, then allows null, primitives, String,
	 * collection and map types, and Configuration with its nested classes. The regex matches the
	 * quoted class name optionally followed by $ and a nested class name.
	 */
	private Configuration parseConfiguration(InputStream in) {
		XStream xstream = new XStream(new DomDriver());
		xstream.addPermission(NoTypePermission.NONE);
		xstream.addPermission(NullPermission.NULL);
		xstream.addPermission(PrimitiveTypePermission.PRIMITIVES);
		xstream.allowTypes(new Class[]{String.class});
		xstream.allowTypeHierarchy(Collection.class);
		xstream.allowTypeHierarchy(Map.class);
		xstream.allowTypesByRegExp(new String[]{Pattern.quote(Configuration.class.getName()) + "(\\$.*)?"});
		// Aliases map the XML element names to the nested Configuration classes, so "button"
		// becomes Buttonbar.Button.
		xstream.alias("application", Configuration.class);
		xstream.alias("theme", Configuration.Theme.class);
		// BooleanConverter.BINARY reads these theme flags from 1 and 0 instead of true and false.
		xstream.registerLocalConverter(Configuration.Theme.class, "darkencolors", BooleanConverter.BINARY);
		xstream.registerLocalConverter(Configuration.Theme.class, "fullwidthcontent", BooleanConverter.BINARY);
		xstream.registerLocalConverter(Configuration.Theme.class, "headerbarcolor", BooleanConverter.BINARY);
		xstream.registerLocalConverter(Configuration.Theme.class, "buttonbarcolor", BooleanConverter.BINARY);
		
		xstream.alias("palette", Configuration.Theme.Palette.class);
		xstream.alias("icon", Configuration.Icon.class);
		xstream.alias("splash", Configuration.Splash.class);
		xstream.alias("home", Configuration.Home.class);
		xstream.alias("info", Configuration.Info.class);
		xstream.alias("poweredby", Configuration.Poweredby.class);
		xstream.alias("headerbar", Configuration.Headerbar.class);
		xstream.alias("buttonbar", Configuration.Buttonbar.class);
		xstream.alias("button", Configuration.Buttonbar.Button.class);
		xstream.alias("streamlist", Configuration.StreamList.class);
		xstream.alias("stream", Configuration.Stream.class);
		xstream.alias("metadata", Configuration.StreamMetaData.class);
		
		// Implicit collections let repeated palette, button and stream elements fill the list
		// field directly, without a wrapping element.
		xstream.addImplicitCollection(Configuration.Theme.class, "palette");
		xstream.addImplicitCollection(Configuration.Buttonbar.class,"button");
		xstream.addImplicitCollection(Configuration.StreamList.class,"stream");

		// The dictionary field is parsed by DictionaryConverter, which is built from the same
		// mapper.
		xstream.registerLocalConverter(Configuration.class, "dictionary", new DictionaryConverter(xstream.getMapper()));
		return (Configuration) xstream.fromXML(in);
	}
	
	/**
	 * Builds the whole UI from the current configuration and must run on the UI thread. It runs
	 * once from fetchCurrentConfiguration and again on resume or restart after removeWebViews;
	 * only success marks uiState initialized.
	 */
	private void initializeUI()
	{
		try {
			keyboardShown = false;
			// The SurfaceHolder callbacks are this activity, so surfaceCreated and surfaceChanged
			// wake threads waiting in getVideoSurface and getAdSurface.
			videoView = (SurfaceView) findViewById(getResourceId("id.VideoView"));
			videoView.getHolder().setType(SurfaceHolder.SURFACE_TYPE_PUSH_BUFFERS);
			videoView.getHolder().addCallback(this);
			videoView.setOnClickListener(this);
			videoView.bringToFront();
			
			// init ad video view
			adView = (SurfaceView) findViewById(getResourceId("id.AdView"));
			adView.getHolder().setType(SurfaceHolder.SURFACE_TYPE_PUSH_BUFFERS);
			adView.getHolder().addCallback(this);
			adView.setOnClickListener(this);
			adLayout = (RelativeLayout) findViewById(getResourceId("id.AdLayout"));
			adLayout.bringToFront();
			adClose = (ImageView) findViewById(getResourceId("id.AdClose"));
			adClose.setOnClickListener(this);
			adControlView = findViewById(getResourceId("id.AdControl_Layout"));
			// Read here, before the ad layout is shown, and used later by setAdVideoSize.
			adControlHeight = adControlView.getHeight();
			adCloseView = findViewById(getResourceId("id.AdClose"));
			adCloseView.setVisibility(View.VISIBLE);
			adLayout.setVisibility(View.INVISIBLE);
			adControlView.setVisibility(View.INVISIBLE);
	
			findViewById(getResourceId("id.RadioSubscreen")).setVisibility(View.GONE);
	
			// Both surfaces shrink to 1x1 until setVideoSize or setAdVideoSize gives them a real
			// size.
			LayoutParams vlp = videoView.getLayoutParams();
			vlp.height = 1;
			vlp.width = 1;
			videoView.setLayoutParams(vlp);

			LayoutParams alp = adView.getLayoutParams();
			alp.height = 1;
			alp.width = 1;
			adView.setLayoutParams(alp);

			videoView.setVisibility(View.GONE);
	
			// display main layout
			findViewById(getResourceId("id.MainLayout")).setVisibility(View.VISIBLE);
			
			// deactivate progress bar
			progressBar.setVisibility(View.GONE);
	
	        // set the root layout background and watch for the soft keyboard
	        rootLayout = (RelativeLayout) findViewById(getResourceId("id.RootView_RelativeLayout"));
	        // Each color comes from the "dark" or "normal" palette, depending on the darkencolors
	        // theme flag.
	        int backgroundColor =  Color.parseColor(configuration.getTheme().getPalette(configuration.getTheme().isDarkencolors()?"dark":"normal").getBg());
	        rootLayout.setBackgroundColor(backgroundColor);
	        // Detects the soft keyboard from layout changes. For example, a 1280 px root with a
	        // visible frame from 0 to 720 gives 560 px, above 100, so the tab bar and ad are
	        // hidden. keyboardShown makes each change act once.
	        rootLayout.getViewTreeObserver().addOnGlobalLayoutListener (new OnGlobalLayoutListener() {

				@Override
				public void onGlobalLayout() {
            		Rect r = new Rect();
            		rootLayout.getWindowVisibleDisplayFrame(r);
            		int screenHeight = rootLayout.getRootView().getHeight();

            		//r.bottom is the position above soft keypad or device button.
            		//if keypad is shown, the r.bottom is smaller than that before.
            		int keypadHeight = screenHeight - (r.bottom - r.top);

            		if (keypadHeight > 100) {
                        // keyboard is opened

            			if (!keyboardShown)
            			{
                    		runOnUiThread(new Runnable() {
                    			@Override
                    			public void run() {
    	            				findViewById(getResourceId("id.ButtonBar_LinearLayout")).setVisibility(View.GONE);
    	            				if (bellemexView != null) {
    	            					bellemexView.stop();
    	            					bellemexView.setVisibility(View.GONE);
    	            					bellemexView.hideAd();
    	            				}
    	            				currentMainView.bringToFront();
    	            				rootLayout.invalidate();
                    			}
                    		});
                    		keyboardShown = true;
            			}
            		} else {
            			if (keyboardShown)
            			{
                            // keyboard isn't shown
                    		runOnUiThread(new Runnable() {
                    			@Override
                    			public void run() {
                                    findViewById(getResourceId("id.ButtonBar_LinearLayout")).setVisibility(View.VISIBLE);
                                    if (bellemexView != null) {
                                    	bellemexView.setVisibility(View.VISIBLE);
                                        // When the keyboard closes, the ad refreshes unless the
                                        // current page's URL ends with the map marker.
                                        if (!(currentMainView instanceof AppView) || !((AppView) currentMainView).getUrl().endsWith("#mapview"))
                                        	bellemexView.update(ZoneType.BUTTON);
                                    }
                                    currentMainView.bringToFront();
    	            				rootLayout.invalidate();
                    			}
                    		});
                    		keyboardShown = false;
            			}
            		}
				}
	        });

    		// The ad view is created only when the configuration has ads. removeWebViews sets it
    		// to null, so a rebuild creates a new one.
    		if (bellemexView == null && hasAds)
	        {
    			bellemexView = new LiquidAd(this, configuration.getDictionary());
    			bellemexView.setAdListener(this);
	        }
	
			// initialize title view, back button and other UI elements
			titleTextView = (TextView) findViewById(getResourceId("id.Title_TextView"));
			titleTextView.setOnClickListener(this);
			titleTextView.setTextColor(Color.WHITE);
			titleTextView.setSingleLine();
			backButton = (ImageView) findViewById(getResourceId("id.Back_Button"));
		        backButton.setOnClickListener(this);
	
		        slideMiddleToRightAnimation =
				AnimationUtils.loadAnimation(this, getResourceId("anim.slide_from_middle_to_right"));
		        slideMiddleToRightAnimation.setAnimationListener(this);
		        slideLeftToMiddleAnimation =
		        	AnimationUtils.loadAnimation(this, getResourceId("anim.slide_from_left_to_middle"));
		        slideLeftToMiddleAnimation.setAnimationListener(this);
		        slideRightToMiddleAnimation =
		        	AnimationUtils.loadAnimation(this, getResourceId("anim.slide_from_right_to_middle"));
		        slideRightToMiddleAnimation.setAnimationListener(this);
		        slideMiddleToLeftAnimation =
		        	AnimationUtils.loadAnimation(this, getResourceId("anim.slide_from_middle_to_left"));
		        slideMiddleToLeftAnimation.setAnimationListener(this);
	
		        slideNavigationMiddleToRightAnimation =
				AnimationUtils.loadAnimation(this, getResourceId("anim.slide_from_middle_to_right"));
		        slideNavigationLeftToMiddleAnimation =
		        	AnimationUtils.loadAnimation(this, getResourceId("anim.slide_from_left_to_middle"));
		        slideNavigationRightToMiddleAnimation =
		        	AnimationUtils.loadAnimation(this, getResourceId("anim.slide_from_right_to_middle"));
		        slideNavigationMiddleToLeftAnimation =
		        	AnimationUtils.loadAnimation(this, getResourceId("anim.slide_from_middle_to_left"));
	
		        pulseAnimation = AnimationUtils.loadAnimation(this, getResourceId("anim.pulse"));
	
				// layout holding the subscreens
				contentLayout = (RelativeLayout) findViewById(getResourceId("id.WebSubscreen"));
	
				//	display headerbar
			        RelativeLayout headerBarBackLayout = (RelativeLayout) findViewById(getResourceId("id.HeaderBarBack_RelativeLayout"));
			        // The header and button bar backgrounds take palette colors only when their
			        // theme flags are set; otherwise they are black, under the stored bar images.
			        headerBarBackLayout.setBackgroundColor(
			        	configuration.getTheme().isHeaderbarcolor()?
			        		Color.parseColor(configuration.getTheme().getPalette(configuration.getTheme().isDarkencolors()?"dark":"normal").getHeaderbar())
			        		:
			        		Color.BLACK
			        );
						LinearLayout headerBarLayout = (LinearLayout) findViewById(getResourceId("id.HeaderBar_RelativeLayout"));
			        headerBarLayout.setBackgroundDrawable(Util.loadBitmap(getResources(), dbUtil.readDBBlob("headerbar")));
	
				LinearLayout buttonBarBackLayout = (LinearLayout) findViewById(getResourceId("id.ButtonBarBack_LinearLayout"));
				buttonBarBackLayout.setBackgroundColor(
			        	configuration.getTheme().isButtonbarcolor()?
			            	Color.parseColor(configuration.getTheme().getPalette(configuration.getTheme().isDarkencolors()?"dark":"normal").getButtonbar())
				        	:
				        	Color.BLACK
				);
				LinearLayout buttonBarLayout = (LinearLayout) findViewById(getResourceId("id.ButtonBar_LinearLayout"));
				buttonBarLayout.setBackgroundDrawable(Util.loadBitmap(getResources(), dbUtil.readDBBlob("buttonbar")));
	
	        // initialize map view
	        if (mapLayout == null)
	        {
		        mapLayout = new RelativeLayout(this);
		        RelativeLayout.LayoutParams lparams = new RelativeLayout.LayoutParams(
	                        RelativeLayout.LayoutParams.FILL_PARENT,
	                        RelativeLayout.LayoutParams.FILL_PARENT);
		        lparams.alignWithParent=true;
	
		        MapView mapView = new com.google.android.maps.MapView(this, apiKey);
		        mapLayout.addView(mapView, lparams);
	
		        mapView.setClickable(true);
		        mapView.setFocusable(true);
		        mapView.setTraffic(false);
		        mapView.setSatellite(false);
		        mapView.setStreetView(false);
		        mapView.setBuiltInZoomControls(true);
		        mapView.setReticleDrawMode(MapView.ReticleDrawMode.DRAW_RETICLE_NEVER);
	
		        mapLayout.setBackgroundColor(Color.RED);
		        mapLayout.setVisibility(View.GONE);
		        contentLayout.addView(mapLayout, 0);
	
		        }
	
		        // On rebuild, old web page containers are removed and the map cleared. The radio
		        // subscreen comes from the XML layout, has no AppView, and stays in place.
		        if (buttonViewMap != null) {
		        	for (RelativeLayout rl:buttonViewMap.values())
		        	{
		        		if (rl.getChildCount() == 0) continue;
		        		if (rl.getChildAt(0) instanceof AppView)
		        		{
		        			contentLayout.removeView(rl);
		        		}
		        	}
		        	buttonViewMap.clear();
		        }
		        else
		        	buttonViewMap = new TreeMap<Integer, RelativeLayout>();

	        if (buttonIconMap == null)
	        {
	        	buttonIconMap = new HashMap<Integer, BitmapDrawable>();
	        }
	        else
	        	buttonIconMap.clear();
	        
				//	initialize webviews
	        for (Buttonbar.Button scrBut:configuration.getButtonbar().getButtons())
			{
				if (scrBut.getMimetype().equals("media/stream"))
				{
					// initialize radio stream view
					radioLayout = (RelativeLayout) findViewById(getResourceId("id.RadioSubscreen"));
					buttonViewMap.put(scrBut.getId(), radioLayout);
					
					// create cover wheel
					coverFlow = (CoverFlow) findViewById(getResourceId("id.ChannelWheel_Gallery"));
	
					// The adapter and its reflected images are built once and kept across
					// rebuilds.
					if (coverFlowAdapter == null)
					{
						// init channel wheel
						coverFlowAdapter = new CoverFlowAdapter(this);
						coverFlowAdapter.createReflectedImages(coverFlow.getMeasuredWidth(), coverFlow.getMeasuredHeight());
						coverFlow.setAdapter(coverFlowAdapter);
					}
					// First time only: the cover flow starts at the adapter midpoint, and the
					// stream index is that position modulo the stream count, so a position of 1002
					// with 4 streams gives index 2.
					if (currentStreamIndex == -1)
					{
						coverFlow.setSelection(coverFlowAdapter.getMidpoint());
						int selectedPosition = coverFlow.getSelectedItemPosition();
						currentStreamIndex = selectedPosition % streamList.getStreams().size();
					}else{
						coverFlow.setSelection(coverFlowAdapter.getMidpoint() + currentStreamIndex);
					}
					coverFlow.setOnItemClickListener(this);
					// Ads on the stream tab are sized to the cover flow's height.
					adHeightMap.put(scrBut.getId(), coverFlow.getHeight());
				} else {
				RelativeLayout scrLayout = new RelativeLayout(this);
				scrLayout.setId(scrBut.getId());
				scrLayout.setVisibility(View.GONE);
				AppView appView = new AppView(this);
				appView.setBackgroundColor(backgroundColor);
				appView.getSettings().setJavaScriptEnabled(true);
	
				// enable DOM storage, used mostly by HTML5 for WEB SQL
				WebSettings set = appView.getSettings();
				// setDomStorageEnabled is called by reflection; where it is missing, the exception
				// is printed and the page works without DOM storage.
				try {
		        	Class[] paramT = new Class[1];
		        	paramT[0] = boolean.class;
		            Method method = set.getClass().getMethod("setDomStorageEnabled", paramT);
		            method.invoke(set, true);
				} catch (Exception e) {
					// not available on older versions
					e.printStackTrace();
				}
				
	    		set.setPluginsEnabled(true);

				RelativeLayout.LayoutParams lparams = new RelativeLayout.LayoutParams(
				                RelativeLayout.LayoutParams.FILL_PARENT,
				                RelativeLayout.LayoutParams.FILL_PARENT);
				scrLayout.addView(appView, lparams);
	
				RelativeLayout.LayoutParams lparam = new RelativeLayout.LayoutParams(
				                RelativeLayout.LayoutParams.FILL_PARENT,
				                RelativeLayout.LayoutParams.FILL_PARENT);
				scrLayout.setLayoutParams(lparam);
				contentLayout.addView(scrLayout);
				buttonViewMap.put(scrBut.getId(), scrLayout);
			// Ads on web tabs are sized to the content layout's height.
			adHeightMap.put(scrBut.getId(), contentLayout.getHeight());

				
				// settings page talks back through a JavaScript interface
				if (scrBut.getId() == BUTTON_SETTINGS)
				{
					appView.addJavascriptInterface(new SettingsCallback(this), "appsettings");
				}
				}

				// load tab icon
				if (scrBut.getId() != BUTTON_INFO)
				{
					BitmapDrawable iconBitmap = Util.loadBitmap(getResources(), dbUtil.readDBBlob("button/"+scrBut.getId()));
					buttonIconMap.put(scrBut.getId(), iconBitmap);
				}
			}
	
			// initialize info view
			if (configuration.getInfo() != null)
			{
				RelativeLayout scrLayout = new RelativeLayout(this);
				scrLayout.setVisibility(View.GONE);
				scrLayout.setId(BUTTON_INFO);
				AppView appView = new AppView(this);
				appView.setBackgroundColor(backgroundColor);
				appView.getSettings().setJavaScriptEnabled(true);
				appView.getSettings().setPluginsEnabled(true);
				RelativeLayout.LayoutParams lparams = new RelativeLayout.LayoutParams(
				                RelativeLayout.LayoutParams.FILL_PARENT,
				                RelativeLayout.LayoutParams.FILL_PARENT);
				scrLayout.addView(appView, lparams);
	
				RelativeLayout.LayoutParams lparam = new RelativeLayout.LayoutParams(
				                RelativeLayout.LayoutParams.FILL_PARENT,
				                RelativeLayout.LayoutParams.FILL_PARENT);
				scrLayout.setLayoutParams(lparam);
				contentLayout.addView(scrLayout);
				buttonViewMap.put(BUTTON_INFO, scrLayout);
			}
	
			// Only a configuration with a stream tab starts the album art thread, the volume
			// controls, the ticker and the volume timer; otherwise the radio parts are hidden and
			// a running art thread is ended.
			if (streamList != null)
			{
				try {
					// initialize and start album art thread
					if (albumArtThread == null)
					{
						albumArtThread = new AlbumArtThread(this);
						albumArtThread.start();
					}
				} catch (Exception e) {
					String error = "Album art initialization error "+e.getMessage();
					displayFatalError(e, error);
					return;
				}
				
				//	initialize volume button
				volumeSeekBar = (SeekBar) findViewById(getResourceId("id.Volume_SeekBar"));
				volumeSeekBar.setOnSeekBarChangeListener(this);
				startButton = (ImageButton) findViewById(getResourceId("id.Start_Button"));
				stopButton = (ImageButton) findViewById(getResourceId("id.Stop_Button"));
				startButton.setOnClickListener(this);
		          	stopButton.setOnClickListener(this);
				infoButton = (ImageView) findViewById(getResourceId("id.SpodtronicLink_Button"));
				infoButton.setOnClickListener(this);
	
				tickerView = (TickerView) findViewById(getResourceId("id.Ticker"));
	
	            		// refresh wake lock and volume information every second
	        		TimerTask volumeTimerTask =  new TimerTask() {
	            		// Starting at 31 makes the first tick while playing reach 32 and acquire
	            		// the wake lock at once. After that it is released and acquired again
	            		// about every 31 seconds, and released whenever nothing plays.
	            		int count = 31;
	        			@Override
	        			public void run() {
	            			count++;
	            			if (playerState == PLAYER_STATE_PLAYING)
	            			{
	            				if (count>30)
	            				{
		            				count = 0;
		            				//reset wake lock
		            				if (wakeLock.isHeld())
		            				{
		                				wakeLock.release();
		                				wakeLock.acquire();
		            				} else
		                				wakeLock.acquire();
	            				}
	            					
	            			} else {
	            				if (wakeLock.isHeld())
	            				{
	                				wakeLock.release();
	            				}
	            			}
	        				// The seek bar follows the music stream volume every second, so
	        				// hardware key changes show up too.
	        				runOnUiThread(new Runnable() {
	        					@Override
	        					public void run() {
	                	    			AudioManager audioManager = (AudioManager) getSystemService(Context.AUDIO_SERVICE);
	                	    			int maxVolume = audioManager.getStreamMaxVolume(AudioManager.STREAM_MUSIC);
	                	    			int curVolume = audioManager.getStreamVolume(AudioManager.STREAM_MUSIC);
	                	    			volumeSeekBar.setMax(maxVolume);
	                	    			volumeSeekBar.setProgress(curVolume);
	        					}
	        				});
	        	    		}
	            		};
	            		volumeTimer = new Timer();
	            		volumeTimer.schedule(volumeTimerTask, 0,1000);
					ImageView background = (ImageView) findViewById(getResourceId("id.Background"));
					background.setScaleType(ScaleType.CENTER_CROP);
					// The radio background uses the "streamlist" blob.
					background.setBackgroundDrawable(Util.loadBitmap(getResources(), dbUtil.readDBBlob("streamlist")));
	          	}
	    		else
	    		{
	    			findViewById(getResourceId("id.Background")).setVisibility(View.GONE);
	    			findViewById(getResourceId("id.RadioSubscreen")).setVisibility(View.GONE);
	    			if (albumArtThread != null)
	    			{
	    				albumArtThread.end();
	    				albumArtThread = null;
	    			}
			}
			setupButtons();
	
	        // The info page is not restored as current after a rebuild; the first tab takes its
	        // place.
	        if (currentButtonId == BUTTON_INFO)
	        	currentButtonId = configuration.getButtonbar().getButtons().get(0).getId();
	
	        buttonViewMap.get(currentButtonId).bringToFront();
			activatePage(currentButtonId);
			// a configuration without a stream tab has no cover flow
			if (coverFlow != null)
				coverFlow.setSelection(coverFlowAdapter.getMidpoint() + currentStreamIndex);
	
			//	initialize video view properties
	        RelativeLayout videoLayout = (RelativeLayout) findViewById(getResourceId("id.VideoLayout"));
	        videoLayout.setBackgroundColor(Color.TRANSPARENT);
	
	        // Make main layout visible
	        rootLayout.post (new Runnable() {
					public void run() {
				        runOnUiThread(new Runnable() {
		          		public void run() {
		                     	rootLayout.setVisibility(View.VISIBLE);
				        	}
						});
					}
			});
			
		} catch (Exception e) {
			String error = "Error  activating home page:"+e.getMessage();
			displayFatalError(e, error);
			return;
		}
		// Under the lock, the initialized flag is set and waiters in closeSplash are woken.
		synchronized (uiState) {
			uiState.setInitialized(true);
			uiState.notifyAll();
		}
	}
	
	/**
	 * Splits the tabs into pages of equal-width slots. A page with more tabs to follow ends in a
	 * right arrow, and every page after the first starts with a left arrow. Each page is a
	 * LinearLayout in navigationSubscreenList, and only the first starts visible.
	 */
	void setupButtons() throws IOException {
		// resize buttons to take the whole screen width
		DisplayMetrics dm = new DisplayMetrics();
 		getWindowManager().getDefaultDisplay().getMetrics(dm);
 		float currentWidth, buttonWidth;

 		final int viewCount = configuration.getButtonbar().getButtons().size();
 		
		// each tab takes at least 47 dips
		final float BUTTONBAR_ITEM_SIZE_DIPS = 47;
		int itemSize = (int) TypedValue.applyDimension(
        		TypedValue.COMPLEX_UNIT_DIP, BUTTONBAR_ITEM_SIZE_DIPS, getResources()
                        .getDisplayMetrics());
		// For example, a 480 px wide screen at density 1.5 has 70 px items (47 dp), so 6 fit. With
		// 8 tabs, page one holds tabs 0 to 4 and a right arrow, and page two holds a left arrow
		// and tabs 5 to 7.
		int MAX_TABS_PER_SCREEN = getResources().getDisplayMetrics().widthPixels/itemSize;
		
		int tabsPerScreen = viewCount;
		if (tabsPerScreen > MAX_TABS_PER_SCREEN) tabsPerScreen = MAX_TABS_PER_SCREEN; 
		
		buttonWidth = (float) dm.widthPixels / tabsPerScreen;
		navigationSubscreenList = new ArrayList<LinearLayout>();
		navigationItemLayoutList = new ArrayList<LinearLayout>();
		navigationItemButtonList = new ArrayList<ImageView>();
		navigationItemTextList = new ArrayList<TextView>();

		LinearLayout buttonBarLayout = (LinearLayout) findViewById(getResourceId("id.ButtonBar_LinearLayout"));
		buttonBarLayout.removeAllViews();

 		// index counts real tabs and only the tab branch advances it; arrow slots take a slot
 		// without consuming a tab.
 		for (int index=0; index<viewCount; )
 		{
 			LinearLayout navigationSubscreen = new LinearLayout(this); 
 			navigationSubscreen.setLayoutParams(new LinearLayout.LayoutParams(LinearLayout.LayoutParams.WRAP_CONTENT, LinearLayout.LayoutParams.FILL_PARENT));
 			navigationSubscreen.setGravity(Gravity.CENTER);
 			currentWidth = 0;
 	 		for (int j=0; j<tabsPerScreen; j++)
 	 		{
 	 			
	 	 		if (index >= viewCount) break;
	 	 		
	 		    LinearLayout linearLayout = new LinearLayout(this);
	 		   linearLayout.setOrientation(LinearLayout.VERTICAL);	 		
 		    // Widths are accumulated as floats and truncated at each edge, so the integer widths
 		    // add up to the screen width. For example, 480/7 = 68.57 gives widths 68, 69, 68 and
 		    // so on.
 		    int dwLeft = (int) currentWidth;
 		    currentWidth = currentWidth + buttonWidth;
 		    dwLeft = (int) currentWidth - dwLeft; 		    
 		    
 		    linearLayout.setLayoutParams(new LinearLayout.LayoutParams(dwLeft,LinearLayout.LayoutParams.FILL_PARENT,1));
 		    linearLayout.setGravity(Gravity.CENTER);
 		    linearLayout.setOnClickListener(this);
 		    
 		    ImageView imageView = new ImageView(this);
 		    int widthInDp = (int) TypedValue.applyDimension(
 	        		TypedValue.COMPLEX_UNIT_DIP, 32, getResources()
                        .getDisplayMetrics());
 		    imageView.setLayoutParams(new LinearLayout.LayoutParams(widthInDp, widthInDp, 1));
 		    // A left arrow appears only on pages after the first, in the first slot.
 		    if (j==0 && navigationSubscreenList.size() > 0)
 		    {
 		    	linearLayout.setId(BUTTON_NAVIGATION_LEFT_ID);
 		    	
 		    	Buttonbar.Button scrBut = configuration.getButtonbar().getButtonById(BUTTON_NAVIGATION_LEFT_ID);
 		    	imageView.setImageDrawable(Util.loadBitmap(getResources(), dbUtil.readDBBlob("button/"+scrBut.getId())));
 		    	linearLayout.addView(imageView);
		 	}
		    else if (j==tabsPerScreen-1 && index<viewCount-1) {
 		    	linearLayout.setId(BUTTON_NAVIGATION_RIGHT_ID);
 		    	Buttonbar.Button scrBut = configuration.getButtonbar().getButtonById(BUTTON_NAVIGATION_RIGHT_ID);
 		    	imageView.setImageDrawable(Util.loadBitmap(getResources(), dbUtil.readDBBlob("button/"+scrBut.getId())));
 		    	linearLayout.addView(imageView);
 		    }
		 	else
		 	{
	 		   int id = configuration.getButtonbar().getButtons().get(index).getId();
	 		   linearLayout.setId(id);
	 		   linearLayout.addView(imageView);
	 		   
	 		   TextView textView = new TextView(this);
	 		   String text = configuration.getButtonbar().getButtons().get(index).getName();
	 		   textView.setText(text);
	 		   textView.setGravity(Gravity.CENTER);
	 		   textView.setTextColor(Color.WHITE);
	 		   textView.setTextSize(9);
				if (text.length() == 0) textView.setVisibility(View.GONE);
	 		   linearLayout.addView(textView);
	 			// A transparent black background whose alpha refreshTabButtonGfx raises to mark
	 			// the selected tab.
	 			ColorDrawable colorDrawable = new ColorDrawable(Color.BLACK);
	 			colorDrawable.setAlpha(0);
	    		linearLayout.setBackgroundDrawable(colorDrawable);
		 		
		    		// Only real tabs enter these lists, keeping them aligned with getButtons for
		    		// refreshTabButtonGfx.
		    		navigationItemLayoutList.add(linearLayout);
		    		navigationItemButtonList.add(imageView);
		    		navigationItemTextList.add(textView);
			 		index++;
	            }
		    navigationSubscreen.addView(linearLayout);
	 		}
 			navigationSubscreen.setVisibility(navigationSubscreenList.size() == 0?View.VISIBLE:View.GONE);
		    navigationSubscreenList.add(navigationSubscreen);
		    buttonBarLayout.addView(navigationSubscreen);
 		}
	}
	
	/**
	 * Switches the app to a tab or the info page. It is synchronized because onClick calls it from
	 * new threads, while initializeUI calls it on the UI thread. View changes are posted to the UI
	 * thread, and web tabs finish their transition in onPageFinished.
	 */
	private synchronized void activatePage(int buttonId)
	{
		// Every web page stops loading first, and the page-loading flag is reset, so only the
		// coming load counts as requested.
		for (RelativeLayout rl:buttonViewMap.values())
		{
			for (int i=0; i<rl.getChildCount(); i++)
			{
				final View view = rl.getChildAt(i);
				if (view instanceof AppView)
				{
					runOnUiThread(new Runnable() {
						@Override
						public void run() {
							((AppView)view).stopLoading();
						}
					});
				}
			}
		}
		uiState.setPageLoading(false);
		final Buttonbar.Button button = configuration.getButtonbar().getButtonById(buttonId);
		
		// set the ad zone of the activated button
		if (bellemexView != null)
		{
			// The ad zone follows the tab: its ad URI with screen width and stored height, or a
			// null zone when the tab has none or its URI is invalid.
			if (button != null && button.getAd() != null)
			{
				try {
					bellemexView.setSid(new URI(button.getAd()), ZoneType.BUTTON, getResources().getDisplayMetrics().widthPixels, adHeightMap.get(buttonId));
				} catch (URISyntaxException e) {
					e.printStackTrace();
					bellemexView.setSid(null, ZoneType.BUTTON, 0, 0);
				}				
			} else {
				bellemexView.setSid(null, ZoneType.BUTTON, 0, 0);
			}
		}
		
		// An id matching no button, other than the info page, changes nothing.
		if (button != null || buttonId == BUTTON_INFO) {

			runOnUiThread(new Runnable() {
				public void run() {
					backButton.setVisibility(View.GONE);
				}
			});
			
			// log event
			try {
				// A click is logged only when the tab actually changes and the id is above 0.
				if (currentButtonId != buttonId && buttonId > 0)
				{
					// log click
					logThread.addButtonClick(buttonId);
				}
			} catch (SQLException e) {
				Log.e(getClass().getName(), "error inserting log event", e);
			}
				
			if (buttonId == BUTTON_INFO)
			{
				// The info page is loaded only when it is not already current; the ticker stops
				// either way.
				if (currentButtonId != BUTTON_INFO)
				{
					currentButtonId = buttonId;
					final AppView view = getAppView(buttonId);
					runOnUiThread(new Runnable() {
						public void run() {
					        loadAppView(view, configuration.getInfo().getUrl(), true);
				              	titleTextView.setText(configuration.getInfo().getTitle());
						}
					});
				}
				if (tickerTimer != null)
				{
					tickerTimer.cancel();
					tickerTimer = null;
				}
			}
			else
			if (button.getMimetype().equals("media/stream")) {
	            	
				if (currentButtonId == BUTTON_INFO || !configuration.getButtonbar().getButtonById(currentButtonId).equals("media/stream"))
				{
				if (playerState == PLAYER_STATE_PLAYING) streamService.redisplay();
				
				final String title = button.getStreamlist().getName();
				runOnUiThread(new Runnable() {
					public void run() {
					    	titleTextView.setText(title);
					}
				});
				
				// Created once per stream-tab visit: first tick after 2 s, then every 10 ms,
				// scrolling only in portrait; leaving the tab cancels it.
				if (tickerTimer == null)
				{
					tickerTimer = new Timer();
					TimerTask tickerTimerTask =  new TimerTask() {
						@Override
						public void run() {
							runOnUiThread(new Runnable() {
								@Override
								public void run() {
									if (getRequestedOrientation() == ActivityInfo.SCREEN_ORIENTATION_PORTRAIT)
										tickerView.scroll();
								}
							});
						}
					};

					tickerTimer.schedule(tickerTimerTask, 2000,10);
				}
				applyViewTransition(buttonViewMap.get(buttonId));
				currentButtonId = buttonId;
				}
			} else  {
				try {
					currentButtonId = buttonId;
					final AppView view = getAppView(buttonId);
					// A web tab slides in here only when nothing is on screen yet; otherwise
					// onPageFinished slides it in once its page has loaded.
					if (currentMainView == null)
					{
						applyViewTransition((RelativeLayout)view.getParent());
					}
					final String title = button.getName();
		    		runOnUiThread(new Runnable() {
		    			public void run() {
		    				loadAppView(view, button.getUrl(), true);
	    		              	titleTextView.setText(title);
		    			}
		    		});
				} catch (Exception e) {
					uiState.setPageLoading(false);
					Log.e(getClass().getName(), "error opening url", e);
					showError("error opening url:"+e.getMessage());
				}
			}
			runOnUiThread(new Runnable() {
				public void run() {
		              refreshTabButtonGfx();
				}
			});
		}
	}

	/**
	 * Shows the current tab bar page and highlights the current tab: full icon alpha 255 against
	 * 204, and background alpha 127 against 0. It relies on the item lists following getButtons
	 * order.
	 */
	private void refreshTabButtonGfx() {
		// show current navigation subscreen and highlight current tab
		for (final View v: navigationSubscreenList)
		{
			v.setVisibility(View.GONE);
		}
		navigationSubscreenList.get(navigationIndex).setVisibility(View.VISIBLE);
		Iterator<ImageView> buttonViews = navigationItemButtonList.iterator();
		Iterator<TextView> textViews = navigationItemTextList.iterator();
		for (Buttonbar.Button scrBut: configuration.getButtonbar().getButtons())
		{
			ImageView buttonView = buttonViews.next();
			TextView textView = textViews.next();
			
		    buttonView.setImageDrawable(buttonIconMap.get(scrBut.getId()));
		buttonView.setAlpha(scrBut.getId()==currentButtonId?255:204);

		View root = (View) buttonView.getParent();
		root.getBackground().setAlpha(scrBut.getId()==currentButtonId?127:0);
		
		buttonView.invalidate();
		textView.invalidate();
		}
		findViewById(getResourceId("id.ButtonBar_LinearLayout")).invalidate();
	}

	/**
	 * Does nothing when the view is already current. With an ad view present, a helper thread
	 * waits for the ad animation and then hides the ad on the UI thread before the transition;
	 * otherwise the transition is just posted.
	 */
	private void applyViewTransition(final RelativeLayout activatedView) {
		if (!activatedView.equals(currentMainView)) {
			// stop ad refresh and reset parent layout if previous WebView has an ad
			if (bellemexView != null) {
				new Thread(new Runnable() {
					@Override
					public void run() {
		    			bellemexView.waitAnimation();
		    			runOnUiThread(new Runnable() {
		    				@Override
							public void run() {
		    					
		    					if (bellemexView != null)
		    					{
		    						bellemexView.clearAnimations();
		    						bellemexView.hideAd();
		    					}
		    					executeViewTransition(activatedView);
		    				}
		    			});
					}
				}, "ViewTransition").start();
		    } else 
				runOnUiThread(new Runnable() {
					@Override
					public void run() {
						executeViewTransition(activatedView);
					}
				});
		}
	}

	/**
	 * Finds the buttons for the old and new views by matching their view ids against
	 * buttonViewMap; the map layout has no entry, so its button stays null. It acts only when the
	 * two buttons differ.
	 */
	private void executeViewTransition(final RelativeLayout activatedView)
	{
		RelativeLayout displayedView;
		View lastView;
		displayedView = activatedView;   		
		lastView = currentMainView;
		
		// test animation movement direction
   		Buttonbar.Button currentButton = null;
   		int currentButtonIndex = -1;
   		Buttonbar.Button activatedButton = null;
   		int activatedButtonIndex = -1;
   		
   		if (lastView != activatedView)
   		{
			for (Entry<Integer, RelativeLayout> e:buttonViewMap.entrySet()) {
				if (activatedView != null &&  e.getValue().getId() == activatedView.getId())
				{
					activatedButton = configuration.getButtonbar().getButtonById(e.getKey());
					if (activatedButton != null)
						activatedButtonIndex = configuration.getButtonbar().getButtonIndex(activatedButton.getId());
				}
				if (lastView != null &&  e.getValue().getId() == lastView.getId())
				{
					currentButton = configuration.getButtonbar().getButtonById(e.getKey());
					if (currentButton != null)
						currentButtonIndex = configuration.getButtonbar().getButtonIndex(currentButton.getId());
				}
			}
   		}
   		
		if ((currentButton == null && activatedButton != null)
				|| (currentButton != null && activatedButton == null)
				|| (activatedButton != null
						&& currentButton != null
						&& activatedButton.getId() != currentButton.getId()))
		{

			// check if bellemexView exists and was in a different layout
			if (bellemexView != null && bellemexView.getParent() != null) {
				bellemexView.setVisibility(View.GONE);
				RelativeLayout viewLayout = (RelativeLayout) bellemexView.getParent();
				viewLayout.removeView(bellemexView);
			}
			// set new layout where bellemexView is
			if (activatedButton != null && activatedButton.getAd() != null && bellemexView != null)
			{
				// On the stream tab the ad sits at the bottom of the stream selection layout; on
				// other tabs it sits at the bottom of the page itself.
				if (radioLayout != null && activatedButton.getMimetype().equals("media/stream"))
				{
					RelativeLayout.LayoutParams lparam = new RelativeLayout.LayoutParams(
				                RelativeLayout.LayoutParams.FILL_PARENT,
				                RelativeLayout.LayoutParams.FILL_PARENT);
					lparam.addRule(RelativeLayout.ALIGN_PARENT_BOTTOM);
					((RelativeLayout)findViewById(getResourceId("id.StreamSelectLayout"))).addView(bellemexView, lparam);
				} else {
					RelativeLayout.LayoutParams lparam = new RelativeLayout.LayoutParams(
				                RelativeLayout.LayoutParams.FILL_PARENT,
				                RelativeLayout.LayoutParams.FILL_PARENT);
					lparam.addRule(RelativeLayout.ALIGN_PARENT_BOTTOM);
					if (activatedButton != null) activatedView.addView(bellemexView, lparam);
				}
			} else {
				if (bellemexView != null)
					bellemexView.setSid(null, ZoneType.BUTTON, 0,0);
					
			}
			
			if (lastView != null)
			{
				// set new visible
				videoView.setVisibility(View.GONE);
				findViewById(getResourceId("id.AdLayout")).setVisibility(View.GONE);
			}
			
			// switch to screen, animation direction depends on activated buttons position
			if (lastView != null)
			{
				final View finalDisplayedView = displayedView;
				final View finalLastView = lastView;

				// The direction comes from tab order. Going from index 1 to index 3, or to the
				// map, slides left; going from 3 to 1, or from the map to a tab, slides right.
				if (currentButton != null && (activatedButton == null || activatedButtonIndex >= currentButtonIndex)) {
					lastView.post (new Runnable() {
						public void run() {
					           moveToLeft(finalDisplayedView, finalLastView);
						}
					});
					
				} else {
					lastView.post (new Runnable() {
						public void run() {
				              moveToRight(finalDisplayedView, finalLastView);
						}
					});
				}
			} else {
            	// The first view shown appears without animation; its ad starts only once a stream
            	// state exists, after the splash.
            	displayedView.setVisibility(View.VISIBLE);
            	if (playerState != AppActivity.PLAYER_STATE_INITIALIZING && bellemexView != null)
            	{
	        		bellemexView.update(ZoneType.BUTTON);
	        		bellemexView.setVisibility(View.VISIBLE);
	        		bellemexView.bringToFront();	        		
            	}
			}
			
			currentMainView = activatedView;
			displayedView.bringToFront();
			displayedView.requestFocus();
		}
	}	

	/**
	 * Slides the old view out to the left and the new one in from the right. If either view is
	 * still animating, it swaps visibility at once instead. The listener set here replaces the
	 * shared animation's previous one.
	 */
	private void moveToLeft(View nextView, View lastView)
	{
		boolean ignoreStart = lastView != null && lastView.getAnimation() != null || nextView.getAnimation() != null;
		
		nextView.clearAnimation();
		lastView.clearAnimation();

    		if (lastView != null)
    		{
			if (ignoreStart)
			{
				lastView.setVisibility(View.GONE);
				nextView.setVisibility(View.VISIBLE);
				nextView.requestFocus();
			} else {
					slideMiddleToLeftAnimation.setAnimationListener(new AnimationListener() {
	
						@Override
						public void onAnimationStart(Animation animation) {
							if (radioLayout != null && nextView.getId() == radioLayout.getId())
							{
		            				if (!isVideoPlaying())
		            					coverFlow.setVisibility(View.VISIBLE);
							}
						}
	
						@Override
						public void onAnimationRepeat(Animation animation) {
						}
	
						@Override
						public void onAnimationEnd(Animation animation) {
							// When the slide ends, the old page is hidden and blanked by
							// resetAppView. If the radio view slid in, the video surface is shown
							// again after the next layout.
							lastView.setVisibility(View.GONE);
							resetAppView(lastView);
							if (radioLayout != null && nextView.getId() == radioLayout.getId()) {
								nextView.post(new Runnable() {
									@Override
									public void run() {
					            			videoView.setVisibility(View.VISIBLE);
					            			videoView.bringToFront();
									}
								});
							}
	
							/*
							 * reactivate ad unless a video is playing on the radio view
							 */
							if (bellemexView != null && (!isVideoPlaying() || nextView.getId() != radioLayout.getId()))
							{
		            				bellemexView.update(ZoneType.BUTTON);
							bellemexView.setVisibility(View.VISIBLE);
							}
							nextView.requestFocus();
						}
					});
	    				lastView.startAnimation(slideMiddleToLeftAnimation);
					nextView.startAnimation(slideRightToMiddleAnimation);
				}
    		}
    		nextView.setVisibility(View.VISIBLE);
	}
	
	/**
	 * Mirror of moveToLeft: the old view leaves to the right and the new one enters from the left.
	 */
	private void moveToRight(View nextView, View lastView)
	{
		boolean ignoreStart = lastView != null && lastView.getAnimation() != null || nextView.getAnimation() != null;
		nextView.clearAnimation();
		lastView.clearAnimation();
		if (lastView != null)
            {
			if (ignoreStart)
			{
				lastView.setVisibility(View.GONE);
				nextView.setVisibility(View.VISIBLE);
				nextView.requestFocus();
			} else {
				slideMiddleToRightAnimation.setAnimationListener(new AnimationListener() {
					@Override
					public void onAnimationStart(Animation animation) {
						if (radioLayout != null && nextView.getId() == radioLayout.getId())
						{
            				if (!isVideoPlaying())
            					coverFlow.setVisibility(View.VISIBLE);
						}
					}

					@Override
					public void onAnimationRepeat(Animation animation) {
					}

					@Override
					public void onAnimationEnd(Animation animation) {
						
						lastView.setVisibility(View.GONE);
						resetAppView(lastView);
						if (radioLayout != null && nextView.getId() == radioLayout.getId()) {
							nextView.post(new Runnable() {
								@Override
								public void run() {
				            			videoView.setVisibility(View.VISIBLE);
				            			videoView.bringToFront();
								}
							});
						}
	
						/*
						 * reactivate ad unless a video is playing on the radio view
						 */
						if (bellemexView != null && (!isVideoPlaying() || nextView.getId() != radioLayout.getId()))
						{
	            				bellemexView.update(ZoneType.BUTTON);
						bellemexView.setVisibility(View.VISIBLE);
						}
						nextView.requestFocus();
					}
				});
				lastView.startAnimation(slideMiddleToRightAnimation);
				nextView.startAnimation(slideLeftToMiddleAnimation);
			 }
            }
		
    		nextView.setVisibility(View.VISIBLE);
	}
	
	/**
	 * The post-decrement or post-increment animates the page being left, before the index moves.
	 * For example, from page 1 a left click slides page 1 out to the right and page 0 in from the
	 * left; clicks at either end do nothing.
	 */
	private void applyButtonBarViewTransition(boolean leftClick) {
		LinearLayout subscreen;
		if (leftClick)
		{
			// we are not yet at beginning of screens
			if (navigationIndex != 0)
			{
				subscreen = navigationSubscreenList.get(navigationIndex--);
				subscreen.startAnimation(slideNavigationMiddleToRightAnimation);
   				for (View v:navigationSubscreenList)
   				{
   					v.setVisibility(View.GONE);
   				}
				subscreen = navigationSubscreenList.get(navigationIndex);
				subscreen.setVisibility(View.VISIBLE);
				subscreen.startAnimation(slideNavigationLeftToMiddleAnimation);
			}
		} else {
			// we are not yet at end of screens
			if (navigationIndex != navigationSubscreenList.size() - 1)
			{
				subscreen = navigationSubscreenList.get(navigationIndex++);
				subscreen.startAnimation(slideNavigationMiddleToLeftAnimation);
   				for (View v:navigationSubscreenList)
   				{
   					v.setVisibility(View.GONE);
   				}
				subscreen = navigationSubscreenList.get(navigationIndex);
				subscreen.setVisibility(View.VISIBLE);
				subscreen.startAnimation(slideNavigationRightToMiddleAnimation);
			}
		}
	}

	/**
	 * Sets the page-loading flag, so the next onPageFinished for the current tab is treated as
	 * requested. Tab switches clear history, while loadUrl keeps it.
	 */
	private void loadAppView(AppView view, String url, boolean clear)
	{
		uiState.setPageLoading(true);
	    if (clear) view.clearHistory();
	    view.loadUrl(url);
	}
	
	@Override
	public void onItemClick(AdapterView<?> parent, View v, int position, long id)
	{
    		// The pulse plays first; PulseAnimationListener starts, switches or stops the stream
    		// when it ends.
    		pulseAnimation.setAnimationListener(new PulseAnimationListener());
		v.startAnimation(pulseAnimation);
	}
	
	@Override
	public void onClick(View view) {
		/*
		 * flash debug hint
		 * modify title background to show ui events in debuggable builds
		 */
		int id = view.getId();
		
		// Tapping the current tab again in a debuggable build paints the title red and refreshes
		// the ad.
		if (debuggable && currentButtonId == id)
		{
			titleTextView.setBackgroundColor(Color.RED);
			if (bellemexView != null)
				bellemexView.update(ZoneType.BUTTON);
		}
		
		// The checks run in a fixed order: ad close, ad video, back, a block while a preroll loads
		// or plays, start or stop, info, tabs with ids of 0 or more, and finally the paging
		// arrows.
		if (adClose.getId() == id)
		{
			bellemexView.closeMediaAd(true);
		} else
		if (adView.getId() == id)
		{
			if (bellemexView != null)
				bellemexView.click();
		}
		else
		if (backButton != null && id == backButton.getId())
		{
			// Back navigates within the current tab's page history and marks the load as
			// requested.
			AppView appView = getAppView(currentButtonId);
			if (appView.canGoBack())
			{
				uiState.setPageLoading(true);
				appView.goBack();
			}
		}
		else
		if (bellemexView != null && (bellemexView.getAdState().isPrerollLoading() || bellemexView.getAdState().isPrerollPlaying()))
		{
			// disable start/stop button while showing ad
			// disable tabbar while showing ad
		}
		else
    	if (startButton != null && (id == startButton.getId() || id == stopButton.getId()))
    	{
       		// Locking on the start button keeps two quick taps from toggling at once. The stream
       		// index is the cover flow position modulo the stream count, and playback starts on a
       		// new thread while the buttons swap at once.
       		synchronized (startButton) {
				if (playerState == PLAYER_STATE_STOPPED || playerState == PLAYER_STATE_INITIALIZING)
                {
					final int streamID = coverFlow.getSelectedItemPosition() % streamList.getStreams().size();
                	//start streaming
					if (rootLayout != null && rootLayout.getVisibility() == View.VISIBLE) {
	                	Toast t = Toast.makeText(AppActivity.this, streamList.getStreams().get(streamID).getName(), Toast.LENGTH_SHORT);
	                	t.setGravity(Gravity.CENTER, 0, 115);
	                	t.show();
					}
					new Thread(new Runnable() {
						public void run() {
	             	     			startStreaming(streamID, "streamlist");
	             	     			}
	             	}).start();
	    	    			startButton.setVisibility(View.GONE);
			    		stopButton.setVisibility(View.VISIBLE);
                } else {
	                //stop streaming
	                stopStreaming();
	    	    			startButton.setVisibility(View.VISIBLE);
			    		stopButton.setVisibility(View.GONE);
                }
       		}
    	}
    	else
    	if (infoButton != null && id == infoButton.getId())
    	{
    				    new Thread(new Runnable() {
						public void run() {
    				        activatePage(BUTTON_INFO);
						} 
    				    }).start();
    			}
    	else
    	if (id >= 0)
    	{
    				    // Tab switches run on a new thread, because activatePage may block on its
    				    // lock.
    				    new Thread(new Runnable() {
						public void run() {
    				    	    activatePage(id);
						}
    				    }).start();
    	}
	    else
	   	{
			// Any remaining negative id is a paging arrow, and the left arrow's id selects a left
			// move.
			applyButtonBarViewTransition( id == BUTTON_NAVIGATION_LEFT_ID);
    	}
	}

	@Override
	protected void onDestroy() {
		// Tears down pages, logging, playback, the service binding and listeners, then kills the
		// process, so static state such as configuration is rebuilt on the next launch.
		synchronized (this) {
			removeWebViews();
			if (logThread != null)
				logThread.end();

			if (streamService != null)
			{
				streamService.fadeVolume();
				streamService.stopPlayer();
				streamService.stopSelf();
			}
			if (conn != null) {
				unbindService(conn);
				conn = null;
			}
			// disable call fade
    			TelephonyManager telephonyManager = (TelephonyManager) this.getSystemService(Context.TELEPHONY_SERVICE);
    			if (telephonyManager != null) telephonyManager.listen(phoneStateListener, PhoneStateListener.LISTEN_NONE);
			if (orientationListener != null)
				orientationListener.disable();
		    super.onDestroy();
		}
		
		// kill the process
		android.os.Process.killProcess(android.os.Process.myPid());
	}

	@Override
	protected void onStop() {
		synchronized (this) {
			removeWebViews();
			super.onStop();
		}
	}
	
	@Override
	protected void onPause() {
		synchronized (this) {
			// The volume timer is cancelled here; initializeUI creates a new one when the UI is
			// rebuilt.
			if (volumeTimer != null)
				{
					volumeTimer.cancel();
					volumeTimer = null;
				}
			removeWebViews();
			// stop only video stream
			if (playerState == PLAYER_STATE_PLAYING && streamList.getStreams().get(currentStreamIndex).getMimetype().equals("video/stream")) {
				stopStreaming();
			rootLayout.setVisibility(View.INVISIBLE);
			}
			if (wakeLock.isHeld()) wakeLock.release();
			
			super.onPause();
		}
	}

	/**
	 * remove webviews and release memory
	 */
	private void removeWebViews() {
		// Runs once per teardown, guarded by stopped. It cancels the ticker, closes and releases
		// the ad view, destroys the web pages, and recycles bitmaps only if the UI had been built.
		if (!stopped)
		{
			if (tickerTimer != null)
			{
				tickerTimer.cancel();
				tickerTimer = null;
			}
			
			if (bellemexView != null)
			{
				// A media ad is closed with true unless a call is active.
				bellemexView.closeMediaAd(!inCall);
				if (bellemexView.getParent() != null)
				{
					bellemexView.setVisibility(View.GONE);
					RelativeLayout viewLayout = (RelativeLayout) bellemexView.getParent();
					viewLayout.removeView(bellemexView);		
				}
				bellemexView.release();
				bellemexView  = null;
			}
		if (buttonViewMap != null)
		{
			for (RelativeLayout rl:buttonViewMap.values())
			{
					// Only containers whose first child is an AppView are removed; the radio
					// subscreen from the layout stays.
					if (rl.getChildAt(0) instanceof AppView) 
					{
						AppView appView = ((AppView)rl.getChildAt(0));
						contentLayout.removeView(rl);
					
						appView.release();
						appView.destroy();
					}
			}
		}
			// recycle bitmaps, to save memory on application exit
			findViewById(getResourceId("id.RootView_RelativeLayout")).setVisibility(View.GONE);
	    if (uiState != null && uiState.isInitialized())
	    {
			View v = findViewById(getResourceId("id.HeaderBar_RelativeLayout"));
			((BitmapDrawable)v.getBackground()).getBitmap().recycle();
			v.setBackgroundDrawable(null);
			v = findViewById(getResourceId("id.ButtonBar_LinearLayout"));
			((BitmapDrawable)v.getBackground()).getBitmap().recycle();
			v.setBackgroundDrawable(null);
			v = findViewById(getResourceId("id.Background"));
			// only a stream tab gives the background its image
			if (v.getBackground() != null)
				((BitmapDrawable)v.getBackground()).getBitmap().recycle();
			v.setBackgroundDrawable(null);
			for (BitmapDrawable bitmapDrawable:buttonIconMap.values())
				{
					bitmapDrawable.getBitmap().recycle();
				}
			for (ImageView buttonView : navigationItemButtonList)
				buttonView.setBackgroundDrawable(null);
			
			LinearLayout buttonBarLayout = (LinearLayout) findViewById(getResourceId("id.ButtonBar_LinearLayout"));
			buttonBarLayout.removeAllViews();
	    }
		if (buttonViewMap != null)
    		buttonViewMap.clear();
    
		if (buttonIconMap != null)
    		buttonIconMap.clear();

		// From here on the UI is gone, until onResume or onRestart rebuild it and clear the flag.
		stopped = true;
		}
	}

	@Override
	protected void onResume() {
		synchronized (this) {
		// A rebuild happens only after a teardown; currentMainView is cleared, so the first page
		// appears without a slide.
		if (stopped)
		{
			currentMainView = null;
			initializeUI();
			stopped = false;
		}
		super.onResume();
	}
	}
	
	@Override
	protected void onRestart() {
		synchronized (this) {
		if (stopped)
		{
			super.onRestart();
        	// Returning with built pages ends the external-activity state and raises the volume;
        	// the rebuild itself is queued on the UI thread.
        	if (buttonViewMap != null && buttonViewMap.size() != 0)
			{
				inSubActivity = false;
			    // raise live volume
	    			raiseVolume();
			}
        	runOnUiThread(new Runnable() {
        		public void run() {
				currentMainView = null;
		             initializeUI();
		          	stopped = false;                 	    	
        		}
        	});
		}
		}
	}

	@Override
	public void onConfigurationChanged(android.content.res.Configuration newConfig) {
		// During a playing preroll, the ad redisplays after a rotation, and a landscape request
		// logs a fullscreen ad event.
		if (uiState.isInitialized() &&  bellemexView != null && bellemexView.getAdState().isPrerollPlaying()) {
			bellemexView.redisplay();
			if (getRequestedOrientation() == ActivityInfo.SCREEN_ORIENTATION_LANDSCAPE) {
				bellemexView.insertAdEvent("fullscreen");
			}
		}
		super.onConfigurationChanged(newConfig);
	}
	
	/**
	 * Logs the error, shows it as a long toast and finishes the activity on the UI thread; every
	 * caller returns right after.
	 */
	private void displayFatalError(Exception e, final String error)
	{
		Log.e(getClass().getName(), error, e);
		runOnUiThread(new Runnable() {
			@Override
			public void run() {
				Toast t = Toast.makeText(AppActivity.this, error, Toast.LENGTH_LONG);
				t.show();
				// close application
				finish();
			}
		});
	}
	
    /**
     * Resolves names like "id.AdClose" by reflection: the part before the dot picks the inner R
     * class by the text after '$', and the rest names its static int field. Any failure, an
     * unknown name included, ends as IllegalArgumentException.
     */
    public static int getResourceId(String resourceName)
    {
    	try {
    		String rClassname = packageName+".R";
    	    Class<?> rClass = AppActivity.class.getClassLoader().loadClass(rClassname);
        	String className = resourceName.substring(0,resourceName.indexOf("."));
        	String fieldName = resourceName.substring(className.length()+1);
    		Iterator<?> iterator = Arrays.asList(rClass.getDeclaredClasses()).iterator();
    		while (iterator.hasNext())
		{
	        	Class<?> innerClass = (Class<?>) iterator.next();
	        	String innerClassName = innerClass.getName();
	        	innerClassName = innerClassName.substring(innerClassName.indexOf("$")+1);
		    if (innerClassName.equals(className)) {
		    	return innerClass.getDeclaredField(fieldName).getInt(null);
		    }
		}
	    	throw new IllegalArgumentException("Unknown resource " + resourceName);
		} catch (Exception e) {
	    	throw new IllegalArgumentException("Illlegal resource " + resourceName, e);
		}
    }

	/**
	 * Returns the version name of the package that owns cls, or null when the package is not
	 * found.
	 */
	public static String getVersionName(Context context, Class cls)
	{
	  String ret = null;
	  try {
	    ComponentName comp = new ComponentName(context, cls);
	    PackageInfo pinfo = context.getPackageManager().getPackageInfo(comp.getPackageName(), 0);
	    ret = pinfo.versionName;
	  }
	  catch (android.content.pm.PackageManager.NameNotFoundException e) {
	  }
	  return ret;
	}
	
	/**
	 * Same lookup as getVersionName, returning the package name, or null.
	 */
	public static String getPackage(Context context, Class cls)
	{
	  String ret = null;
	  try {
	    ComponentName comp = new ComponentName(context, cls);
	    PackageInfo pinfo = context.getPackageManager().getPackageInfo(comp.getPackageName(), 0);
	    ret = pinfo.packageName;
	  }
	  catch (android.content.pm.PackageManager.NameNotFoundException e) {
	  }
	  return ret;
	}

	/**
	 * Device and subscriber ids from TelephonyManager; reading them needs the phone-state
	 * permission.
	 */
	public String getIMEI() {
		return ((TelephonyManager)getSystemService(TELEPHONY_SERVICE)).getDeviceId();
	}

	public String getIMSI() {
		return ((TelephonyManager)getSystemService(TELEPHONY_SERVICE)).getSubscriberId();
	}

	public Configuration getConfiguration() {
		return configuration;
	}
	
	public int getCurrentStreamID() {
		return currentStreamIndex;
	}
	
	/**
	 * Persists the choice and forces the next fetch to download everything; SettingsCallback then
	 * restarts the splash cycle to fetch it.
	 */
	public void setLanguage(String language) {
		this.language = language;
		// the other language's configuration is fetched whatever its date
		forceConfigReload = true;
		// write config to database
		dbUtil.setSetting("language", language);
	}

	public String getLanguage() {
		return language;
	}
	
	/**
	 * Writes only when the value differs, so the volume timer setting the seek bar to the current
	 * volume does not write it again; flag 0 shows no system volume UI.
	 */
	public void setVolume(int volume) {    		
		AudioManager audioManager = (AudioManager) getSystemService(Context.AUDIO_SERVICE);
		if (audioManager.getStreamVolume(AudioManager.STREAM_MUSIC) != volume)
			audioManager.setStreamVolume(AudioManager.STREAM_MUSIC, volume, 0);
	}
	
	/**
	 * Stops any current stream, then records the new index and origin. Video streams pause the
	 * page ad after its animation, and a stream with an ad URI gets a preroll zone and a volume
	 * fade before the service is told to play.
	 */
	private void startStreaming(int streamID, String action) {
		stopStreaming();
		currentStreamIndex = streamID;
		streamAction = action;
		Stream stream = streamList.getStreams().get(currentStreamIndex);
		
		// pause bellemex ads when playing video
		if ("video/stream".equals(stream.getMimetype()) && bellemexView != null)
		{
			new Thread(new Runnable() {
				@Override
				public void run() {
	    				bellemexView.waitAnimation();
		    			runOnUiThread(new Runnable() {
		    				@Override
							public void run() {
		    					bellemexView.stop();
		    					bellemexView.hideAd();
		    				}
		    			});
				}
			}).start();
		}


		// check if stream/preroll has a new ad
        if (bellemexView != null)
        {
			if (stream.getAd() != null && stream.getAd().length() > 0) {
				try {
					bellemexView.setSid(new URI(stream.getAd()), ZoneType.PREROLL, getResources().getDisplayMetrics().widthPixels, adHeightMap.get(currentButtonId));
				} catch (URISyntaxException e) {
					e.printStackTrace();
					bellemexView.setSid(null, ZoneType.PREROLL, 0,0);
				}
				// fade current audio, only if an ad is available
				if (streamService != null)
					streamService.fadeVolume();

				bellemexView.update(ZoneType.PREROLL);
			} else {
				// Without a stream ad, the preroll zone is cleared but keeps the screen width and
				// the current tab's ad height.
				bellemexView.setSid(null, ZoneType.PREROLL, getResources().getDisplayMetrics().widthPixels,adHeightMap.get(currentButtonId));
			}
			}
			if (streamService != null)
				streamService.startPlayer(stream);
	}
	
	/**
	 * Does nothing before a stream was started or after one stopped. Otherwise it forces portrait,
	 * stops the player, cancels a pending preroll and resets the stream controls on the UI thread.
	 */
	public void stopStreaming() {
		if (playerState == PLAYER_STATE_STOPPED || playerState == AppActivity.PLAYER_STATE_INITIALIZING) return;

		// restore orientation when stream ends
	    setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);
		
		streamService.stopPlayer();
		
		if (bellemexView != null) {
	    		bellemexView.cancelPreroll();
	    		bellemexView.update(ZoneType.BUTTON);
		}

		radioNamefromWeb = null;
		streamTitle = null;
		
		// reset stream UI
    		runOnUiThread(new Runnable() {
    			public void run() {
	    			startButton.setVisibility(View.VISIBLE);
				stopButton.setVisibility(View.GONE);
		    		LayoutParams vlp = videoView.getLayoutParams();
				vlp.height = 1;
				vlp.width = 1;
				videoView.setLayoutParams(vlp);
				videoView.setVisibility(View.GONE);
				coverFlow.setVisibility(View.VISIBLE);
				if (bellemexView != null) {
		    			bellemexView.setVisibility(View.VISIBLE);
				}
				tickerBitmap = null;
				tickerView.resetScroll();
    			}
    		});
	}
	
	public int addStreamLogEntry(String event_type, int duration, String origin) {
		// Returns the id the log thread gives the entry. The start entry passes event id 0, and
		// the stop entry passes the start's id and the duration in seconds.
		return logThread.addStreamEntry(currentStreamEventId, getCurrentStreamId(), duration, origin);
	}

	/**
	 * Renders the title into a bitmap for the ticker, skipping a repeat of the last title. null
	 * clears the ticker, and a blank title shows the stream's name instead.
	 */
	public void setStreamTitle(final String title ) {
		// convert to work on UI thread
		if (streamTitle != null && streamTitle.equals(title)) return;
		streamTitle = title;
		runOnUiThread(new Runnable() {
			@Override
			public void run() {
				if (title == null)
				{
					tickerBitmap = null;
					tickerView.resetScroll();
				} else {
					TextView textView  = new TextView(AppActivity.this);
					textView.setText(title.trim().length() > 0 ? title : streamList.getStreams().get(currentStreamIndex).getName());
					textView.setSingleLine(true);
					// measure(0, 0) passes UNSPECIFIED specs, so the text gets its natural
					// single-line width before it is drawn into the cache.
					textView.measure(0, 0);
					textView.layout(0, 0, textView.getMeasuredWidth(), textView.getMeasuredHeight());
					textView.setDrawingCacheEnabled(true);
					tickerBitmap = textView.getDrawingCache();
				}
			}
		});
		
	}
	public int getCurrentStreamId() {
		return streamList.getStreams().get(currentStreamIndex).getId();
	}

	/**
	 * A replaced cover goes back to the adapter for recycling. The new one is kept only if it
	 * belongs to the current stream and playback is not stopped, and the adapter is then told to
	 * redraw.
	 */
	public void setCover(int fetchedStreamID, BitmapDrawable drawable) {
		if (coverArt != null && coverArt != drawable)
			coverFlowAdapter.setRecyclableCover(coverArt);
		if (fetchedStreamID == streamList.getStreams().get(currentStreamIndex).getId() && playerState != PLAYER_STATE_STOPPED)
			coverArt = drawable;
		else
			coverArt = null;
		runOnUiThread(new Runnable() {
			@Override
			public void run() {
				coverFlowAdapter.notifyDataSetChanged();
			}
		});
	}
	
	public BitmapDrawable getCover() {
		return coverArt;
	}
	
	/**
	 * Synchronized because service callbacks may arrive on other threads. Entering PLAYING logs a
	 * start, and leaving PLAYING for STOPPED logs a stop with the duration: 95,400 ms becomes 95
	 * seconds.
	 */
	public synchronized void setPlayerState(int state) {
		if (state == PLAYER_STATE_PLAYING)
		{
			if (playerState!=PLAYER_STATE_PLAYING)
			{
				currentStreamStart = System.currentTimeMillis();
				currentStreamEventId = addStreamLogEntry("start",0, streamAction);
			}
		} else if (state == PLAYER_STATE_STOPPED) {
			if (playerState == PLAYER_STATE_PLAYING)
			{
				addStreamLogEntry("stop", (int) ((System.currentTimeMillis() - currentStreamStart) / 1000), null);
				currentStreamEventId = 0;
			}
		}
				
		playerState = state;

		refreshUI();
	}
	
	/**
	 * While the radio view is shown and nothing plays, the cover is cleared. While playing there,
	 * the album art thread gets the stream id and metadata to search for; anywhere else it gets 0
	 * and null.
	 */
	public void refreshUI() {
		if (coverFlow != null) {
			if (coverFlow.getVisible()
					&&
				currentMainView != null
				&&
				currentMainView.getId() == radioLayout.getId()
				&&
				playerState != PLAYER_STATE_PLAYING) {
				setCover(0, null);
			}
			
			//if metadata are supported, instruct albumartthread which metadata to search for
			if (playerState == PLAYER_STATE_PLAYING
					&& coverFlow.getVisible()
					&& currentMainView != null
					&& currentMainView.equals(radioLayout)) {
				albumArtThread.setMetadata
					(streamList.getStreams().get(currentStreamIndex).getId(), 
					 streamList.getStreams().get(currentStreamIndex).getMetadata());
			} else if (albumArtThread != null) {
				// disable request on any other position
				albumArtThread.setMetadata(0,null);
			}
			
			runOnUiThread(new Runnable() {
				public void run() {
					if (playerState == PLAYER_STATE_PREPARING)
						uiState.setStreamOpening(true);
					else
						uiState.setStreamOpening(false);
					
					if (playerState == PLAYER_STATE_STOPPED)
					{
			    			videoView.setVisibility(View.GONE);
	    				startButton.setVisibility(View.VISIBLE);
	    				stopButton.setVisibility(View.GONE);
					} else {
	    				startButton.setVisibility(View.GONE);
	    				stopButton.setVisibility(View.VISIBLE);
					}
					// A playing or preparing video hides the cover flow, since the video surface
					// takes its place.
					if (playerState == PLAYER_STATE_PLAYING && isVideoPlaying() && coverFlow != null)
					{
						coverFlow.setVisibility(View.GONE);
					}
				}
			});
		}
	}
	
	public int getPlayerState() {
		return playerState;
	}

	@Override
	protected boolean isRouteDisplayed() {
		return false;
	}

	public MapView getMapView() {
		// The MapView is the layout's only child, added in initializeUI.
		return (MapView) mapLayout.getChildAt(0);
	}

	/**
	 * Called when a web page finishes loading. Finishes not requested through loadAppView hide a
	 * page that is not the current tab. Requested ones either switch to the map or slide the
	 * current tab in, and set its history, back button and title.
	 */
	public void onPageFinished(WebView webview, String url) {
		if (inSubActivity) return;
		if (buttonViewMap.size() == 0 || "about:blank".equals(url)) {
			/* Load empty url, do not need to do anything */ 
			return;
		}
		if (!uiState.isPageLoading())
		{
			int id = ((RelativeLayout)webview.getParent()).getId();
			if (id != currentButtonId) {
	    				((RelativeLayout)webview.getParent()).setVisibility(View.GONE);
				if (bellemexView != null)
				{
					bellemexView.setVisibility(View.VISIBLE);
	    				bellemexView.bringToFront();
				}
			}
		} else {
			// if link is a map panel
			if (url.endsWith("#mapview")) {
				// A URL ending in "#mapview" switches to the map layout, and the back button
				// follows the web page's history.
				uiState.setPageLoading(false);
				applyViewTransition(mapLayout);
				
		   		final boolean back = webview.canGoBack();
    				runOnUiThread(new Runnable() {
    					public void run() {
			              	backButton.setVisibility(back?View.VISIBLE:View.GONE);
    					}
    				});
			} else {
				// check url against url from config
				Buttonbar.Button button = configuration.getButtonbar().getButtonById(currentButtonId);
				int id = ((RelativeLayout)webview.getParent()).getId();
				
				if (id == currentButtonId) {
					uiState.setPageLoading(false);
					if (tickerTimer != null)
					{
						tickerTimer.cancel();
						tickerTimer = null;
					}
					applyViewTransition((RelativeLayout)webview.getParent());

					// reset history, if an external url is set from config.xml
			    		if (currentButtonId == BUTTON_INFO || button.getUrl() == null || button.getUrl().equals(url)) webview.clearHistory();
			    		
			    		final boolean back = webview.canGoBack();
	    				runOnUiThread(new Runnable() {
	    					public void run() {
				              	backButton.setVisibility(back?View.VISIBLE:View.GONE);
	    					}
	    				});

	    				final String title = ((AppView)webview).getViewTitle();
						runOnUiThread(new Runnable() {
							@Override
							public void run() {
			    				titleTextView.setText(title);
							}
						});
				}
			}
		}
	}
	
	/**
	 * Loads a link into the current tab without clearing its history.
	 */
	public void loadUrl(String url) {
		AppView view = getAppView(currentButtonId);
		loadAppView(view, url, false);
	}

	public void startExternalActivityForResult(Intent intent, int flag)
	{
		// inSubActivity is set before the fade, so raiseVolume stays blocked until
		// onActivityResult clears it.
		inSubActivity = true;
		fadeVolume();
		super.startActivityForResult(intent, flag);
	}

	@Override
	protected void onActivityResult(int requestCode, int resultCode,
			Intent data)
	{
		inSubActivity = false;
		raiseVolume();
	}

	public DBUtil getDBUtil() {
		return dbUtil;
	}

	public void showError(final String error) {
		runOnUiThread(new Runnable() {
			public void run() {
			    		Toast toast = Toast.makeText(AppActivity.this, error, Toast.LENGTH_LONG);
			    		toast.show();
			}
		});
	}

	public String getServer() {
		return server;
	}

	public SurfaceHolder getVideoSurface() {
		// Posts a request to show the surface, then waits on the holder's monitor up to 5 s for
		// surfaceCreated or surfaceChanged, unless the surface is already valid. The holder is
		// returned even after a timeout; null comes only from an interrupt.
		synchronized (videoView.getHolder()) {
			runOnUiThread(new Runnable() {
				@Override
				public void run() {
					videoView.bringToFront();
					videoView.setVisibility(View.VISIBLE);
				}
			});
			try {
				// a surface that is already there calls back no more
				Surface surface = videoView.getHolder().getSurface();
				if (surface == null || !surface.isValid())
					videoView.getHolder().wait(5000);
			} catch (InterruptedException e) {
				e.printStackTrace();
				return null;
			}
		}
		return videoView.getHolder();
	}

	public SurfaceHolder getAdSurface() {
		// Unlike getVideoSurface this always waits, returning after the next surface callback or
		// after 5 s.
		synchronized (adView.getHolder()) {
			runOnUiThread(new Runnable() {
				@Override
				public void run() {
					adLayout.bringToFront();
					adLayout.setVisibility(View.VISIBLE);
	    				adView.setVisibility(View.VISIBLE);
				}
			});
			try {
				adView.getHolder().wait(5000);
			} catch (InterruptedException e) {
				e.printStackTrace();
				return null;
			}
		}
		return adView.getHolder();
	}
	
	// SurfaceHolder.Callback
	@Override
	public void surfaceChanged(SurfaceHolder holder, int format, int width,
			int height) {
			// Wakes threads waiting in getVideoSurface or getAdSurface on this holder.
			synchronized (holder) {
				holder.notifyAll();
			}
		}

	// SurfaceHolder.Callback
	@Override
	public void surfaceCreated(SurfaceHolder holder) {
		synchronized (holder) {
			holder.notifyAll();
		}
	}

	// SurfaceHolder.Callback
	@Override
	public void surfaceDestroyed(SurfaceHolder holder) {}
	
	/**
	 * Fits the ad video into the free space, keeping its aspect. For example, in 480x300 a 640x360
	 * video becomes 480x270, while a 640x480 video becomes 400x300. Zero sizes are ignored. In
	 * portrait the height comes from the tab's ad height.
	 */
	public void setAdVideoSize(int width, int height, final boolean closable) {
		//	ignore resize size
		if (width == 0 || height == 0) return;
		
		int winW;
		int winH;
		
       	winW = adLayout.getWidth();
        winH = adLayout.getHeight() - adControlHeight;
		if (getRequestedOrientation() == ActivityInfo.SCREEN_ORIENTATION_PORTRAIT)
			winH = adHeightMap.get(currentButtonId) - adControlHeight;
		
		final int newWidth, newHeight;
        
        
        int webW, webH;

 		webW = winW;
 		webH = winW * height / width;
 		if (webH > winH) {
 			webW = winH * width / height;
 			webH = winH;
 		}

        newWidth = webW;
        newHeight = webH;
		
        runOnUiThread(new Runnable() {
    			public void run() {
    	        	RelativeLayout.LayoutParams lparam = (RelativeLayout.LayoutParams)adView.getLayoutParams();
    	        	lparam.height =	newHeight;
    	        	lparam.width =	newWidth;
        		lparam.addRule(RelativeLayout.ALIGN_PARENT_BOTTOM, RelativeLayout.TRUE);

				if (getRequestedOrientation() == ActivityInfo.SCREEN_ORIENTATION_PORTRAIT)
				{
        			int tabBarPosition = findViewById(getResourceId("id.ButtonBar_LinearLayout")).getHeight();
        			if (currentMainView.getId() == radioLayout.getId())
        			{
        				tabBarPosition += findViewById(getResourceId("id.Controls_LinearLayout")).getHeight();
        			}
					// center ad control on subscreen element
					int subscreenHeight = adHeightMap.get(currentButtonId);
	    				// Centers the video on the subscreen above the tab bar. For example, a
	    				// subscreen 400 high, tab bar 50, video 230 and control 30 give 200 + 50 -
	    				// 100 - 30 = 120.
	    				lparam.bottomMargin = subscreenHeight / 2 + tabBarPosition- ( newHeight - adControlHeight)/ 2 - adControlHeight;
				} else
	    					lparam.bottomMargin = 0;
				
				// While the ad plays, the subscreen turns black and the page or cover flow hides;
				// hideAdView undoes this.
				findViewById(getResourceId("id.WebSubscreen")).setBackgroundColor(Color.BLACK);
				if (currentMainView.getId() == radioLayout.getId())
				{
					coverFlow.setVisibility(View.INVISIBLE);
				}
				else 
					currentMainView.setVisibility(View.INVISIBLE);
				
				videoView.setVisibility(View.INVISIBLE);
				adView.setLayoutParams(lparam);
				adCloseView.setVisibility(closable?View.VISIBLE:View.INVISIBLE);
				adControlView.setVisibility(View.VISIBLE);
				adLayout.setVisibility(View.VISIBLE);
				adLayout.bringToFront();
    			}
    		});
	}

	
	/**
	 * Scales the stream video like setAdVideoSize, but in portrait limits the height to the cover
	 * flow's height and centers the video over it; landscape centers it in the video layout.
	 */
	public void setVideoSize(int width, int height) {
		//	ignore resize size
		if (width == 0 || height == 0) return;
		
		final RelativeLayout videoLayout = (RelativeLayout) findViewById(getResourceId("id.VideoLayout"));

		int winW;
		int winH;
		
       	winW = videoLayout.getWidth();
       	winH = videoLayout.getHeight();
		if (getRequestedOrientation() == ActivityInfo.SCREEN_ORIENTATION_PORTRAIT)
			winH = coverFlow.getHeight();
		
		final int newWidth, newHeight;
        
        
        int webW, webH;

 		webW = winW;
 		webH = winW * height / width;
 		if (webH > winH) {
 			webW = winH * width / height;
 			webH = winH;
 		}

        newWidth = webW;
        newHeight = webH;
		runOnUiThread(new Runnable() {
    			public void run() {
    	        	RelativeLayout.LayoutParams lparam = (RelativeLayout.LayoutParams)videoView.getLayoutParams();
    	        	lparam.height =	newHeight;
    	        	lparam.width =	newWidth;

				if (getRequestedOrientation() == ActivityInfo.SCREEN_ORIENTATION_PORTRAIT)
	    			{
	    		    		lparam.addRule(RelativeLayout.CENTER_IN_PARENT, 0);
		    				int[] soll = new int[2];
		    				videoLayout.getLocationInWindow(soll);
		    				
		    				int[] ist = new int[2];
		    				coverFlow.getLocationInWindow(ist);
		    				int topMargin = ist[1]-soll[1];
	    	    				// Centers on the cover flow. For example, a cover flow 200 px
	    	    				// below the layout top and 300 high with a 270 px video gives 200
	    	    				// + 150 - 135 = 215.
	    	    				lparam.topMargin = topMargin + coverFlow.getHeight() / 2 - newHeight / 2;
					} else {
	    					lparam.addRule(RelativeLayout.CENTER_IN_PARENT, RelativeLayout.TRUE);
	    					lparam.topMargin = 0;
	    	    		}
    				
    	        	videoView.setLayoutParams(lparam);
    	                videoView.bringToFront();
			}
		});
	}
		
	/**
	 * called when orientation is changed
	 */
	public void resizeVideo(int vWidth, int vHeight) {
	    if (playerState == PLAYER_STATE_PLAYING)
	    {
			streamService.redisplay();
	    }
	}
	
	public void hideVideo()
	{
		// Shrinks the video surface to 1x1 and brings back the cover flow and ad view.
		runOnUiThread(new Runnable() {
    			public void run() {
	    		LayoutParams lparam = videoView.getLayoutParams();
	    		lparam.height = 1;
	    		lparam.width = 1;

	    			videoView.setLayoutParams(lparam);
			videoView.setVisibility(View.GONE);
			coverFlow.setVisibility(View.VISIBLE);
			if (bellemexView != null)
			{
				bellemexView.setVisibility(View.VISIBLE);
	                }
	        	}
		});
	}
	
	
	public void hideAdView()
	{
		// Restores everything setAdVideoSize hid, returns to portrait if needed, and resumes the
		// paused stream.
		runOnUiThread(new Runnable() {
    			public void run() {
	    		LayoutParams lparam = adView.getLayoutParams();
	    		lparam.height = 1;
	    		lparam.width = 1;

	    			adView.setLayoutParams(lparam);
			adLayout.setVisibility(View.INVISIBLE);
				adControlView.setVisibility(View.INVISIBLE);
				adCloseView.setVisibility(View.VISIBLE);
				adView.setVisibility(View.INVISIBLE);
			if (coverFlow != null) coverFlow.setVisibility(View.VISIBLE);
			if (currentMainView != null) currentMainView.setVisibility(View.VISIBLE);
			if (bellemexView != null)
			{
				bellemexView.setVisibility(View.VISIBLE);
	                }

			findViewById(getResourceId("id.WebSubscreen")).setBackgroundColor(Color.TRANSPARENT);
    				if (getRequestedOrientation() != ActivityInfo.SCREEN_ORIENTATION_PORTRAIT)
				{
					// reset main view orientation
					setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);
					findViewById(getResourceId("id.MainLayout")).setVisibility(View.VISIBLE);
	    				rootLayout.setBackgroundColor(Color.parseColor(configuration.getTheme().getPalette(configuration.getTheme().isDarkencolors()?"dark":"normal").getBg()));
				}
    				if (streamService != null)
    					streamService.resumeStreaming();
    			}
    		});
	}

	
	// Animation.AnimationListener
	@Override
	public void onAnimationEnd(Animation animation) {
 		// After a page slide onto the radio view, the video layout is brought above it again.
 		if (radioLayout == null) return;
		if (currentMainView.getId() == radioLayout.getId())
		{
			RelativeLayout videoLayout = (RelativeLayout) findViewById(getResourceId("id.VideoLayout"));
			videoLayout.bringToFront();
		}
	}
    
	// Animation.AnimationListener
    @Override
	public void onAnimationRepeat(Animation animation) {
	   // Do nothing...
	}
    
	// Animation.AnimationListener
	@Override
	public void onAnimationStart(Animation animation) {
	   // Do nothing...
	}	
    
	public Configuration.StreamList getStreamlist() {
		return streamList;
	}

	/**
	 * For streams without metadata, a blank title falls back to the station name; other titles get
	 * the dictionary's "playing" prefix.
	 */
	public void handleNewTitle(String title) {
		// if stream has no metadata check StationTitle for new streamtitle
		if (streamList.getStreams().get(currentStreamIndex).getMetadata() == null) {
			if (title != null && title.trim().length() == 0) {
				setStreamTitle(radioNamefromWeb);
			} else {
				setStreamTitle(configuration.getDictionary().get("playing")+title);
			} 
		} else 
		{
			setStreamTitle(configuration.getDictionary().get("playing")+title);
		}
	}

	public void handleStationName(String title) {
		radioNamefromWeb=title;
	}

	public void handleStreamError(Exception exception) {
		
		// if socket timeout, try to reconnect
		if (playerState == PLAYER_STATE_PLAYING
				|| playerState == PLAYER_STATE_PREPARING && exception instanceof StreamStartException
				)
		{
			streamService.stopPlayer();
			
			Log.v(TAG, "Stream error, reconnecting", exception);

			// reconnect stream
			Stream stream = streamList.getStreams().get(currentStreamIndex);
			Toast t = Toast.makeText(AppActivity.this, stream.getName(), Toast.LENGTH_SHORT);
	    		t.setGravity(Gravity.CENTER, 0, 115);
	    		t.show();
			uiState.setStreamOpening(true);
			updateProgressDisplay();
			streamService.startPlayer(stream);
		} else {
			stopStreaming();
			
			Log.e(TAG, "Stream error", exception);
			uiState.setStreamOpening(false);
			showError(configuration.getDictionary().get("error.network"));
		}
	}

	@Override
	public void onProgressChanged(SeekBar seekBar, int progress,boolean fromUser) {
    		// Fires for user drags and for the volume timer's setProgress; setVolume skips
    		// unchanged values.
    		setVolume(progress);
	}

	@Override
	public void onStartTrackingTouch(SeekBar seekBar) {
		// ignore
	}
	@Override
	public void onStopTrackingTouch(SeekBar seekBar) {
		// ignore
	}
	
	/**
	 * The ticker gets a bitmap only on a stream tab, while playing or preparing, and not after
	 * teardown.
	 */
	public Bitmap getTickerBitmap() {
		Buttonbar.Button button = configuration.getButtonbar().getButtonById(currentButtonId);
		if (stopped || button == null  || !button.getMimetype().equals("media/stream")) return null;
		if (playerState == PLAYER_STATE_PLAYING || playerState == PLAYER_STATE_PREPARING)
			return tickerBitmap;
		else
			return null;
	}
	
	public CoverFlow getCoverFlow() {
		return coverFlow;
	}
	
	/**
	 * Returns the first AppView in the tab's container, or null when it has none, as on the radio
	 * view.
	 */
	private AppView getAppView(int buttonId)
	{
		RelativeLayout rl = buttonViewMap.get(buttonId);
		for (int i=0; i<rl.getChildCount(); i++)
		{
			if (rl.getChildAt(i) instanceof AppView)
			{
				return (AppView)rl.getChildAt(i);
			}
		}
		return null;
	}
	
	/**
	 * When the splash ad loads, the 4 s timer is cancelled and a new dismissal is scheduled for
	 * max(4000, 8000 - elapsed) ms. Loading after 1.5 s gives 6.5 s more; loading after 5 s still
	 * gives 4 s.
	 */
	@Override
	public void onLoad(URI sid) {
		if (sid == null) return;
		// title bar is shown, clear it
		if (uiState.isInitialized())
			titleTextView.setBackgroundColor(Color.TRANSPARENT);
		
		if (splashAdView != null && sid.equals(splashAdView.getSid())){
			if (splashProgressTimer != null) splashProgressTimer.cancel();
		// blank "loading..." message
		uiState.setSplashWaiting(false);
			
		// restart timeout with up to maximum of 8 seconds
		splashAdTimeout = false;
		TimerTask adTimerTask =  new TimerTask() {
			@Override
			public void run() {
		       	splashAdView.dismiss();
			}
		};
		adTimer = new Timer();
			adTimer.schedule(adTimerTask, Math.max(4000, 8000 - (System.currentTimeMillis() - splashTime)));
		}
	}

	@Override
	public void onNoAd(URI sid) {
	}
	
	/**
	 * The splash ad closed: the timer is cancelled and closeSplash runs on a new thread, because
	 * it may block until the UI is built.
	 */
	@Override
	public void onClose() {
		// stop splash timer if operation completed before timer limit
		if (splashProgressTimer != null) splashProgressTimer.cancel();
		new Thread(new Runnable() {			
			@Override
			public void run() {
				closeSplash();
			}
		}).start();
	}

	/**
	 * checks if a media player exists, and is playing a video
	 * @return true if media player is playing a video
	 */
	private boolean isVideoPlaying()
	{
		// A video counts as playing while it is still preparing too.
		return (playerState == PLAYER_STATE_PLAYING || playerState == PLAYER_STATE_PREPARING)
				&&
				"video/stream".equals(streamList.getStreams().get(currentStreamIndex).getMimetype());
	}
	
	/**
	 * indicates if an ad can be played, ads cannot be played when video is playing
	 * @return true if ad can be displayed
	 */
	public boolean allowVideoAd() {
		return
			!isVideoPlaying();
	}
	
	public void fadeVolume()
	{
		if (streamService != null)
			streamService.fadeVolume();
	}
	
	public void raiseVolume()
	{
		if (streamService != null && !inSubActivity)
			streamService.raiseVolume();
	}
	
	/**
	 * Bridge exposed to the settings page as "appsettings". Its calls arrive on a WebView thread,
	 * so the teardown and the new splash cycle are posted to the UI thread.
	 */
	public class SettingsCallback
	{
		private AppActivity appActivity;

		public SettingsCallback(AppActivity appActivity) {
			this.appActivity = appActivity;
		}
		
		public void setLanguage(String language) {
			appActivity.setLanguage(language);
    			runOnUiThread(new Runnable() {
				@Override
				public void run() {
					removeWebViews();
					currentMainView = null;
					uiState.setInitialized(false);
					displaySplash();
				}
			});
		}
		
		public String getLanguage() {
			return appActivity.getLanguage();
		}
	}

	/**
	 * Loads an empty text page into a container's AppView once it has slid out, so the hidden page
	 * stops holding its content.
	 */
	private void resetAppView(View v)
	{
		if (v instanceof RelativeLayout)
		{
			RelativeLayout rl = (RelativeLayout)v;
			for (int i=0; i<rl.getChildCount(); i++)
			{
				final View view = rl.getChildAt(i);
				if (view instanceof AppView)
				{
					((AppView)view).loadDataWithBaseURL(null, "", "text/plain", "utf-8", null);
				}
			}
		}
	}

	public void setAdProgress(final int seconds) {
		runOnUiThread(new Runnable() {
			@Override
			public void run() {
			    // Countdown seconds for the ad, shown in the AdCounter view.
			    TextView tv=(TextView) findViewById(getResourceId("id.AdCounter"));
			    tv.setText(String.valueOf(seconds));
			}
		});
	}

	public UIState getUiState() {
		return uiState;
	}
	
	public void updateProgressDisplay() {
		runOnUiThread(new Runnable() {
			@Override
			public void run() {
				// The bar's visibility follows UIState's combined flags.
				progressBar.setVisibility(uiState.getProgressVisibility() ? View.VISIBLE : View.GONE);
			}
		});
		
	}
	
	/**
	 * Maps sensor angles to quadrants: 225 to 314 degrees gives 1, 135 to 224 gives 2, 46 to 134
	 * gives 3, and below 45, 315 and above, or unknown (-1) give 0. Exactly 45 keeps the previous
	 * value.
	 */
	public class AppOrientationListener extends OrientationEventListener {

		private int rotation = 0;
		
		public AppOrientationListener(Context context) {
			super(context);
		}

		@Override
		public void onOrientationChanged(int orientation) {
			// map the device angle to a rotation quadrant
			if (orientation < 315 && orientation >= 45) {
				if (orientation < 315 && orientation >= 225) {
					rotation = 1;
				} else if (orientation < 225 && orientation >= 135) {
					rotation = 2;
				} else if (orientation < 135 && orientation > 45) {
					rotation = 3;
				}
			} else {
				rotation = 0;
			}
			
			// showing prerolls is prior video rotation play
			if (uiState.isInitialized())
			{
				if (bellemexView != null && bellemexView.getAdState().isPrerollPlaying())
				{
					// While a preroll or video plays, quadrants 1 and 3, the sideways positions,
					// switch to landscape with the main layout hidden on black; the others return
					// to portrait with the theme background.
					if (rotation != 1 && rotation != 3) {
						// revert to normal orientation
			        	if (getRequestedOrientation() != ActivityInfo.SCREEN_ORIENTATION_PORTRAIT)
			        	{
			        		setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);
			    			findViewById(getResourceId("id.MainLayout")).setVisibility(View.VISIBLE);
				    		int backgroundColor =  Color.parseColor(configuration.getTheme().getPalette(configuration.getTheme().isDarkencolors()?"dark":"normal").getBg());
				    		rootLayout.setBackgroundColor(backgroundColor);
			        	}
					} else {
						if (getRequestedOrientation() != ActivityInfo.SCREEN_ORIENTATION_LANDSCAPE)
			        	{
			        		// set landscape orientation
			        		setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_LANDSCAPE);
		            			findViewById(getResourceId("id.MainLayout")).setVisibility(View.GONE);
			        		rootLayout.setBackgroundColor(Color.BLACK);
			        	}
					}
				} else if (isVideoPlaying()) {
					if (rotation != 1 && rotation != 3) {
						// revert to normal orientation
			        	if (getRequestedOrientation() != ActivityInfo.SCREEN_ORIENTATION_PORTRAIT)
			        	{
			        		setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);
			    			findViewById(getResourceId("id.MainLayout")).setVisibility(View.VISIBLE);
				    		int backgroundColor =  Color.parseColor(configuration.getTheme().getPalette(configuration.getTheme().isDarkencolors()?"dark":"normal").getBg());
				    		rootLayout.setBackgroundColor(backgroundColor);
			        	}
					} else {
						if (getRequestedOrientation() != ActivityInfo.SCREEN_ORIENTATION_LANDSCAPE)
			        	{
			        		// set landscape orientation
			        		setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_LANDSCAPE);
		            			findViewById(getResourceId("id.MainLayout")).setVisibility(View.GONE);
			        		rootLayout.setBackgroundColor(Color.BLACK);
			        	}
					}
				}
			}
		}
		
		public int getRotation()
		{
			return rotation;
		}
	}

	private boolean keyboardShown;

	private final class PulseAnimationListener implements
			AnimationListener {
		public void onAnimationStart(Animation animation) {}
		public void onAnimationRepeat(Animation animation) {}

		/**
		 * After the pulse, the tapped position modulo the stream count picks the stream. It starts
		 * when nothing plays or another stream was playing; tapping the playing stream stops it.
		 */
		public void onAnimationEnd(Animation animation) {
			int streamID = coverFlow.getSelectedItemPosition() % streamList.getStreams().size();
     	    boolean autoStart = false;
    			if (playerState == AppActivity.PLAYER_STATE_INITIALIZING || playerState == PLAYER_STATE_STOPPED) 
    				autoStart = true;

  			if (streamID != currentStreamIndex )
  			{
  				stopStreaming();
 				autoStart = true;
  			}

    			if (autoStart)
    			{
				Toast t = Toast.makeText(AppActivity.this, streamList.getStreams().get(streamID).getName(), Toast.LENGTH_SHORT);
				t.setGravity(Gravity.CENTER, 0, 115);
				t.show();
				
				startStreaming(streamID, "streamlist");
    			} else {
	                stopStreaming();
                }
    		}
	}

	public void setCurrentStreamIndex(int i) {
		this.currentStreamIndex = i;
	}

	public void pauseStreaming() {
		if (streamService != null)
			streamService.pauseStreaming();
	}

	public void resumeStreaming() {
		if (streamService != null)
			streamService.resumeStreaming();
	}

    public static String getVersion() {
    	return appVersion;
    }

    /**
     * Reads the "system" value from application meta-data.
     */
    public static String getSystem(Context context) {
    	ApplicationInfo ai = null;
		try {
			ai = context.getPackageManager().getApplicationInfo(context.getPackageName(), PackageManager.GET_META_DATA);
		} catch (NameNotFoundException e) {
			e.printStackTrace();
		}
        return ai.metaData.getString("system");
    }

	public static Map<String, String> getDictionary() {
		// null until a configuration has been loaded.
		return configuration != null ? configuration.getDictionary() : null;
	}

	public void triggerLog() {
		if (logThread!=null)
		{
			logThread.trigger();
		}
	}

	/**
	 * Adds the ad preroll to the cachemap, and removes old entries
	 */
	public void addPrerollFile(URI aid, File file)
	{
		// insert into cache
		String insertSQL = "INSERT INTO prerolls(URL,FILEPATH) VALUES("+DatabaseUtils.sqlEscapeString(aid.toASCIIString())+","+DatabaseUtils.sqlEscapeString(file.toString())+")";
		// Inserts the new entry with escaped values, then walks entries newest first by ID, adding
		// existing file sizes. Once the total passes 64 MiB, that file and every older one are
		// deleted with their rows: with 40 MB and then 30 MB, the 30 MB file goes.
		getDBUtil().getDb().execSQL(insertSQL);
		
		String sql = "SELECT FILEPATH,URL FROM prerolls ORDER BY ID DESC";
		Cursor cursor = getDBUtil().getDb().rawQuery(sql, new String[]{});
		List<File>files = new LinkedList<File>();
		
		long totalCache = 0;
		File cachedFile = null;
		while (cursor.moveToNext()){
			cachedFile = new File(cursor.getString(0));
			if (cachedFile.exists())
				totalCache += cachedFile.length();
			if (totalCache > PREROLL_CACHE_MAX_SIZE)
				files.add(cachedFile);
		}
		cursor.close();
		for (File file2 : files)
		{
			file2.delete();
			sql = "DELETE FROM prerolls WHERE FILEPATH=?";
			getDBUtil().getDb().execSQL(sql, new String[]{file2.toString()});
		}
	}
	
	/**
	 * Returns the cached file recorded for the ad URI; a row whose file no longer exists is
	 * deleted, and null is returned.
	 */
	public File getPrerollFile(URI aid)
	{
		String sql = "SELECT FILEPATH FROM prerolls WHERE URL=?";
		Cursor cursor = getDBUtil().getDb().rawQuery(sql, new String[]{aid.toASCIIString()});
		File file = null;
		if (cursor.moveToNext()){
			file = new File(cursor.getString(0));
		}
		cursor.close();
		// if file doesn't exist any more, delete cache entry from database
		if (file == null || ! file.exists())
		{
			sql = "DELETE FROM prerolls WHERE URL=?";
			getDBUtil().getDb().execSQL(sql, new String[]{aid.toASCIIString()});
			file = null;
		}
		return file;
	}

	/**
	 * Preloading runs on a named background thread and checks again that the ad view still exists.
	 */
	public void preloadPreroll() {
		if (bellemexView != null)
		{
			new Thread(new Runnable() {
				@Override
				public void run() {
					if (bellemexView != null)
						bellemexView.preloadPreroll();
				}
			}, "PrerollPreFetcher").start();
		}
	}

	/**
	 * Finds the index of the stream with this id and starts it unless it is already playing. An
	 * unknown id leaves the index unchanged, so when nothing plays the current stream starts, with
	 * origin "pushnotification".
	 */
	public void playStreamById(int streamId) {
		// index of the playing stream, -1 if nothing is playing
		int playingStreamIndex = currentStreamIndex;
		if (playerState != PLAYER_STATE_PLAYING)
			playingStreamIndex = -1;
		if (streamList != null)
		{
			int i=0;
			for (Stream stream:streamList.getStreams())
			{
				if (stream.getId() == streamId)
				{
					currentStreamIndex = i;
					break;
				}
				i++;
			}
		}
		if (playingStreamIndex != currentStreamIndex)
			startStreaming(currentStreamIndex, "pushnotification");

	}
	
	public int getAppId() {
		return configuration.getId();
	}

	public HttpContext getHttpContext() {
		// Each caller gets its own context that shares the activity's persistent cookie store.
		HttpContext context = new BasicHttpContext();
		context.setAttribute(ClientContext.COOKIE_STORE, httpContext.getAttribute(ClientContext.COOKIE_STORE));
		return context;
	}

	public String getAppnetId() {
		// Returns the log thread's uid, or null before the thread exists.
		return logThread!=null?
				logThread.getUid():null;
	}
}
