/*
 * A WebView that routes each URL by kind: URLs ending in "#mapview" load a small script page, and
 * the KML it fetches is drawn as markers on the hosting activity's map. An http URL whose path
 * ends in .jpg or .png shows a database image in an overlaid ImageView, other http and
 * data:text/html URLs load normally, and any other scheme is handed to an external app. Back
 * navigation runs on its own historyIndex counter, which loadUrl raises, clearHistory resets and
 * link clicks recompute from the WebView history. Titles, finished pages and errors are passed to
 * the AppActivity that the view's context must be.
 */
package com.velmetec.apptronic.ui;

import android.app.AlertDialog;
import android.content.ActivityNotFoundException;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.net.Uri;
import android.view.Gravity;
import android.view.View;
import android.webkit.DownloadListener;
import android.webkit.JsResult;
import android.webkit.WebBackForwardList;
import android.webkit.WebChromeClient;
import android.webkit.WebHistoryItem;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.Toast;

import com.google.android.maps.GeoPoint;
import com.google.android.maps.MapView;
import com.google.android.maps.Overlay;
import com.google.android.maps.OverlayItem;
import com.velmetec.apptronic.AppActivity;
import com.velmetec.apptronic.ui.map.KMLParser;
import com.velmetec.apptronic.ui.map.MarkerOverlay;
import com.velmetec.apptronic.util.Util;
import com.readystatesoftware.mapviewballoons.BalloonItemizedOverlay;

import java.io.ByteArrayInputStream;
import java.io.InputStream;
import java.net.URL;
import java.net.URLEncoder;
import java.util.List;

public class AppView extends WebView {
	/**
	 * Holds the last page title reported by the chrome client, or the KML document name after a
	 * map load.
	 */
	private String viewTitle="";
	private ImageView imageView;
	/**
	 * Number of pages the view counts as its history; canGoBack needs at least two.
	 */
	private int historyIndex=0;
	
	public AppView(Context context) {
		super(context);
		setWebViewClient(webViewClient);
		setWebChromeClient(chromeViewClient);
			
		// Downloads are opened by an external viewer for their URL and MIME type through the
		// activity; when no app handles them, a long toast placed 115 px below the centre reports
		// the URL.
		setDownloadListener(new DownloadListener() {
			public void onDownloadStart(String url, String userAgent,
					String contentDisposition, String mimetype,
					long contentLength) {
				Intent viewIntent = new Intent(Intent.ACTION_VIEW);
				viewIntent.setDataAndType( Uri.parse(url), mimetype );
				try {
					((AppActivity)context).startExternalActivityForResult(viewIntent, AppActivity.EXTERNAL_ACTIVITY_END);
				} catch (ActivityNotFoundException e) {
					Toast t=Toast.makeText(context, "Cannot open "+url,Toast.LENGTH_LONG);
					t.setGravity(Gravity.CENTER, 0, 115);
					t.show();
				}
				
			}
		});

		// Hidden full-size child that loadUrl fills and raises above the web content when an image
		// URL is requested.
		imageView=new ImageView(context);
		RelativeLayout.LayoutParams layoutParams = new RelativeLayout.LayoutParams(
	            LayoutParams.FILL_PARENT, LayoutParams.FILL_PARENT);
		layoutParams.alignWithParent=true;
		imageView.setLayoutParams(layoutParams);
		imageView.setVisibility(View.GONE);
		imageView.setScaleType(ImageView.ScaleType.CENTER_CROP);
		addView(imageView);
	}
	@Override
	public void clearHistory() {
		super.clearHistory();
		// Keeps the counter in step with the emptied WebView history.
		historyIndex=0;
	}
	@Override
	public boolean canGoBack() {
		// Replaces the WebView's own check, so back is offered only when the counter shows an
		// earlier page, not whenever the history list has one.
		if (historyIndex>1)
			return true;
		return false;
	}

