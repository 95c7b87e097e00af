package com.bellemex.widget;

import android.app.Dialog;
import android.content.Context;
import android.database.DatabaseUtils;
import android.graphics.Color;
import android.database.sqlite.SQLiteDatabase;
import android.util.AttributeSet;
import android.util.Log;
import android.view.Gravity;
import android.view.ViewGroup;
import android.view.animation.Animation;
import android.widget.RelativeLayout;

import com.velmetec.apptronic.AppActivity;
import com.velmetec.apptronic.util.DBUtil;
import com.bellemex.util.Animations;

import java.net.URI;
import java.net.URLEncoder;
import java.util.Timer;
import java.util.TimerTask;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Bellemex splash ad.
 * 
 * The splash ad is shown as a fullscreen dialog. 
 * The transition from the screen to the dialog can be "percieved" as seamless
 * as long as the last screen of the dialog is shown where the dialog is 
 * displayed. It is possible to display the ad as a pseudo-transparent background
 * to get the mesmerizing effect of the ad being part of the application itself.
 */
public class SplashAd extends Ad implements BellemexWebView.AdClickListener {

    /**
     * Interface to listen for closing events.
     * 
     * When you listen for this event, you can loading the main application 
     * content behind the main application. The event is triggered right after
     * the dialog has been dismissed.
     */
    public interface OnCloseListener {
        public void onClose();
    }

    public boolean getClickToContinue() {
        return clickToContinue;
    }

    void setClickToContinue(boolean clickToContinue) {
        this.clickToContinue = clickToContinue;
    }
    public static final String TAG = "SplashAd";

    protected OnCloseListener onCloseListener;

    protected JSONObject adResponse;

    protected Animation fadeIn, fadeOut;

    // pure webview
    protected BellemexWebView webView;

    // fullscreen dialog to display the splash ad on
    protected Dialog splashDialog;

    // the ad id, used when logging impressions and clicks
    private String adId;

    private boolean clickToContinue;

    // is never shown again during the lifetime of the object
    protected boolean isDismissed = false;

    private int TIMEOUT = 4;

    public final int ON_SCREEN_TIME = 5;

    /**
     * Instantiate Ad from XML.
     * 
     * Which means that the Ad gets the sid (or wsid) from an XML resource file.
     * 
     * @param context
     *            Context reference
     * @param attrs
     *            XML attributes
     */
    public SplashAd(Context context, AttributeSet attrs) {
        super(context, attrs, null);
        onCreate(context);
    }

    /**
     * Instantiate Ad programmatically.
     * 
     * Which means that the Ad gets the sid (or wsid) set directly.
     * 
     * @param context
     *            Context reference
     * @param sid
     *            Session id (for advertiser)
     */
    public SplashAd(Context context, URI sid) {
        super(context, null);
        onCreate(context);
        setSid(sid);
    }

    /**
     * Common initializing method.
     * 
     * @param context
     *            Context reference
     */
    private void onCreate(Context context) {

        createAnimations();

        // set layout parameters
        setLayoutParams(new RelativeLayout.LayoutParams(ViewGroup.LayoutParams.FILL_PARENT,
                ViewGroup.LayoutParams.FILL_PARENT));
        setBackgroundColor(Color.BLACK);
        setGravity(Gravity.CENTER);

        splashDialog = new Dialog(getContext(), android.R.style.Theme_Translucent_NoTitleBar_Fullscreen);

        // the dialog is only dismissible programmatically
        splashDialog.setCancelable(false);

        // pure webview
        webView = new BellemexWebView(getContext());
        webView.setBackgroundColor(Color.TRANSPARENT);
        webView.setAdClickListener(this);
        addView(webView, new RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.WRAP_CONTENT,
                RelativeLayout.LayoutParams.WRAP_CONTENT));

