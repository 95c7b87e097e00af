/*
 * A full-screen, transparent, scroll-free WebView for ad content. Every link the page follows is
 * handed to an outside app through an ACTION_VIEW intent instead of loading here, and the
 * registered AdClickListener is told about the click. When load progress first reaches 100 the
 * OnUrlLoadedListener fires once, unless the view is cancelled. resetOnLoad re-arms that one-shot
 * callback. Geolocation requests are answered through a blocking OK/Cancel dialog. The remaining
 * fields only hold ad state for callers: ad id, in/out animations, preroll URI and the cancelled
 * flag.
 */
package com.bellemex.widget;

import android.app.AlertDialog;
import android.content.ActivityNotFoundException;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Color;
import android.net.Uri;
import android.util.AttributeSet;
import android.view.animation.Animation;
import android.webkit.GeolocationPermissions;
import android.webkit.WebChromeClient;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.LinearLayout;

import java.net.URI;

public class BellemexWebView extends WebView {

    public interface OnUrlLoadedListener {
        public void onUrlLoaded();
    }

    public interface AdClickListener {

        public void onAdClicked();
    }
    private String currentAdId = null;
    private OnUrlLoadedListener onUrlLoadedListener;
    private BellemexWebChromeClient bellemexWebChromeClient;
    private AdClickListener adClickListener = null;
    private Animation inAnimation = null;
    private Animation outAnimation = null;
    private URI prerollURI = null;
    /**
     * Read by the chrome client at 100% progress: when true the loaded callback is skipped, but
     * the load still counts as handled.
     */
    private boolean cancelled = false;

    public BellemexWebView(Context context, AttributeSet attrs) {
        super(context, attrs);
        onCreate(context);
    }

    public BellemexWebView(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
        onCreate(context);
    }

    public BellemexWebView(Context context) {
        super(context);
        onCreate(context);
    }

    protected void onCreate(Context context) {

        setId(0);
        setLayoutParams(new LinearLayout.LayoutParams(LinearLayout.LayoutParams.FILL_PARENT,
                LinearLayout.LayoutParams.FILL_PARENT));
        setBackgroundColor(Color.TRANSPARENT);
        setHorizontalScrollBarEnabled(false);
        setVerticalScrollBarEnabled(false);

        // Without this, scripts inside the loaded ad markup would not run.
        getSettings().setJavaScriptEnabled(true);
        getSettings().setSupportZoom(false);
        getSettings().setUseWideViewPort(false);

        // bind events
        setWebViewClient(new BellemexWebViewClient());
        // The reference is kept so resetOnLoad can reach this client's one-shot flag; the WebView
        // itself is not asked for it.
        bellemexWebChromeClient = new BellemexWebChromeClient();
        setWebChromeClient(bellemexWebChromeClient);
    }

    public void setOnUrlLoadedListener(OnUrlLoadedListener onUrlLoadedListener) {
        this.onUrlLoadedListener = onUrlLoadedListener;
    }

    public void setAdClickListener(AdClickListener adClickListener) {
        this.adClickListener = adClickListener;
    }

    /**
     * Call before loading new content when the loaded callback should fire again; otherwise only
     * the first completed load is reported.
     */
    public void resetOnLoad() {
        bellemexWebChromeClient.resetTriggered();
    }

    private class BellemexWebViewClient extends WebViewClient {

        @Override
        public boolean shouldOverrideUrlLoading(WebView view, String url) {
            // Every navigation the page asks for is routed here, so a tapped ad link opens in
            // whichever app handles the address.
            Uri uri = Uri.parse(url);
            Intent intent = new Intent(Intent.ACTION_VIEW, uri);
            try {
                getContext().startActivity(intent);
            } catch (ActivityNotFoundException e) {
                // no app opens this address, so the ad page stays as it is
            }
            // The click is reported even when no app could open the address.
            if (adClickListener != null) {
                adClickListener.onAdClicked();
            }
            // Returning true stops the WebView from navigating, so the ad page stays displayed.
            return true;
        }
    }

    private class BellemexWebChromeClient extends WebChromeClient {

        /**
         * One-shot guard. Example: progress reports 10, 70, 100, 100 call the listener once, at
         * the first 100.
         */
        private boolean triggered = false;

        @Override
        public void onProgressChanged(WebView view, int newProgress) {
            if (!triggered) {
                if (newProgress >= 100) {
                    // The flag is set only inside this check, so progress that reaches 100 before
                    // a listener is attached does not use up the callback.
                    if (onUrlLoadedListener != null) {
                        if (cancelled == false) {
                            onUrlLoadedListener.onUrlLoaded();
                        }
                        // This is set even when cancelled, so a cancelled load is consumed
                        // silently until resetTriggered.
                        triggered = true;
                    }
                }
            }
            super.onProgressChanged(view, newProgress);
        }

        public void resetTriggered() {
            triggered = false;
        }

        /**
         * The dialog cannot be dismissed without a choice, so the callback is always invoked with
         * an answer.
         */
        public void onGeolocationPermissionsShowPrompt(final String origin, final GeolocationPermissions.Callback callback) {
            new AlertDialog.Builder(getContext())
                    .setMessage(origin + " wants to use your location.")
                    .setCancelable(false)
                    .setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {

                        public void onClick(DialogInterface dialog, int which) {
                            // The last argument, false, means the grant is not remembered; the
                            // origin will ask again next time.
                            callback.invoke(origin, true, false);
                        }
                    })
                    .setNegativeButton(android.R.string.cancel, new DialogInterface.OnClickListener() {

                        public void onClick(DialogInterface dialog, int which) {
                            callback.invoke(origin, false, false);
                        }
                    })
                    .show();
        }
    }

    public Animation getInAnimation() {
        return inAnimation;
    }

    public void setInAnimation(Animation inAnimation) {
        this.inAnimation = inAnimation;
    }

    public Animation getOutAnimation() {
        return outAnimation;
    }

    public void setOutAnimation(Animation outAnimation) {
        this.outAnimation = outAnimation;
    }

    public String getCurrentAdId() {
        return currentAdId;
    }

    public void setCurrentAdId(String currentAdId) {
        this.currentAdId = currentAdId;
    }

    public boolean isCancelled() {
        return cancelled;
    }

    public void setCancelled(boolean cancelled) {
        this.cancelled = cancelled;
    }

    public URI getPrerollURI() {
        return prerollURI;
    }

    public void setPrerollURI(URI prerollURI) {
        this.prerollURI = prerollURI;
    }
}