	@Override
	public void goBack() {
		if (canGoBack()) {
			historyIndex--;
			WebBackForwardList wbl=copyBackForwardList();
			// about:blank entries before the target are skipped when mapping historyIndex to the WebView history
			int offset=0;
			for (int i=0;i<wbl.getSize();i++) {
				if ("about:blank".equals(wbl.getItemAtIndex(i).getUrl())) {
					if (i<historyIndex)
						offset++;
				}
			}
			// Example: history [about:blank, A, B] at current index 2 with historyIndex 2; the
			// counter drops to 1, one about:blank lies below index 1 so offset is 1, the target is
			// item 1 (A), and noffset is 2-1-1=0, so goBackOrForward(-1) moves to A.
			WebHistoryItem wbi = wbl.getItemAtIndex(historyIndex-1+offset);
			if (wbi!=null) {
				String url=wbi.getUrl();
				// Map pages are not re-navigated in the WebView; only the activity's
				// onPageFinished is called with the map URL.
				if (url.endsWith("#mapview")) {
					AppActivity activity=(AppActivity)getContext();
					activity.onPageFinished(this, url);
				} else {
					int noffset=wbl.getCurrentIndex()-historyIndex-offset;
					super.goBackOrForward(-noffset-1);
				}
			}
		}
	}

	public void loadUrl(String url) {
		// Counted for every kind of URL, including images, map pages and ones handed to other
		// apps.
		historyIndex++;
		if (url.endsWith("#mapview")) {
			// the KML is fetched by a small script page and handed back through contentCallback
			addJavascriptInterface(new ContentCallback(this),"contentCallback");
			
	    	StringBuffer html=new StringBuffer();
	    	html.append("<html><head><script>");
	    	html.append("var xmlhttp = new XMLHttpRequest();");
	    	html.append("var url = '");
	    	// Backslashes are doubled before quotes are escaped, so the backslash added in front
	    	// of each quote is not doubled and the URL stays one single-quoted script string.
	    	html.append(url.replace("\\", "\\\\").replace("'", "\\'"));
	    	html.append("';");

	    	// The request is synchronous (third argument false); when it completes at readyState 4
	    	// the response text goes to setContent, and on a network error the literal string
	    	// 'error' is passed instead.
	    	html.append("xmlhttp.open(\"GET\",url,false);");
	    	html.append("xmlhttp.onreadystatechange = end;");
	    	html.append("xmlhttp.onerror = error;");
	    	html.append("xmlhttp.send();");

	    	html.append("function end () {");
	    	html.append("\tif (xmlhttp.readyState == 4) {");
	    	html.append("       window.contentCallback.setContent(xmlhttp.responseText); ");
	    	html.append("   } ");
	    	html.append("} ");
	    	html.append("function error (e) {");
	    	html.append("       window.contentCallback.setContent('error'); ");
	    	html.append("} ");
			
	    	html.append("</script></head></html> ");
	    	
	    	// Using the map URL as base URL gives the script page that URL's origin, so the
	    	// XMLHttpRequest targets the same origin; it also serves as the history URL.
	    	loadDataWithBaseURL(url, html.toString(),"text/html", "utf-8", url);
	    	
		} else if (url.startsWith("http")) {
			try {
				String filename=new URL(url).getFile();
				if (filename.endsWith(".jpg") || filename.endsWith(".png")) {
					// Runs on the UI thread; the previous bitmap is recycled before the new one
					// replaces it, and the image comes from the database blob keyed by "image/"
					// plus the URL-encoded URL.
					post(new Runnable() {
						public void run() {
							try {
								if (imageView.getDrawable()!=null) {
									((BitmapDrawable)imageView.getDrawable()).getBitmap().recycle();
								}
								imageView.setImageDrawable(Util.loadBitmap(getResources(), ((AppActivity)getContext()).getDBUtil().readDBBlob("image/"+URLEncoder.encode(url, "utf-8"))));
								imageView.setVisibility(View.VISIBLE);
								imageView.bringToFront();
								((AppActivity)getContext()).onPageFinished(AppView.this, url);
							} catch(Exception e) {
								((AppActivity)getContext()).showError(e.getMessage());
							}
						 }
					});
				} else {
					super.loadUrl(url);
				}
			} catch (Exception e) {
				((AppActivity)getContext()).getUiState().setPageLoading(false);
				((AppActivity)getContext()).showError(e.getMessage());
			}
		} else if (url.startsWith("data:text/html;")) {
			// Only data URLs typed as HTML are loaded here; other data URLs fall through to the
			// external branch.
			super.loadUrl(url);
		} else {
			try {
				// Any other scheme, such as mailto:, goes to whichever app can view it; with none,
				// the activity shows an error.
				getContext().startActivity(new Intent(Intent.ACTION_VIEW,Uri.parse(url)));
			} catch (ActivityNotFoundException e) {
				((AppActivity)getContext()).showError("Cannot open "+url);
			}
		}
	}

	
	/**
	 * Exposed to the map script page as window.contentCallback.
	 */
	public class ContentCallback {
		private AppView appView;
		public ContentCallback(AppView appView) {
			this.appView=appView;
		}
		// called on the script's bridge thread; the map is changed on the main thread
		public void setContent(final String content) {
			appView.post(new Runnable() {
				public void run() {
					appView.setContent(content);
				}
			});
		}
	}
	