        splashDialog.setContentView(this);
    }

    /**
     * Create animations to transition from application screen to the splash ad.
     */
    private void createAnimations() {
        fadeIn = Animations.createFadeInAnimation();
        fadeOut = Animations.createFadeOutAnimation();
    }

    /**
     * Used to set an OnCloseListener for the ad.
     * 
     * @param onCloseListener
     */
    public void setOnCloseListener(OnCloseListener onCloseListener) {
        this.onCloseListener = onCloseListener;
    }

    /**
     * Show the ad as a fullscreen dialog.
     * 
     * The ad is requested in the background and the load timeout is started.
     */
    public void show() {
        // Clearing the previous response lets the timeout task tell a fresh response from a stale
        // one. The field is written by the request thread and read by the timer without
        // synchronization.
        adResponse = null;
        // The request runs on its own thread so the caller is not blocked. Whether the ad is used
        // depends only on whether a response has arrived by the time the timeout fires.
        new Thread(new Runnable() {

            public void run() {
                requestAd();
            }
        }).start();
        // The timeout starts right away, independent of the request thread. A response that
        // arrives after TIMEOUT seconds is never shown.
        startTimer(TIMEOUT);
    }

    /**
     * Idempotent: only the first call dismisses the dialog and notifies the listener. The
     * on-screen timer and a manual call can both reach this method. Exceptions from the dialog or
     * the listener are swallowed.
     */
    public void dismiss() {
        try {
            if (!isDismissed) {
                isDismissed = true;
                splashDialog.dismiss();
                if (onCloseListener != null) {
                    onCloseListener.onClose();
                }
            }
        } catch (Exception e) {
        }
    }

    /**
     * Perform the actual requests
     */
    private void requestAd() {
        try {
            // Clears the previous ad id before a new request. handle() sets it again only when the
            // response contains "adId".
            adId = null;
            AdManager manager = AdManager.getInstance(getContext());
            adResponse = manager.requestAd(getSid());
        } catch (Exception e) {
        }
    }

    /**
     * Process the ad
     */
    protected void handle(JSONObject data) throws JSONException {
        super.handle(data);
        if (data != null) {
            if (data.has("adId")) {
                adId = data.getString("adId");
            }
            // A missing "clickToContinue" resets the flag to false, so a value from an earlier ad
            // does not carry over.
            clickToContinue = data.optBoolean("clickToContinue", false);
        }
    }

    /**
     * Runs when the load timeout expires; loads the ad if a response has arrived by then.
     */
    protected void onExecuteTimerTask() {
        try {
            // A null response covers both a request that is still running and one that failed,
            // because requestAd swallows its exceptions.
            if (adResponse == null) {
                Log.w(TAG, "Fullscreen ad timed out while loading");
                runOnNoAdOnUIThread();
            } else {
                handle(adResponse);
                // The listener is set before loading so that the load-complete callback cannot be
                // missed. onLoad then runs on the UI thread.
                webView.setOnUrlLoadedListener(new BellemexWebView.OnUrlLoadedListener() {

                    public void onUrlLoaded() {
                        runOnLoadOnUIThread(webView);
                    }
                });
                webView.loadDataWithBaseURL(null, html, "text/html", "utf-8", null);
            }
        } catch (Exception e) {
            runOnNoAdOnUIThread();
        }
    }
    
    protected void onNoAd() {
    }

    /**
     * Called once the ad content has loaded.
     * 
     * The ad is displayed on-screen and the timer for visible duration is started.
     */
    protected void onLoad() {

        // Once dismissed, the object never shows the dialog again, even when a later load
        // completes.
        if (!isDismissed) {

            try {
                if (transparent) {
                    webView.setBackgroundColor(Color.TRANSPARENT);
                } else {
                    webView.setBackgroundColor(Color.BLACK);
                }
                splashDialog.show();
                webView.startAnimation(fadeIn);
                final Timer timer = new Timer("SplashAd");
                TimerTask timerTask = new TimerTask() {

                    @Override
                    public void run() {
                        dismiss();
                        // the one run ends the timer with its thread
                        timer.cancel();
                    }
                };
                // The dialog closes itself after ON_SCREEN_TIME seconds: 5 * 1000 = 5000 ms.
                timer.schedule(timerTask, ON_SCREEN_TIME * 1000);
                
				// A null adId makes URLEncoder.encode throw. The catch below then skips the
				// impression record and the log trigger, but the dialog is already showing.
				String impressionURI = ((AppActivity)this.getContext()).getServer()+"/logging/ad.php?event=impression&uid=[uid]&adid="+URLEncoder.encode(this.adId, "utf-8")+"&type=splash&zone="+URLEncoder.encode(sid.getHost(), "utf-8");
				DBUtil dbUtil = new DBUtil(this.getContext());
				SQLiteDatabase db  = dbUtil.getDb();
				// The URL is quoted and escaped with sqlEscapeString before it is put into the
				// INSERT statement.
				String query = "INSERT INTO adevents(EVENT_NAME,EVENT_URL) VALUES(\"impression\","+DatabaseUtils.sqlEscapeString(impressionURI)+")";
				db.execSQL(query);
				db.close();
				((AppActivity)this.getContext()).triggerLog();
            } catch (Exception e) {
            }
        }
    }
    
    
    public void onAdClicked() {
    	try{
		    // The click is recorded the same way as an impression. If the context is not an
		    // AppActivity or adId is null, the whole record is skipped silently.
		    String clickURI = ((AppActivity)this.getContext()).getServer()+"/logging/ad.php?event=click&uid=[uid]&adid="+URLEncoder.encode(this.adId, "utf-8")+"&type=splash&zone="+URLEncoder.encode(sid.getHost(), "utf-8");
			DBUtil dbUtil = new DBUtil(this.getContext());
			SQLiteDatabase db  = dbUtil.getDb();
			String query = "INSERT INTO adevents(EVENT_NAME,EVENT_URL) VALUES(\"click\","+DatabaseUtils.sqlEscapeString(clickURI)+")";
			db.execSQL(query);
			db.close();
			((AppActivity)this.getContext()).triggerLog();
		} catch (Exception e) {
		}
    }
}