	/**
	 * Parses the content as UTF-8 KML and replaces every overlay on the activity's map with one
	 * marker overlay holding all placemarks that have a point. It then centres and zooms the map
	 * on the chosen points; any exception clears the loading state and shows its message.
	 */
	public void setContent(String content) {
		// the page has handed its content back, so no later page can reach the bridge
		removeJavascriptInterface("contentCallback");
		try {
			AppActivity activity = (AppActivity)getContext();
			InputStream is=new ByteArrayInputStream(content.getBytes("utf-8"));
			KMLParser.KML kml = KMLParser.parseStream(is);
			is.close();

			MapView mapView = activity.getMapView();
			List<Overlay> mapOverLays=mapView.getOverlays();
			// Each existing overlay is cast to BalloonItemizedOverlay and its balloon hidden
			// before the list is cleared.
			if (mapOverLays.size()!=0) {
				for (Overlay o:mapOverLays) {
					BalloonItemizedOverlay mo=(BalloonItemizedOverlay)o;
					mo.hideBalloon();
				}
				mapOverLays.clear();
			}
	        // The pin drawable is found by name through AppActivity.getResourceId.
	        Drawable marker = activity.getResources().getDrawable(AppActivity.getResourceId("drawable.map_pin"));
	        MarkerOverlay itemizedoverlay = new MarkerOverlay(marker,mapView);
	        mapOverLays.add(itemizedoverlay);

	        List<KMLParser.Placemark> placemarks = kml.getPlacemarks();
	        // without open placemarks the map is centred on all of them
	        boolean anyOpen = false;
	        for (KMLParser.Placemark placeMark:placemarks)
	        	anyOpen |= placeMark.getPoint()!=null && placeMark.isOpen();
	        // Bounds start at opposite extremes so the first counted point sets both; if no point
	        // counts, the sums give a centre of (0,0) and the wrapping differences give spans of
	        // 1.
	        int miLatitude=Integer.MAX_VALUE;
	        int maLatitude=Integer.MIN_VALUE;
	        int miLongitude=Integer.MAX_VALUE;
	        int maLongitude=Integer.MIN_VALUE;
	        for (KMLParser.Placemark placeMark:placemarks) {
	        	if (placeMark.getPoint()!=null) {
	        		GeoPoint gpoint=placeMark.getPoint().getCoordinates();
	        		OverlayItem over = new OverlayItem(gpoint, placeMark.getName(), placeMark.getDescription());
	        		itemizedoverlay.addOverlay(over);
	        		// Example: placemarks P (open), Q (closed) and R (no point) give anyOpen true,
	        		// so only P bounds the view, yet P and Q both get markers.
	        		if (placeMark.isOpen() || !anyOpen) {
	        			miLatitude=Math.min(miLatitude, gpoint.getLatitudeE6());
	        			maLatitude=Math.max(maLatitude, gpoint.getLatitudeE6());
	        			miLongitude=Math.min(miLongitude, gpoint.getLongitudeE6());
	        			maLongitude=Math.max(maLongitude, gpoint.getLongitudeE6());
	        		}
	        	}
	        }
	        // Coordinates are in millionths of a degree; latitudes 10,000,000 and 20,000,000
	        // centre at 15,000,000, that is 15 degrees.
	        GeoPoint mgp=new GeoPoint(((maLatitude+miLatitude)/2),((maLongitude+miLongitude)/2));
	        mapView.getController().setCenter(mgp);
	        int spanLatitude=Math.abs(miLatitude-maLatitude);
	        int spanLongitude=Math.abs(miLongitude-maLongitude);
		    // The zoom is set to 21 before zoomToSpan fits the span of the counted points.
		    mapView.getController().setZoom(21);
		    mapView.getController().zoomToSpan(spanLatitude,spanLongitude);
		    viewTitle=kml.getName();
			
		} catch (Exception e) {
			e.printStackTrace();
			AppActivity activity=(AppActivity)getContext();
			activity.getUiState().setPageLoading(false);
			activity.showError(e.getMessage());
		}
	}
	public String getViewTitle() {
		return viewTitle;
	}

	/**
	 * Recycles the image bitmap; call it only when the view will not show that image again.
	 */
	public void release() {
		if (imageView.getDrawable()!=null) {
			((BitmapDrawable)imageView.getDrawable()).getBitmap().recycle();
		}
	}

	private WebViewClient webViewClient = new WebViewClient() {
	        // On link clicks the counter is reset to the number of non-about:blank entries, capped
	        // at the list size, and loadUrl adds one: history [about:blank, A, B] gives 2, then 3
	        // for the new page. Returning true stops the WebView loading the URL itself.
	        public boolean shouldOverrideUrlLoading(WebView view, String url) {
	        	AppActivity activity=(AppActivity)getContext();
				activity.getUiState().setPageLoading(true);
				WebBackForwardList wbl=copyBackForwardList();
				int offset=0;
				for (int i=0;i<wbl.getSize();i++) {
					if (!"about:blank".equals(wbl.getItemAtIndex(i).getUrl())) {
						offset++;
					}
				}
				historyIndex=Math.min(wbl.getSize(),offset);
	            loadUrl(url);
	            return true;
	        }
			public void onPageFinished(WebView currentWV,String currentUrl) {
	        	AppActivity activity=(AppActivity)getContext();
	        	activity.onPageFinished(currentWV,currentUrl);
			}	
			// Load errors clear the activity's loading state and show the code with its
			// description.
			public void onReceivedError(WebView wv,int errorCode,String description,String url) {
	        	AppActivity activity=(AppActivity)getContext();
				activity.getUiState().setPageLoading(false);
	        	activity.showError(errorCode+" "+description);
			}
	};
	private WebChromeClient chromeViewClient = new WebChromeClient() {
			// Each received title is stored and also reported to the activity as a finished page
			// for the current URL.
			public void onReceivedTitle(WebView view, String title) {
				viewTitle=title;
	        	AppActivity activity=(AppActivity)getContext();
				activity.onPageFinished(view, view.getUrl());
			}
			// Script alerts become a non-cancelable native dialog whose result is confirmed only
			// when OK is pressed; returning true tells the WebView the alert was handled.
			public boolean onJsAlert(WebView view, String url, String message, final JsResult result) {
				new AlertDialog.Builder(getContext())
			    .setTitle("javaScript dialog")
			    .setMessage(message)
			    .setPositiveButton(android.R.string.ok,
			            new AlertDialog.OnClickListener() {
			                public void onClick(DialogInterface dialog, int which) {
			                    result.confirm();
			                }
			            })
			    .setCancelable(false)
			    .create()
			    .show();
				return true;
			}
	};
}
